/*
 * Builds the CallApi hub request. The trigger and its records are sent as the trigger and data
 * params, and TriggerServiceRequest returns the hub's reply unchanged.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Collection;
import java.util.Map;

/**
 * 调用集成云API的服务请求。
 */
public class CallApiRequest extends TriggerServiceRequest {

    /**
     * The factory's return type is the interface, so callers see only the service name, params and
     * reply handling.
     */
    public static ServiceRequest<Object> build(String trigger, Collection<Map<String, Object>> data) {
        return new CallApiRequest(trigger, data);
    }

    private CallApiRequest(String trigger, Collection<Map<String, Object>> data) {
        super(trigger, data);
    }

    @Override
    public String getServiceName() {
        return "CallApi";
    }
}
