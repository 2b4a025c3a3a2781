/*
 * Holds the scores of one query together with the threshold in force when they were computed, and
 * derives anomaly indices and pattern labels by comparing each score with that threshold.
 * Next-event suggestions are keyed by the score's index in sequenceProbabilities.
 */
package zml.lib.sequencemining.markovchain;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class MarkovResult {
	private final double threshold;
	private final List<Double> sequenceProbabilities;
	private final Map<Integer, Map<String, List<String>>> nextPossibleSequence;
	
	MarkovResult(double threshold, List<Double> sequenceProbabilities,
			Map<Integer, Map<String, List<String>>> nextPossibleSequence) {

		this.threshold = threshold;
		// Unmodifiable views over the caller's collections, not copies.
		this.sequenceProbabilities =  Collections.unmodifiableList(sequenceProbabilities);
		this.nextPossibleSequence = Collections.unmodifiableMap(nextPossibleSequence);
	}

	public double getThreshold() {
		return threshold;
	}

	public List<Double> getSequenceProbabilities() {
		return sequenceProbabilities;
	}

	public Map<Integer, Map<String, List<String>>> getNextPossibleSequence() {
		return nextPossibleSequence;
	}

	/**
	 * Indices are zero-based positions in sequenceProbabilities, matching the keys used in
	 * nextPossibleSequence.
	 */
	public List<Integer> getAnomalies() {
		return IntStream.range(0, sequenceProbabilities.size())
				.filter(index -> sequenceProbabilities.get(index) < threshold)
				.boxed()
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}
	
	public List<PatternType> getPatternTypes() {
		return sequenceProbabilities.stream()
				.map(this::getPatternType)
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}
	
	/**
	 * With threshold -5, a score of -9999.0 gives UNSEEN, -7.2 gives RARE and -1 gives FREQUENT;
	 * -9999.0 counts as UNSEEN only when it falls below the threshold.
	 */
	private PatternType getPatternType(double sequenceProbability) {
		if(sequenceProbability < threshold) {
			if(sequenceProbability == -9999.0) {
				return PatternType.UNSEEN;
			}
			return PatternType.RARE;			
		}		
		return PatternType.FREQUENT;
	}
}
