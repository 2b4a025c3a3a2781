package zml.lib.clustering.constream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zml.lib.exception.InputDataException;

/**
 * Per-cluster summary. For each feature index it keeps a map from each value seen to that value's
 * decayed weight. It also keeps the raw record count n, the decayed total weight wT and the
 * timestamp of the last added record.
 */
public class ClusterDroplet {

	/**
	 * <Feature Index, <Feature Value, weight>>>
	 */
	protected Map<Integer, Map<String, Double>> dFOne;
	protected long n;
	protected double wT;
	private long lastTimestamp;

	protected ClusterDroplet() {
		dFOne = new HashMap<>();
	}

	/**
	 * A new droplet counts one record with total weight 1, so a record matching it on every
	 * feature scores similarity 1.0.
	 */
	ClusterDroplet(String[] values, long timestamp) {
		n = 1;
		this.lastTimestamp = timestamp;
		dFOne = new HashMap<>();
		wT = 1;
		// every feature value of the first record starts with a weight of 1
		for (int i = 0; i < values.length; i++) {
			Map<String, Double> weightedCount = new HashMap<>();
			weightedCount.put(values[i], wT);
			dFOne.put(i, weightedCount);
		}
	}

	public Map<Integer, Map<String, Double>> getDFOne() {
		return dFOne;
	}

	public long getN() {
		return n;
	}

	public double getWT() {
		return wT;
	}

	public long getL() {
		return lastTimestamp;
	}

	private void add(String[] values, long timestamp) {
		n++;
		lastTimestamp = timestamp;
		for (int i = 0; i < values.length; i++) {
			Map<String, Double> weightedCount = dFOne.get(i);
			if (weightedCount == null) {
				Map<String, Double> count = new HashMap<>();
				count.put(values[i], 1.0);
				dFOne.put(i, count);
				continue;
			}
			// An existing value gains 1, and a value not yet seen at this index starts at 1.
			weightedCount.computeIfPresent(values[i], (k, value) -> value + 1);
			weightedCount.putIfAbsent(values[i], 1.0);
		}

		// wT rises after the loop, so it tracks the decayed count of added records and serves as
		// the denominator in getSimilarity.
		wT++;
	}

	private void decay(long timestamp, double lambda) {
		// Weights halve every 1/lambda time units. With lambda 0.001 and 1000 units elapsed the
		// factor is 2^-1 = 0.5; with no elapsed time it is 1.
		double exp = (-1 * lambda) * (timestamp - lastTimestamp);
		double decayFactor = Math.pow(2, exp);
		wT = wT * decayFactor;
		for (Map<String, Double> weightedCount : dFOne.values()) {
			for (String key : weightedCount.keySet()) {
				double count = weightedCount.get(key);
				count = count * decayFactor;
				// Replacing the value of an existing key is not a structural change, so the keySet
				// iteration stays valid.
				weightedCount.put(key, count);
			}
		}
	}

	/**
	 * Decays the existing weights and then adds the new point.
	 * 
	 * @param values
	 * @param timestamp
	 */
	void addPoint(String[] values, long timestamp, double lambda) {
		// Decay runs first and is measured from the previous lastTimestamp. Old weights are aged
		// to now, and the new record then enters at full weight 1.
		decay(timestamp, lambda);
		// add the timestamp details
		add(values, timestamp);
	}

	/**
	 * Computes the priority weighted similarity of the given values to this
	 * cluster.
	 *
	 * @param values
	 * @param priorities
	 * @return similarity of the values to this cluster
	 */
	public double getSimilarity(final String[] values, int[] priorities) {
		// Priority-weighted fraction of matching features. With priorities {2,1} and a fresh
		// droplet matching only feature 0: (2*1)/1 = 2, divided by the priority sum 3, gives 0.67.
		// priorities must be at least as long as values. An index with no map adds nothing to the
		// sum but still counts in the priority total.
		double similarity = 0;
		int priority = 0;
		for (int i = 0; i < values.length; i++) {
			Map<String, Double> weightedCount = dFOne.get(i);
			if (weightedCount != null && weightedCount.containsKey(values[i])) {
				similarity += priorities[i] * weightedCount.get(values[i]);
			}
			priority += priorities[i];
		}
		similarity = similarity / wT;
		return similarity / priority;
	}

	/**
	 * Checks whether the decayed record count of the cluster dropped to 0.5 or below.
	 *
	 * @param currentTimestamp
	 * @return true if the cluster is inactive
	 */
	public boolean isDead(long currentTimestamp, double lambda) {

		double exp = (-1 * lambda) * (currentTimestamp - lastTimestamp);
		double decayFactor = Math.pow(2, exp);
		// Uses the raw n, not the decayed wT. At lambda 0.001 a cluster with n=1 dies after 1000
		// units, and one with n=4 after 3000 (4*2^-3 = 0.5).
		double inactivity = decayFactor * n;
		return inactivity <= 0.5;
	}
	
	/**
	 * This method will return the key with maximum weight in value field withing the cluster for a given index
	 * @param feature feature index
	 * @return key with the maximum value
	 * @throws InputDataException
	 */
	public String getKeyWithMaxValue(int feature) throws InputDataException {
		if (!this.dFOne.containsKey(feature)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Feature index " + feature + " is not valid");
		}
		// Among equal weights, which key is returned depends on the map's iteration order.
		return Collections.max(dFOne.get(feature).entrySet(), Map.Entry.comparingByValue()).getKey();
	}
	
	/**
	 * This method will return the key with minimum weight in value field withing the cluster for a given index
	 * @param feature feature index
	 * @return key with the minimum value
	 * @throws InputDataException
	 */
	public String getKeyWithMinValue(int feature) throws InputDataException {
		if (!this.dFOne.containsKey(feature)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Feature index " + feature + " is not valid");
		}
		return Collections.min(dFOne.get(feature).entrySet(), Map.Entry.comparingByValue()).getKey();
	}
	
	/**
	 * This method will return the key with the median value within the cluster for a given index
	 * @param feature feature index
	 * @return key with the median value
	 * @throws InputDataException
	 */
	public String getKeyWithMedianValue(int feature) throws InputDataException {
		if (!this.dFOne.containsKey(feature)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Feature index " + feature + " is not valid");
		}
		
		List<Map.Entry<String, Double>> entries = new ArrayList<>(dFOne.get(feature).entrySet());
        // An even count joins the two middle keys: weights a=1, b=2, c=3, d=4 give "b, c". With
        // three entries, only the middle one (index 1) is returned.
        entries.sort(Map.Entry.comparingByValue());
        int middle = entries.size() / 2;
        String medianKey;
        if (entries.size() % 2 == 1) {
        	medianKey = entries.get(middle).getKey();
        } else {
        	medianKey = entries.get(middle-1).getKey() + ", " + entries.get(middle).getKey();
        }
        return medianKey;
	}
	
}
