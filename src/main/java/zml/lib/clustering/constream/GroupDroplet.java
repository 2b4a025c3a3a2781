package zml.lib.clustering.constream;

import java.util.HashMap;
import java.util.Map;

/**
 * Droplet of a group cluster: records are counted without decay, and can be removed again.
 */
public class GroupDroplet extends ClusterDroplet {

	GroupDroplet() {
		super();
	}

	/**
	 * One record, each of its values with weight 1.
	 */
	GroupDroplet(String[] values) {
		super(values, 0);
	}

	void addPoint(String[] values) {
		n++;
		wT++;
		for (int i = 0; i < values.length; i++) {
			dFOne.computeIfAbsent(i, index -> new HashMap<>()).merge(values[i], 1.0, Double::sum);
		}
	}

	/**
	 * The inverse of addPoint. A value whose weight reaches 0 leaves the droplet, so the template
	 * lists only values still held.
	 */
	void removePoint(String[] values) {
		n--;
		wT--;
		for (int i = 0; i < values.length; i++) {
			Map<String, Double> weightedCount = dFOne.get(i);
			if (weightedCount != null) {
				weightedCount.computeIfPresent(values[i], (key, weight) -> weight > 1 ? weight - 1 : null);
			}
		}
	}
}
