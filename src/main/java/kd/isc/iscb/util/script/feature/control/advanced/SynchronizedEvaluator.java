/*
 * Runs a script body while holding a named lock from LockFactory, waiting no longer than a
 * timeout. eval fetches the body and refuses to start if Synchronized.held_lock already has a key.
 * It then evaluates the lock expression to a non-null key and the timeout to a positive int, and
 * finally acquires the lock, runs the body and releases the lock. The key is stored in held_lock
 * only while the body runs, so a synchronized block nested inside another on the same thread is
 * rejected even if its key differs.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.LockFactory;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;

final class SynchronizedEvaluator extends DebuggableContainer implements Evaluator {

    private final Object lock;
    private final Object timeout;

    SynchronizedEvaluator(Object lock, Object timeout, Object body, int line) {
        super(body, line);
        this.lock = lock;
        this.timeout = timeout;
    }

    @Override
    public Object eval(ScriptContext ctx) {
        Object body = super.getBody(ctx);
        checkThreadLock();
        String s = getLockString(lock, ctx);
        int t = getTimeout(timeout, ctx);
        return run(body, ctx, s, t);
    }

    /**
     * 当前线程已持有锁时，不允许再申请锁，以防止死锁。
     */
    private void checkThreadLock() {
        String key = Synchronized.held_lock.get();
        if (key != null) {
            throw new IscBizException(String.format(ResManager.loadKDString("当前线程已持有锁（%s），不允许再次申请锁以防死锁。", "SynchronizedEvaluator_6", "isc-iscb-util", new Object[0]), key));
        }
    }

    private String getLockString(Object lock, ScriptContext ctx) {
        String s = D.s(Util.eval(ctx, lock));
        if (s == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("锁标识（%s）是空值。", "SynchronizedEvaluator_7", "isc-iscb-util", new Object[0]), lock));
        }
        return s;
    }

    private int getTimeout(Object timeout, ScriptContext ctx) {
        int t = D.i(Util.eval(ctx, timeout));
        // Zero and negatives are rejected; e.g. a timeout expression giving 0 or -5 raises an
        // error naming the original expression.
        if (t <= 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("超时设置（%s）不大于0。", "SynchronizedEvaluator_8", "isc-iscb-util", new Object[0]), timeout));
        }
        return t;
    }

    private Object run(Object body, ScriptContext ctx, String key, int timeout) {
        LockFactory.Lock lock = LockFactory.INSTANCE.get().getLock(key);
        // close runs in this finally after unLock has already run in tryRunWithLock, and it also
        // runs when tryLock times out.
        try {
            return tryRunWithLock(ctx, key, timeout, lock, body);
        } finally {
            lock.close();
        }
    }

    private Object tryRunWithLock(ScriptContext ctx, String key, int timeout, LockFactory.Lock lock, Object body) {
        if (lock.tryLock(timeout)) {
            try {
                return runWithLock(ctx, lock, key, body);
            } finally {
                lock.unLock();
            }
        } else {
            // On a timeout the body never runs and held_lock is never touched.
            throw CommonError.LOCK_TIMEOUT.create(String.valueOf(timeout), key);
        }
    }

    private Object runWithLock(ScriptContext ctx, LockFactory.Lock lock, String key, Object body) {
        try {
            //锁定之后记录当前线程握有的锁，以防止同一个线程出现死锁的问题。
            Synchronized.held_lock.set(key);
            return Util.eval(ctx, body);
        } finally {
            // Removing the key even when the body throws lets later synchronized blocks on this
            // thread proceed.
            Synchronized.held_lock.remove();
        }
    }

    @Override
    public String toString() {
        return "synchronized(" + lock + ")" + super.directGetBody();
    }
}
