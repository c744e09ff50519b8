/*
 * Writes one info log line for each circuit-breaker state change it is told about. The line is a
 * localized message prefix followed by the breaker's description, the old and new state names, the
 * current epoch milliseconds and the breaker's metric info.
 */
package kd.isc.iscb.util.misc.circuitbreaker.state;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.misc.circuitbreaker.runtime.CircuitBreaker;
import kd.isc.iscb.util.script.misc.log.Logger;
import kd.isc.iscb.util.script.misc.log.LoggerFactory;

public class StateChangeLogger implements StateChangeObserver {

    private static final Logger logger = LoggerFactory.REF.get().getLogger(StateChangeLogger.class);

    @Override
    public void onChange(CircuitBreaker.State prevState, CircuitBreaker.State newState, CircuitBreaker circuitBreaker) {
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("集成云熔断器状态变更","StateChangeLogger_1","isc-iscb-util", new Object[0]));
        // The timestamp is read when this observer runs, so it shows when the notification was
        // handled.
        String msg = String.format("【%s】%s -> %s at %d , %s", circuitBreaker.getDesc(), prevState.name(), newState.name(),System.currentTimeMillis(),circuitBreaker.getMetricInfo());
        sb.append(msg);
        logger.info(sb.toString());
    }
}
