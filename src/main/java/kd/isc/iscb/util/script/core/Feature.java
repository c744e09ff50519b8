/*
 * Shared settings; COLLATOR holds one collator for the Chinese locale, created when the interface
 * is initialised.
 */
package kd.isc.iscb.util.script.core;

import java.text.Collator;
import java.util.Locale;

import kd.isc.iscb.util.script.misc.Const;

/**
 * Shared settings of the script features.
 */
public interface Feature {

	Const<Collator> COLLATOR = new Const<Collator>(Collator.getInstance(Locale.CHINA));
}
