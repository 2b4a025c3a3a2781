package zml.lib.utils.timeseries;

import java.util.ArrayList;
import java.util.HashMap;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;

/**
 * Turns timestamp/value pairs into an evenly spaced series. Gaps are filled, crowded instants are
 * merged and nulls are replaced. Each kept instant gets a 1-based index in dummyTime.
 */
public class RefineTimeSeries {

	public static final double SIGMA_TOLERANCE_FACTOR = 2; // Sigma capacity to tolerate deviation from standard (considering small scaled anomalies only)
	public static final double FILL_FRACTION = 0.4; // Percentage of trend allowed to manipulate

	
	/**
	 * These stay null until refine completes, and the no-argument constructor leaves them null.
	 */
	private double[] dummyTime = null;
	private double[] series = null;
	private long[] time = null;

	
	public RefineTimeSeries() {
		
	}

	
	/**
	 * The given lists are modified in place: entries are inserted, removed and re-stamped, and
	 * null values are overwritten.
	 */
	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, boolean smoothenAnomalies) throws ZMLException{
		refine(time, series, interval, smoothenAnomalies, FILL_FRACTION);
	}
	

	public RefineTimeSeries(ArrayList<Long> time, ArrayList<Double> series, long interval, boolean smoothenAnomalies, double fillFraction) throws ZMLException {
		refine(time, series, interval, smoothenAnomalies, fillFraction);
	}
	
	
	/**
	 * Arrange the each instant with its interval for better processing
	 *        
	 * @param timeseries entries formatted as "timestamp,value" in chronological order
	 * 
	 * @implNote Refines and fills timestamps and events including dummy times, using the most recurrent
	 *           least interval between timestamps. Also fills any null entries.
	 * 
	 */
	public RefineTimeSeries(ArrayList<String> timeseries) throws ZMLException {
		// Parsed values are never null here, so only the spacing gets refined. Smoothing is always
		// on.
		int instants = timeseries.size();
		long currentInterval = 0;
		long interval = 0;
		String[] eachDataPoint = null;
		ArrayList<Long> time = new ArrayList<Long>();
		ArrayList<Double> series = new ArrayList<Double>();
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();
		
		for (int eachInstant=0; eachInstant<instants; eachInstant++) {
			eachDataPoint = timeseries.get(eachInstant).split(",");
	
			// Each line needs exactly one comma, e.g. "1000,4.5". A bad number makes parseLong or
			// parseDouble throw NumberFormatException.
			if (eachDataPoint.length != 2) {
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Invalid Format ! ");
			}
			time.add(Long.parseLong(eachDataPoint[0]));
			series.add(Double.parseDouble(eachDataPoint[1]));
			if (eachInstant != 0) {
				currentInterval = time.get(eachInstant) - time.get(eachInstant-1);
				if (intervals.containsKey(currentInterval)) {
					intervals.put(currentInterval, intervals.get(currentInterval)+1);
				}
				else {
					intervals.put(currentInterval, 1);
				}
			}
		}
				
		// Repeated timestamps give zero gaps, which must not win as the interval. If every gap is
		// zero or there is only one entry, the map is empty and the interval becomes 0.
		intervals.remove(Long.valueOf(0));
		interval = selectMostRecurrentLeastInterval(intervals);
		refine(time, series, interval, true, FILL_FRACTION);
	}

	
	/**
	 * Arrange the each instant with its interval for better processing
	 *        
	 * @param time timestamp of each entry in chronological order
	 * @param series events of each timestamp
	 * @param interval expected interval between consecutive timestamps
	 * @param smoothenAnomalies whether small anomalies are smoothened after refining
	 * @param fillFraction maximum fraction of instants allowed to be manipulated
	 * 
	 * @implNote Stores refined and filled timestamps and events including dummy times. Also fills any null entries.
	 * @throws ZMLException 
	 * 
	 */
	private void refine(ArrayList<Long> time, ArrayList<Double> series, long interval, boolean smoothenAnomalies, double fillFraction) throws ZMLException {
		boolean previousManipulated = false;
		int instantsGiven = time.size();
		int instants = instantsGiven;
		int fills = 0;
		int nullReplacements = 0;
		int manipulations = 0;
		long currentInterval = interval;
		long currentStamp = 0;
		long previousStamp = 0;
		double fillWith = 0;
		// One entry per instant that survives or is inserted, so it counts 1, 2, 3 and must end as
		// long as time and series.
		ArrayList<Double> dummyTime = new ArrayList<Double>();

		dummyTime.add(1D);

		// A null first value takes the first non-null value after it. manipulations counts the
		// nulls skipped on the way.
		if (series.get(0) == null) {
			
			for (int eachInstant=1; eachInstant<instants; eachInstant++) {
				if (series.get(eachInstant) == null) {
					manipulations++;
				} else {
					series.set(0, series.get(eachInstant));
					break;
				}
			}
			
			if (manipulations >= (instants-1)) { // If any time series just have a single instant then also we cannot include that one
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "All the values in a series are null !");
			}
			
			tooManyManipulations(manipulations, instantsGiven, fillFraction); // Throw exception if too many manipulations were made
		}

		// Fill nulls if any and throw exception if there are too many null entries
		for (int eachInstant=1; eachInstant<instants; eachInstant++) {
			// Scans from eachInstant over at most interval indices, capped at the last index. Each
			// null is replaced when first reached, so overlapping scans never count it twice.
			for (int toNextIntervalInstant=eachInstant; ((toNextIntervalInstant < (eachInstant + interval)) && (toNextIntervalInstant <= (instants-1))); toNextIntervalInstant++) {
				if (series.get(toNextIntervalInstant) == null) {
					
					if (toNextIntervalInstant == instants-1) { // If the manipulating instant is last entry, just copy the last available instant with data
						series.set(toNextIntervalInstant, series.get(instants-2));
					}
					
					else { // Fill with the average of succeeding plus preceding instants
						
						// Here manipulations is the distance to the next non-null value. Example
						// [4, null, null, 10]: index 1 becomes (4+10)/2 = 7, then index 2 becomes
						// (7+10)/2 = 8.5.
						for (manipulations=1; ((toNextIntervalInstant + manipulations) < instants); manipulations++) { // find the nearest available succeeding instant to compute the filler
							if (series.get(toNextIntervalInstant + manipulations) != null) {
								break;
							}
						}
						
						if ((toNextIntervalInstant + manipulations) == instants) { // If all the succeeding instants also are null
						
							series.set(toNextIntervalInstant, series.get(toNextIntervalInstant-1));
						}
						else { // Fill with average of last Present instant and next available instant
							series.set(toNextIntervalInstant, (series.get(toNextIntervalInstant-1) + series.get(toNextIntervalInstant+manipulations))/2);
						}
					}
					nullReplacements++;
				}
			}

			tooManyManipulations(nullReplacements + fills, instantsGiven, fillFraction); // Throw exception if too many manipulations were made
			
			currentStamp = time.get(eachInstant);
			previousStamp = time.get(eachInstant-1);
			// A stamp may lie before its predecessor only when that predecessor was just
			// re-stamped to previous + interval. Any other out-of-order stamp is rejected.
			if (!previousManipulated && (currentStamp < previousStamp)) {
				throw new ZMLException(3038, "Timestamps are not in chronological order ! ", null);
			}
			
			previousManipulated = false;
			
			currentInterval = currentStamp - previousStamp;
			
			if (currentInterval < interval) {
				manipulations = 0;
				fillWith = 0;

				if (eachInstant == (instants-1)) { // Change the last instant to preceding instant plus given interval
					time.set(eachInstant, time.get(eachInstant-1) + interval);
					fillWith = series.get(eachInstant);
				}

				else { // Adjust or Remove the instants that fall within given interval if there are any & avg fillWith & fillWith+series.get(eachInstant) 
					// Compares against the original currentStamp, not the shifted stamps. Example:
					// interval 10, stamps 0, 4, 7, 20, values a, b, c, d. Stamp 4 is dropped
					// because 7 − 4 < 10, and the survivor holds (b + c)/2, re-stamped to 10.
					while (((eachInstant < (time.size() - 1)) && ((time.get(eachInstant+1) - currentStamp) < interval))) {
						fillWith += series.get(eachInstant);
						time.remove(eachInstant);
						series.remove(eachInstant);
						manipulations++;
						tooManyManipulations(fills + nullReplacements + manipulations, instantsGiven, fillFraction); // Throw exception if too many manipulations were made
					}
					series.set(eachInstant, (fillWith + series.get(eachInstant))/(manipulations + 1)); // Calculate mean for removed instants and present instant and the value is current instant
					// The lists shrank by manipulations entries, so the loop bound shrinks with
					// them, and the removals count towards the allowed fraction as fills do.
					instants -= manipulations;
					fills += manipulations;
				}
				time.set(eachInstant, time.get(eachInstant-1) + interval);
				previousManipulated = true;
			}
			else if (currentInterval > interval) {
				// Inserts ceil(gap / interval) − 1 instants. Example: interval 10 and gap 35 give
				// points at +10, +20 and +30, and the original instant moves to +40. A gap of
				// exactly 30 inserts two.
				manipulations = ((int) Math.ceil(((currentInterval * 1.0) / interval))) - 1;
				tooManyManipulations(fills + nullReplacements + manipulations, instantsGiven, fillFraction); // Throw exception if too many manipulations were made
				for (int eachFill=0; eachFill<manipulations; eachFill++) { // Add the instants that fall beyond given interval if there are any into time series being processed
					time.add(eachInstant+eachFill, time.get(eachInstant-1) + ((eachFill + 1)*interval));
					// Each value is the mean of its left neighbour and the original current value,
					// so fills step halfway each time: 0 and 8 give 4, 6, 7.
					series.add(eachInstant+eachFill, (series.get(eachInstant+eachFill-1) + series.get(eachInstant+eachFill))/2);
					dummyTime.add(dummyTime.get(dummyTime.size()-1)+1);
				}
				fills += manipulations;
				// Jump past the inserted points so the original instant is re-stamped and
				// processed next.
				eachInstant += manipulations;
				instants += manipulations;
				time.set(eachInstant, time.get(eachInstant-1) + interval);
				previousManipulated = true;
			}

			dummyTime.add(dummyTime.get(dummyTime.size()-1)+1);
		}
		
		// All three lists must stay aligned index by index.
		if (dummyTime.size() != time.size() || dummyTime.size() != series.size()) {
			throw new ZMLException(3039, "Ambiguity while refining given time series ! ", null);
		}
		

		// Seven is the minimum refined length. It is checked after merging and filling, so it can
		// differ from the input count.
		if (dummyTime.size() < 7) {
			throw new ZMLException(3040, "Data insufficient to forecast after refining ! ", null);
		}
		
		// Smoothing changes values only, never timestamps or length.
		if (smoothenAnomalies) {
			smoothenAnomalies(series);
		}
		
		// Fields are set only after every check has passed. An exception leaves them as they were.
		this.time = time.stream().mapToLong(Long::longValue).toArray();
		this.dummyTime = dummyTime.stream().mapToDouble(Double::doubleValue).toArray();
		this.series = series.stream().mapToDouble(Double::doubleValue).toArray();
	}


	/**
	 * The ratio is against the original count. With 10 given instants and fraction 0.4, four
	 * changes pass and five throw.
	 */
	private void tooManyManipulations(int manipulations, int instants, double fillFraction) throws ZMLException {
		if ((manipulations * 1.0)/instants > fillFraction) {
			throw new ZMLException(3041, "Too many manipulations to refine and hence inappropriate to forecast ! ", null);
		}
	}


	/**
	 * Replaces all the small anomalies within the given series.
	 * 
	 * @param series
	 * 
	 * @implNote  If one or many instants from beginning are anomalies, they will be replaced with the next suitable/non-anomalous instant.
	 *            Between any two non-anomalous instants, if there are any anomalies, they will be replaced by the mean of the preceding
	 *            immediate instant and leading next non-anomalous instant.
	 *            If one or many anomalies are at the end, they will be replaced by the preceding immediate instant.
	 * 
	 * @throws ZMLException
	 */
	public void smoothenAnomalies(ArrayList<Double> series) throws ZMLException {

		int lastIndex = series.size()-1;

		BasicStatistics basicStatistics = new BasicStatistics(series.stream().mapToDouble(Double::doubleValue).toArray());
		// Samples strictly outside the thresholds are anomalies. A sample equal to a threshold is
		// kept.
		double lowerThreshold = basicStatistics.getLowerThreshold(SIGMA_TOLERANCE_FACTOR);
		double upperThreshold = basicStatistics.getUpperThreshold(SIGMA_TOLERANCE_FACTOR);
		
		int eachIndex = 0;
		int validIndex = 0;
		double eachSample = series.get(eachIndex);
		double nextValidSample = 0;
				
		// First sample if anomalous
		if ((eachSample < lowerThreshold) | (eachSample > upperThreshold)) {
			for (validIndex=eachIndex+1; validIndex<=lastIndex; validIndex++){
				eachSample = series.get(validIndex);
				if ((eachSample < lowerThreshold) | (eachSample > upperThreshold)) {
					continue;
				}
				nextValidSample = eachSample;
				break;
			}
			for (eachIndex=0; eachIndex<validIndex; eachIndex++) {
				series.set(eachIndex, nextValidSample);
			}
		}
		
		// Between 1st and last sample
		for (eachIndex=validIndex+1; eachIndex<=lastIndex; eachIndex++){
			eachSample = series.get(eachIndex);
			if ((eachSample < lowerThreshold) | (eachSample > upperThreshold)) {
				for (validIndex=eachIndex+1; validIndex<=lastIndex; validIndex++){
					eachSample = series.get(validIndex);
					if ((eachSample < lowerThreshold) | (eachSample > upperThreshold)) {
						continue;
					}
					nextValidSample = eachSample;
					break;
				}
				if (validIndex > lastIndex) {
					nextValidSample = series.get(eachIndex-1);
					for (; eachIndex<validIndex; eachIndex++) {
						series.set(eachIndex, nextValidSample);
					}
				}
				else {
					for (; eachIndex<validIndex; eachIndex++) {
						// Each replacement uses the already replaced left neighbour, so a run
						// steps halfway toward the next valid sample: 2, anomaly, anomaly, 10
						// becomes 2, 6, 8, 10.
						series.set(eachIndex, (series.get(eachIndex-1) + nextValidSample)/2);
					}
				}
			}
		}
	}


	/**
	 * Same gap counting as the string constructor, with zero gaps dropped. Fewer than two
	 * timestamps give 0.
	 */
	public static long mostRecurrentLeastInterval(ArrayList<Long> timestamps) {

		int instants = timestamps.size();
		long currentInterval = 0;
		HashMap<Long, Integer> intervals = new HashMap<Long, Integer>();
		
		for (int eachInstant=0; eachInstant<instants; eachInstant++) {
			if (eachInstant != 0) {
				currentInterval = timestamps.get(eachInstant) - timestamps.get(eachInstant-1);
				if (intervals.containsKey(currentInterval)) {
					intervals.put(currentInterval, intervals.get(currentInterval)+1);
				}
				else {
					intervals.put(currentInterval, 1);
				}
			}
		}
				
		intervals.remove(Long.valueOf(0));
		return selectMostRecurrentLeastInterval(intervals);
	}
	
	
	/**
	 * Picks the gap seen most often, with ties going to the smaller gap. Example {10:3, 5:3, 20:1}
	 * gives 5. Null or empty gives 0.
	 */
	public static long selectMostRecurrentLeastInterval(HashMap<Long, Integer> intervalsFrequencyMap) {

		if (intervalsFrequencyMap == null || intervalsFrequencyMap.isEmpty()) {
			return 0;
		}

		long mostRecurrentLeastInterval = Long.MAX_VALUE;
		int eachFrequency = 0;
		int highestFrequency = 0;

		for (Long eachInterval : intervalsFrequencyMap.keySet()) {
			eachFrequency = intervalsFrequencyMap.get(eachInterval);
			if (eachFrequency > highestFrequency) { // New highest recurrence found, take its interval
				highestFrequency = eachFrequency;
				mostRecurrentLeastInterval = eachInterval;
			}
			else if (eachFrequency == highestFrequency && eachInterval < mostRecurrentLeastInterval) {
				mostRecurrentLeastInterval = eachInterval;
			}
		}
		return mostRecurrentLeastInterval;
	}
	
	
	
	/**
	 * These getters return the stored arrays, not copies, so changes by the caller alter this
	 * object.
	 */
	public long[] getTime() {
		return time;
	}

	/**
	 * Consecutive indices 1..n as doubles, independent of the real timestamps.
	 */
	public double[] getDummyTime() {
		return dummyTime;
	}

	public double[] getSeries() {
		return series;
	}
	

	/**
	 * Throws NullPointerException if refining never stored the times.
	 */
	public long getLastTimestamp() {
		return time[time.length-1];
	}
}
