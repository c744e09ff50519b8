/*
 * Holds the database error entries for connections, statement parameters, queries, updates,
 * inserts, result sets, metadata, transactions and data sources. The keys run from
 * DatabaseError_12 to DatabaseError_23, one per entry in declaration order. Each constant pairs a
 * template in the "isc-iscb-util" project with DatabaseError.class.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据库错误集
 */
public interface DatabaseError extends ResourceBundle {

    public static final E CONNECTION_FAILURE = new E(
            new MultiLangEnumBridge("数据库（%s）连接失败。","DatabaseError_12","isc-iscb-util"),DatabaseError.class);

	/**
	 * Takes the parameter position first and its value second; for example, 3 and "abc" give
	 * "第3个参数设置失败，参数值是：abc。".
	 */
	public static final E PARAMETER_ERROR = new E(
			new MultiLangEnumBridge("第%1$s个参数设置失败，参数值是：%2$s。","DatabaseError_13","isc-iscb-util"),
			DatabaseError.class);

	/**
	 * Its single %s is the SQL text that failed to prepare.
	 */
	public static final E PREPARED_STATEMENT_FAILURE = new E(
			new MultiLangEnumBridge("SQL语句准备失败，语句是：%s。","DatabaseError_14","isc-iscb-util"),
			DatabaseError.class);

	/**
	 * From here on, each entry up to DATA_SOURCE_ERROR takes a single %s with the reason for the
	 * failure.
	 */
	public static final X SQL_QUERY_FAILURE = new X(
			new MultiLangEnumBridge("数据查询失败，原因是：%s","DatabaseError_15","isc-iscb-util"),
			DatabaseError.class);

	public static final X SQL_UPDATE_FAILURE = new X(
			new MultiLangEnumBridge("数据更新失败，原因是：%s","DatabaseError_16","isc-iscb-util"),
			DatabaseError.class);

	public static final X SQL_INSERT_FAILURE = new X(
			new MultiLangEnumBridge("数据新增失败，原因是：%s","DatabaseError_17","isc-iscb-util"),
			DatabaseError.class);

	public static final X RESULT_SET_READ_FAILURE = new X(
			new MultiLangEnumBridge("结果集读取失败，原因是：%s","DatabaseError_18","isc-iscb-util"),
			DatabaseError.class);

	public static final X META_QUERY_FAILURE = new X(
			new MultiLangEnumBridge("数据库信息查询失败，原因是：%s","DatabaseError_19","isc-iscb-util"),
			DatabaseError.class);

	/**
	 * Commit, rollback and transaction-mode changes each have their own entry, so the message
	 * names the transaction step that failed.
	 */
	public static final X TRANS_COMMIT_FAILURE = new X(
			new MultiLangEnumBridge("事务提交失败，原因是：%s","DatabaseError_20","isc-iscb-util"),
			DatabaseError.class);

	public static final X TRANS_ROLLBACK_FAILURE = new X(
			new MultiLangEnumBridge("事务回滚失败，原因是：%s","DatabaseError_21","isc-iscb-util"),
			DatabaseError.class);

	public static final X TRANS_MODE_FAILURE = new X(
			new MultiLangEnumBridge("改变数据库连接的事务模式失败，原因是：%s","DatabaseError_22","isc-iscb-util"),
			DatabaseError.class);

	public static final X DATA_SOURCE_ERROR = new X(
			new MultiLangEnumBridge("数据源异常，原因是：%s","DatabaseError_23","isc-iscb-util"),
			DatabaseError.class);

}
