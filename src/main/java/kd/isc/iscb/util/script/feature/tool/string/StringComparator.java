/*
 * Compares strings with the collator got from Feature.COLLATOR on each call, rather than by char
 * order.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Comparator;

import kd.isc.iscb.util.script.core.Feature;

public class StringComparator implements Comparator<String> {

	private static final long serialVersionUID = 7700437689539480358L;

	@Override
	public int compare(String first, String second) {
		return Feature.COLLATOR.get().compare(first, second);
	}

}
