/*
 * A fixed set of four constants; their declaration order fixes what ordinal() and values() return.
 */
package kd.isc.iscb.util.connector.server;

/**
 * The kinds of metadata a connector lists in its get_metas reply.
 */
public enum MetaType {
	TABLE, ENTITY, ENUM, SERVICE
}
