/*
 * Checks that an AbstractCollectionDataType over strings reads back exactly what forSave wrote.
 * The element b,c contains a comma, so the round trip must keep it as one element rather than
 * splitting it.
 */
package kd.isc.iscb.util.dt;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;

import kd.isc.iscb.util.dt.i.StringType;

public class AbstractCollectionDataTypeTest {

	@Test
	public void narrowReadsWhatForSaveWrites() {
		DataType type = new AbstractCollectionDataType(new StringType(-1, true)) {
			@Override
			protected Collection<Object> newCollection() {
				return new ArrayList<Object>();
			}
		};
		Object saved = type.forSave(Arrays.asList("a", "b,c"));
		assertEquals(Arrays.asList("a", "b,c"), type.narrow(saved));
	}
}
