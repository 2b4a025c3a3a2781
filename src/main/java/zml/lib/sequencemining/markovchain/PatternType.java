/*
 * Labels that MarkovResult gives each sequence score relative to its threshold.
 */
package zml.lib.sequencemining.markovchain;

public enum PatternType {
	UNSEEN,
	RARE,
	FREQUENT;
}
