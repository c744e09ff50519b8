/*
 * Business exception that carries an error code and a message through the ErrorCode it passes to
 * KDException. Messages and attached data are cut to MAXLENGTH by StringUtil.trim. Only the
 * three-argument constructor stores a custom code for getCode; the other constructors use the
 * fixed code "ISC_BIZ_EXCEPTION" and leave getCode returning null.
 */
package kd.isc.iscb.util.except;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class IscBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public static final int MAXLENGTH = 8000;
    private String code;
    private String data;

    public IscBizException() {
        super(new ErrorCode("ISC_BIZ_EXCEPTION", ""));
    }

    public IscBizException(String message) {
        super(new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, MAXLENGTH)));
    }

    public IscBizException(String code, String message, Throwable t) {
        super(t, new ErrorCode(code, StringUtil.trim(message, MAXLENGTH)));
        this.code = code;
    }

    public IscBizException(String message, Throwable t) {
        super(t, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, MAXLENGTH)));
    }

    public IscBizException(Throwable t) {
        super(t, new ErrorCode("ISC_BIZ_EXCEPTION", ""));
    }

    /**
     * Data can be set only while the field is still null. Once it holds a value, later calls throw
     * UnsupportedOperationException instead of overwriting it.
     */
    public void setData(String data) {
        if (this.data == null) {
            this.data = StringUtil.trim(data, MAXLENGTH);
            return;
        }
        throw new UnsupportedOperationException("DATA IS NOT NULL.");
    }

    public String getData() {
        return this.data;
    }

    public String getCode() {
        return this.code;
    }
}
