/*
 * Produces the canned response a mock connection returns for one recorded request.
 */
package kd.isc.iscb.util.mock;

public interface HttpMockStub {

	HttpMockResponse handle(HttpMockRequest request);
}
