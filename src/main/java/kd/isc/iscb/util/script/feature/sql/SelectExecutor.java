/*
 * Runs a SELECT built by SelectParser against a JDBC connection and hands the rows back to the
 * script. Each eval first turns the " #{i} " markers into "?", a literal null or a list of "?"
 * from freshly evaluated parameters. It then prepares and runs the statement, and closes the
 * statement and result set but not the connection. Without readers the result is DbUtil.toList of
 * the rows. With readers, the first row goes into the single-value variables, every row is
 * collected into the array variables, and eval returns whether any row existed.
 */
package kd.isc.iscb.util.script.feature.sql;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.script.feature.op.compare.Is;

public class SelectExecutor implements Evaluator {

	private String sql;
	/**
	 * Readers are split once at construction: non-array readers take one value from the first row,
	 * while array readers take one value from every row.
	 */
	private ValueReader[] single_readers;
	private ValueReader[] multi_readers;
	private Object connStub;
	private List<Object> params;
	/**
	 * Declared SQL type per parameter index, null where the type is inferred from the runtime
	 * value.
	 */
	private List<Integer> types;

	public SelectExecutor(String sql, List<ValueReader> readers, Object connStub, List<Object> params, List<Integer> types) {
		this.sql = sql;
		this.connStub = connStub;
		this.params = params;
		this.types = types;
		prepareReaders(readers);
	}

	private void prepareReaders(List<ValueReader> readers) {
		List<ValueReader> single_readers = new ArrayList<ValueReader>();
		List<ValueReader> multi_readers = new ArrayList<ValueReader>();
		for (ValueReader reader : readers) {
			if (reader.isArray()) {
				multi_readers.add(reader);
			} else {
				single_readers.add(reader);
			}
		}
		this.single_readers = single_readers.toArray(new ValueReader[single_readers.size()]);
		this.multi_readers = multi_readers.toArray(new ValueReader[multi_readers.size()]);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// These locals hold the bound values and types for this call only; this types list shadows
		// the field and can grow past params.size() when a collection expands into several "?".
		List<Object> values = new ArrayList<Object>(params.size());
		List<Integer> types = new ArrayList<Integer>(params.size());
		String sql = prepareParameters(ctx, this.sql, values, types);
		PreparedStatement ps = prepareStatement(ctx, sql);
		ResultSet rs = null;
		try {
			DbUtil.setParameters(ps, values, types);
			rs = ps.executeQuery();
			Object result = assembleResult(ctx, rs);
			// QueryList.checkTotalBytes is applied to the final result, which is either the row
			// list or a Boolean.
			QueryList.checkTotalBytes(result);
			return result;
		} catch (SQLException ex) {
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(ex);
		} finally {
			DbUtil.close(ps, rs);
		}
	}

	private Object assembleResult(ScriptContext ctx, ResultSet rs) throws SQLException {
		// With no readers the rows themselves are the result; otherwise the Boolean from readData
		// is returned and the data reaches the script only through the assigned variables.
		if (hasNoReaders()) {
			return DbUtil.toList(rs);
		}
		return readData(ctx, rs);
	}

	private boolean hasNoReaders() {
		return single_readers.length == 0 && multi_readers.length == 0;
	}

	private PreparedStatement prepareStatement(ScriptContext ctx, String sql) {
		try {
			Connection cn = getConnection(ctx);
			return cn.prepareStatement(sql);
		} catch (SQLException ex) {
			throw DatabaseError.PREPARED_STATEMENT_FAILURE.create(ex, sql);
		}
	}

	private boolean readData(ScriptContext ctx, ResultSet rs) throws SQLException {
		// Single readers read the first row, and returnList starts on that same row without
		// advancing, so the first row also lands in the array variables; with no row, single
		// variables become null and array variables empty lists.
		if (rs.next()) {
			returnRow(ctx, rs);
			returnList(ctx, rs);
			return true;
		}
		returnNull(ctx);
		return false;
	}

	private Connection getConnection(ScriptContext ctx) {
		// Without a connection expression the runtime's current connection is used; otherwise the
		// expression is evaluated on every call and cast to Connection, and a null result raises
		// IscBizException quoting the expression.
		if (this.connStub == null) {
			Connection cn = SqlRuntime.getCurrent();
			if (cn != null)
				return cn;
			throw new IscBizException(ResManager.loadKDString("当前环境没有设置数据库连接。", "SelectExecutor_0", "isc-iscb-util"));
		}
		Connection cn = (Connection) Util.eval(ctx, this.connStub);
		if (cn != null)
			return cn;
		throw new IscBizException(
				String.format(ResManager.loadKDString("当前环境没有设置数据库连接“%s”。", "SelectExecutor_2", "isc-iscb-util"), this.connStub));
	}

	private String prepareParameters(ScriptContext ctx, String sql, List<Object> values, List<Integer> types) {
		int size = this.params.size();
		// Markers are replaced in index order and values and types are appended in that order; the
		// parser writes markers in increasing index order, so the n-th "?" matches the n-th bound
		// value.
		for (int i = 0; i < size; i++) {
			Object value = getParamValue(ctx, i);
			// Empty values are written into the text as literal null and bind nothing.
			if (Is.testEmpty(value)) {
				sql = SelectParser.replace(sql, i, "null");
			} else if (value instanceof Collection) {
				sql = replaceParamWithCollection(sql, i, (Collection<?>) value, values, types);
			} else if (value.getClass().isArray()) {
				sql = replaceParamWithCollection(sql, i, arrayToList(value), values, types);
			} else {
				sql = replaceParamWithSingleValue(sql, i, value, values, types);
			}
		}
		return sql;
	}

	private List<Object> arrayToList(Object array) {
		int count = Array.getLength(array);
		List<Object> list = new ArrayList<Object>(count);
		for (int index = 0; index < count; index++) {
			list.add(Array.get(array, index));
		}
		return list;
	}

	private String replaceParamWithCollection(String sql, int paramIndex, Collection<?> list, List<Object> values, List<Integer> types) {
		// The pair starts with the declared type and no DataType; checkDataType completes it from
		// the first non-null element and the same pair is reused, so [3, null, 5] with no declared
		// type gives "?, NULL, ?" with both values bound using the type inferred from 3.
		Pair<Integer, DataType> param = new Pair<Integer, DataType>(this.types.get(paramIndex), null);
		StringBuilder placeHolder = new StringBuilder();
		for (Object value : list) {
			if (placeHolder.length() > 0) {
				placeHolder.append(", ");
			}
			if (value == null) {
				placeHolder.append("NULL");
			} else {
				param = appendParamValue(values, types, placeHolder, param, value);
			}
		}
		return SelectParser.replace(sql, paramIndex, placeHolder.toString());
	}

	private Pair<Integer, DataType> appendParamValue(List<Object> values, List<Integer> types, StringBuilder placeHolder,
			Pair<Integer, DataType> param, Object value) {
		param = checkDataType(param, value);
		DataType dt = param.getValue();

		placeHolder.append('?');
		// The value is narrowed to the DataType and then converted by forSave before binding, so
		// the bound object can differ from the script value.
		Object innerValue = dt.forSave(dt.narrow(value));
		values.add(innerValue);
		Integer type = param.getKey();
		types.add(type);
		return param;
	}

	private Pair<Integer, DataType> checkDataType(Pair<Integer, DataType> param, Object value) {
		if (param.getValue() == null) {
			Integer type = param.getKey();
			if (type == null) {
				type = DataTypeUtil.getSqlType(value);
			}
			DataType dt = DataTypeUtil.getDataType(type);
			param = new Pair<Integer, DataType>(type, dt);
		}
		return param;
	}

	private String replaceParamWithSingleValue(String sql, int paramIndex, Object value, List<Object> values,
			List<Integer> types) {
		Integer type = this.types.get(paramIndex);
		// An undeclared type is inferred from the value itself by DataTypeUtil.getSqlType.
		if (type == null) {
			type = DataTypeUtil.getSqlType(value);
		}
		DataType dt = DataTypeUtil.getDataType(type);
		value = dt.forSave(dt.narrow(value));

		values.add(value);
		types.add(type);
		return SelectParser.replace(sql, paramIndex, "?");
	}

	private void returnList(ScriptContext ctx, ResultSet rs) throws SQLException {
		// Each list is assigned to its variable before filling, so the variable holds the same
		// list that receives every row below.
		List<Object>[] list = prepareBuffer(ctx);
		if (list.length == 0)
			return;

		// The row already current from readData is read before advancing, so the loop ends only
		// after the last row is stored.
		while (true) {
			readRow(list, rs);
			if (!rs.next())
				break;
		}
	}

	private List<Object>[] prepareBuffer(ScriptContext ctx) {
		@SuppressWarnings("unchecked")
		List<Object>[] list = new List[this.multi_readers.length];
		for (int i = 0; i < list.length; i++) {
			list[i] = new ArrayList<Object>();
			ValueReader reader = this.multi_readers[i];
			reader.getAssign().set(ctx, list[i]);
		}
		return list;
	}

	private void readRow(List<Object>[] list, ResultSet rs) throws SQLException {
		for (int i = 0; i < list.length; i++) {
			ValueReader reader = this.multi_readers[i];
			Object value = reader.read(rs);
			list[i].add(value);
			// The size check runs after each added value, over the whole array of lists.
			QueryList.checkTotalBytes(list);
		}
	}

	private void returnRow(ScriptContext ctx, ResultSet rs) throws SQLException {
		for (ValueReader reader : this.single_readers) {
			Object value = reader.read(rs);
			// Only the current row is read; later rows never reach single variables.
			reader.getAssign().set(ctx, value);
		}
	}

	private void returnNull(ScriptContext ctx) {
		for (ValueReader reader : this.single_readers) {
			reader.getAssign().set(ctx, null);
		}
		for (ValueReader reader : this.multi_readers) {
			reader.getAssign().set(ctx, new ArrayList<Object>(0));
		}
	}

	private Object getParamValue(ScriptContext ctx, int i) {
		Object value = Util.eval(ctx, this.params.get(i));
		// Dates are bound as java.sql.Timestamp with the same millisecond value, and any
		// CharSequence becomes a String.
		if (value instanceof Date) {
			value = new java.sql.Timestamp(((Date) value).getTime());
		} else if (value instanceof CharSequence) {
			value = value.toString();
		}
		return value;
	}

	public String toString() {
		return this.sql;
	}
}
