/*
 * Translates the token list of a script SELECT statement into SQL text plus parameter and reader
 * lists for SelectExecutor. parse walks the field list up to FROM, turning each "@@var = field"
 * group into a ValueReader tied to 1-based column numbers and copying other tokens as text. It
 * then appends " FROM ", detects an optional connection expression (also inside a parenthesised
 * subquery) and copies the rest. String literals and variable references become " #{n} " markers,
 * where n is the entry's position in params with a matching entry in types, and the executor
 * replaces them at run time.
 */
package kd.isc.iscb.util.script.feature.sql;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.accessor.PathAccessor;
import kd.isc.iscb.util.script.core.AccessorByName;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Operator;
import kd.isc.iscb.util.script.core.ReferenceA;
import kd.isc.iscb.util.script.core.Statement;
import kd.isc.iscb.util.script.core.Storer;
import kd.isc.iscb.util.script.feature.op.store.Assign;
import kd.isc.iscb.util.script.statement.Arguments;
import kd.isc.iscb.util.script.statement.Block;

class SelectParser {

	private Statement statement;
	private StringBuilder sql = new StringBuilder();
	private List<ValueReader> readers = new ArrayList<ValueReader>();
	private Object connStub = null; // 当前使用的数据库连接的标识
	private List<Object> params = new ArrayList<Object>();
	private List<Integer> types = new ArrayList<Integer>();
	/**
	 * Parsing starts at element 1; element 0 is never read here.
	 */
	private int index = 1;
	/**
	 * Last column number handed to a reader; it is counted only for fields assigned to @@
	 * variables.
	 */
	private int column = 0;
	private int size;

	SelectParser(Statement statement) {
		this.statement = statement;
		this.size = statement.length();
	}

	SelectExecutor parse() throws ScriptException {
		this.sql.append("SELECT ");
		parseFields();
		sql.append(" FROM ");
		this.index = findConnStub(statement, index);
		appendTail(statement, index);
		return new SelectExecutor(sql.toString(), readers, connStub, params, types);
	}

	/**
	 * A leading nested Statement is treated as a subquery: its text up to FROM is copied, the
	 * connection search recurses into it, and its rest follows inside parentheses; a stub found
	 * there is written to the same connStub field.
	 */
	private int findConnStub(Statement statement, int index) throws ScriptException {
		int size = statement.length();
		Object e = statement.get(index);
		if (e instanceof Statement) {
			Statement smt = (Statement) e;
			sql.append('(');
			int i = skipToFrom(smt, 0);
			i = findConnStub(smt, i);
			appendTail(smt, i);
			sql.append(") ");
			index++;
		} else if (index + 1 < size && statement.get(index + 1) instanceof AccessorByName) {
			// 数据库连接的表达式
			this.connStub = e;
			// An element followed by an AccessorByName is taken as the connection expression, and
			// both tokens are consumed without being written to the SQL.
			index += 2;
		}
		return index;
	}

	private int appendElement(Object e, Statement statement, int index) throws ScriptException {
		if (e instanceof String) {
			appendParam((String) e);
			index++;
		} else if (isVarReference(e)) {
			index = appendVarParam(statement, e, index);
		} else if (e instanceof Statement) {
			appendSubClause((Statement) e);
			index++;
		} else if (e instanceof Identifier) {
			String name = ((Identifier) e).name();
			// INTO is refused in any identifier copied into the SQL, including subqueries and the
			// part after FROM.
			if (name.equalsIgnoreCase("INTO")) {
				throw new IscBizException(ResManager.loadKDString("SQL语句中不允许包含INTO关键字。", "SelectParser_0", "isc-iscb-util"));
			}
			sql.append(name);
			index++;
		} else {
			sql.append(e);
			index++;
		}
		sql.append(' ');
		return index;
	}

	private void appendTail(Statement statement, int index) throws ScriptException {
		int size = statement.length();
		while (index < size) {
			Object e = statement.get(index);
			index = appendElement(e, statement, index);
		}
	}

	private int skipToFrom(Statement statement, int index) throws ScriptException {
		int size = statement.length();
		while (index < size) {
			Object e = statement.get(index);
			index = appendElement(e, statement, index);
			// The FROM identifier is written before the loop stops, so the returned index points
			// just past it.
			if (isFromKeyword(e)) {
				break;
			}
		}
		return index;
	}

	private boolean isFromKeyword(Object e) {
		if (!(e instanceof Identifier))
			return false;
		String name = ((Identifier) e).name();
		return "FROM".equalsIgnoreCase(name);
	}

	private boolean isVarReference(Object e) {
		return e instanceof PathAccessor || e instanceof ReferenceA;
	}

	private void appendSubClause(Statement e) throws ScriptException {
		sql.append('(');
		appendTail(e, 0);
		sql.append(") ");
	}

	private void parseFields() throws ScriptException {
		while (index < size) {
			Object e = statement.get(index);
			if (isFromKeyword(e)) {
				index++;
				break;
			} else if (isVarReference(e)) {
				// createReader checks that index+1 holds the Assign and reads the field at
				// index+2, which the skip below consumes.
				createReader(e);
				index += 3; // 跳过 @@xxxx = yyyy 这样的结构
			} else if (e instanceof String) {
				appendParam((String) e);
				index++;
			} else if (e instanceof Statement) {
				appendSubClause((Statement) e);
				index++;
			} else if (e instanceof Assign) {
				throw new ScriptException(String.format(ResManager.loadKDString(
						" 字段部分出现了赋值符号（=），但其前一个元素（%s）不是以两个 @@ 开头。",
						"SelectParser_8", "isc-iscb-util"), statement.get(index - 1)));
			} else {
				index = appendElement(e, statement, index);
			}
			sql.append(' ');
		}
	}

	private void createReader(Object var) throws ScriptException {
		checkRequiredAssignOperator(var);
		Object field = statement.get(index + 2);
		Storer storer = createStorer(statement, var);
		List<Integer> columns = collectColumns(field);
		// isArray looks at the reference text, so a reference written as "@@ids[]" gives an array
		// reader.
		this.readers.add(new ValueReader(storer, columns, isArray(var.toString())));
	}

	private void checkRequiredAssignOperator(Object var) throws ScriptException {
		if (!(statement.get(index + 1) instanceof Assign)) {
			throw new ScriptException(String.format(
					ResManager.loadKDString("“%s”后不是要求的等号（=），请检查是否遗漏了空格分隔符。", "SelectParser_9", "isc-iscb-util"), var));
		}
	}

	private boolean isArray(String path) {
		return path.endsWith("[]");
	}

	private List<Integer> collectColumns(Object field) throws ScriptException {
		List<Integer> columns = new ArrayList<Integer>();
		if (field instanceof Arguments) {
			Arguments fields = (Arguments) field;
			this.column = appendFields(sql, fields, this.column, params, types, columns);
		} else {
			this.column++;
			sql.append(field);
			columns.add(column);
		}
		return columns;
	}

	private Storer createStorer(Statement statement, Object e) throws ScriptException {
		String ref = e.toString();
		checkCtxRefencePrefix(ref);
		// One leading character and, for arrays, the trailing "[]" are removed before compiling,
		// so "@@ids[]" compiles as "@ids" and "@@x" as "@x".
		String var = isArray(ref) ? ref.substring(1, ref.length() - 2) : ref.substring(1);
		// Compiled with the statement's context; the first element of the resulting block must be
		// a Storer so it can receive the read values.
		Object storer = ((Block) statement.getEngine().compile(var, statement.getContext()).getImpl()).get(0);
		if (storer instanceof Storer) {
			return (Storer) storer;
		} else {
			throw new UnsupportedOperationException(
					String.format(ResManager.loadKDString("请勿使用（%s）作为脚本变量名。", "SelectParser_10", "isc-iscb-util"), var));
		}
	}

	private void checkCtxRefencePrefix(String ref) {
		if (!ref.startsWith("@")) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("“%s”必须以两个@@开头。", "SelectParser_11", "isc-iscb-util"), ref));
		}
	}

	private Evaluator createEvaluator(Statement statement, Object e) throws ScriptException {
		String ref = e.toString();
		checkCtxRefencePrefix(ref);
		String var = ref.substring(1);
		// Compiled without the statement's context; the first block element is evaluated on each
		// execution to give the parameter value.
		return (Evaluator) ((Block) statement.getEngine().compile(var).getImpl()).get(0);
	}

	private int appendFields(StringBuilder sql, Arguments fields, int column, List<Object> params, List<Integer> types,
			List<Integer> columns) throws ScriptException {
		if (fields.length() == 0) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("括号内没有指定字段列表。", "SelectParser_7", "isc-iscb-util"));
		}
		// The first column opens before the loop and each top-level COMMA opens another; commas
		// inside a nested Arguments go through appendSubClause and are not counted.
		column++;
		columns.add(column);
		for (int j = 0; j < fields.length(); j++) {
			Object f = fields.get(j);
			if (f instanceof String) {
				appendParam((String) f);
			} else if (f instanceof Arguments) {
				appendSubClause((Arguments) f);
			} else {
				sql.append(f);
			}
			if (f == Operator.COMMA) {
				column++;
				columns.add(column);
			}
			sql.append(' ');
		}
		return column;
	}

	private void appendParam(String s) {
		// The marker number equals the parameter's position in params, and types gets a matching
		// entry, keeping both lists aligned for the executor.
		int paramIndex = this.params.size();
		this.sql.append(generateParamMark(paramIndex));
		this.params.add(s);
		this.types.add(Types.VARCHAR);
	}

	private int appendVarParam(Statement statement, Object e, int index) throws ScriptException {
		int paramIndex = this.params.size();
		this.sql.append(generateParamMark(paramIndex));
		this.params.add(createEvaluator(statement, e));
		return setVarParamType(statement, index);
	}

	private static String generateParamMark(int paramIndex) {
		return " #{" + paramIndex + "} ";
	}

	private int setVarParamType(Statement statement, int index) {
		// A reference followed by two COLON operators and an Integer token fixes that SQL type and
		// consumes four tokens; otherwise the type stays null and only the reference is consumed.
		if (index + 3 < statement.length() && statement.get(index + 1) == Operator.COLON
				&& statement.get(index + 2) == Operator.COLON) {
			types.add((Integer) statement.get(index + 3));
			index += 4;
		} else {
			types.add(null);
			index++;
		}
		return index;
	}

	/**
	 * The first occurrence of the marker is replaced together with its surrounding spaces, so "x =
	 * #{0}  " with "?" becomes "x = ? ".
	 */
	public static String replace(String sql, int paramIndex, String placeHolder) {
		String pattern = generateParamMark(paramIndex);
		int i = sql.indexOf(pattern);
		int j = i + pattern.length();
		return sql.substring(0, i) + placeHolder + sql.substring(j);
	}

}
