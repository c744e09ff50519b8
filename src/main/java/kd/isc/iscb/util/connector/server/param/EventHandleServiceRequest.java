/*
 * Builds the EventHandleService hub request, which carries one more param, type, next to the
 * trigger and data sent by every TriggerServiceRequest. The reply is returned unchanged.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Collection;
import java.util.Map;

/**
 * 事件处理的服务请求，带上触发类型。
 */
public class EventHandleServiceRequest extends TriggerServiceRequest {

    private final String type;

    public static ServiceRequest<Object> build(String type, String trigger, Collection<Map<String, Object>> data) {
        return new EventHandleServiceRequest(type, trigger, data);
    }

    private EventHandleServiceRequest(String type, String trigger, Collection<Map<String, Object>> data) {
        super(trigger, data);
        this.type = type;
    }

    @Override
    public String getServiceName() {
        return "EventHandleService";
    }

    @Override
    public Map<String, Object> getParams() {
        // Starting from the base map keeps trigger and data first and adds type last; the
        // LinkedHashMap preserves that order.
        Map<String, Object> params = super.getParams();
        params.put("type", type);
        return params;
    }
}
