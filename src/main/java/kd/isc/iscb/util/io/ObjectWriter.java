/*
 * Sink that receives objects one at a time through write and is finished with close.
 */
package kd.isc.iscb.util.io;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface ObjectWriter<O> {

	void write(O o);

	void close();

}
