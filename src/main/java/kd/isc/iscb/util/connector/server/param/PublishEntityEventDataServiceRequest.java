/*
 * Builds the PublishEntityEventDataService hub request. The trigger and its records become the
 * trigger and data params, and the base class hands back the hub's reply as received.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Collection;
import java.util.Map;

/**
 * 发布实体事件数据的服务请求。
 */
public class PublishEntityEventDataServiceRequest extends TriggerServiceRequest {

    public static ServiceRequest<Object> build(String trigger, Collection<Map<String, Object>> data) {
        return new PublishEntityEventDataServiceRequest(trigger, data);
    }

    private PublishEntityEventDataServiceRequest(String trigger, Collection<Map<String, Object>> data) {
        super(trigger, data);
    }

    @Override
    public String getServiceName() {
        return "PublishEntityEventDataService";
    }
}
