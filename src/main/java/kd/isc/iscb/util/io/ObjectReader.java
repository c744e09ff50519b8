/*
 * Reads objects one by one, reports a total count, then closes.
 */
package kd.isc.iscb.util.io;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface ObjectReader<O> {
    
    int getTotalCount();
    
    O read();
    
    void close();

}
