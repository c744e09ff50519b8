/*
 * Builds the CreateDataFlow hub request. Its params are the trigger and its records, keyed trigger
 * and data, and the hub's reply is passed back untouched by the base class.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Collection;
import java.util.Map;

/**
 * 启动数据流的服务请求。
 */
public class CreateDataFlowRequest extends TriggerServiceRequest {

    public static ServiceRequest<Object> build(String trigger, Collection<Map<String, Object>> data) {
        return new CreateDataFlowRequest(trigger, data);
    }

    private CreateDataFlowRequest(String trigger, Collection<Map<String, Object>> data) {
        super(trigger, data);
    }

    @Override
    public String getServiceName() {
        return "CreateDataFlow";
    }
}
