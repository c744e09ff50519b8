/*
 * Keeps a call's result as numbered chunks in T_ISCB_TMP_RETURNS, with one row per call id in
 * T_ISCB_TMP_MAIN. A caller must register the id with saveTmpMainRecord before saveChunk, which
 * refuses ids without a main row. Each read through getChunk or getResult takes the
 * lowest-numbered chunk and deletes it, so repeated reads walk the chunks in order. The final
 * chunk also removes the main row; other chunks refresh its time. cleanResultsOfTimeout drops main
 * rows older than four hours and any chunks left without a main row, and the remaining methods
 * create the tables, column and index.
 */
package kd.isc.iscb.util.connector.server;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class SerializableResultManager {

	private static final String DELETE_FROM = "delete from ";
	public static final String FIDFILTER = " where fid=?";
	// 清除缓存超过4个小时的记录
	private static final int TIME_RANGE = 4 * 60 * 60 * 1000;
	public static final String T_ISCB_TMP_RETURNS = "T_ISCB_TMP_RETURNS";
	public static final String FHASMORE = "fhasmore";
	public static final String T_ISCB_TMP_MAIN = "T_ISCB_TMP_MAIN";

	private SerializableResultManager() {
	}

	public static void cleanResultsOfTimeout(Connection cn) {
		// The cutoff is now minus 14,400,000 ms, so a main row whose ftime is earlier than that is
		// deleted.
		Timestamp time = new Timestamp(System.currentTimeMillis() - TIME_RANGE);
		String sql = "DELETE FROM " + T_ISCB_TMP_MAIN + " WHERE ftime < ?";
		int affected = DbUtil.executeUpdate(cn, sql, Collections.singletonList(time),
				Collections.singletonList(Types.TIMESTAMP));
		// Chunks go only when some main row went, and then every chunk whose fid has no main row
		// is deleted, including ones orphaned before this call.
		if (affected > 0) {
			sql = DELETE_FROM + T_ISCB_TMP_RETURNS
					+ " where not exists(select fid from T_ISCB_TMP_MAIN where fid=T_ISCB_TMP_RETURNS.fid)";
			DbUtil.executeUpdate(cn, sql);
		}
	}

	public static void addHasMoreFieldToReturnTable(Connection cn) {
		// The metadata lookup makes the ALTER run at most once; tables made by createResultTable
		// already carry the column.
		String sql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 'T_ISCB_TMP_RETURNS' AND KSQL_COL_NAME = 'FHASMORE'";
		int count = D.i(DbUtil.executeScalar(cn, sql));
		if (count < 1) {
			sql = "ALTER TABLE T_ISCB_TMP_RETURNS ADD (fhasmore CHAR(1))";
			DbUtil.executeUpdate(cn, sql);
		}
	}

	public static void createTmpMainTable(Connection cn) {
		String sql = "CREATE TABLE T_ISCB_TMP_MAIN(fid varchar(32) not null, ftime timestamp not null, CONSTRAINT PK_ISCB_TMP_MAIN primary key(fid))";
		DbUtil.executeUpdate(cn, sql);
	}

	/**
	 * The connection is released in finally, and any failure comes back wrapped in
	 * IscBizException.
	 */
	public static void saveTmpMainRecord(ConnectorContext ctx, String id) {
		Connection cn = null;
		try {
			cn = ctx.getConnection();
			String sql = "insert into T_ISCB_TMP_MAIN(fid,ftime)values(?,?)";
			ArrayList<Object> values = new ArrayList<Object>();
			ArrayList<Integer> types = new ArrayList<Integer>();
			values.add(id);
			types.add(Types.VARCHAR);
			values.add(new Timestamp(System.currentTimeMillis()));
			types.add(Types.TIMESTAMP);
			DbUtil.executeUpdate(cn, sql, values, types);
		} catch (Exception e) {
			throw new IscBizException(e);
		} finally {
			ctx.dispose(cn);
		}
	}

	private static boolean isMainRecordExists(Connection cn, String id) {
		String sql = "select count(*) from " + T_ISCB_TMP_MAIN + " where fid = ?";
		List<Object> values = Collections.singletonList(id);
		List<Integer> types = Collections.singletonList(Types.VARCHAR);
		int count = D.i(DbUtil.executeScalar(cn, sql, values, types));
		return count > 0;
	}

	/**
	 * blobType is spliced into the DDL as the type of fdata, so the caller picks the binary type
	 * for its database.
	 */
	public static void createResultTable(Connection cn, String blobType) {
		String sql = "CREATE TABLE T_ISCB_TMP_RETURNS(fid varchar(32) not null, fseq int not null, fdata " + blobType
				+ " not null, ftime timestamp not null, fhasmore char(1), CONSTRAINT PK_ISCB_TMP_RETURNS primary key(fid, fseq))";
		DbUtil.executeUpdate(cn, sql);
	}

	/**
	 * Returns null when the id is registered but no chunk is waiting yet. Because reading consumes
	 * the chunk, a second call returns the next chunk's object, not the same one.
	 */
	public static Object getResult(ConnectorContext ctx, String id) {
		byte[] bytes = getChunk(ctx, id);
		if (bytes == null)
			return null;
		String json = new String(bytes, D.UTF_8);
		return Json.toObject(json);
	}

	public static byte[] getChunk(ConnectorContext ctx, String id) {
		Connection cn = ctx.getConnection();
		try {
			return loadResult(cn, id);
		} finally {
			ctx.dispose(cn);
		}
	}

	public static void saveChunk(ConnectorContext ctx, String id, int index, byte[] chunk) {
		saveChunk(ctx, id, index, chunk, false);
	}
	
	/**
	 * hasMore true keeps the main row alive after this chunk is read; the four-argument overload
	 * passes false, marking the chunk as the last.
	 */
	public static void saveChunk(ConnectorContext ctx, String id, int index, byte[] chunk, boolean hasMore) {
		Connection cn = null;
		try {
			cn = ctx.getConnection();
			// This guards against chunks for ids never registered or already removed by cleanup or
			// by reading a final chunk.
			if (!isMainRecordExists(cn, id)) {
				throw new IscBizException(
					String.format(ResManager.loadKDString("暂存表主表中不存在[%s]调用记录。", "SerializableResultManager_3", "isc-iscb-util"), id));
			}
			innerSaveChunk(id, index, chunk, cn, hasMore);
		} finally {
			ctx.dispose(cn);
		}
	}

	/**
	 * The primary key (fid, fseq) makes a second insert of the same index for one id fail.
	 */
	private static void innerSaveChunk(String id, int index, byte[] chunk, Connection cn, boolean hasMore) {
		String sql = "insert into " + T_ISCB_TMP_RETURNS + "(fid,fseq,fdata,ftime,fhasmore)values(?,?,?,?,?)";
		ArrayList<Object> values = new ArrayList<Object>();
		ArrayList<Integer> types = new ArrayList<Integer>();
		values.add(id);
		types.add(Types.VARCHAR);
		values.add(index);
		types.add(Types.INTEGER);
		values.add(chunk);
		types.add(Types.VARBINARY);
		values.add(new Timestamp(System.currentTimeMillis()));
		types.add(Types.TIMESTAMP);
		values.add(hasMore ? "1" : "0");
		types.add(Types.CHAR);
		DbUtil.executeUpdate(cn, sql, values, types);
	}

	/**
	 * The count returned is the number of chunk rows deleted; the main row is not counted.
	 */
	public static int removeChunks(ConnectorContext ctx, String id) {
		Connection cn = ctx.getConnection();
		try {
			List<Object> values = Collections.singletonList(id);
			List<Integer> types = Collections.singletonList(Types.VARCHAR);
			String sql = DELETE_FROM  + T_ISCB_TMP_MAIN + FIDFILTER;
			DbUtil.executeUpdate(cn, sql, values, types);
			sql = DELETE_FROM  + T_ISCB_TMP_RETURNS + FIDFILTER;
			return DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			ctx.dispose(cn);
		}
	}

	private static byte[] loadResult(Connection cn, String id) {
		List<Object> values = Collections.singletonList(id);
		List<Integer> types = Collections.singletonList(Types.VARCHAR);
		// MIN(fseq) picks the oldest pending chunk whatever the insert order: indexes saved as 2,
		// 0, 1 are read as 0, 1, 2.
		String sql = "SELECT MIN(fseq) FROM " + T_ISCB_TMP_RETURNS + FIDFILTER;
		Object fseq = DbUtil.executeScalar(cn, sql, values, types);
		// No chunk with a main row means the producer has not written yet, so null lets the caller
		// poll; no main row at all raises an error.
		if (fseq == null) {
			if (isMainRecordExists(cn, id))
				return null;
			else {
				throw new IscBizException(
					String.format(ResManager.loadKDString("暂存表主表中不存在[%s]调用记录。", "SerializableResultManager_4", "isc-iscb-util"), id));
			}
		}
		sql = "SELECT fid,fseq,fdata,fhasmore FROM " + T_ISCB_TMP_RETURNS + FIDFILTER + " AND fseq=" + fseq;
		DataRow row = DbUtil.executeRow(cn, sql, values, types);
		// The row is deleted before its data is returned, which makes every read destructive.
		delete(cn, row);
		return (byte[]) row.getValue("fdata");
	}

	private static void delete(Connection cn, DataRow row) {
		Object id = row.getValue("fid");
		Object seq = row.getValue("fseq");
		boolean hasMore = D.x(row.getValue("fhasmore"));
		String sql = DELETE_FROM + T_ISCB_TMP_RETURNS + FIDFILTER + " and fseq=?";
		DbUtil.executeUpdate(cn, sql, Arrays.asList(id, seq), Arrays.asList(Types.VARCHAR, Types.INTEGER));
		// A last chunk ends the call: the main row goes, so a later read raises the not-registered
		// error. Otherwise ftime is reset so the four-hour timeout counts from the latest read,
		// not from registration.
		if(!hasMore){
			sql = DELETE_FROM + T_ISCB_TMP_MAIN + FIDFILTER;
			DbUtil.executeUpdate(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
		}else{
			Timestamp now = new Timestamp(System.currentTimeMillis());
			sql = "update " + T_ISCB_TMP_MAIN + " set ftime=? where fid=?";
			DbUtil.executeUpdate(cn, sql, Arrays.asList(now, id), Arrays.asList(Types.TIMESTAMP, Types.VARCHAR));
		}
	}

	public static void createIndexOnTmpMain(Connection cn) {
		// Checking KSQL_INDEXES first keeps the index from being created twice.
		String sql = "select count(*) from KSQL_INDEXES where KSQL_INDNAME = 'IDX_ISC_T_MAIN_TIME'";
		Object count = DbUtil.executeScalar(cn, sql);
		if (D.i(count) < 1) {
			sql = "create index IDX_ISC_T_MAIN_TIME on T_ISCB_TMP_MAIN (FTIME DESC)";
			DbUtil.executeUpdate(cn, sql);
		}

	}

}
