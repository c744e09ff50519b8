/*
 * Shared base of the trigger-driven hub requests. It holds a trigger and its records, builds the
 * params map with those two keys, and passes the reply through unchanged. Subclasses supply only
 * the service name, or extend getParams as EventHandleServiceRequest does.
 */
package kd.isc.iscb.util.connector.server.param;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A hub request that hands the records of one trigger to a service; the reply is returned as is.
 */
abstract class TriggerServiceRequest implements ServiceRequest<Object> {

    private final String trigger;
    private final Collection<Map<String, Object>> data;

    TriggerServiceRequest(String trigger, Collection<Map<String, Object>> data) {
        this.trigger = trigger;
        // The collection is kept by reference, not copied, so changes the caller makes before the
        // params are read show up in them.
        this.data = data;
    }

    @Override
    public Map<String, Object> getParams() {
        // Each call builds a fresh LinkedHashMap, so a subclass can add keys without touching
        // earlier results; insertion order is trigger, then data.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("trigger", trigger);
        params.put("data", data);
        return params;
    }

    @Override
    public Object parseResult(Object response) {
        return response;
    }
}
