/*
 * Marker subclass that behaves as Reference; only its type sets an "@" name apart.
 */
package kd.isc.iscb.util.script.core;

/**
 * A reference written with leading "@"s, e.g. a SQL parameter; it names the variable without them.
 */
public class ReferenceA extends Reference {

	ReferenceA(String name) {
		super(name);
	}
}
