/*
 * Builds a first-order Markov chain over word sequences and scores each sequence by the sum of the
 * natural logs of its transition probabilities, then uses that score to flag anomalies. Each
 * sequence goes through addWords, which updates per-word successor histograms, and
 * getSequenceProbability reads those histograms back; the value -9999.0 marks a sequence that
 * holds an unknown word or transition. For AUTO_HIGH and AUTO_LOW the model keeps running
 * statistics of training and update scores and recomputes the threshold from their mean and
 * variance after each change, while MANUAL keeps the caller's value. A query can add its sequences
 * before scoring them, add them after scoring, or leave the model untouched.
 */
package zml.lib.sequencemining.markovchain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.exception.InputDataException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.statistics.UnmodifiableBasicStatistics;
import zml.lib.utils.common.QueryType;
import zml.lib.utils.common.Utils;

public class MarkovChainModel implements AnomalyDetectionModel {
	private static final Logger LOGGER = Logger.getLogger(MarkovChainModel.class.getName());
	private static final double MIN_THRESHOLD = -3.5;
	
	/**
	 * Multiplier on the variance for AUTO_LOW; the constructor without a count sets 1 and the
	 * constructor without a threshold type sets -1.
	 */
	private final int noOfFields;
	private final ThresholdType thresholdType;
	/**
	 * Counts sequences passed to addWords, not transitions: a five-word sequence adds 1 here and
	 * four transitions to the model.
	 */
	private long noOfEvents = 0;
	/**
	 * Maps each word to the histogram of words seen right after it; a word that only ever ends a
	 * sequence gets no entry.
	 */
	private Map<String, WordHistogram> markovModel;
	/**
	 * Created only in train for AUTO types, so it stays null for MANUAL and for the constructor
	 * without a type; every statistics update and computeThreshold call is guarded by
	 * isStatisticsUpdateNecessary.
	 */
	private BasicStatistics probabilityStatistics;
	/**
	 * Scores strictly below this value are anomalies; it keeps its default 0.0 unless set manually
	 * or computed from statistics.
	 */
	private double threshold;

	
	public MarkovChainModel(List<String[]> trainWords, int noOfFields, ThresholdType thresholdType) throws InputDataException {
		markovModel = new HashMap<>();
		this.thresholdType = thresholdType;
		this.noOfFields = noOfFields;
		train(trainWords);
	}

	/**
	 * noOfFields is 1 here, so AUTO_LOW sits one variance below the mean.
	 */
	public MarkovChainModel(List<String[]> trainWords, ThresholdType thresholdType) throws InputDataException {
		markovModel = new HashMap<>();
		this.noOfFields = 1;
		this.thresholdType = thresholdType;
		
		train(trainWords);
	}

	/**
	 * With no threshold type no statistics are kept and threshold stays 0.0, so any sequence
	 * containing a transition with probability below 1 scores below it.
	 */
	public MarkovChainModel(List<String[]> trainWords) throws InputDataException {
		markovModel = new HashMap<>();
		this.noOfFields = -1;
		this.thresholdType = null;
		
		train(trainWords);
	}

	public MarkovChainModel(List<String[]> trainSequences, int noOfFields, double manualThreshold) throws InputDataException {
		markovModel = new HashMap<>();
		this.thresholdType = ThresholdType.MANUAL;
		this.noOfFields = noOfFields;
		// Set before train, which logs this value for MANUAL models.
		this.threshold = manualThreshold;
		train(trainSequences);
	}
	
	/**
	 * Creates an untrained MANUAL model with noOfFields 0; the threshold keeps its default 0.0.
	 */
	protected MarkovChainModel() {
		this.thresholdType = ThresholdType.MANUAL;
		this.noOfFields = 0;
	}

	/**
	 * Used only by deepCopy, which fills in the model, statistics and threshold itself.
	 */
	private MarkovChainModel(int noOfFields, ThresholdType thresholdType) {
		this.noOfFields = noOfFields;
		this.thresholdType = thresholdType;
	}

	/**
	 * Update markov model with given sequence. If Threshold type is auto then
	 * update statistics of observed probability and set threshold accordingly.
	 * 
	 * @param updateSequences
	 *            sequence which is used to update the model
	 * @throws InputDataException
	 */
	public void update(List<String[]> updateSequences) throws InputDataException {
		Utils.validateCollection(updateSequences, "updateWords");
		// All sequences are added before any is scored, so each score already counts the
		// transitions of the whole batch, including later sequences.
		updateSequences.forEach(this::addWords);

		if (isStatisticsUpdateNecessary()) {
			Arrays.stream(getSequenceProbabilities(updateSequences))
			.filter(eachProbability -> eachProbability != -9999.0)
			.forEach(probabilityStatistics::updateStatistics);
			
			computeThreshold();
		}
	}

	public void update(String[] updateSequence) throws InputDataException {		
		Utils.validateArray(updateSequence, "updateWords");
		
		// The sequence is added before it is scored, so its own transitions count toward its
		// probability.
		addWords(updateSequence);

		if (isStatisticsUpdateNecessary()) {
			probabilityStatistics.updateStatistics(getSequenceProbability(updateSequence));
			computeThreshold();
		}
	}

	public MarkovResult query(List<String[]> querySequences, QueryType queryType) throws InputDataException {
		Utils.validateCollection(querySequences, "queryWords");
		return probabilitiesAndNextSequences(querySequences, queryType);
	}
	
	/**
	 * Returns the most frequent successor of event, or null when event has no histogram; ties go
	 * to the successor seen first, because the sort in WordHistogram is stable.
	 */
	public String predictNextEvent(String event) {		
		 List<String> nextNPossibleWords = findNextNPossibleWords(event, 1);
		
		 if(!nextNPossibleWords.isEmpty()) {
			 return nextNPossibleWords.get(0);
		}

		return null;
	}
	
	/**
	 * Recurses once per step and returns event followed by up to requiredChainLength predictions,
	 * stopping early at a word with no successor; with A→B and B→A as the only transitions, length
	 * 3 gives [A, B, A, B], and a length of 0 or less gives [event].
	 */
	public List<String> predictNextEvent(String event, int requiredChainLength){
		List<String> markovChain=new ArrayList<>();
		markovChain.add(event);
		
		if(requiredChainLength > 0) {
			
			String nextWord=predictNextEvent(event);
			
			if(nextWord !=null) {
				markovChain.addAll(predictNextEvent(nextWord, requiredChainLength-1));
			}
		}
		
		return markovChain;
	}

	public MarkovResult query(String[] querySequence, QueryType queryType) throws InputDataException {
		Utils.validateArray(querySequence, "queryWords");
		return probabilitiesAndNextSequence(querySequence, queryType);
	}

	/**
	 * The scoring loops compare each score against the threshold as it was before the batch;
	 * statistics and threshold are refreshed only after the MarkovResult is built, so the result
	 * reports that earlier threshold.
	 */
	private MarkovResult probabilitiesAndNextSequences(List<String[]> inputList, QueryType queryType) {
		List<Double> sequenceProbabilities = new ArrayList<>();
		Map<Integer, Map<String, List<String>>> nextPossibleSequences = new HashMap<>();

		switch (queryType) {
		case UPDATE_THEN_QUERY:
			probabilitiesAndNextSequencesUpdateThenQuery(inputList, sequenceProbabilities, nextPossibleSequences);
			break;
		case QUERY_THEN_UPDATE:
			probabilitiesAndNextSequencesQueryThenUpdate(inputList, sequenceProbabilities, nextPossibleSequences);
			break;
		case QUERY_WITHOUT_UPDATE:
			probabilitiesAndNextSequencesQueryWithoutUpdate(inputList, sequenceProbabilities, nextPossibleSequences);
			break;
		default:
			break;
		}

		MarkovResult markovresult = new MarkovResult(threshold, sequenceProbabilities, nextPossibleSequences);

		// Scores of -9999.0 are skipped so that a sequence with an unknown word or transition does
		// not pull the mean and variance toward that marker; QUERY_WITHOUT_UPDATE leaves both the
		// model and the statistics untouched.
		if (isStatisticsUpdateNecessary() && (queryType == QueryType.QUERY_THEN_UPDATE || queryType == QueryType.UPDATE_THEN_QUERY)) {
			sequenceProbabilities.stream().filter(eachProbability -> eachProbability != -9999.0)
					.forEach(probabilityStatistics::updateStatistics);
			computeThreshold();
		}

		return markovresult;
	}

	/**
	 * Each sequence is added before it is scored, so every transition it holds has a count of at
	 * least 1 and it can never score -9999.0; earlier sequences in the batch also affect the
	 * scores of later ones.
	 */
	private void probabilitiesAndNextSequencesUpdateThenQuery(List<String[]> inputList,
			List<Double> sequenceProbabilities, Map<Integer, Map<String, List<String>>> nextPossibleSequences) {
		long start = System.currentTimeMillis();
		for (int count = 1; count <= inputList.size(); count++) {
			String[] sequenceWords = inputList.get(count - 1);
			addWords(sequenceWords);
			double probability = getSequenceProbability(sequenceWords);
			sequenceProbabilities.add(probability);
			if (probability < threshold) {
				Map<String, List<String>> nextPossibleSequence = getProbableSequence(sequenceWords);
				// Keys are zero-based positions in inputList, and only sequences scoring below the
				// threshold get an entry.
				nextPossibleSequences.put(count - 1, nextPossibleSequence);
			}

			// Logs elapsed time for each block of 500 sequences and then once for the remainder;
			// 1,234 sequences give two block logs and one log for 234.
			if (count % 500 == 0) {
				LOGGER.log(Level.SEVERE, "Time taken to process 500 events = {0} ms", System.currentTimeMillis() - start);
				start = System.currentTimeMillis();
			}
		}

		if (inputList.size() % 500 != 0) {
			LOGGER.log(Level.SEVERE, "Time taken to process {0} events = {1} ms", new Object[]{inputList.size() % 500, System.currentTimeMillis() - start});
		}
	}

	/**
	 * Scores each sequence on the model as it stood before that sequence and only then adds it, so
	 * a first-seen transition yields -9999.0, while earlier sequences of the batch still shape
	 * later scores.
	 */
	private void probabilitiesAndNextSequencesQueryThenUpdate(List<String[]> inputList,
			List<Double> sequenceProbabilities, Map<Integer, Map<String, List<String>>> nextPossibleSequences) {
		long start = System.currentTimeMillis();
		for (int count = 1; count <= inputList.size(); count++) {
			String[] sequenceWords = inputList.get(count - 1);
			double probability = getSequenceProbability(sequenceWords);
			sequenceProbabilities.add(probability);
			if (probability < threshold) {
				Map<String, List<String>> nextPossibleSequence = getProbableSequence(sequenceWords);
				nextPossibleSequences.put(count - 1, nextPossibleSequence);
			}
			addWords(sequenceWords);
			if (count % 500 == 0) {
				LOGGER.log(Level.SEVERE, "Time taken to process 500 events = {0} ms", System.currentTimeMillis() - start);
				start = System.currentTimeMillis();
			}
		}

		if (inputList.size() % 500 != 0) {
			LOGGER.log(Level.SEVERE, "Time taken to process {0} events = {1} ms", new Object[]{inputList.size() % 500, System.currentTimeMillis() - start});
		}

	}

	/**
	 * Scores against the model as it is and never changes it.
	 */
	private void probabilitiesAndNextSequencesQueryWithoutUpdate(List<String[]> inputList,
			List<Double> sequenceProbabilities, Map<Integer, Map<String, List<String>>> nextPossibleSequences) {
		long start = System.currentTimeMillis();
		for (int count = 1; count <= inputList.size(); count++) {
			String[] sequenceWords = inputList.get(count - 1);
			double probability = getSequenceProbability(sequenceWords);
			sequenceProbabilities.add(probability);
			if (probability < threshold) {
				Map<String, List<String>> nextPossibleSequence = getProbableSequence(sequenceWords);
				nextPossibleSequences.put(count - 1, nextPossibleSequence);
			}

			if (count % 500 == 0) {
				LOGGER.log(Level.SEVERE, "Time taken to process 500 events = {0} ms", System.currentTimeMillis() - start);
				start = System.currentTimeMillis();
			}
		}

		if (inputList.size() % 500 != 0) {
			LOGGER.log(Level.SEVERE, "Time taken to process {0} events = {1} ms", new Object[]{inputList.size() % 500, System.currentTimeMillis() - start});
		}

	}

	/**
	 * Unlike the batch path, the result here always has key 0, which maps to an empty map unless
	 * the score is below the threshold.
	 */
	private MarkovResult probabilitiesAndNextSequence(String[] querySequence, QueryType queryType) {
		if (queryType == QueryType.UPDATE_THEN_QUERY)
			addWords(querySequence);

		double probability = getSequenceProbability(querySequence);
		Map<Integer, Map<String, List<String>>> nextPossibleSequences = new HashMap<>();
		nextPossibleSequences.put(0, new HashMap<>());
		if (probability < threshold)
			nextPossibleSequences.put(0, getProbableSequence(querySequence));

		if (queryType == QueryType.QUERY_THEN_UPDATE)
			addWords(querySequence);

		MarkovResult markovResult = new MarkovResult(threshold, Collections.singletonList(probability),
				nextPossibleSequences);

		if (isStatisticsUpdateNecessary() && (queryType == QueryType.QUERY_THEN_UPDATE || queryType == QueryType.UPDATE_THEN_QUERY)) {
			if (probability != -9999.0)
				probabilityStatistics.updateStatistics(probability);
			computeThreshold();
		}

		return markovResult;
	}

	public double getThreshold() {
		return threshold;
	}

	/**
	 * Read-only view of the live model; the WordHistogram values are the model's own objects.
	 */
	public Map<String, WordHistogram> getMarkovModel() {
		return Collections.unmodifiableMap(markovModel);
	}

	/**
	 * Wraps the statistics in UnmodifiableBasicStatistics, or returns null when none are kept.
	 */
	public BasicStatistics getProbabilityStatistics() {
		return probabilityStatistics == null ? null
				: new UnmodifiableBasicStatistics(probabilityStatistics);
	}

	public ThresholdType getThresholdType() {
		return thresholdType;
	}

	/**
	 * Trains the markov model using the training data. If Threshold type is auto
	 * then compute threshold automatically.
	 * 
	 * @param trainWords
	 *            train words data to build markov model
	 * @throws InputDataException
	 */
	private void train(List<String[]> trainWords) throws InputDataException {
		// Every training sequence is added before any scoring, so the initial statistics score
		// each sequence against the full training model.
		Utils.validateCollection(trainWords, "trainWords");
		trainWords.forEach(this::addWords);
		LOGGER.log(Level.INFO, "No of unique keys : {0}\nNo of training sequences : {1}", new Object[]{markovModel.size(), trainWords.size()});

		if (thresholdType == ThresholdType.MANUAL)
			LOGGER.log(Level.INFO, "Manual Threshold : {0}", threshold);
		else {
			if (isStatisticsUpdateNecessary()) {
				// The training scores seed the statistics without filtering -9999.0; because every
				// training transition is already in the model, none of these scores can take that
				// value.
				probabilityStatistics = new BasicStatistics(getSequenceProbabilities(trainWords));
				computeThreshold();
				LOGGER.log(Level.INFO, "Mean : {0}\nVariance : {1}\nThreshold : {2}", new Object[]{probabilityStatistics.getMean(), probabilityStatistics.getVariance(), threshold});
			}
		}
	}

	/**
	 * Update markov model with event.
	 * 
	 * @param words
	 *            sequence of event which is used to update markov model.
	 */
	private void addWords(String[] words) {
		// A sequence of n words adds n-1 transitions; sequences of one word or none add nothing
		// but still count in noOfEvents.
		for (int i = 0; i <= words.length - 2; i++) {
			String currWord = words[i];
			String nextWord = words[i + 1];
			WordHistogram wordHist = markovModel.get(currWord);
			if (wordHist == null) {
				// Interns only a key that is new to the model, so repeated words share one String
				// instance.
				currWord = currWord.intern();
				wordHist = new WordHistogram();
			}

			wordHist.updateWord(nextWord);
			markovModel.put(currWord, wordHist);
		}
		this.noOfEvents++;
	}

	/**
	 * Generate probability of a sequence.
	 * 
	 * @param sequenceWords
	 *            sequence for which probability is to be calculated
	 * @return probability of given sequence.
	 */
	private double getSequenceProbability(String[] sequenceWords) {
		// Summing natural logs gives the log of the product of transition probabilities: with
		// P(B|A)=0.75 and P(C|B)=0.5, the sequence A,B,C scores ln 0.75 + ln 0.5 ≈ -0.981;
		// sequences shorter than two words score 0.0.
		double probability = 0d;
		for (int i = 0; i <= sequenceWords.length - 2; i++) {
			WordHistogram wordHistogram = markovModel.get(sequenceWords[i]);
			
			// A word with no histogram has never been followed by anything, so the whole sequence
			// is marked -9999.0 and scoring stops.
			if (wordHistogram == null) {
				probability = -9999.0;
				break;
			}
			
			double eventProbability = wordHistogram.getProbability(sequenceWords[i + 1]);

			// A successor never seen after this word also marks the sequence -9999.0 instead of
			// taking ln 0.
			if (eventProbability == -9999.0) {
				probability = -9999.0;
				break;
			}
			 
			probability += Math.log(eventProbability);
		}
		return probability;
	}

	/**
	 * Find next possible events for given event. Next possible events are sorted
	 * based on the frequency.
	 * 
	 * @param word
	 *            event for which the next possible events are to be predicted.
	 * @param nextNPossibleWords
	 *            no of next possible event to return
	 * 
	 * @return List of next possible events.
	 */
	private List<String> findNextNPossibleWords(String word, int nextNPossibleWords) {
		WordHistogram wordHistogram = markovModel.get(word);

		if (wordHistogram == null)
			return Collections.emptyList();

		return wordHistogram.nextNPossibleWords(nextNPossibleWords);
	}

	/**
	 * Generate probable match for the given sequence.
	 * 
	 * @param words
	 *            events from which probable sequence is to be created.
	 * @return probable match for the given sequence.
	 */
	private Map<String, List<String>> getProbableSequence(String[] words) {
		// Lists up to the 10 most frequent successors for each word of the sequence; a repeated
		// word keeps one key, and an unknown word maps to an empty list.
		Map<String, List<String>> nextPossibleSequence = new HashMap<>();
		for (String word : words) {
			nextPossibleSequence.put(word, findNextNPossibleWords(word, 10));
		}
		return Collections.unmodifiableMap(nextPossibleSequence);
	}

	/**
	 * Generate Sequence probabilities.
	 * 
	 * @param inputList
	 *            input data for which probability is to be calculated
	 * @return Sequence probabilities
	 */
	private double[] getSequenceProbabilities(List<String[]> inputList) {
		return inputList.stream().mapToDouble(this::getSequenceProbability).toArray();
	}

	/**
	 * With mean -4, variance 2 and noOfFields 3, this gives -10 for AUTO_LOW and -6.5 for
	 * AUTO_HIGH; MANUAL and null types leave the threshold unchanged.
	 */
	private void computeThreshold() {
		if (thresholdType != null) {

			double mean = probabilityStatistics.getMean();
			double variance = probabilityStatistics.getVariance();

			if (thresholdType.equals(ThresholdType.AUTO_LOW)) {
				threshold = mean - ((variance) * noOfFields);
			} else if (thresholdType.equals(ThresholdType.AUTO_HIGH)) {
				threshold = mean - (variance) - 0.5;
			}
		}
	}

	public long getNoOfEvents() {
		return noOfEvents;
	}

	public boolean replaceStringInWordHistograms(String oldString, String newString) {
		// Collecting every flag before anyMatch makes each histogram apply the replacement,
		// whereas anyMatch alone would stop at the first histogram that changes; only successor
		// entries are renamed, not the model's own keys.
		List<Boolean> modifiedFlags = markovModel.values().stream()
				.map(wordHistogram -> wordHistogram.replaceStringInWordHistogram(oldString, newString))
				.collect(Collectors.toList());
		
		return modifiedFlags.stream()
				.anyMatch(modified -> modified);
	}
	
	public MarkovChainModel deepCopy() {
		
		// Histograms are copied one by one so changes to the copy do not reach this model; String
		// keys are shared, since Strings are immutable.
		MarkovChainModel copy=new MarkovChainModel(this.noOfFields, this.thresholdType);
		copy.noOfEvents=this.noOfEvents;
		
		copy.markovModel = new HashMap<>();
		for(Map.Entry<String, WordHistogram> entry : this.markovModel.entrySet()) {
			copy.markovModel.put(entry.getKey(), entry.getValue().deepCopy());
		}
		
		// Statistics only exist for automatic threshold types
		copy.probabilityStatistics=this.probabilityStatistics == null ? null : this.probabilityStatistics.deepCopy();
		copy.threshold=this.threshold;

		return copy;
	}
	
	private boolean isStatisticsUpdateNecessary() {
		return this.thresholdType == ThresholdType.AUTO_HIGH || this.thresholdType == ThresholdType.AUTO_LOW;
	}

}
