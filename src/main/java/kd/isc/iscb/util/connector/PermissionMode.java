package kd.isc.iscb.util.connector;

/**
 * How the hub may reach this connector's tables.
 */
public enum PermissionMode {
	/** every table */
	ALL,
	/** only tables with a permit (IscHubConfigUtil.hasPermission) */
	PERMIT
}
