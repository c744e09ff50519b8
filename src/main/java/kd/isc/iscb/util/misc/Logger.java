/*
 * Single sink taking a message and its cause; implementations decide where they are written.
 */
package kd.isc.iscb.util.misc;

/**
 * Reports failures that are not thrown, such as errors while closing resources.
 */
public interface Logger {

	void error(String message, Throwable e);
}
