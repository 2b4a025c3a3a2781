/*
 * How MarkovChainModel sets its threshold: given by the caller, or derived from score statistics.
 */
package zml.lib.sequencemining.markovchain;

public enum ThresholdType {
	MANUAL, AUTO_HIGH, AUTO_LOW;
}
