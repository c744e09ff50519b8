package kd.isc.iscb.util.script.core;

/**
 * A constructor heading a statement gets that statement unanalysed.
 */
public interface StopAnalyzeElements {
}
