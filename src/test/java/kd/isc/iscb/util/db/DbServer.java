/*
 * Describes each database the parameterized tests run against and opens connections to it. all()
 * feeds JUnit's Parameterized runner, and connect() opens a JDBC connection whose settings system
 * properties can replace. create() rebuilds a scratch table and, when a remark is given, applies
 * it with the server's own comment syntax.
 */
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.util.db.type.MySqlDbType;
import kd.isc.iscb.util.db.type.PostgreSqlDbType;

/**
 * The test servers .ci/run starts on loopback; override with -Ddb.NAME.url/user/password.
 */
public final class DbServer {
	public final String name;
	public final DbType dbType;
	/**
	 * Type name this server uses for a binary column, spliced into test DDL so that one column
	 * list works on every server.
	 */
	public final String blob;
	public final String clob;
	private final String url;
	/**
	 * Format string that takes the table name first and the remark second.
	 */
	private final String comment;

	private DbServer(String name, String url, DbType dbType, String blob, String clob, String comment) {
		this.name = name;
		this.dbType = dbType;
		this.blob = blob;
		this.clob = clob;
		this.comment = comment;
		this.url = url;
	}

	/**
	 * Each server is wrapped in a one-element array because the runner passes each array as the
	 * test class's constructor arguments.
	 */
	public static List<Object[]> all() {
		return Arrays.asList(new Object[] { new DbServer("mariadb", "jdbc:mariadb://127.0.0.1:3306/isc_test",
				new MySqlDbType(), "LONGBLOB", "LONGTEXT", "ALTER TABLE %s COMMENT = '%s'") },
				new Object[] { new DbServer("postgresql", "jdbc:postgresql://127.0.0.1:5432/isc_test",
						new PostgreSqlDbType(), "bytea", "text", "COMMENT ON TABLE %s IS '%s'") });
	}

	public Connection connect() throws SQLException {
		// The property keys are built from name, so a server named mariadb reads db.mariadb.url
		// and falls back to the URL given in all().
		return DriverManager.getConnection(System.getProperty("db." + name + ".url", url),
				System.getProperty("db." + name + ".user", "isc"), System.getProperty("db." + name + ".password", "isc"));
	}

	/**
	 * Drops the table if it exists, creates it and gives it the remark, if any.
	 */
	public void create(Connection cn, String table, String columns, String remark) {
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS " + table);
		DbUtil.executeUpdate(cn, "CREATE TABLE " + table + " (" + columns + ")");
		if (remark != null) {
			DbUtil.executeUpdate(cn, String.format(comment, table, remark));
		}
	}

	@Override
	public String toString() {
		// The runner's {0} name pattern uses this, so each test run is labelled with the server
		// name.
		return name;
	}
}
