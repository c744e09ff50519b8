/*
 * isNull lets a host value report that it stands for null.
 */
package kd.isc.iscb.util.script.data;

/**
 * A value that may stand for null.
 */
public interface Nullable {

	boolean isNull();
}
