/*
 * Builds the CreateFlowInstService hub request from a trigger and its records. The base class
 * supplies the trigger and data params and returns the hub's reply without conversion.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Collection;
import java.util.Map;

/**
 * 创建服务流程实例的服务请求。
 */
public class CreateFlowInstServiceRequest extends TriggerServiceRequest {

    public static ServiceRequest<Object> build(String trigger, Collection<Map<String, Object>> data) {
        return new CreateFlowInstServiceRequest(trigger, data);
    }

    private CreateFlowInstServiceRequest(String trigger, Collection<Map<String, Object>> data) {
        super(trigger, data);
    }

    @Override
    public String getServiceName() {
        return "CreateFlowInstService";
    }
}
