/*
 * Defines the single shared "try" keyword, which only builds a TryPart from the block that follows
 * it; TryCatchFinallyAnalyzer joins that part with its catch and finally parts.
 */
package kd.isc.iscb.util.script.feature.control.err;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.script.LifeScriptEngine;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.LiteralBuilder;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.StatementBuilder;
import kd.isc.iscb.util.script.core.StatementEnd;
import kd.isc.iscb.util.script.core.StatementStart;
import kd.isc.iscb.util.script.core.StopAnalyzeElements;
import kd.isc.iscb.util.script.statement.Block;

public class Try implements Constructor, StatementStart, StatementEnd, StopAnalyzeElements {

    /**
     * The private constructor keeps KEYWORD the only instance.
     */
    public static final Constructor KEYWORD = new Try();

    private Try() {
    }

    @Override
    public String toString() {
        return name();
    }

    @Override
    public String name() {
        return "try";
    }

    @Override
    public StatementBuilder getStatementBuilder() {
        return new StatementBuilder() {
            @Override
            public Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator, List<Object> elements, boolean isBlock) throws ScriptException {
                // Index 1 is read as the body, so the second element must be a Block or a
                // ClassCastException follows; no other element is used.
                Block body = (Block)elements.get(1);
                return new TryPart(body);
            }
        };
    }

    @Override
    public LiteralBuilder getLiteralBuilder() {
        // Returns null, so the keyword has no literal form.
        return null;
    }

    /**
     * Every call throws, with a message carrying the statement, the position and the line.
     */
    @Override
    public Object analyze(Statement statement, Position pos) throws ScriptException {
        String message = String.format(ResManager.loadKDString("此方法不应该被调用，请将脚本提交给集成云分析原因并获取处理办法。语句：%1$s；位置：%2$s；行号：%3$s。", "Try_3", "isc-iscb-util", new Object[0]), statement, pos, statement.line());
        throw new UnsupportedOperationException(message);
    }

}
