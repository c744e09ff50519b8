/*
 * Common contract of the curl, telnet and ping checkers: one bean in, one timed result out.
 */
package kd.isc.iscb.util.network;

public interface CheckNetwork {

	CheckResult check(CheckBean checkBean);
}
