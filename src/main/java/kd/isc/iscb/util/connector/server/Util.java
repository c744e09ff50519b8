/*
 * Decides whether a connector context may run a SQL statement, using plain text scanning rather
 * than a SQL parser. getTableName takes the target table from the statement's leading keyword, and
 * that table is checked for the requested operation. getReadTables then collects every other table
 * named after FROM or JOIN, each of which needs READ. isValid applies fixed rules for the hub
 * tables around the context's own grants. ini2map turns key=value text into a map, and
 * asyncExecTask hands work to the shared executor.
 */
package kd.isc.iscb.util.connector.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Util {
	/**
	 * Matches FROM or JOIN as a whole word followed by whitespace; group 1 holds the keyword.
	 */
	private static final Pattern FROM_OR_JOIN = Pattern.compile("(?i)\\b(from|join)\\s+");
	/**
	 * After a table name this matches an optional alias, with or without AS, then a comma: in
	 * "from a x, b" it consumes " x, " so b is read next.
	 */
	private static final Pattern NEXT_TABLE = Pattern.compile("(?i)(\\s+(as\\s+)?\\w+)?\\s*,\\s*");

	public static void checkPermission(ConnectorContext ctx, String sql, Map<String, Object> params,
			ConnectorContext.Operation op) {
		String table_name = getTableName(sql);
		if (!isValid(ctx, op, table_name)) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("非法访问，可能是连接配置未部署/未授权，无权限执行“%1$s”的“%2$s”操作。",
							"Util_7", "isc-iscb-util"), table_name, op.name()));
		}
		// the other tables it reads: joined, listed after FROM or in a sub-select
		for (String table : getReadTables(sql)) {
			// The target table is skipped here, so a statement that also reads its own table needs
			// only the requested operation.
			if (!table.equalsIgnoreCase(table_name) && !isValid(ctx, ConnectorContext.Operation.READ, table)) {
				throw new IscBizException(
						String.format(ResManager.loadKDString("非法访问，可能是连接配置未部署/未授权，无权限执行“%1$s”的“%2$s”操作。",
								"Util_7", "isc-iscb-util"), table, ConnectorContext.Operation.READ.name()));
			}
		}
	}

	/**
	 * For "select * from a x, b join c on ..." the loop yields a, b and c; a list stops at a JOIN
	 * keyword or any text other than a comma.
	 */
	private static List<String> getReadTables(String sql) {
		List<String> tables = new ArrayList<String>();
		Matcher m = FROM_OR_JOIN.matcher(sql);
		while (m.find()) {
			// a FROM in parentheses names tables only in a sub-select, not in a function such as EXTRACT
			if (m.group(1).equalsIgnoreCase("from") && !isQueryFrom(sql, m.start()))
				continue;
			// nor does one in quoted text
			if (sql.substring(0, m.start()).replaceAll("[^']", "").length() % 2 == 1)
				continue;
			int pos = m.end();
			while (true) {
				while (pos < sql.length() && !isQNameChar(sql.charAt(pos)))
					pos++;
				// '(' counts as a name character, so the skip loop halts on it; a sub-select is
				// then left to its own FROM match.
				if (pos >= sql.length() || sql.charAt(pos) == '(')
					break;
				int end = findEndOfTableName(sql, pos);
				tables.add(sql.substring(pos, end));
				Matcher next = NEXT_TABLE.matcher(sql).region(end, sql.length());
				if (!next.lookingAt())
					break;
				pos = next.end();
			}
		}
		return tables;
	}

	/**
	 * Walks left, counting ')' to skip closed groups, until it reaches the unmatched '(' around
	 * the FROM. For "extract(year from d)" the text after it is not select, giving false; a FROM
	 * outside all brackets gives true.
	 */
	private static boolean isQueryFrom(String sql, int pos) {
		int count = 0;
		for (int i = pos - 1; i >= 0; i--) {
			char c = sql.charAt(i);
			if (c == ')')
				count++;
			else if (c == '(' && count-- == 0)
				return sql.substring(i + 1).trim().toLowerCase(Locale.ENGLISH).startsWith("select");
		}
		return true;
	}

	/**
	 * The hub server table is always refused and the permit table is read-only, whatever the
	 * context grants. Other T_ISC_ and T_ISCB_ tables are readable without a grant, but that
	 * prefix test is case-sensitive, unlike the checks above.
	 */
	private static boolean isValid(ConnectorContext ctx, ConnectorContext.Operation op, String table_name) {
		if (IscHubConfigUtil.T_ISC_HUB_SERVER.equalsIgnoreCase(table_name))
			return false;
		if (IscHubConfigUtil.T_ISC_HUB_PERMIT.equalsIgnoreCase(table_name))
			return ConnectorContext.Operation.READ == op;
		if (ctx.isValid(table_name, op))
			return true;
		if (table_name.startsWith("T_ISC_") || table_name.startsWith("T_ISCB_"))
			return ConnectorContext.Operation.READ == op;
		return false;
	}

	public static String getTableName(String sql) {
		if (D.s(sql) == null)
			throw new IscBizException(ResManager.loadKDString("SQL语句不可为空。", "Util_1", "isc-iscb-util"));
		if (sql.startsWith("select") || sql.startsWith("SELECT")) {
			return getFromSelect(sql);
		} else if (sql.startsWith("update") || sql.startsWith("UPDATE")) {
			return getFromUpdate(sql);
		} else if (sql.startsWith("delete") || sql.startsWith("DELETE")) {
			return getFromSelect(sql);
		} else if (sql.startsWith("insert") || sql.startsWith("INSERT")) {
			return getFromInsert(sql);
		} else if (sql.startsWith("create table ") || sql.startsWith("CREATE TABLE ")) {
			// Both spellings have the same length, so one substring start serves both; the name
			// ends at the first '('.
			return sql.substring("create table ".length(), sql.indexOf('(')).trim();
		} else if (sql.startsWith("alter table ") || sql.startsWith("ALTER TABLE ")) {
			return getFromAlter(sql);
		} else if (sql.startsWith("truncate table ") || sql.startsWith("TRUNCATE TABLE ")
				|| sql.startsWith("TRUNCATE table ") || sql.startsWith("truncate TABLE ")) {
			// All four accepted spellings are fifteen characters long, so the rest of the
			// statement is the name.
			return sql.substring("truncate table ".length()).trim();
		} else if (sql.startsWith("/*dialect*/")) {
			return getFromSelect(sql);
		}
		throw new IllegalArgumentException(sql);
	}

	/** [INSERT INTO STOCK(NUMBER, NAME) VALUES ('12', 'gb') ] **/
	public static String getFromInsert(String sql) {
		int intoIndex = sql.indexOf("into ");
		if (intoIndex < 0)
			intoIndex = sql.indexOf("INTO ");
		if (intoIndex < 0)
			throw new IllegalArgumentException(sql);
		int openParen = sql.indexOf('(');
		// The name lies between INTO and the first '(', and split keeps its first word: "INSERT
		// INTO STOCK(NUMBER, NAME) ..." gives STOCK.
		return sql.substring(intoIndex + "into ".length(), openParen).trim().split("\\s+")[0];
	}

	/** [UPDATE x SET ... WHERE ... ] **/
	public static String getFromUpdate(String sql) {
		int setIndex = DbUtil.findMinIndex(sql, "set ", 0);
		if (setIndex < 0)
			throw new IllegalArgumentException(sql);
		else
			return sql.substring("update ".length(), setIndex).trim();
	}

	private static String getFromAlter(String sql) {
		int addIndex = DbUtil.findMinIndex(sql, " add", 0);
		if (addIndex < 0)
			throw new IllegalArgumentException(sql);
		else
			return sql.substring("alter table ".length(), addIndex).trim();
	}

	/**
	 * '"' and '@' keep quoted or @-marked names whole, and '(' lets callers stop at a sub-select
	 * bracket.
	 */
	private static boolean isQNameChar(char c) {
		if (c >= 'A' && c <= 'Z')
			return true;
		if (c >= 'a' && c <= 'z')
			return true;
		if (c >= '0' && c <= '9')
			return true;
		if (c == '_' || c == '.' || c == '"' || c == '@' || c == '(')// 兼容 "@kdlink_table@ 这类表名及子查询
			return true;
		return false;
	}

	/** [FROM ...] **/
	public static String getFromSelect(String sql) {
		int pos = DbUtil.findFrom(sql);
		pos += "from ".length();
		for (; pos < sql.length(); pos++) {
			char c = sql.charAt(pos);
			if (isQNameChar(c))
				break;
		}
		// A bracket after FROM means a derived table, so the search recurses into it: "select *
		// from (select * from t) x" yields t.
		if (sql.charAt(pos) == '(') {
			pos++;
			int end = findRightBracket(sql, pos);
			if (end <= sql.length()) {
				String subQuery = sql.substring(pos, end).trim();
				return getFromSelect(subQuery);
			}
		} else {
			int end = findEndOfTableName(sql, pos);
			if (end <= sql.length()) {
				return sql.substring(pos, end).trim();
			}
		}
		throw new IllegalArgumentException(sql);
	}

	private static int findEndOfTableName(String sql, int start) {
		// The character at start is already known to be a name character, so scanning begins one
		// past it; the returned end is exclusive.
		int end = start + 1;
		for (; end < sql.length(); end++) {
			char c = sql.charAt(end);
			if (isQNameChar(c) == false)
				break;
		}
		return end;
	}

	private static int findRightBracket(String sql, int start) {
		// count starts at 1 because the opening bracket sits just before start; an unbalanced
		// string returns sql.length().
		int count = 1;
		for (int pos = start; pos < sql.length(); pos++) {
			char c = sql.charAt(pos);

			if (c == '(')
				count++;
			else if (c == ')') {
				count--;
				if (count == 0)
					return pos;
			}
		}
		return sql.length();
	}

	public static Map<String, String> ini2map(String config) {
		Map<String, String> map = new HashMap<String, String>();
		// Splitting on \r and \n separately leaves empty items between CRLF pairs, which the sep
		// test drops. Only lines whose very first character is # are skipped, an empty name or
		// value is dropped, and a repeated name keeps its last value: "a = 1\r\n#x=2\r\nb=" gives
		// {a=1}.
		for (String item : config.split("\\r|\\n")) {
			if (item == null || item.startsWith("#"))
				continue;
			int sep = item.indexOf('=');
			if (sep <= 0) {
				continue;
			}
			String name = item.substring(0, sep).trim();
			String value = item.substring(sep + 1).trim();
			if (name.length() <= 0 || value.length() <= 0)
				continue;
			map.put(name, value);
		}
		return map;
	}
	
	public static void asyncExecTask(final Runnable task) {
		TaskExecutor.INSTANCE.get().execute(task);
    }

}
