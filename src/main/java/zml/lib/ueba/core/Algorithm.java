/*
 * Routes each batch of JSON events to one of four anomaly detectors (Markov chain, RPCA over
 * counts, RPCA over time, EMA) and turns what they find into score objects. Each process method
 * first reshapes the events into the input its model needs. With no model, it builds one from the
 * events and returns no scores. With a model, it calls eventType.isQuery to choose between
 * querying and updating. A query produces score JSON objects that are passed through
 * UEBASystem.postProcessScoreJson; an update changes the model in place. createModel reads its
 * varargs in the same order that the process methods pass to EventType.createModel.
 */
package zml.lib.ueba.core;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.anomalydetection.ema.EMAResult;
import zml.lib.anomalydetection.ema.EMATimeFrameID;
import zml.lib.anomalydetection.ema.PeriodType;
import zml.lib.anomalydetection.rpca.RPCAResult;
import zml.lib.anomalydetection.rpca.RPCATimeModel;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.sequencemining.markovchain.MarkovChainModel;
import zml.lib.sequencemining.markovchain.MarkovResult;
import zml.lib.tuples.Pair;
import zml.lib.ueba.model.Stats;
import zml.lib.ueba.model.UEBAEmaModel;
import zml.lib.ueba.model.UEBAMarkovChainModel;
import zml.lib.ueba.model.UEBARpcaCountModel;
import zml.lib.ueba.model.UEBARpcaTimeModel;
import zml.lib.ueba.utils.TimeEncoder;
import zml.lib.utils.common.QueryType;
import zml.lib.utils.common.TimeInterval;

/**
 * Each constant picks both the event pipeline and the model class. Behaviour comes from switches
 * on this, not from per-constant bodies.
 */
public enum Algorithm {
	/**
	 * DEEPLOG, STATIC_CONSTREAM and CONSTREAM reach the default branch of processEvents,
	 * createModel and getModelClass, so they throw ZMLException there.
	 */
	MARKOV, RPCA_COUNT, RPCA_TIME, EMA, DEEPLOG, STATIC_CONSTREAM, CONSTREAM;

	/*
	 * Generic method to process events based on algorithm
	 */
	@SuppressWarnings("unchecked")
	public Pair<AnomalyDetectionModel, JSONArray> processEvents(EventType eventType, JSONArray events, JSONObject params,
			AnomalyDetectionModel model, UEBASystem UEBASystem) throws ZMLException {
		// Every failure is rethrown as a ZMLException with status 500, including the one the
		// default branch throws, so callers see a single exception type with the real error as its
		// cause.
		try {
			Pair<AnomalyDetectionModel, JSONArray> result = null;
			switch (this) {
			case MARKOV:
				result = processMarkovChainEvents(eventType, events, params,
						model, UEBASystem);
				break;
			case RPCA_TIME:
				result = processRpcaTimeEvents(eventType, events, params, model,
						UEBASystem);
				break;
			case RPCA_COUNT:
				result = processRpcaCountEvents(eventType, events, params,
						model, UEBASystem);
				break;
			case EMA:
				result = processEmaEvents(eventType, events, params, model,
						UEBASystem);
				break;
			default:
				throw new ZMLException(500,
						"Algorithm " + this + " is not yet configured to processEvents");
			}
			return result;
		} catch (Exception e) {
			throw new ZMLException(500,
					"Exception occurred while processing events ", e);
		}
	}

	/*
	 * Methods used for data tranformation to process SequenceMining
	 */
	private static List<String[]> eventsToStringArray(JSONArray events, JSONObject params) throws InputDataException {
		// Each event becomes one word per FIELD_LIST entry, in list order. The time field is
		// replaced by its numeric encoding. Every other value is prefixed with its position:
		// FIELD_LIST ["user","action"] and {"user":"bob"} give ["0-bob","1--"], because a missing
		// field becomes "-".
		List<String[]> result = new ArrayList<String[]>();
		for (Object object : events) {
			JSONObject event = (JSONObject) object;
			// FIELD_LIST and TIME_FIELD are read again for every event. A missing key makes
			// getJSONArray or getString throw, and that aborts the whole batch.
			JSONArray fields = params.getJSONArray("FIELD_LIST");
			String[] words = new String[fields.length()];
			for (int i = 0; i < fields.length(); i++) {
				String field = fields.getString(i);
				if (field.equals(params.getString("TIME_FIELD"))) {
					Double encodedValue = TimeEncoder.encodeTimestamp(String.valueOf(event.get(field)),
							params.optString("TIMESTAMP_PATTERN", null),
							ZoneId.of(params.getString("ZONE_ID")), 60, getHolidays(params));
					words[i] = encodedValue.toString();
				} else {
					// The position prefix keeps equal values in different fields apart as Markov
					// states. processMarkovChainResults removes it again by cutting at the first
					// "-".
					words[i] = i + "-" + event.optString(field, "-");
				}
			}
			result.add(words);
		}
		return result;
	}
	
	/**
	 * Builds the same positional words as eventsToStringArray, but EXCLUDE_FIELDS can keep chosen
	 * positions as raw values. Entries are compared as Integer positions, so [1] leaves field 1
	 * without its "1-" prefix.
	 */
	public static List<String[]> eventsToPGInput(JSONArray events, JSONObject params) throws InputDataException {
		List<String[]> data = new ArrayList<String[]>();
		List<Object> excludeFields = params.optJSONArray("EXCLUDE_FIELDS", new JSONArray()).toList();
		List<String> fields = params.getJSONArray("FIELD_LIST").toList().stream().map(x -> (String) x)
				.collect(Collectors.toList());
		// optString returns an empty string when TIME_FIELD is absent, so the contains check below
		// is normally false and the non-time branch runs.
		String timeField = params.optString("TIME_FIELD");
		int noOfFields = fields.size();
		// TIME_FIELD selects this branch, and inside it that field is time-encoded.
		if (fields.contains(timeField)) {
			List<DayOfWeek> holidays = getHolidays(params);
			String timestampPattern = params.optString("TIMESTAMP_PATTERN", null);
			ZoneId zoneId = ZoneId.of(params.getString("ZONE_ID"));
			for (Object object : events) {
				JSONObject event = (JSONObject) object;
				String[] newLine = new String[noOfFields];
				for (int i = 0; i < noOfFields; i++) {
					String field = fields.get(i);
					if (field.equals(timeField)) {
						Double encodedValue = TimeEncoder.encodeTimestamp(event.getString(field), timestampPattern,
								zoneId, 60, holidays);
						newLine[i] = encodedValue.toString();
					} else if (excludeFields != null && excludeFields.contains(i)) {
						newLine[i] = event.getString(field);
					} else {
						// In this branch non-excluded values are read with get, so any JSON type
						// is accepted. In the branch below getString is used, so each value there
						// must be a JSON string.
						newLine[i] = i + "-" + event.get(field);
					}
				}
				data.add(newLine);
			}
		} else {
			for (Object object : events) {
				JSONObject event = (JSONObject) object;
				String[] newLine = new String[noOfFields];
				for (int i = 0; i < noOfFields; i++) {
					String field = fields.get(i);
					if (excludeFields != null && excludeFields.contains(i)) {
						newLine[i] = event.getString(field);
					} else {
						newLine[i] = i + "-" + event.getString(field);
					}
				}
				data.add(newLine);
			}
		}
		return data;
	}

	/*
	 * Methods used for data tranformation process EMA
	 */
	private static List<String> eventsToStringList(JSONArray events, JSONObject params) {
		// Turns each event into "time,amount". When AGGREGATION_FIELD is unset or missing from an
		// event, the amount is "1", so each event counts once: {"ts":T,"bytes":512} gives "T,512".
		String timeField = params.getString("TIME_FIELD");
		String aggregationField = params.optString("AGGREGATION_FIELD");
		return IntStream.range(0, events.length()).mapToObj(events::getJSONObject)
				.map(event -> event.get(timeField) + ","
						+ Objects.toString(event.opt(aggregationField), "1"))
				.collect(Collectors.toList());
	}

	/**
	 * Returns the same "time,amount" list as eventsToStringList, plus a map from interval text to
	 * a sample event. The sample is the first event seen in each interval, for every aggregation
	 * interval the EMA model holds. Its keys use TimeInterval.toString, so processEmaResults can
	 * match them against a score's INTERVAL.
	 */
	private static Pair<List<String>, HashMap<String, JSONObject>> eventsToStringListAndSampleEvents(JSONArray events, JSONObject params, UEBAEmaModel uebaEmaModel) {
		String timeField = params.getString("TIME_FIELD");
		String aggregationField = params.optString("AGGREGATION_FIELD");
		String timestampPattern = (String) params.opt("TIMESTAMP_PATTERN");
		HashMap<String, JSONObject> startingInterval = new HashMap<String, JSONObject>();
		Set<Integer> aggregationIntervals = uebaEmaModel.getAggregationIntervals();
		
		List<String> eventsList = IntStream.range(0, events.length()).mapToObj(events::getJSONObject).
				map(event -> {
					String dataPoint = String.valueOf(event.get(timeField));
					// The event time is parsed with the model's zone rather than ZONE_ID from
					// params, so the interval keys match the model's own boundaries.
					LocalDateTime date = TimeEncoder.getDate(dataPoint, timestampPattern, uebaEmaModel.getZoneId());
					aggregationIntervals.forEach(aggregationInterval -> {
						LocalDateTime startTime = TimeEncoder.calculateIntervalBoundary(date, aggregationInterval, false);
						LocalDateTime endTime = TimeEncoder.calculateIntervalBoundary(date, aggregationInterval, true);
						// computeIfAbsent keeps the earliest event in each interval. Later events
						// in the same interval do not replace it.
						startingInterval.computeIfAbsent(new TimeInterval(startTime,endTime).toString() , k -> event);
					});
					return (dataPoint + "," + event.optString(aggregationField, "1"));
				}).collect(Collectors.toList());
		return new Pair<List<String>, HashMap<String, JSONObject>>(eventsList, startingInterval);
	}

	/*
	 * Methods used for data tranformation process RPCA TIME SERIES
	 */
	private static Map<String, TreeMap<LocalDateTime, Double>> eventsToTimeMap(JSONArray events,
			List<DayOfWeek> holidays, JSONObject params, Stats stats) throws Exception {
		// The caller supplies Stats and hands it to TimeEncoder.encodeTime together with the
		// holidays and LAST_DAY. The resulting map is read under the keys WEEKDAY, WEEKEND and
		// INDEX.
		String timestampPattern = params.optString("TIMESTAMP_PATTERN", null);
		ZoneId zoneId = ZoneId.of(params.getString("ZONE_ID"));
		int aggregationInterval = params.getInt("AGGREGATION_INTERVAL");
		return TimeEncoder.encodeTime(events, timestampPattern, zoneId, aggregationInterval, stats, holidays,
				params.getEnum(DayOfWeek.class, "LAST_DAY"), params.getString("TIME_FIELD"));
	}

	/*
	 * Method to retrieve holidays from params
	 */
	private static List<DayOfWeek> getHolidays(JSONObject params) {
		// HOLIDAYS holds upper-case day names such as "SATURDAY"; any other text makes
		// DayOfWeek.valueOf throw. When the key is absent the list is empty, so no day takes the
		// weekend path. A day's position in this list selects its weekend slot in Stats.
		return params.optJSONArray("HOLIDAYS", new JSONArray()).toList().stream().map(Object::toString)
				.map(DayOfWeek::valueOf).collect(Collectors.toList());
	}

	/*
	 * Methods specific to MARKOV Chain
	 */
	private Pair<AnomalyDetectionModel, JSONArray> processMarkovChainEvents(EventType eventType, JSONArray events,
			JSONObject params, AnomalyDetectionModel model, UEBASystem UEBASystem) throws Exception {
		// The sequences are built before branching, so the query, update and create paths all use
		// the same encoding.
		List<String[]> sequences = eventsToStringArray(events, params);
		MarkovChainModel markovChainModel;
		JSONArray scores = new JSONArray();
		if (model != null) {// If model exists
			markovChainModel = (MarkovChainModel) model;
			// A query returns at once, so queried events never update the model.
			if (eventType.isQuery(markovChainModel, params, events)) {
				MarkovResult markovResult = markovChainModel.query(sequences,
						params.getEnum(QueryType.class, "QUERY_TYPE"));
				scores = processMarkovChainResults(markovResult, events, params, UEBASystem, eventType,
						markovChainModel);
				return new Pair<AnomalyDetectionModel, JSONArray>(markovChainModel, scores);
			}
			markovChainModel.update(sequences);
		} else {// If model doesn't exists
			try {
				// Any failure while creating the model, including a failed cast, is rethrown as
				// RuntimeException with the cause appended as text.
				markovChainModel = (MarkovChainModel) eventType.createModel(params, sequences);
			} catch (Exception e) {
				throw new RuntimeException("must inherits from MarkovChainModel:" + e);
			}
		}
		return new Pair<AnomalyDetectionModel, JSONArray>(markovChainModel, new JSONArray());
	}

	/*
	 * Methods specific to post processing MarkovChain results
	 */
	private JSONArray processMarkovChainResults(MarkovResult markovResult, JSONArray queryEvents, JSONObject params,
			UEBASystem UEBASystem, EventType eventType, AnomalyDetectionModel model) {
		// Probabilities and next-sequence maps are read by the event's position, so result entry i
		// must belong to queryEvents entry i.
		List<Double> sequenceProbabilities = markovResult.getSequenceProbabilities();
		Map<Integer, Map<String, List<String>>> nextPossibleSequences = markovResult.getNextPossibleSequence();
		JSONArray scores = new JSONArray();
		for (int i = 0; i < queryEvents.length(); i++) {
			JSONObject queryEvent = queryEvents.getJSONObject(i);
			double threshold = markovResult.getThreshold();
			double sequenceProbability = sequenceProbabilities.get(i);
			Map<String, List<String>> nextPossibleSequence = nextPossibleSequences.get(i);
			JSONObject scoreJson = new JSONObject();
			// Only events below the threshold produce output. Score is 1 - e^p: p = -2 gives about
			// 0.865, and p = 0 gives 0.
			if (sequenceProbability < threshold) {
				scoreJson.put("SCORE", 1 - Math.exp(sequenceProbability));
				Map<String, List<String>> nextSequenceMap = new HashMap<String, List<String>>();
				for (String key : nextPossibleSequence.keySet()) {
					List<String> list = new ArrayList<String>();
					List<String> value = nextPossibleSequence.get(key);
					for (String val : value) {
						// Removes the positional prefix from suggested states: "2-login" becomes
						// "login", and "0-a-b" becomes "a-b" because only the first "-" is used.
						// Values without "-" are kept as they are.
						int index = val.indexOf("-");
						if (index == -1) {
							list.add(val);
						} else {
							list.add(val.substring(index + 1));
						}
					}
					nextSequenceMap.put(key, list);
				}
				scoreJson.put("TOP_N_EVENTS", nextSequenceMap);
				scoreJson.put("SAMPLE_EVENT", queryEvent);
				UEBASystem.postProcessScoreJson(scoreJson, params, eventType, model);
				scores.put(scoreJson);
			}
		}
		return scores;
	}

	/*
	 * Methods specific to RPCA TIME SERIES
	 */
	private Pair<AnomalyDetectionModel, JSONArray> processRpcaTimeEvents(EventType eventType, JSONArray events,
			JSONObject params, AnomalyDetectionModel model, UEBASystem UEBASystem) throws Exception {
		// The holidays read here feed both the encoder and the weekend lookup during scoring, so
		// both use the same day list.
		List<DayOfWeek> holidays = getHolidays(params);
		JSONArray results = new JSONArray();
		UEBARpcaTimeModel rpcaTimeModel;
		if (model != null) {// If an model already exists
			rpcaTimeModel = (UEBARpcaTimeModel) model;
			// An existing model passes its own Stats to the encoder and to query or update, so one
			// instance travels with the model.
			Stats stats = rpcaTimeModel.getStats();
			Map<String, TreeMap<LocalDateTime, Double>> encodedMap = eventsToTimeMap(events, holidays, params, stats);
			 List<Double> rpcaWeekdayData = new ArrayList<>(encodedMap.get("WEEKDAY").values());
			 List<Double> rpcaWeekendData = new ArrayList<Double>(encodedMap.get("WEEKEND").values());
			if (eventType.isQuery(rpcaTimeModel, params, events)) {
				// Both sizes are read before query runs. A weekend size of 0 means no weekend
				// model exists. Together they set isNotTrain in processRpcaTimeResults.
				int weekDayDataSize = rpcaTimeModel.getData().size();
				int weekendDataSize = rpcaTimeModel.getRpcaWeekendModel()!= null ? rpcaTimeModel.getRpcaWeekendModel().getData().size() : 0;
				Map<String, RPCAResult> rpcaResult = rpcaTimeModel.query(rpcaWeekdayData, rpcaWeekendData, stats,
						params);
				// Weekday points are scored against the main model, and weekend points against its
				// weekend sub-model. Both look up sample events in the same INDEX map.
				if (!rpcaWeekdayData.isEmpty()) {
					results.putAll(
							processRpcaTimeResults(encodedMap.get("WEEKDAY"), rpcaResult.get("WEEKDAY"),
									events, encodedMap.get("INDEX"), rpcaTimeModel,
									params.getInt("AGGREGATION_INTERVAL"), stats, holidays, params,
									UEBASystem, eventType, weekDayDataSize, weekendDataSize));
				}
				if (!rpcaWeekendData.isEmpty()) {
					results.putAll(
							processRpcaTimeResults(encodedMap.get("WEEKEND"), rpcaResult.get("WEEKEND"),
									events, encodedMap.get("INDEX"), rpcaTimeModel.getRpcaWeekendModel(),
									params.getInt("AGGREGATION_INTERVAL"), stats, holidays, params,
									UEBASystem, eventType, weekDayDataSize, weekendDataSize));
				}
				return new Pair<AnomalyDetectionModel, JSONArray>(rpcaTimeModel, results);
			}
			rpcaTimeModel.update(rpcaWeekdayData, rpcaWeekendData, stats, params);
		} else {// If an model doesn't exists
			// A new model starts with Stats sized by the number of holiday days, one slot for each
			// weekend day.
			Stats stats = new Stats(holidays.size());
			Map<String, TreeMap<LocalDateTime, Double>> encodedMap = eventsToTimeMap(events, holidays, params, stats);
			List<Double> rpcaWeekdayData = new ArrayList<>(encodedMap.get("WEEKDAY").values());
			List<Double> rpcaWeekendData = new ArrayList<Double>(encodedMap.get("WEEKEND").values());
			try {
				rpcaTimeModel = (UEBARpcaTimeModel) eventType.createModel(params, rpcaWeekdayData, rpcaWeekendData,
						stats);
			} catch (Exception e) {
				throw new RuntimeException("must inherits from UEBARpcaTimeModel:" + e);
			}
		}
		return new Pair<AnomalyDetectionModel, JSONArray>(rpcaTimeModel, new JSONArray());
	}

	/*
	 * Methods specific to post processing RPCA TIME SERIES results
	 */
	private JSONArray processRpcaTimeResults(TreeMap<LocalDateTime, Double> encodedMap, RPCAResult rpcaResult,
			JSONArray events, TreeMap<LocalDateTime, Double> sampleIndex, RPCATimeModel rpcaTimeModel,
			int encodingInterval, Stats stats, List<DayOfWeek> holidays, JSONObject params, UEBASystem UEBASystem, EventType eventType,
			int weekDayDataSize, int weekendDataSize) {
		// Position in encodedMap is the point's index in this batch. RPCAResult anomaly indices
		// refer to these positions.
		List<LocalDateTime> rpcaDate = new ArrayList<>(encodedMap.keySet());
		List<Double> rpcaData = new ArrayList<>(encodedMap.values());
		List<Integer> anomalies = rpcaResult.getAnomalies();
		JSONArray scores = new JSONArray();
		
		// True only when the weekday model holds no data while the weekend model does.
		boolean isNotTrain = weekDayDataSize == 0 && weekendDataSize !=0;
		for (int index = 0; index < rpcaDate.size(); index++) {
			LocalDateTime intervalStartTime = rpcaDate.get(index);
			double expected = -1;
			double actual = rpcaData.get(index);
			if (anomalies.contains(index)) {// if the data point is an anomaly
				int noOfTrainingPoints = rpcaResult.getNoOfTrainingData();
				// The model's series starts with its training points, so batch position i sits at
				// i + noOfTrainingData. For example, with 100 training points, batch point 3 uses
				// expected index 103.
				expected = rpcaTimeModel.getExpectedValue(index + noOfTrainingPoints);
			}
			JSONObject scoreJson;
			// -1 means no expected value. If getExpectedValue itself returns -1, the point also
			// falls through to the stats checks.
			if (expected != -1) {
				// For time series the gap is divided by a fixed 8.0: expected 10 and actual 9 give
				// 0.125, which is reported; expected 10 and actual 2 give 1.0.
				scoreJson = evaluateScoreBasedOnExpected(expected, actual, 8.0,
						encodingInterval, intervalStartTime,
						events.getJSONObject(sampleIndex.get(intervalStartTime).intValue()));
			} else {
				// A day found in holidays uses the weekend stats slot at the same position. Every
				// other day uses the weekday stats.
				int weekendIndex = holidays == null ? -1 : holidays.indexOf(intervalStartTime.getDayOfWeek());
				if (weekendIndex != -1) {// If expected is not found and day is weekend
					scoreJson = evaluateScoreBasedOnStatsForWeekend(stats, encodingInterval, actual, weekendIndex,
							intervalStartTime, events.getJSONObject(sampleIndex.get(intervalStartTime).intValue()));
				} else {// If expected is not found and day is weekDay
					scoreJson = evaluateScoreBasedOnStatsForWeekDay(stats, intervalStartTime, encodingInterval, actual,
							events.getJSONObject(sampleIndex.get(intervalStartTime).intValue()), isNotTrain);
					// Resetting here means only the first weekday point that reaches this check is
					// forced to score 1.0 when the weekday model is empty.
					isNotTrain = false;
				}
			}
			// Score builders return an empty object when nothing is anomalous, so empty objects
			// are skipped.
			if (!scoreJson.isEmpty()) {
				UEBASystem.postProcessScoreJson(scoreJson, params, eventType, rpcaTimeModel);
				scores.put(scoreJson);
			}
		}
		return scores;
	}

	/*
	 * Methods specific to RPCA COUNT
	 */
	private Pair<AnomalyDetectionModel, JSONArray> processRpcaCountEvents(EventType eventType, JSONArray events,
			JSONObject params, AnomalyDetectionModel model, UEBASystem UEBASystem) throws Exception {
		// encodeCount yields DATA (counts per interval start) and INDEX (interval start to event
		// position). Only DATA values go to the model; INDEX is used to pick sample events.
		Map<String, TreeMap<LocalDateTime, Double>> encodedMap = TimeEncoder.encodeCount(events, params);
		UEBARpcaCountModel rpcaCountModel;
		if (model != null) { // If model exists
			rpcaCountModel = (UEBARpcaCountModel) model;
			if (eventType.isQuery(rpcaCountModel, params, events)) {
				RPCAResult rpcaResult = rpcaCountModel.query(new ArrayList<>(encodedMap.get("DATA").values()), params);
				return new Pair<AnomalyDetectionModel, JSONArray>(rpcaCountModel,
						processRpcaCountResults(encodedMap, rpcaResult, params.optInt("AGGREGATION_INTERVAL"),
								events, params, UEBASystem, eventType, model));
			}
			rpcaCountModel.update(new ArrayList<>(encodedMap.get("DATA").values()), params);
		} else { // If model doesn't exists
			try {
				rpcaCountModel = (UEBARpcaCountModel) eventType.createModel(params,
						new ArrayList<>(encodedMap.get("DATA").values()));
			} catch (Exception e) {
				// Unlike the Markov and RPCA time paths, this wraps the failure in a checked
				// Exception. processEvents still turns it into ZMLException.
				throw new Exception("must inherits from UEBARpcaCountModel:" + e);
			}
		}
		return new Pair<AnomalyDetectionModel, JSONArray>(rpcaCountModel, new JSONArray());
	}

	/*
	 * Methods specific to post processing RPCA COUNT results
	 */

	private JSONArray processRpcaCountResults(Map<String, TreeMap<LocalDateTime, Double>> encodedMap,
			RPCAResult rpcaResult, int interval, JSONArray events, JSONObject params, UEBASystem UEBASystem,
			EventType eventType, AnomalyDetectionModel model) {
		// Both maps are keyed by position in DATA. One point can appear in both, which produces an
		// UPPER and a LOWER score.
		Map<Integer, Map<String, Double>> higherAnomalies = rpcaResult.getHigherAnomalies();
		Map<Integer, Map<String, Double>> lowerAnomalies = rpcaResult.getLowerAnomalies();
		List<LocalDateTime> rpcaDate = new ArrayList<>(encodedMap.get("DATA").keySet());
		TreeMap<LocalDateTime, Double> sampleIndex = encodedMap.get("INDEX");
		JSONArray scores = new JSONArray();
		for (int index = 0; index < rpcaDate.size(); index++) {
			LocalDateTime intervalStartTime = rpcaDate.get(index);
			Map<String, Double> higherAnomaly = higherAnomalies.get(index);
			Map<String, Double> lowerAnomaly = lowerAnomalies.get(index);
			if (higherAnomaly != null) {
				double expected = higherAnomaly.get("Expected");
				// Actual is truncated to a whole number before scoring: 25.7 is scored as 25.
				double actual = higherAnomaly.get("Actual").intValue();
				// Here the denominator is the expected value, so the score is a relative gap:
				// expected 20 and actual 25 give 0.25, which is reported; expected 20 and actual
				// 21 give 0.05, which is dropped.
				JSONObject scoreJson = evaluateScoreBasedOnExpected(expected, actual, expected, interval,
						intervalStartTime, events.getJSONObject(sampleIndex.get(intervalStartTime).intValue()));
				if (!scoreJson.isEmpty()) {
					scoreJson.put("TYPE_OF_ANOMALY", "UPPER");
					UEBASystem.postProcessScoreJson(scoreJson, params, eventType, model);
					scores.put(scoreJson);

				}
			}
			if (lowerAnomaly != null) {
				double expected = lowerAnomaly.get("Expected");
				double actual = lowerAnomaly.get("Actual").intValue();
				JSONObject scoreJson = evaluateScoreBasedOnExpected(expected, actual, expected, interval,
						intervalStartTime, events.getJSONObject(sampleIndex.get(intervalStartTime).intValue()));
				if (!scoreJson.isEmpty()) {
					scoreJson.put("TYPE_OF_ANOMALY", "LOWER");
					UEBASystem.postProcessScoreJson(scoreJson, params, eventType, model);
					scores.put(scoreJson);
				}
			}
		}
		return scores;
	}

	/*
	 * Methods specific to EMA
	 */
	private Pair<AnomalyDetectionModel, JSONArray> processEmaEvents(EventType eventType, JSONArray events, JSONObject params,
			AnomalyDetectionModel model, UEBASystem UEBASystem) throws Exception {
		UEBAEmaModel emaModel;
		if (model != null) { // If an model already exists
			emaModel = (UEBAEmaModel) model;
			if (eventType.isQuery(emaModel, params, events)) {
				// Only the query path needs sample events, which depend on the model's aggregation
				// intervals and zone. Update and create use the plain list.
				Pair<List<String>, HashMap<String, JSONObject>> dataListAndSampleEvents = eventsToStringListAndSampleEvents(events, params, emaModel);
				return new Pair<AnomalyDetectionModel, JSONArray>(emaModel,
						processEmaResults(emaModel.query(dataListAndSampleEvents.getValue0(), params), params, UEBASystem,
								eventType, dataListAndSampleEvents.getValue1(), emaModel));
			}
			emaModel.update(eventsToStringList(events, params), params);
		} else {// If an model doesn't exists
			try {
				emaModel = (UEBAEmaModel) eventType.createModel(params, eventsToStringList(events, params));
			} catch (Exception e) {
				throw new Exception("must inherits from UEBAEmaModel:" + e);
			}
		}
		return new Pair<AnomalyDetectionModel, JSONArray>(emaModel, new JSONArray());
	}

	/*
	 * Methods specific to post processing EMA results
	 */
	private JSONArray processEmaResults(EMAResult emaResult, JSONObject params, UEBASystem UEBASystem, EventType eventType,
			HashMap<String, JSONObject> sampleEvents, AnomalyDetectionModel model) {
		JSONArray scores = new JSONArray();
		// Outer keys name the side ("LOWER" or the upper side). Each side maps time frames to
		// lists of string-valued anomaly fields.
		Map<String, Map<EMATimeFrameID, List<Map<String, String>>>> outliers = emaResult.getOutliers();
		for (String upperOrLower : outliers.keySet()) {
			for (Map.Entry<EMATimeFrameID, List<Map<String, String>>> timeFrameVsAnomaliesEntry : outliers
					.get(upperOrLower).entrySet()) {
				EMATimeFrameID timeFrame = timeFrameVsAnomaliesEntry.getKey();
				List<Map<String, String>> anomalies = timeFrameVsAnomaliesEntry.getValue();
				for (Map<String, String> anomalyScores : anomalies) {
					JSONObject scoreJson = new JSONObject(anomalyScores);
					scoreJson.put("PERIODTYPE", timeFrame.getPeriodType().toString());
					scoreJson.put("AGGREGATION_INTERVAL",
							String.valueOf(timeFrame.getAggregationInterval()));
					// getString throws if an outlier has no INTERVAL. Intervals with no matching
					// sample get a placeholder text instead of an event.
					JSONObject sampleEvent = sampleEvents.get(scoreJson.getString("INTERVAL"));
					scoreJson.put("SAMPLE_EVENT",
							sampleEvent != null ? sampleEvent : "THE EVENT IS NOT AVAILABLE");
					// Only the threshold for this side is removed and reported as a numeric
					// EXPECTED. If that key is missing, remove returns null and parseDouble
					// throws.
					String THRESHOLD_KEY = (upperOrLower.equals("LOWER") ? "LOWER_THRESHOLD"
							: "UPPER_THRESHOLD");
					scoreJson.put("EXPECTED", Double.parseDouble((String)scoreJson.remove(THRESHOLD_KEY)));
					// SCORE arrives as text. It is converted to a number when present and left out
					// when absent.
					String score = (String) scoreJson.remove("SCORE");
					if(score != null)
						scoreJson.put("SCORE", Double.parseDouble(score));
					scoreJson.put("TYPE_OF_ANOMALY", upperOrLower);
					if (!scoreJson.isEmpty()) {
						UEBASystem.postProcessScoreJson(scoreJson, params, eventType, model);
						scores.put(scoreJson);
					}
				}
			}
		}
		return scores;
	}

	/**
	 * The absolute gap over the denominator is clamped to 1.0. Only scores above 0.099 are filled
	 * in; otherwise the empty object tells callers to skip the point.
	 */
	private JSONObject evaluateScoreBasedOnExpected(double expected, double actual, double denominator,
			int encodingInterval, LocalDateTime intervalStartTime, JSONObject sampleEvent) {
		JSONObject scoreJson = new JSONObject();
		// Zero is replaced by 1e-8 in the numerator. With RPCA count the denominator is still the
		// original 0, so the result is infinite and clamps to 1.0; EXPECTED is still reported as 0
		// after the int cast.
		if (expected == 0)
			expected = 0.00000001;
		double anomalyScore = Math.abs((expected - actual) / denominator);
		if (anomalyScore > 1.0)
			anomalyScore = 1.0;
		if (anomalyScore > 0.099) {
			scoreJson.put("EXPECTED", (int) expected);
			scoreJson.put("AGGREGATION_INTERVAL", encodingInterval);
			scoreJson.put("AGGREGATION_INTERVAL", encodingInterval);
			scoreJson.put("ACTUAL", (int) actual);
			scoreJson.put("SCORE", anomalyScore);
			// The end of the interval is derived from its start and the encoding interval, so
			// INTERVAL covers one aggregation slot.
			LocalDateTime endTime = TimeEncoder.calculateIntervalBoundary(intervalStartTime, encodingInterval, true);
			scoreJson.put("INTERVAL", getIntervalAsString(intervalStartTime, endTime));
			scoreJson.put("SAMPLE_EVENT", sampleEvent);
		}
		return scoreJson;
	}

	private JSONObject evaluateScoreBasedOnStatsForWeekend(Stats stats, int encodingInterval, double actual,
			int weekendIndex, LocalDateTime intervalStartTime, JSONObject sampleEvent) {
		JSONObject scoreJson = new JSONObject();
		// Counts for this weekend slot. The last entry is left out of the ratio below, which uses
		// only earlier entries.
		List<Integer> weekendCount = stats.getWeekendCount().get(weekendIndex);
		double sum = 0;
		for (int i = 0; i < weekendCount.size() - 1; i++) {
			if (weekendCount.get(i) > 0)
				sum++;
		}
		// The point is flagged with score 1.0 when there is a single entry, or when at most a
		// quarter of the earlier entries are positive. For example, [0,0,3,0,5] has 1 of 4, which
		// is flagged; [2,3,0,5] has 2 of 3, which is not.
		if (weekendCount.size() == 1 || (sum / (weekendCount.size() - 1)) <= 0.25) {
			// An EXPECTED of -1 marks a weekend score based on rarity rather than on a model
			// estimate.
			scoreJson.put("EXPECTED", -1);
			scoreJson.put("AGGREGATION_INTERVAL", encodingInterval);
			scoreJson.put("ACTUAL", (int) actual);
			double anomalyScore = 1.0;
			scoreJson.put("SCORE", anomalyScore);
			LocalDateTime endTime = TimeEncoder.calculateIntervalBoundary(intervalStartTime, encodingInterval, true);
			scoreJson.put("INTERVAL", getIntervalAsString(intervalStartTime, endTime));
			scoreJson.put("SAMPLE_EVENT", sampleEvent);
		}
		return scoreJson;
	}

	private JSONObject evaluateScoreBasedOnStatsForWeekDay(Stats stats, LocalDateTime intervalStartTime,
			int encodingInterval, double actual, JSONObject sampleEvent, boolean isNotTrained) {
		JSONObject scoreJson = new JSONObject();
		Map<Integer, boolean[]> dailyCount = stats.getMonthVsIsDayIndexArray();
		int dayIndex = PeriodType.getDayIndex(intervalStartTime);
		// Counts the map entries whose boolean array is true at this day's index.
		long count = dailyCount.values().stream().filter(isDayIndexArray -> isDayIndexArray[dayIndex]).count();
		// Without isNotTrained, at least three entries are needed. With 4 entries and the day
		// active in 1 (0.25), the point is flagged; with 2 entries it never is. EXPECTED -2 marks
		// a weekday rarity score.
		if (isNotTrained || (dailyCount.size() > 2 && ((double) count / dailyCount.size()) <= 0.25)) {
			scoreJson.put("EXPECTED", -2);
			scoreJson.put("AGGREGATION_INTERVAL", encodingInterval);
			scoreJson.put("ACTUAL", (int) actual);
			double anomalyScore = 1.0;
			scoreJson.put("SCORE", anomalyScore);
			LocalDateTime endTime = TimeEncoder.calculateIntervalBoundary(intervalStartTime, encodingInterval, true);
			scoreJson.put("INTERVAL", getIntervalAsString(intervalStartTime, endTime));
			scoreJson.put("SAMPLE_EVENT", sampleEvent);
		}
		return scoreJson;
	}

	/**
	 * The varargs must match the algorithm: sequences for MARKOV; weekday data, weekend data and
	 * Stats for RPCA_TIME; counts for RPCA_COUNT; "time,amount" strings for EMA. The casts are
	 * unchecked.
	 */
	AnomalyDetectionModel createModel(JSONObject params, UseCase useCase, Object... objects) throws ZMLException {
		switch (this) {
		case MARKOV:
			List<String[]> sequences = (List<String[]>) objects[0];
			return new UEBAMarkovChainModel(sequences, params);
		case RPCA_TIME:
			List<Double> rpcaTimeData = (List<Double>) objects[0];
			List<Double> rpcaWeekEndData = (List<Double>) objects[1];
			Stats stats = (Stats) objects[2];
			return new UEBARpcaTimeModel(rpcaTimeData, rpcaWeekEndData, stats, params);
		case RPCA_COUNT:
			List<Double> rpcaCountData = (List<Double>) objects[0];
			return new UEBARpcaCountModel(rpcaCountData, params);
		case EMA:
			List<String> dataSet = (List<String>) objects[0];
			return new UEBAEmaModel(dataSet, params);
		default:
			throw new ZMLException(500,
					"Algorithm " + this + " is not yet configured to createModel");
		}
	}

	/**
	 * Supports the same four algorithms as createModel and fails for the rest.
	 */
	public Class<? extends AnomalyDetectionModel> getModelClass() throws ZMLException {
		switch (this) {
		case MARKOV:
			return UEBAMarkovChainModel.class;
		case RPCA_TIME:
			return UEBARpcaTimeModel.class;
		case RPCA_COUNT:
			return UEBARpcaCountModel.class;
		case EMA:
			return UEBAEmaModel.class;
		default:
			throw new ZMLException(500,
					"Algorithm " + this + " is not yet configured with a class");
		}
	}

	/**
	 * Uses the TimeInterval.toString format, the same one used for the EMA sample-event keys.
	 */
	private static String getIntervalAsString(LocalDateTime intervalStartTime, LocalDateTime endTime) {
		return new TimeInterval(intervalStartTime, endTime).toString();
	}
}
