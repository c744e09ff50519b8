/*
 * Builds engines by registering symbols, operators, analyzers and member constructors into a new
 * LifeScriptEngine. getScriptEngine starts from the simple engine and adds the full set on top, so
 * both engines share the base operators. Order matters: a name registered later replaces an
 * earlier one, and analyzers are ordered by priority and then by registration.
 */
package kd.isc.iscb.util.script;

import kd.isc.iscb.util.script.accessor.DefaultAccessor;
import kd.isc.iscb.util.script.core.Analyzer;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.feature.control.advanced.Synchronized;
import kd.isc.iscb.util.script.feature.control.err.Catch;
import kd.isc.iscb.util.script.feature.control.err.Finally;
import kd.isc.iscb.util.script.feature.control.err.Try;
import kd.isc.iscb.util.script.feature.control.err.TryCatchFinallyAnalyzer;
import kd.isc.iscb.util.script.feature.control.loop.For;
import kd.isc.iscb.util.script.feature.control.stream.Filter;
import kd.isc.iscb.util.script.feature.control.stream.Mapping;
import kd.isc.iscb.util.script.feature.control.stream.Sort;
import kd.isc.iscb.util.script.feature.op.arith.Add;
import kd.isc.iscb.util.script.feature.op.arith.Increment;
import kd.isc.iscb.util.script.feature.op.arith.Subtract;
import kd.isc.iscb.util.script.feature.op.compare.Equals;
import kd.isc.iscb.util.script.feature.op.store.Assign;
import kd.isc.iscb.util.script.feature.sql.Select;
import kd.isc.iscb.util.script.feature.tool.data.DeepClone;
import kd.isc.iscb.util.script.feature.tool.data.MappingBuilder;
import kd.isc.iscb.util.script.feature.tool.data.array.ArrayToolKit;
import kd.isc.iscb.util.script.feature.tool.date.DatePart;
import kd.isc.iscb.util.script.feature.tool.date.DateToolKit;
import kd.isc.iscb.util.script.feature.tool.date.FirstDay;
import kd.isc.iscb.util.script.feature.tool.date.LastDay;
import kd.isc.iscb.util.script.feature.tool.hash.HashToolKit;
import kd.isc.iscb.util.script.feature.tool.number.ParseLong;
import kd.isc.iscb.util.script.feature.tool.number.Split;
import kd.isc.iscb.util.script.feature.tool.string.StringToolKit;
import kd.isc.iscb.util.script.parser.Null;

/**
 * Creates the engines. The simple engine knows literals, JSON containers, + - , : . [] and null;
 * the full engine adds = == ++, default, the script features and the String, Hash and Array tool kits.
 */
public class LifeScriptEngineFactory {
	/**
	 * One shared instance, registered with every full engine.
	 */
	private static final DateToolKit DATE = new DateToolKit();

	// One instance of each tool kit, as the engine keeps every registered kit for method calls.
	private static final StringToolKit STRING_TOOL_KIT = new StringToolKit();
	private static final HashToolKit HASH_TOOL_KIT = new HashToolKit();
	private static final ArrayToolKit ARRAY_TOOL_KIT = new ArrayToolKit();

	public LifeScriptEngine getScriptEngine() {
		// Each call builds a new engine; only the static instances in this class are shared
		// between engines.
		LifeScriptEngine engine = getSimpleScriptEngine();
		engine.register(new Assign());
		engine.register(Equals.INS);
		engine.register(new Increment());
		engine.register(Analyzer.DEFAULT);
		registerFeatures(engine);
		// Registering the same static kits with many engines adds each kit only once to the
		// engine's shared kit list.
		engine.register(STRING_TOOL_KIT);
		engine.register(HASH_TOOL_KIT);
		engine.register(ARRAY_TOOL_KIT);
		return engine;
	}

	/**
	 * try/catch/finally, for, synchronized, the streams (filter, mapping and sort after "."),
	 * select, mapping {...}, and the date and number functions.
	 */
	private static void registerFeatures(LifeScriptEngine engine) {
		// The three keywords are bound first, and the analyzer that handles them is added beside
		// them.
		engine.register(Try.KEYWORD);
		engine.register(Catch.KEYWORD);
		engine.register(Finally.KEYWORD);
		engine.register(new TryCatchFinallyAnalyzer());
		engine.register(new For());
		engine.register(new Synchronized());
		// Filter and Sort are each registered both as a symbol and as a member with the same
		// instance, so one object answers both a standalone name and a name after "."; Mapping
		// goes only into the member table, which is separate from the symbols, so it does not
		// clash with the mapping builder registered below.
		Filter filter = new Filter();
		Sort sort = new Sort();
		engine.register(filter);
		engine.register(sort);
		engine.registerMember(filter);
		engine.registerMember(new Mapping());
		engine.registerMember(sort);
		// The two sort modes are bound as symbols and are looked up like any other registered
		// name.
		engine.register(Sort.Mode.ASC);
		engine.register(Sort.Mode.DESC);
		engine.register(new Select());
		engine.register(new MappingBuilder());
		engine.register(new DeepClone());
		engine.register(new ParseLong());
		engine.register(new Split());
		engine.register(FirstDay.INS);
		engine.register(LastDay.INS);
		// The only entry bound under an explicit name instead of the name the object reports.
		engine.register("DatePart", DatePart.INS);
		engine.register(DATE);
		// Each date constant is bound by its own name, and one whose name matches an earlier
		// symbol replaces it.
		for (Identifier c : DateToolKit.CONSTANTS) {
			engine.register(c);
		}
	}

	/**
	 * Each call returns a new engine, so symbols registered on one never affect another, except
	 * through the static tool-kit list.
	 */
	public LifeScriptEngine getSimpleScriptEngine() {
		LifeScriptEngine engine = new LifeScriptEngine();
		engine.register(Add.INS);
		engine.register(Subtract.INS);
		engine.register(Operator.COMMA);
		engine.register(Operator.COLON);
		engine.register(Null.KEYWORD);
		engine.register(DefaultAccessor.DOT);
		return engine;
	}
}
