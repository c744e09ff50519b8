/*
 * getFrom gives the piece's value for one translation, evaluated against the script context passed
 * in.
 */
package kd.isc.iscb.util.format;

import java.io.Serializable;

import javax.script.ScriptContext;

/**
 * One piece of a parsed template. Serializable, so a Format can be serialised.
 */
interface Snippet extends Serializable {

	Object getFrom(ScriptContext ctx);

}
