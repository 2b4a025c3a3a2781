package zml.lib.statistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zml.lib.exception.ParameterException;
import zml.lib.utils.common.Utils;

/**
 * A memory-efficient percentile sketch using reservoir sampling with O(1) add
 * operation.
 * 
 * This implementation uses a fixed-size buffer and reservoir sampling to
 * maintain a statistically representative sample of the stream. Percentile
 * calculation is done on-demand using the sampled data.
 */
public class PercentileSketch {

	private final int capacity;
	private final ArrayList<Double> buffer;
	/**
	 * Total number of values offered, which keeps growing after the buffer is full.
	 */
	private long count;

	/**
	 * Constructs a PercentileSketch with default capacity of 1000.
	 */
	public PercentileSketch() {
		this(1000);
	}

	/**
	 * Constructs a PercentileSketch with the specified capacity.
	 * 
	 * @param capacity
	 *            the maximum number of samples to maintain in the reservoir
	 */
	public PercentileSketch(int capacity) {
		this.capacity = capacity;
		this.buffer = new ArrayList<>(capacity);
		this.count = 0;
	}

	/**
	 * Returns a copy with its own buffer, holding the same samples and count.
	 */
	PercentileSketch deepCopy() {
		PercentileSketch copy = new PercentileSketch(capacity);
		copy.buffer.addAll(buffer);
		copy.count = count;
		return copy;
	}

	/**
	 * Adds a value to the sketch using reservoir sampling.
	 * 
	 * <p>
	 * This operation is very efficient (O(1)) and maintains a statistically
	 * representative sample of the stream.
	 * </p>
	 * 
	 * @param value
	 *            the value to add
	 */
	public void add(double value) {
		// Counted before the draw below, so randIndex falls in [0, count) including this value.
		count++;

		if (buffer.size() < capacity) {
			buffer.add(value);
		} else {
			// Reservoir sampling: keep each item with probability capacity/count
			long randIndex = (long) (Math.random() * count);
			// A slot is replaced with probability capacity / count, e.g. capacity 100 and count
			// 400 gives 25 percent, at a uniformly chosen index.
			if (randIndex < capacity) {
				int idx = (int) randIndex;
				buffer.set(idx, value);
			}
		}
	}

	/**
	 * Returns the value at the given quantile.
	 * 
	 * <p>
	 * This calculation uses an O(n log n) sort on the buffer, where n is
	 * at most the capacity of the sketch.
	 * </p>
	 * 
	 * @param rank
	 *            quantile (0.0 exclusive - 1.0 inclusive)
	 * @return value at the requested quantile
	 * @throws ParameterException
	 *             if rank is not between 0.0 and 1.0, or the sketch is empty
	 */
	public double getQuantile(double rank) throws ParameterException {
		// Accepts (0, 1]; rank 0 is rejected.
		Utils.validateParameter(rank, x -> x <= 0.0 || x > 1.0, 6000, "Rank must be between 0.0 and 1.0");

		Utils.validateParameter(buffer, x -> x.isEmpty(), 6001, "No data in sketch");

		// Sort a copy to avoid mutating the internal buffer
		List<Double> sorted = new ArrayList<>(buffer);
		Collections.sort(sorted);

		// Nearest lower rank without interpolation, e.g. 5 samples and rank 0.5 give index
		// floor(0.5 * 4) = 2; rank 1.0 gives the maximum.
		int index = (int) Math.floor(rank * (sorted.size() - 1));
		return sorted.get(index);
	}

	/**
	 * Returns the percentile value (same as {@link #getQuantile(double)} but with
	 * percentage).
	 * 
	 * @param percentile
	 *            percentile (0-100, exclusive)
	 * @return value at the requested percentile
	 * @throws ParameterException
	 *             if percentile is not between 0 and 100
	 */
	public double getPercentile(double percentile) throws ParameterException {
		// Accepts only values strictly between 0 and 100, so 100 is rejected although quantile 1.0
		// is accepted.
		Utils.validateParameter(percentile, x -> x <= 0.0 || x >= 100.0, 6000, "Percentile must be between 0 and 100");

		return getQuantile(percentile / 100.0);
	}
}
