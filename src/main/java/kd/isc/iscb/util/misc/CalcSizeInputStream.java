/*
 * Wraps an input stream and counts the bytes read through it, throwing an IscBizException once the
 * running total passes the limit from NetUtil.getMaxResponseContentLength, which is read when the
 * wrapper is created.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

public class CalcSizeInputStream extends InputStream{

    private InputStream inputStream;

    private long size;

    /**
     * 报文大小上限（字节）
     */
    private long maxSize = NetUtil.getMaxResponseContentLength();

    public CalcSizeInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        // The single-byte read counts its byte before reading, so the exception fires before the
        // byte that would pass the limit is consumed.
        checkMaxSize(1);
        return this.inputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        int length = this.inputStream.read(b);
        // Here the count comes after the read, so the bytes that pass the limit are already in b
        // when the exception is thrown.
        checkMaxSize(length);
        return length;
    }

    @Override
    public void close() throws IOException {
        this.inputStream.close();
    }

    private void checkMaxSize(int length) {
        this.size += length;
        if (this.size > this.maxSize) {
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "报文的大小超出限制（%s字节），此措施是为了限制报文大小以降低系统OOM的风险。"
                            + "建议解决办法：调整业务处理避免发送超大报文，或联系管理员调整JVM系统参数 isc_max_response_content_length "
                            + "（单位：字节）提高上限。", "CalcSizeInputStream_0", "isc-iscb-util",
                    new Object[0]), this.maxSize));
        }

    }

}
