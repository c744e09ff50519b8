/*
 * Folds one try group at a time, a TryPart followed by a CatchPart and/or a FinallyPart, into a
 * TryCatchFinallyEvaluator. It then reanalyzes the shortened statement until no TryPart is left.
 * On each pass it locates the parts, checks their positions, analyzes each part and splices the
 * evaluator back into the element list, in that order.
 */
package kd.isc.iscb.util.script.feature.control.err;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.core.Analyzer;
import kd.isc.iscb.util.script.core.Statement;

/**
 * <pre>
 * 分析异常控制语句。
 * try…catch…finally
 *
 * 解析过程如下：
 * 1. 寻找第一个 try，没有则返回原语句。
 * 2. 寻找与 try 对应的 catch 和 finally。catch 或者 finally 必须在 try 之后。
 * 3. 检查 catch、finally 的位置是否正确。
 * 4. 若 try 是第一段且 finally 是最后一段，直接返回 TryCatchFinallyEvaluator。
 * 5. 否则，用 TryCatchFinallyEvaluator 替换这一段 try…catch…finally 后重新进行解析。
 * </pre>
 *
 */
public class TryCatchFinallyAnalyzer implements Analyzer {

    @Override
    public Object analyze(Statement statement) throws ScriptException {
        int tryIndex = findTryPart(statement);
        if (tryIndex < 0) {
            // Base case of the recursion: a statement with no TryPart comes back unchanged.
            return statement;
        }
        // Both searches begin right after the try and stop at the next TryPart, so a catch or
        // finally belonging to a later try is not claimed by this one.
        int catchIndex = findCatchPart(statement, tryIndex);
        int finallyIndex = findFinallyPart(statement, tryIndex);

        checkIndex(tryIndex, catchIndex, finallyIndex);

        Object tryPart = ((TryPart)statement.get(tryIndex)).analyze();
        CatchEvaluator catchPart = catchIndex < 0 ? null : ((CatchPart)statement.get(catchIndex)).analyze();
        Object finallyPart = finallyIndex < 0 ? null : ((FinallyPart)statement.get(finallyIndex)).analyze();
        TryCatchFinallyEvaluator e = new TryCatchFinallyEvaluator(tryPart, catchPart, finallyPart);

        // Only a group that fills the whole statement with a finally last returns directly; a
        // try…catch without finally, even one spanning the whole statement, goes through
        // copyElements and one more pass.
        if (tryIndex == 0 && finallyIndex == statement.length() - 1) {
            return e;
        }
        Object[] buffer = copyElements(statement, tryIndex, catchIndex, finallyIndex, e);

        // Each pass replaces at least two elements with one, so the statement shrinks and the
        // recursion ends.
        return analyze(statement.reconstruct(buffer));
    }

    private void checkIndex(int tryIndex, int catchIndex, int finallyIndex) throws ScriptException {
        if (catchIndex < 0) {
            if (finallyIndex < 0) {
                throw new ScriptException(ResManager.loadKDString("try没有对应的catch或finally。", "TryCatchFinallyAnalyzer_0", "isc-iscb-util", new Object[0]));
            }
            // Example: try at 2 and finally at 4 with no catch is rejected because 4 is not 3.
            if (finallyIndex != tryIndex + 1) {
                throw new ScriptException(ResManager.loadKDString("finally不在try之后。", "TryCatchFinallyAnalyzer_1", "isc-iscb-util", new Object[0]));
            }
        } else {
            if (catchIndex != tryIndex + 1) {
                throw new ScriptException(ResManager.loadKDString("catch不在try之后。", "TryCatchFinallyAnalyzer_2", "isc-iscb-util", new Object[0]));
            }
            // A finally is optional when a catch is present, but if one is found it must sit at
            // catchIndex + 1.
            if (finallyIndex >= 0 && finallyIndex != catchIndex + 1) {
                throw new ScriptException(ResManager.loadKDString("finally不在catch之后。", "TryCatchFinallyAnalyzer_3", "isc-iscb-util", new Object[0]));
            }
        }
    }

    private Object[] copyElements(Statement statement, int tryIndex, int catchIndex, int finallyIndex, TryCatchFinallyEvaluator e) {
        int start = tryIndex;
        // Example: [x, try, catch, finally, y, z] gives start 1 and last 3, so the buffer has 6 -
        // 3 + 1 = 4 slots holding [x, e, y, z].
        int last = Math.max(finallyIndex, catchIndex);
        //将 try…catch…finally 这一段替换为 1 个元素。
        Object[] buffer = new Object[statement.length() - last + start];
        for (int i = 0; i < start; i++) {
            buffer[i] = statement.get(i);
        }
        buffer[start] = e;
        for (int i = last + 1, j = start + 1; i < statement.length(); i++, j++) {
            buffer[j] = statement.get(i);
        }
        return buffer;
    }

    private int findTryPart(Statement statement) {
        for (int i = 0; i < statement.length(); i++) {
            if (statement.get(i) instanceof TryPart) {
                return i;
            }
        }
        return -1;
    }

    /**
     * catch 必须在 try 之后。
     */
    private int findCatchPart(Statement statement, int tryIndex) {
        for (int i = tryIndex + 1; i < statement.length(); i++) {
            Object e = statement.get(i);
            if (e instanceof CatchPart) {
                return i;
            } else if (e instanceof TryPart) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * finally 必须在 try 之后。
     */
    private int findFinallyPart(Statement statement, int tryIndex) {
        for (int i = tryIndex + 1; i < statement.length(); i++) {
            Object e = statement.get(i);
            if (e instanceof FinallyPart) {
                return i;
            } else if (e instanceof TryPart) {
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int priority() {
        return -3;
    }
}
