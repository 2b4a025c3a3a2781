package zml.lib.anomalydetection.ema;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Pair;
import zml.lib.utils.common.TimeInterval;
import zml.lib.utils.common.Utils;

/**
 * Holds one list of bins per time frame, indexed by position within the period. UPDATE_LATER
 * frames use ExponentialMovingAverage bins and UPDATE_IMMEDIATELY frames use EMAverage bins.
 * Points must arrive in non-decreasing time order, and skipped intervals are replayed as empty.
 */
public class EMAModel implements AnomalyDetectionModel {

	// An object of EMALogger type to log calculation steps.
	private transient EMALogger logger;

	private final Map<Integer, Double> weights;
	private static final String DELIMITER = ",";
	protected final int minAggregationInterval;
	protected final int minAggregationIntervalUI;
	protected final String timestampPattern;
	protected final ZoneId zoneId;
	private final int noOfStds;
	HashMap<EMATimeFrameID, Pair<EMASettings, List<? extends EMABin>>> models = new HashMap<>();
	/**
	 * Long.MIN_VALUE means no point has been processed yet.
	 */
	private long lastTimestamp = Long.MIN_VALUE;
	private long firstTimestamp = Long.MIN_VALUE;
	private int lastInterval;
	private int resultOptions;

	/**
	 * Leaves weights null and models empty. Setting minAggregationIntervalUI to -1 makes
	 * containsUpdateImmediatelyModels false.
	 */
	protected EMAModel() {
		this.minAggregationInterval = 0;
		this.minAggregationIntervalUI = -1;
		this.timestampPattern = null;
		this.zoneId = null;
		this.noOfStds = 0;
		this.weights = null;
		resultOptions = 56;
	}

	protected EMAModel(EMAModelBuilder builder) throws ZMLException {
		validateBuilder(builder);
		logger = builder.getLogger();
		resultOptions = builder.getResultOptions();
		Set<Pair<EMATimeFrameID, EMASettings>> timeFramesInfo = builder.getTimeframes();

		if (logger != null)
			logger.createLogDirectories(timeFramesInfo);

		// The smallest interval over all frames sets the step used to fill gaps between points. An
		// empty set throws 6901.
		this.minAggregationInterval = timeFramesInfo.stream().mapToInt(entry -> entry.getValue0().getAggregationInterval()).min()
				.orElseThrow(() -> new ParameterException(6901, "aggregationIntervalArray is empty"));

		// -1 when no frame is UPDATE_IMMEDIATELY. containsUpdateImmediatelyModels relies on this
		// value.
		this.minAggregationIntervalUI = timeFramesInfo.stream()
				.filter(entry -> entry.getValue1().getModelFlag().equals(ModelFlag.UPDATE_IMMEDIATELY))
				.mapToInt(entry -> entry.getValue0().getAggregationInterval()).min().orElse(-1);

		// The distinct() call is needed because Collectors.toMap throws on duplicate keys, and
		// several time frames can share a multiplier. Each weight is 2 / (multiplier * noOfPoints
		// + 1). For example, multiplier 1 with noOfPoints 9 gives 2 / 10 = 0.2.
		this.weights = timeFramesInfo.stream()
				.map(item -> item.getValue0().getPeriodType().getNoOfPointsMultiplier()).distinct().collect(
						Collectors.toMap(e -> e, e -> 2.0 / (e * builder.getNoOfPoints() + 1)));
		this.zoneId = builder.getZoneId();
		this.timestampPattern = builder.getTimestampPattern();
		this.noOfStds = builder.getNoOfStds();

		for (Pair<EMATimeFrameID, EMASettings> timeFrame : timeFramesInfo) {
			EMASettings settings = timeFrame.getValue1();
			EMATimeFrameID timeframeID = timeFrame.getValue0();
			PeriodType periodType = timeframeID.getPeriodType();
			AggregationType aggregationType = timeframeID.getAggregationType();
			int aggregationInterval = timeframeID.getAggregationInterval();
			switch (settings.getModelFlag()) {
				case UPDATE_LATER:
					// One bin per index of the period, with the count taken from getNoOfIndices
					// for this interval.
					models.put(timeframeID, new Pair<>(settings,
							IntStream.range(0, periodType.getNoOfIndices(aggregationInterval))
									.mapToObj(ind -> new ExponentialMovingAverage(aggregationType))
									.collect(Collectors.toList())
					));
					break;
				case UPDATE_IMMEDIATELY:
					models.put(timeframeID, new Pair<>(settings,
							IntStream.range(0, periodType.getNoOfIndices(aggregationInterval))
									.mapToObj(ind -> new EMAverage(aggregationType))
									.collect(Collectors.toList())
					));
					break;
				default:
					// Reached only if ModelFlag gains a constant not handled here.
					throw new RuntimeException("Switch case not handled for ModelFlag." + settings.getModelFlag().name());
			}
		}
	}

	/**
	 * Takes a list of timestamp-value pairs each delimited by ',' and updates
	 * model accordingly.
	 *
	 * @param updatePoints List of timestamp-value pairs each delimited by ','. Each
	 *                     timestamp is expected to match the model's timestamp
	 *                     pattern and to be followed by a double value.
	 * @throws ZMLException If the input is invalid.
	 */
	public void update(List<String> updatePoints) throws ZMLException {
		Utils.validateCollection(updatePoints, "updatePoints");
		// The expectation is that the points are sorted in ascending order.
		for (String updatePoint : updatePoints)
			update(updatePoint);
	}

	/**
	 * Takes a list of timestamp, updates model accordingly.
	 *
	 * @param updatePoints List of timestamp in long unit. Should be of the form
	 *                     '1649757449000'.
	 * @throws ZMLException If the input is invalid.
	 */
	public void update(long[] updatePoints) throws ZMLException {
		Utils.validateArray(updatePoints, "updatePoints");
		for (long updatePoint : updatePoints)
			update(updatePoint);
	}

	/**
	 * Takes a timestamp and value pair delimited by ',' and updates model
	 * accordingly.
	 *
	 * @param updatePoint A timestamp and value pair delimited by ','. The timestamp
	 *                    is expected to match the model's timestamp pattern and to
	 *                    be followed by a double value.
	 * @throws ZMLException If the input is invalid.
	 */
	public void update(String updatePoint) throws ZMLException {
		String[] values = updatePoint.split(DELIMITER);
		LocalDateTime data = EMAUtils.getDate(values[0], timestampPattern, zoneId);
		long currentTimestamp = validateDate(data);
		if (firstTimestamp == Long.MIN_VALUE)
			firstTimestamp = currentTimestamp;
		update(currentTimestamp, data, Double.parseDouble(values[1]));
	}

	/**
	 * Takes a timestamp, updates model accordingly.
	 * @param updatePoint A timestamp. The timestamp
	 *                    is expected to be in long format '1522637100000'.
	 * @throws ZMLException If the input is invalid.
	 */
	public void update(long updatePoint) throws ZMLException {
		update(updatePoint, 1);
	}

	/**
	 * Takes a timestamp along with count value and updates model accordingly.
	 *
	 * @param updatePoint A timestamp. The timestamp
	 *                    is expected to be in long format '1522637100000'.
	 * @param count       Associated count value.
	 * @throws ZMLException If the input is invalid.
	 */
	public void update(long updatePoint, double count) throws ZMLException {
		if (firstTimestamp == Long.MIN_VALUE)
			firstTimestamp = updatePoint;
		update(updatePoint, null, count);
	}

	/**
	 * Takes a timestamp along with count value and updates model accordingly.
	 *
	 * @param currentTimestamp A timestamp. The timestamp is expected to be in long
	 *                         format '1522637100000'.
	 * @param data             LocalDateTime instance of currentTimestamp.
	 * @param count            Associated count value.
	 * @throws ZMLException If the input is invalid.
	 */
	private void update(long currentTimestamp, LocalDateTime data, double count) throws ZMLException {
		// intervals skipped since the last point are processed as empty before the current point
		long aggregationStep = this.minAggregationInterval * 60000L;

		if (data == null)
			data = validateTimestamp(currentTimestamp);
		// Seeding with the first point keeps the gap loop from stepping up from Long.MIN_VALUE.
		// After the first step it lands past this point's interval, so no empty intervals are added.
		if (lastTimestamp == Long.MIN_VALUE)
			lastTimestamp = currentTimestamp;

		// Step from the interval after the previous point's, and stop before the current point's,
		// so only the intervals strictly between them are processed as empty. For example, with a
		// 60 minute step, a last point at 09:10 and a current point at 11:55, 10:00 is processed as
		// NaN, and then 11:55 is processed with the count.
		lastTimestamp = EMAUtils.localDateTimeToTimestamp(EMAUtils.getFirstDateOfNextInterval(
				EMAUtils.timestampToLocalDateTime(lastTimestamp, zoneId), minAggregationInterval), zoneId);
		while (lastTimestamp + aggregationStep <= currentTimestamp) {
			processTimestamp(Double.NaN,
					EMAUtils.timestampToLocalDateTime(lastTimestamp, zoneId)
			);
			lastTimestamp += aggregationStep;
		}
		// Reset to the real timestamp rather than the grid value, so the next gap count starts
		// from this point.
		lastTimestamp = currentTimestamp;
		processTimestamp(count, data);
		// Recorded for the same-interval exception in validateDate and validateTimestamp, on the
		// grid they compare it on.
		lastInterval = PeriodType.getInterval(data, minAggregationIntervalUI);
	}

	/**
	 * NaN marks an interval with no data, produced by gap filling. It is counted as 0 unless the
	 * frame's settings say not to count empty intervals.
	 */
	private void processTimestamp(double value, LocalDateTime date) {
		for (var timeFrame : models.keySet()) {
			double val = value;
			EMASettings emaSettings = models.get(timeFrame).getValue0();
			ModelFlag modelFlag = emaSettings.getModelFlag();
			boolean processCurrentBin = true;

			if (Double.isNaN(value)) {
				val = 0;
				if (emaSettings.getIntervalHandling().equals(IntervalHandling.DO_NOT_COUNT_EMPTY_INTERVALS))
					processCurrentBin = false;
			}

			switch (modelFlag) {
				case UPDATE_LATER:
					if (processCurrentBin)
						updateUL(timeFrame, val, date);
					break;
				case UPDATE_IMMEDIATELY:
					// Called even when the current bin is skipped, so the previous bin can still
					// be closed when an interval boundary is crossed.
					updateUI(timeFrame, val, date, processCurrentBin);
					break;
				default:
					throw new RuntimeException("Switch case not handled for ModelFlag." + modelFlag.name());
			}
		}
	}

	/**
	 * Query counterpart of processTimestamp(double, LocalDateTime). It returns per-frame anomalies
	 * keyed by UPPER and LOWER, and a frame appears only when an anomaly was found.
	 */
	private Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> processTimestamp(LocalDateTime date, double value) {
		Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> upperAnomalies = new HashMap<>();
		Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> lowerAnomalies = new HashMap<>();
		Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> anomalies = new HashMap<>();

		for (var timeFrame : models.keySet()) {
			double val = value;
			EMASettings emaSettings = models.get(timeFrame).getValue0();
			ModelFlag modelFlag = emaSettings.getModelFlag();
			boolean processCurrentBin = true;

			if (Double.isNaN(value)) {
				val = 0;
				if (emaSettings.getIntervalHandling().equals(IntervalHandling.DO_NOT_COUNT_EMPTY_INTERVALS))
					processCurrentBin = false;
			}

			switch (modelFlag) {
				case UPDATE_LATER:
					if (processCurrentBin)
						queryUL(timeFrame, val, date, upperAnomalies, lowerAnomalies);
					break;
				case UPDATE_IMMEDIATELY:
					queryUI(timeFrame, val, date, upperAnomalies, lowerAnomalies, processCurrentBin);
					break;
				default:
					throw new RuntimeException("Switch case not handled for ModelFlag." + modelFlag.name());
			}
		}
		anomalies.put("UPPER", upperAnomalies);
		anomalies.put("LOWER", lowerAnomalies);
		return anomalies;
	}

	/**
	 * Takes a list of timestamp-value pairs each delimited by ',' and returns the
	 * EMAResult object associated with them.
	 *
	 * @param queryPoints List of timestamp-value pairs each delimited by ','. Each
	 *                    timestamp is expected to match the model's timestamp
	 *                    pattern and to be followed by a double value.
	 * @return {@link EMAResult} Result object containing array of bins identified
	 *         as anomalous for each of the upper and lower thresholds in sequence.
	 * @throws InputDataException Checked exception thrown for invalid inputs.
	 * @throws ParameterException Thrown for invalid parameters.
	 */
	public EMAResult query(List<String> queryPoints) throws InputDataException, ParameterException {
		Utils.validateCollection(queryPoints, "queryPoints");
		Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> results = populateEmptyResults();
		for (String queryPoint : queryPoints) {
			// Each point's anomalies are merged into one result. A later point with the same
			// TimeInterval replaces the earlier entry.
			Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> outliers = query(queryPoint).getOutliersInternal();
			putAllAnomalies(outliers, results);
		}
		return new EMAResult(results);
	}

	/**
	 * Takes a timestamp-value pair delimited by ',' and returns the EMAResult
	 * object associated with them.
	 *
	 * @param queryPoint A timestamp-value pair delimited by ','. The timestamp is
	 *                   expected to match the model's timestamp pattern and to be
	 *                   followed by a double value.
	 * @return {@link EMAResult} Result object containing array of bins identified
	 *         as anomalous for each of the upper and lower thresholds in sequence.
	 * @throws ParameterException Thrown for invalid parameters.
	 * @throws InputDataException Checked exception thrown for invalid inputs.
	 */
	public EMAResult query(String queryPoint) throws InputDataException, ParameterException {
		String[] values = queryPoint.split(DELIMITER);
		LocalDateTime date = EMAUtils.getDate(values[0], timestampPattern, zoneId);
		long currentTimestamp = validateDate(date);
		if (firstTimestamp == Long.MIN_VALUE)
			firstTimestamp = currentTimestamp;
		return new EMAResult(query(currentTimestamp, date, Double.parseDouble(values[1])));
	}

	/**
	 * Returns the EMAResult object associated with given timestamps.
	 *
	 * @param timestamps Array of timestamps in long format '1522637100000'.
	 * @return {@link EMAResult} Result object containing array of bins identified
	 *         as anomalous for each of the upper and lower thresholds in sequence.
	 * @throws InputDataException Checked exception thrown for invalid inputs.
	 */
	public EMAResult query(long[] timestamps) throws InputDataException {
		Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> results = populateEmptyResults();
		for (long timestamp : timestamps) {
			Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> outliers = query(timestamp).getOutliersInternal();
			putAllAnomalies(outliers, results);
		}
		return new EMAResult(results);
	}

	/**
	 * Returns the EMAResult object associated with given timestamp and value.
	 *
	 * @param timestamp Timestamp in long format '1522637100000'.
	 * @param count       Associated count value.
	 * @return {@link EMAResult} Result object containing array of bins identified
	 *         as anomalous for each of the upper and lower thresholds in sequence.
	 * @throws InputDataException Checked exception thrown for invalid inputs.
	 */
	public EMAResult query(long timestamp, double count) throws InputDataException {
		if (firstTimestamp == Long.MIN_VALUE)
			firstTimestamp = timestamp;
		return new EMAResult(query(timestamp, null, count));
	}

	/**
	 * Returns the EMAResult object associated with given timestamp.
	 *
	 * @param timestamp Timestamp in long format '1522637100000'.
	 * @return {@link EMAResult} Result object containing array of bins identified
	 *         as anomalous for each of the upper and lower thresholds in sequence.
	 * @throws InputDataException Checked exception thrown for invalid inputs.
	 */
	public EMAResult query(long timestamp) throws InputDataException {
		if (firstTimestamp == Long.MIN_VALUE)
			firstTimestamp = timestamp;
		// Each timestamp counts as one event.
		return new EMAResult(query(timestamp, null, 1));
	}

	private Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> query(long currentTimestamp, LocalDateTime date, double count) throws InputDataException {
		if (date == null)
			date = validateTimestamp(currentTimestamp);
		// The long literal keeps minutes-to-milliseconds in long arithmetic. For example, 5
		// minutes gives 300000.
		long aggregationStep = this.minAggregationInterval * 60000L;
		Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> results = populateEmptyResults();
		// Same seeding as the private update.
		if (lastTimestamp == Long.MIN_VALUE)
			lastTimestamp = currentTimestamp;

		lastTimestamp = EMAUtils.localDateTimeToTimestamp(EMAUtils.getFirstDateOfNextInterval(
				EMAUtils.timestampToLocalDateTime(lastTimestamp, zoneId), minAggregationInterval), zoneId);

		// Intervals strictly between the last point's and the current point's are queried as
		// empty, and their anomalies are merged into the result.
		while (lastTimestamp + aggregationStep <= currentTimestamp) {
			Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> anomalies = processTimestamp(
					EMAUtils.timestampToLocalDateTime(lastTimestamp, zoneId), Double.NaN
			);
			putAllAnomalies(anomalies, results);
			lastTimestamp += aggregationStep;
		}
		lastTimestamp = currentTimestamp;
		Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> anomalies = processTimestamp(
				date, count
		);
		putAllAnomalies(anomalies, results);
		// Recorded for the same-interval exception in the ordering checks.
		lastInterval = PeriodType.getInterval(date, minAggregationIntervalUI);
		return results;
	}

	/**
	 * Returns the last data point encountered by the system.
	 *
	 * @return {@link LocalDateTime} Object corresponding to the last data point
	 *          encountered by the system.
	 */
	public LocalDateTime getLastDateTime() {
		// Returns null until a point has been processed.
		return lastTimestamp == Long.MIN_VALUE ? null : EMAUtils.timestampToLocalDateTime(lastTimestamp, zoneId);
	}

	/**
	 * Returns the averages, variances, upper thresholds and lower thresholds of
	 * the bins associated with given period and aggregation interval, using the
	 * SUM aggregation type.
	 *
	 * @param periodType          Enum constant of period type like HOURLY etc.
	 * @param aggregationInterval Integer value associated with a period type.
	 * @return Map of arrays keyed by AVERAGE, VARIANCE, UPPERTHRESHOLD and
	 *         LOWERTHRESHOLD.
	 * @throws InputDataException Checked exception thrown for invalid inputs.
	 */
	public Map<String, double[]> getThresholds(PeriodType periodType, Integer aggregationInterval) throws InputDataException {
		return getThresholds(periodType, aggregationInterval, AggregationType.SUM);
	}

	/**
	 * Returns the averages, variances, upper thresholds and lower thresholds of
	 * the bins associated with given period, aggregation interval and
	 * aggregation type.
	 *
	 * @param periodType          Enum constant of period type like HOURLY etc.
	 * @param aggregationInterval Integer value associated with a period type.
	 * @param aggregationType     The aggregation type of the model.
	 * @return Map of arrays keyed by AVERAGE, VARIANCE, UPPERTHRESHOLD and
	 *         LOWERTHRESHOLD.
	 * @throws InputDataException Checked exception thrown for invalid inputs.
	 */
	public Map<String, double[]> getThresholds(PeriodType periodType, Integer aggregationInterval, AggregationType aggregationType) throws InputDataException {
		EMATimeFrameID timeFrame = new EMATimeFrameID(periodType, aggregationInterval, aggregationType);
		Pair<EMASettings, List<? extends EMABin>> model = models.get(timeFrame);
		List<? extends EMABin> emAverages = model == null ? null : model.getValue1();
		if (Objects.isNull(emAverages))
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "given period ("
					+ periodType + "), aggregation interval (" + aggregationInterval + ") pair does not exist.");
		return processThresholds(emAverages);
	}

	public Map<String, Map<String, double[]>> getThresholdsForTimestamp(String timestamp) throws InputDataException {
		LocalDateTime dateTime;
		if (Objects.isNull(timestampPattern))
			dateTime = EMAUtils.timestampToLocalDateTime(Long.parseLong(timestamp), zoneId);
		else
			dateTime = EMAUtils.getDate(timestamp, timestampPattern, zoneId);
		// Truncating to midnight makes each frame return the run of bins that starts at the day's
		// first index, cut at the frame's last bin (NON_SEASONAL has one, MONTHLY twelve).
		dateTime = dateTime.toLocalDate().atStartOfDay();
		Map<String, Map<String, double[]>> result = new HashMap<>();
		for (EMATimeFrameID timeframe : models.keySet()) {
			PeriodType periodType = timeframe.getPeriodType();
			int aggregationInterval = timeframe.getAggregationInterval();
			int index = periodType.getIndex(dateTime, aggregationInterval);
			int len = PeriodType.getNoOfInterval(aggregationInterval);
			List<? extends EMABin> allBins = models.get(timeframe).getValue1();
			List<? extends EMABin> bins = allBins.subList(index, Math.min(index + len, allBins.size()));
			result.put(timeframe.toString(), processThresholds(bins));
		}
		return result;
	}

	/**
	 * A variance of -1 marks a bin with no variance yet, and its thresholds become NaN. Otherwise
	 * the band is average ± noOfStds * sqrt(variance). For example, average 10, variance 4 and
	 * noOfStds 3 give upper 16 and lower 4.
	 */
	private Map<String, double[]> processThresholds(List<? extends EMABin> bins) {
		double[] averages = bins.stream().mapToDouble(EMABin::getExpMovingAverage).toArray();
		double[] variances = bins.stream().mapToDouble(EMABin::getExpMovingVariance).toArray();
		Map<String, double[]> map = new HashMap<>();
		double[] thresholds = new double[averages.length];
		double[] lowerThresholds = new double[averages.length];
		for (int i = 0; i < thresholds.length; i++) {
			if (variances[i] != -1) {
				thresholds[i] = averages[i] + noOfStds * Math.sqrt(variances[i]);
				lowerThresholds[i] = averages[i] - noOfStds * Math.sqrt(variances[i]);
			} else {
				thresholds[i] = Double.NaN;
				lowerThresholds[i] = Double.NaN;
			}
		}
		map.put("AVERAGE", averages);
		map.put("VARIANCE", variances);
		map.put("UPPERTHRESHOLD", thresholds);
		map.put("LOWERTHRESHOLD", lowerThresholds);
		return map;
	}

	// Checks that the given date is not earlier than the last processed points and returns it as a timestamp.
	private long validateDate(LocalDateTime date) throws InputDataException {
		// Each UPDATE_LATER frame compares the point with the last timestamp stored in the bin the
		// date maps to. An earlier point in any of those bins is rejected.
		long currentTimestamp = EMAUtils.localDateTimeToTimestamp(date, zoneId);
		// check if current timestamp < last update/query data point

		List<Long> timestamps = models.keySet().stream().filter(timeFrameID -> models.get(timeFrameID)
				.getValue0().getModelFlag().equals(ModelFlag.UPDATE_LATER)).mapToLong(timeFrame -> {
					PeriodType minPeriodType = timeFrame.getPeriodType();
					int aggregationInterval = timeFrame.getAggregationInterval();
					// The cast holds because the constructor fills UPDATE_LATER lists only with
					// ExponentialMovingAverage instances.
					ExponentialMovingAverage bin = (ExponentialMovingAverage) models.get(timeFrame)
							.getValue1().get(minPeriodType.getIndex(date, aggregationInterval));
					return bin.getLastTimestamp();
				}
				).boxed().collect(Collectors.toList());
		// Inside this loop lastTimestamp is the bin's own value and shadows the field. The check
		// after the loop reads the field.
		for (long lastTimestamp : timestamps) {
			// last timestamp of the respective period-aggrInterval pair
			if (currentTimestamp < lastTimestamp)
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "TimeStamps must be non-decreasing! "
						+ "Last Timestamp : " + lastTimestamp + "; Given Timestamp : " + currentTimestamp);
		}
		// UPDATE_IMMEDIATELY frames accept a point earlier than the last one only while it falls
		// in the same interval as lastInterval: the same slot of the day, less than one interval back.
		if (containsUpdateImmediatelyModels() && currentTimestamp < lastTimestamp
				&& (lastInterval != PeriodType.getInterval(date, minAggregationIntervalUI)
						|| lastTimestamp - currentTimestamp >= minAggregationIntervalUI * 60000L))
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "TimeStamps must be non-decreasing! "
					+ "Last Timestamp : " + lastTimestamp + "; Given Timestamp : " + currentTimestamp);
		return currentTimestamp;
	}

	// Checks that the given timestamp is not earlier than the last processed points and returns it as a date.
	private LocalDateTime validateTimestamp(long currentTimestamp) throws InputDataException {
		// Same ordering checks as validateDate, for callers that pass a raw epoch timestamp
		// instead of a parsed date.
		LocalDateTime date = EMAUtils.timestampToLocalDateTime(currentTimestamp, zoneId);
		// check if current timestamp < last update/query data point

		List<Long> timestamps = models.keySet().stream().filter(timeFrameID -> models.get(timeFrameID)
				.getValue0().getModelFlag().equals(ModelFlag.UPDATE_LATER)).mapToLong(timeFrame -> {
					PeriodType minPeriodType = timeFrame.getPeriodType();
					int aggregationInterval = timeFrame.getAggregationInterval();
					ExponentialMovingAverage bin = (ExponentialMovingAverage) models.get(timeFrame)
							.getValue1().get(minPeriodType.getIndex(date, aggregationInterval));
					return bin.getLastTimestamp();
				}
				).boxed().collect(Collectors.toList());
		for (long lastTimestamp : timestamps) {
			// last timestamp of the respective period-aggrInterval pair
			if (currentTimestamp < lastTimestamp)
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "TimeStamps must be non-decreasing! "
						+ "Last Timestamp : " + lastTimestamp + "; Given Timestamp : " + currentTimestamp);
		}
		if (containsUpdateImmediatelyModels() && currentTimestamp < lastTimestamp
				&& (lastInterval != PeriodType.getInterval(date, minAggregationIntervalUI)
						|| lastTimestamp - currentTimestamp >= minAggregationIntervalUI * 60000L))
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "TimeStamps must be non-decreasing! "
					+ "Last Timestamp : " + lastTimestamp + "; Given Timestamp : " + currentTimestamp);
		return date;
	}

	/**
	 * Returns the number of models present for given period and aggregationInterval
	 * pair.
	 *
	 * @param periodType          The PeriodType.
	 * @param aggregationInterval The aggregation interval associated with the
	 *                            PeriodType.
	 * @return {@code int} The number of models in the given period-aggregationInterval
	 *         pair.
	 */
	public int getNoOfModels(PeriodType periodType, Integer aggregationInterval)
			throws InputDataException {
		return getModels(periodType, aggregationInterval).size();
	}

	/**
	 * Returns models corresponding to given period and aggregation interval pair.
	 *
	 * @param periodType          The PeriodType.
	 * @param aggregationInterval The aggregation interval associated with the period type.
	 * @return List of {@link EMABin} objects for given period-aggregation interval pair.
	 * @throws InputDataException If the given period-aggregation interval pair does not exist.
	 */
	public List<? extends EMABin> getModels(PeriodType periodType, int aggregationInterval) throws InputDataException {
		Pair<EMASettings, List<? extends EMABin>> model = this.models.get(new EMATimeFrameID(periodType, aggregationInterval));
		List<? extends EMABin> models = model == null ? null : model.getValue1();
		if (Objects.isNull(models))
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "given period, aggregation interval pair does not exist.");
		return models;
	}

	/**
	 * Returns the bin corresponding to given period, aggregation interval and index.
	 *
	 * @param periodType          The PeriodType.
	 * @param aggregationInterval The aggregation interval associated with the period type.
	 * @param index               The index of the bin in the period-aggregation interval pair
	 *                            that is requested.
	 * @return {@link EMABin} A model corresponding to given period, aggregation
	 *         interval and index.
	 * @throws InputDataException If any of the parameter is invalid.
	 */
	public EMABin getModel(PeriodType periodType, int aggregationInterval, int index)
			throws InputDataException {
		return getModels(periodType, aggregationInterval).get(index);
	}

	/**
	 * Returns the last processed timestamp.
	 *
	 * @return {@code long} The lastTimeStamp.
	 */
	public long getLastTimestamp() {
		return this.lastTimestamp;
	}

	/**
	 * Returns the ZoneId used by the model.
	 *
	 * @return {@link ZoneId} The ZoneId.
	 */
	public ZoneId getZoneId() {
		return this.zoneId;
	}

	/**
	 * Returns the timestamp pattern used by the model.
	 *
	 * @return {@link String} The timestamp pattern.
	 */
	public String getTimestampPattern() {
		return this.timestampPattern;
	}

	/**
	 * Returns the min aggregation interval used by the model.
	 *
	 * @return {@code int} The min aggregation interval.
	 */
	public int getMinAggregationInterval() {
		return this.minAggregationInterval;
	}

	/**
	 * Logs the current bins of each model through the configured logger, if any.
	 */
	@Deprecated
	public void logRemainingPoints() {
		// The logger is transient, so it is absent after Java deserialization as well as when none
		// was configured.
		if (logger == null) return;
		for (EMATimeFrameID timeFrame : models.keySet()) {
			ModelFlag modelFlag = models.get(timeFrame).getValue0().getModelFlag();
			switch (modelFlag) {
				case UPDATE_LATER:
					List<ExponentialMovingAverage> expMovAverages = (List) models.get(timeFrame).getValue1();
					int aggregationInterval = timeFrame.getAggregationInterval();
					PeriodType periodType = timeFrame.getPeriodType();
					for (int i = 0; i < expMovAverages.size(); i++) {
						Map<String, Object> properties = new HashMap<>();
						properties.put("noOfStds", noOfStds);
						properties.put("logger", logger);
						properties.put("aggrInterval", aggregationInterval);
						properties.put("index", i);
						properties.put("isQuery", true);
						properties.put("periodType", periodType);
						expMovAverages.get(i).logCurrentBin(properties);
					}
					break;
				case UPDATE_IMMEDIATELY:
					LocalDateTime date = getLastDateTime();
					// No point processed yet, so no bin holds a pending value.
					if (date == null)
						break;
					List<EMAverage> emAverages = (List) models.get(timeFrame).getValue1();
					aggregationInterval = timeFrame.getAggregationInterval();
					periodType = timeFrame.getPeriodType();
					int index = periodType.getIndex(date, aggregationInterval);
					Map<String, Object> properties = new HashMap<>();
					// Only a bin not yet folded into its average still has a pending value to log.
					if (!emAverages.get(index).isUpdated()) {
						properties.put("noOfStds", noOfStds);
						properties.put("logger", logger);
						properties.put("date", date);
						properties.put("aggrInterval", aggregationInterval);
						int lastPeriod = periodType.getPeriod(date, aggregationInterval);
						properties.put("index", index);
						properties.put("label", lastPeriod);
						properties.put("isQuery", true);
						properties.put("periodType", periodType);
						emAverages.get(index).logCurrentBin(properties);
					}
					break;
				default:
					throw new RuntimeException("Switch case not handled for ModelFlag." + modelFlag.name());
			}
		}
	}

	//	Update the model for the given date time.
	private void updateUL(EMATimeFrameID timeFrame, double value, LocalDateTime date) {
		List<ExponentialMovingAverage> emAverages = (List) models.get(timeFrame).getValue1();
		int aggregationInterval = timeFrame.getAggregationInterval();
		PeriodType periodType = timeFrame.getPeriodType();
		int index = periodType.getIndex(date, aggregationInterval);
		int period = periodType.getPeriod(date, aggregationInterval);
		Map<String, Object> properties = null;
		if (logger != null) {
			LocalDateTime prevPeriod = periodType.getPrevPeriod(date, aggregationInterval);
			properties = new HashMap<>();
			properties.put("noOfStds", noOfStds);
			properties.put("logger", logger);
			properties.put("date", prevPeriod);
			properties.put("index", index);
			properties.put("aggrInterval", aggregationInterval);
			properties.put("periodType", periodType);
		}
		emAverages.get(index)
				.update(value, weights.get(periodType.getNoOfPointsMultiplier()), period, date, zoneId,
				periodType, aggregationInterval, properties, timeFrame.getAggregationType()
		);
	}

	private void updateUI(EMATimeFrameID timeFrame, double value, LocalDateTime date, boolean processCurrentBin) {
		List<EMAverage> emAverages = (List) models.get(timeFrame).getValue1();
		int aggregationInterval = timeFrame.getAggregationInterval();
		PeriodType periodType = timeFrame.getPeriodType();
		int index = periodType.getIndex(date, aggregationInterval);
		// Look back one aggregation interval. When that lands in a different bin, the earlier bin
		// has ended and is folded into its average once, guarded by isUpdated().
		LocalDateTime prevDate = date.minusMinutes(aggregationInterval);
		int prevIndex = periodType.getIndex(prevDate, aggregationInterval);
		if (prevIndex != index && !emAverages.get(prevIndex).isUpdated()) {
			Map<String, Object> properties = null;
			if (logger != null) {
				properties = new HashMap<>();
				properties.put("noOfStds", noOfStds);
				properties.put("logger", logger);
				properties.put("date", prevDate);
				properties.put("index", prevIndex);
				int lastPeriod = periodType.getPeriod(prevDate, aggregationInterval);
				properties.put("label", lastPeriod);
				properties.put("aggrInterval", aggregationInterval);
				properties.put("periodType", periodType);
			}
			emAverages.get(prevIndex)
					.update(weights.get(periodType.getNoOfPointsMultiplier()), properties, timeFrame.getAggregationType());
		}
		// Empty intervals under DO_NOT_COUNT_EMPTY_INTERVALS leave the current bin untouched.
		if (processCurrentBin) {
			emAverages.get(index)
					.update(value, timeFrame.getAggregationType());
		}
	}

	//	Query the model for the given date time.
	private void queryUL(EMATimeFrameID timeFrame, double value, LocalDateTime date,
			Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> upperAnomalies,
			Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> lowerAnomalies) {
		List<ExponentialMovingAverage> emAverages = (List) this.models.get(timeFrame).getValue1();
		int aggregationInterval = timeFrame.getAggregationInterval();
		PeriodType periodType = timeFrame.getPeriodType();
		int index = periodType.getIndex(date, aggregationInterval);
		int period = periodType.getPeriod(date, aggregationInterval);
		Map<String, Object> properties = null;
		if (logger != null) {
			LocalDateTime prevPeriod = periodType.getPrevPeriod(date, aggregationInterval);
			properties = new HashMap<>();
			properties.put("logger", logger);
			properties.put("date", prevPeriod);
			properties.put("index", index);
			properties.put("aggrInterval", aggregationInterval);
			properties.put("periodType", periodType);
		}
		Map<String, Map<String, String>> anomaly = emAverages.get(index)
				.query(value, weights.get(periodType.getNoOfPointsMultiplier()), period, noOfStds,
						date, zoneId, periodType, aggregationInterval, properties, resultOptions, timeFrame.getAggregationType()
		);
		// Lower anomalies are dated to the previous period and upper ones to the current date, so
		// each one's TimeInterval covers a different span.
		LocalDateTime prevDate = periodType.getPrevPeriod(date, aggregationInterval);
		Map<String, String> lowerAnomaly = anomaly.get("LOWER");
		populateAnomaliesWithDate(lowerAnomaly, lowerAnomalies, periodType, aggregationInterval, prevDate, timeFrame);
		Map<String, String> upperAnomaly = anomaly.get("UPPER");
		populateAnomaliesWithDate(upperAnomaly, upperAnomalies, periodType, aggregationInterval, date, timeFrame);
	}

	//	Query the model for the given date time.
	private void queryUI(EMATimeFrameID timeFrame, double value,
			LocalDateTime date, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> upperAnomalies,
			Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> lowerAnomalies, boolean processCurrentBin) {
		List<EMAverage> emAverages = (List) this.models.get(timeFrame).getValue1();
		int aggregationInterval = timeFrame.getAggregationInterval();
		Map<String, String> upperAnomaly = null;
		Map<String, String> lowerAnomaly = null;
		PeriodType periodType = timeFrame.getPeriodType();
		int index = periodType.getIndex(date, aggregationInterval);
		LocalDateTime prevDate = date.minusMinutes(aggregationInterval);
		int prevIndex = periodType.getIndex(prevDate, aggregationInterval);
		// Closing the previous bin is what yields the lower anomaly here. The upper anomaly comes
		// from the current bin's running value below.
		if (prevIndex != index && !emAverages.get(prevIndex).isUpdated()) {
			Map<String, Object> properties = null;
			if (logger != null) {
				properties = new HashMap<>();
				properties.put("logger", logger);
				properties.put("date", prevDate);
				int lastPeriod = periodType.getPeriod(prevDate, aggregationInterval);
				properties.put("index", prevIndex);
				properties.put("label", lastPeriod);
				properties.put("aggrInterval", aggregationInterval);
				properties.put("periodType", periodType);
			}
			lowerAnomaly = emAverages.get(prevIndex)
					.query(noOfStds, weights.get(periodType.getNoOfPointsMultiplier()), properties,
							resultOptions, timeFrame.getAggregationType());
		}
		populateAnomaliesWithDate(lowerAnomaly, lowerAnomalies, periodType, aggregationInterval, prevDate, timeFrame);
		if (processCurrentBin)
			upperAnomaly = emAverages.get(index)
					.query(value, noOfStds, resultOptions, timeFrame.getAggregationType());
		populateAnomaliesWithDate(upperAnomaly, upperAnomalies, periodType, aggregationInterval, date, timeFrame);
	}

	private Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> populateEmptyResults() {
		Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> results = new HashMap<>();
		results.put("UPPER", new HashMap<>());
		results.put("LOWER", new HashMap<>());
		for (EMATimeFrameID timeFrame : models.keySet()) {
			results.get("UPPER").put(timeFrame, new TreeMap<>());
			results.get("LOWER").put(timeFrame, new TreeMap<>());
		}
		return results;
	}

	/**
	 * Every frame key in anomalies must already exist in results, which populateEmptyResults
	 * guarantees. Otherwise get(timeFrame) returns null. Entries with the same TimeInterval are
	 * overwritten by the later one.
	 */
	private void putAllAnomalies(Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> anomalies,
			Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> results) {
		for (String lowerOrUpper : anomalies.keySet()) {
			Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> lowerOrUpperAnomalies =
					anomalies.get(lowerOrUpper);
			for (EMATimeFrameID timeFrame : lowerOrUpperAnomalies.keySet()) {
				results.get(lowerOrUpper).get(timeFrame).putAll(lowerOrUpperAnomalies.get(timeFrame));
			}
		}
	}

	/**
	 * Each call replaces the frame's entry with a single-entry TreeMap, so one processTimestamp
	 * call yields at most one anomaly per frame and bound. Accumulation happens in
	 * putAllAnomalies.
	 */
	private void populateAnomaliesWithDate(Map<String, String> upperOrLowerAnomaly,
			Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> upperOrLowerAnomalies, PeriodType periodType,
			int aggregationInterval, LocalDateTime dateTime, EMATimeFrameID timeFrame) {
		if (upperOrLowerAnomaly != null) {
			// INDEX is added only when ANOMALOUS_BIN_INDEX is set in resultOptions.
			if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALOUS_BIN_INDEX))
				upperOrLowerAnomaly.put("INDEX", periodType.getIndexAsString(dateTime, aggregationInterval));
			TreeMap<TimeInterval, Map<String, String>> treeMap = new TreeMap<>();
			treeMap.put(new TimeInterval(
					periodType.getStartOfInterval(dateTime, aggregationInterval),
					periodType.getEndOfInterval(dateTime, aggregationInterval)
			), upperOrLowerAnomaly);
			upperOrLowerAnomalies.put(timeFrame, treeMap);
		}
	}

	public static EMAModelBuilder builder() {
		return new EMAModelBuilder();
	}

	/**
	 * Relies on the -1 set when no UPDATE_IMMEDIATELY frame exists.
	 */
	private boolean containsUpdateImmediatelyModels() {
		return minAggregationIntervalUI != -1;
	}

	public long getFirstTimestamp() {
		return firstTimestamp;
	}

	/**
	 * Changes apply to every later query, including whether INDEX is filled in.
	 */
	public void addQueryResultOption(EMAResultOption queryOption) {
		resultOptions = EMAResultOption.addResultOption(resultOptions, queryOption);
	}

	public void removeQueryResultOption(EMAResultOption queryOption) {
		resultOptions = EMAResultOption.removeResultOption(resultOptions, queryOption);
	}

	public boolean isQueryResultOptionOpted(EMAResultOption queryOption) {
		return EMAResultOption.isOpted(resultOptions, queryOption);
	}

	private static void validateBuilder(EMAModelBuilder builder)
			throws ParameterException, InputDataException {
		Utils.validateCollection(builder.timeframes, "timeFrames");
		Utils.requireNonNullParameter(builder.zoneId, 10000, "zoneID");
		if (builder.timestampPattern != null) {
			try {
				DateTimeFormatter.ofPattern(builder.timestampPattern);
			} catch (Exception e) {
				throw new ParameterException(6903, "the given timestampPattern is not valid"
						+ e.getMessage());
			}
		}

		// A zero resultOptions is replaced on the builder itself, with the same default the no-arg
		// constructor uses.
		if (builder.resultOptions == 0)
			builder.resultOptions = 56;
	}

	public Set<Integer> getAggregationIntervals() {
		return models.keySet().stream().map(EMATimeFrameID::getAggregationInterval).collect(Collectors.toSet());
	}
}
