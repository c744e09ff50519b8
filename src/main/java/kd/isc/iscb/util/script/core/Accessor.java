/*
 * A node that can be both evaluated and assigned to, such as Reference.
 */
package kd.isc.iscb.util.script.core;

public interface Accessor extends Evaluator, Storer {
}
