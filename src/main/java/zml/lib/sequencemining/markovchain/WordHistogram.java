/*
 * Counts how often each word follows one preceding word, keeping words in first-seen order along
 * with a running total of all counts. A word's probability is its count divided by that total,
 * with -9999.0 for a word never counted, and predictions take the highest counts first.
 */
package zml.lib.sequencemining.markovchain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class WordHistogram {
	private final Map<String, Integer> wordHistogram = new LinkedHashMap<>();
	private boolean isSorted = true;
	private int totalOccurence;

	public Set<String> getWords() {
		return wordHistogram.keySet();
	}

	public int getTotalOccurence() {
		return totalOccurence;
	}


	public Map<String, Integer> getWordHistogram() {
		// Returns the backing map itself, so changes made through it are not reflected in
		// totalOccurence.
		return wordHistogram;
	}

	void updateWord(String word) {
		isSorted = false;
		if (!wordHistogram.containsKey(word)) {
			word = word.intern();
		}
		// After updates with B, B and C, the counts are B=2 and C=1, with a total of 3.
		wordHistogram.put(word, getCount(word) + 1);
		totalOccurence++;
	}

	List<String> nextPossibleWords() {
		return nextNPossibleWords(10);
	}


	List<String> nextNPossibleWords(int n) {
		List<Map.Entry<String, Integer>> entrySet = sorted();
		return entrySet.stream()
				.map(Map.Entry::getKey)
				.limit(n)
				.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}

	List<Map.Entry<String, Integer>> sorted() {
		// Sorts a copy so the map keeps its first-seen order; List.sort is stable, so words with
		// equal counts stay in that order.
		List<Map.Entry<String, Integer>> entrySet = new LinkedList<>(wordHistogram.entrySet());
		entrySet.sort((o1, o2) -> o2.getValue().compareTo(o1.getValue()));
		return entrySet;
	}

	public double getProbability(String word) {
		int count = getCount(word);
		// With B=3 and C=1, B gives 0.75; a word never counted returns the -9999.0 marker, which
		// MarkovChainModel checks for instead of taking ln 0.
		if (count == 0)
			return -9999.0;
		else
			return (double) count / (double) totalOccurence;
	}

	public int getCount(String word) {
		return wordHistogram.getOrDefault(word, 0);
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		for (final String key : wordHistogram.keySet()) {
			str.append("\n").append(key).append(",").append(getProbability(key));
		}
		return str.toString();
	}
	
	boolean replaceStringInWordHistogram(String oldString, String newString) {
		// Moves oldString's count onto newString: with X=2 and Y=3, replacing X by Y leaves Y=5,
		// and the total is unchanged because no count is added or lost; a newString not yet
		// present is appended at the end of the order.
		Integer value = wordHistogram.remove(oldString);
		
		if (value == null) {
			return false;
		}

		wordHistogram.computeIfPresent(newString, (k,v) -> v + value);
		wordHistogram.putIfAbsent(newString, value);
		return true;
	}
	
	
	WordHistogram deepCopy() {
		WordHistogram copy = new WordHistogram();
		// Integer counts are immutable, so copying the map's entries is enough to keep the two
		// histograms independent.
		copy.wordHistogram.putAll(new LinkedHashMap<>(this.wordHistogram));
		copy.isSorted = this.isSorted;
		copy.totalOccurence = this.totalOccurence;
		return copy;
	}
}
