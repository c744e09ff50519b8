/*
 * Wraps a call to the CreateDataCopyExecutionService: build captures a trigger string and a
 * collection of row maps, getParams hands them to the service under the keys trigger and data, and
 * parseResult turns the reply into a Long. The private constructor leaves build as the only way to
 * create an instance, and the result is typed through ServiceRequest<Long>.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

/** 
 * 创建数据复制执行记录的服务请求。
*/
public class CreateDataCopyExecutionServiceRequest implements ServiceRequest<Long> {
    
    private String trigger;
    private Collection<Map<String, Object>> data;
    
    public static ServiceRequest<Long> build(String trigger, Collection<Map<String, Object>> data) {
        CreateDataCopyExecutionServiceRequest request = new CreateDataCopyExecutionServiceRequest();
        request.trigger = trigger;
        request.data = data;
        return request;
    }
    
    @Override
    public String getServiceName() {
        return "CreateDataCopyExecutionService";
    }

    @Override
    public Map<String, Object> getParams() {
        // LinkedHashMap keeps insertion order, so trigger is always placed before data in the
        // parameters sent.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("trigger", trigger);
        params.put("data", data);
        return params;
    }

    @Override
    public Long parseResult(Object response) {
        try {
            try {
                // A reply that is not a Long is only logged as a warning, with its class name or
                // NULL; it is not rejected, and the conversion below still runs.
                if (!(response instanceof Long)) {
                    String type = response == null ? "NULL" : response.getClass().getName();
                    Logger logger = LoggerFactory.REF.get().getLogger(CreateDataCopyExecutionServiceRequest.class);
                    logger.warn("返回的响应不是长整数：" + response + ", type:" + type);
                }
            } catch (Exception e) {}
            
            // The inner try swallows any exception raised while logging, so a logging problem
            // cannot stop this step; its result is returned as the execution id.
            return D.l(response);
        } catch (Exception e) {
            // Any exception from the conversion is rethrown as IscBizException carrying the raw
            // response and the cascaded message of the cause, which is kept as the wrapped
            // exception.
            throw new IscBizException(String.format(ResManager.loadKDString("返回执行结果ID异常,请求返回的信息是：[%1$s],异常信息是：%2$s。", "CreateDataCopyExecutionServiceRequest_2", "isc-iscb-util", new Object[0]), response, StringUtil.getCascadeMessage(e)), e);
        }
    }

    private CreateDataCopyExecutionServiceRequest() {
    }
    
}
