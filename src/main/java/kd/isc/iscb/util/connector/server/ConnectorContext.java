/*
 * Describes what the host gives server commands: connections returned through dispose, per-table
 * READ or WRITE checks, and the SQL decryption key.
 */
package kd.isc.iscb.util.connector.server;

import java.sql.Connection;

/**
 * What the host hands to connector code: connections of the data center and table permissions.
 */
public interface ConnectorContext {

	enum Operation {
		READ, WRITE
	}

	Connection getConnection();

	/** Gives back a connection taken with getConnection. */
	void dispose(Connection cn);

	boolean isValid(String table, Operation op);

	/** The key shared with the peers, for the SQL they send encrypted. */
	String getKey();
}
