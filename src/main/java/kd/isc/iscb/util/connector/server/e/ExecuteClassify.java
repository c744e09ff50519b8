/*
 * Checks each input row against one scalar SQL query and reports a boolean flag per row, as a
 * command that needs write permission. exec reads the SQL type codes from "types" and the
 * parameter rows from "rows", then hands both to checkExists. checkExists resolves the type codes
 * to DataType objects once. It then coerces each row's values in place and runs the query with
 * that row as its parameters. The returned array holds one flag per row, in the same order as
 * rows.
 */
package kd.isc.iscb.util.connector.server.e;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.server.AbstractSqlCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

public class ExecuteClassify extends AbstractSqlCommandExecutor{

	@Override
	public String getCommand() {
		return "execute_classify";
	}

	@Override
	protected ConnectorContext.Operation getOperation() {
		return ConnectorContext.Operation.WRITE;
	}

	@Override
	protected Object exec(ConnectorContext ctx, Connection cn, String sql, Map<String, Object> params) {
		@SuppressWarnings("unchecked")
		List<Integer> types = (List<Integer>) params.get("types");
		
		@SuppressWarnings("unchecked")
		List<List<Object>> rows = (List<List<Object>>) params.get("rows");
		// Each flag has the same index as its row, so the caller can match results back to rows;
		// an empty rows list yields an empty array and runs no query.
		boolean [] exists = new boolean[rows.size()];
		checkExists(cn, sql, types, rows, exists);
		
		return exists;
	}

	private static void checkExists(Connection cn, String sql, List<Integer> types, List<List<Object>> rows, boolean[] exists) {
		// Every row shares the same parameter types, so they are resolved once, outside the loop.
		List<DataType> dataTypes = getDataTypes(types);
		
		for(int i=0; i < rows.size(); i++) {
			List<Object> values = rows.get(i);
			// The value at position j is converted by the type at position j, so a row with more
			// values than types fails with an index error. The row list is overwritten in place,
			// so the caller's rows hold the converted values afterwards.
			ensureValuesType(values, dataTypes);
			// Each row runs as its own query on the same connection; the result passed through D.x
			// becomes the row's flag.
			Object value = DbUtil.executeScalar(cn, sql, values, types);
			exists[i] = D.x(value);
		}
	}

	public static List<DataType> getDataTypes(List<Integer> types) {
		List<DataType> dataTypes = new ArrayList<DataType>(types.size());
		for(Integer sqlType : types) {
			dataTypes.add(DataTypeUtil.getDataType(sqlType));
		}
		return dataTypes;
	}

	public static void ensureValuesType(List<Object> values, List<DataType> dataTypes) {
		for(int j=0; j < values.size(); j++) {
			DataType dataType = dataTypes.get(j);
			// narrow is applied first and forSave to its result, and that order is kept for every
			// value.
			Object value = dataType.forSave(dataType.narrow(values.get(j)));
			values.set(j, value);
		}
	}

}
