/*
 * Builds the SignalFlowInstService hub request from a trigger and its records. These are sent as
 * the trigger and data params, and the reply is returned unchanged by the base class.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Collection;
import java.util.Map;

/**
 * 唤醒等待事件的服务流程实例的服务请求。
 */
public class SignalFlowInstServiceRequest extends TriggerServiceRequest {

    public static ServiceRequest<Object> build(String trigger, Collection<Map<String, Object>> data) {
        return new SignalFlowInstServiceRequest(trigger, data);
    }

    private SignalFlowInstServiceRequest(String trigger, Collection<Map<String, Object>> data) {
        super(trigger, data);
    }

    @Override
    public String getServiceName() {
        return "SignalFlowInstService";
    }
}
