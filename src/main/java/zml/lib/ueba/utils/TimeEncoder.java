/*
 * Turns event timestamps into maps keyed by interval start time, and single timestamps into
 * numeric positions. encodeCount sums a field value or a count per bucket. encodeTime stores each
 * bucket's minute-of-day index, split into weekday and holiday maps, and feeds day statistics into
 * the caller's Stats. Both parse timestamps through getFormatter and getDate and floor them with
 * calculateIntervalBoundary. They finish in encodeKey, which appends day digits to the first and
 * last values; for counts on sub-daily buckets it also appends interval digits.
 */
package zml.lib.ueba.utils;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.exception.InputDataException;
import zml.lib.ueba.model.Stats;

public class TimeEncoder {

	/**
	 * params must hold AGGREGATION_INTERVAL, TIME_FIELD and ZONE_ID, because getInt and getString
	 * throw on a missing key, so ZONE_ID is needed even when a pattern is set. The time attribute
	 * may be a string or a number, since it goes through String.valueOf.
	 */
	public static Map<String, TreeMap<LocalDateTime, Double>> encodeCount(JSONArray events,
		JSONObject params) {

		Objects.requireNonNull(events, "events");
		TreeMap<LocalDateTime, Double> dataMap = new TreeMap<>();
		TreeMap<LocalDateTime, Double> firstIndex = new TreeMap<>();
		Map<String, TreeMap<LocalDateTime, Double>> result = new HashMap<>();

		DateTimeFormatter formatter = TimeEncoder.getFormatter(params.optString(
			StringLiterals.TIMESTAMP_PATTERN, null));
		int aggregationInterval = params.getInt(StringLiterals.AGGREGATION_INTERVAL);
		String aggregationField = params.optString(StringLiterals.AGGREGATION_FIELD);

		LocalDateTime date;
		for (int index = 0; index < events.length(); index++) {
			JSONObject event = events.getJSONObject(index);
			String dataPoint = String.valueOf(event.get(params.getString(
				StringLiterals.TIME_FIELD)));
			// An event lacking the aggregation field adds 1, so the buckets then hold plain event
			// counts.
			double countValue = event.optDouble(aggregationField, 1.0);

			date = TimeEncoder.getDate(dataPoint, formatter,
				ZoneId.of(params.getString(StringLiterals.ZONE_ID)));
			LocalDateTime startTime = TimeEncoder.calculateIntervalBoundary(date,
				aggregationInterval, false);
			// The order matters: if putIfAbsent ran first, a new bucket would be inserted and then
			// incremented, counting its first event twice.
			dataMap.computeIfPresent(startTime, (key, value) -> value + countValue);
			dataMap.putIfAbsent(startTime, countValue);
			firstIndex.putIfAbsent(startTime, (double) index);

		}

		// marking the interval of only the first and the last entry
		result.put(StringLiterals.DATA, TimeEncoder.encodeKey(dataMap, aggregationInterval, true));
		result.put(StringLiterals.INDEX, firstIndex);

		return result;
	}

	/**
	 * Mutates and returns the given map. Only the first and last entries change, and a single
	 * entry changes once. The value is written as plain decimal text and the encoding digits are
	 * appended to its fraction. Example: a count of 5.0 at day 3, 14:00, with a 60-minute interval
	 * gets 030014 and becomes 5.0030014.
	 */
	private static TreeMap<LocalDateTime, Double> encodeKey(TreeMap<LocalDateTime, Double> dataMap,
		int aggregationInterval, boolean isCount) {
		if (!dataMap.isEmpty()) {
			LocalDateTime firstKey = dataMap.firstKey();
			String firstEncoding = TimeEncoder.findEncoding(firstKey, aggregationInterval, isCount);
			dataMap.computeIfPresent(firstKey, (key, value) -> Double.parseDouble(plainText(value) + firstEncoding));
		}
		if (dataMap.size() > 1) {
			LocalDateTime lastKey = dataMap.lastKey();
			String lastEncoding = TimeEncoder.findEncoding(lastKey, aggregationInterval, isCount);
			dataMap.computeIfPresent(lastKey, (key, value) -> Double.parseDouble(plainText(value) + lastEncoding));
		}
		return dataMap;
	}

	/**
	 * The value's decimal text without E-notation, so 12345678.0 stays "12345678.0" rather than
	 * "1.2345678E7".
	 */
	private static String plainText(double value) {
		String text = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
		// stripTrailingZeros turns 5.0 into "5", so ".0" is added back to keep the appended digits
		// after the decimal point.
		return text.contains(".") ? text : text + ".0";
	}

	public static Map<String, TreeMap<LocalDateTime, Double>> encodeTime(
		JSONArray events,
		String timestampPattern,
		ZoneId zoneId,
		int aggregationInterval,
		Stats stats,
		List<DayOfWeek> holidays,
		DayOfWeek lastDay,
		String timeField) throws Exception {

		Objects.requireNonNull(events, "events");
		// findInterval and calculateIntervalBoundary divide by this value.
		if (aggregationInterval <= 0) {
			throw new Exception("interval must be > 0");
		}

		TreeMap<LocalDateTime, Double> firstIndex = new TreeMap<>();
		// <aggregated interval start time(and)day, index in event array of first event>

		DateTimeFormatter formatter = TimeEncoder.getFormatter(timestampPattern);

		int previousday = -1;
		TreeMap<LocalDateTime, Double> weekData = new TreeMap<>();
		TreeMap<LocalDateTime, Double> weekendData = new TreeMap<>();

		LocalDateTime date;
		for (int index = 0; index < events.length(); index++) {
			String dataPoint = events.getJSONObject(index).getString(timeField);

			date = TimeEncoder.getDate(dataPoint, formatter, zoneId);

			LocalDateTime startTime = TimeEncoder.calculateIntervalBoundary(date, aggregationInterval, false);
			// Only the first event in each bucket is used; later events in the same bucket change
			// neither the maps nor stats.
			if (weekendData.containsKey(startTime) || weekData.containsKey(startTime)) {
				continue;
			}

			firstIndex.putIfAbsent(startTime, (double) index);

			// The stored value is the bucket's number within the day, not a count.
			int intervalCount = TimeEncoder.findInterval(date, aggregationInterval);

			int day = date.getDayOfMonth();
			if (holidays != null && !holidays.isEmpty()) {
				DayOfWeek dayOfWeek = date.getDayOfWeek();
				int weekendIndex = holidays.indexOf(dayOfWeek);
				if (weekendIndex != -1) {
					weekendData.put(startTime, (double) intervalCount);
					stats.addEntry(weekendIndex, day);

				} else {
					weekData.put(startTime, (double) intervalCount);
				}

				// lastDay is checked only when a non-empty holiday list is given.
				if (dayOfWeek.equals(lastDay)) {
					stats.incrementWeeks(day);
				}
			} else {
				weekData.put(startTime, (double) intervalCount);
			}

			// The day of month is compared with that of the previous kept event, so addDailyEntry
			// fires once per day when events arrive in time order.
			if (day != previousday) {
				stats.addDailyEntry(date);
			}
			previousday = day;
		}

		Map<String, TreeMap<LocalDateTime, Double>> result = new HashMap<>();

		result.put(StringLiterals.INDEX, firstIndex);
		// marking the interval of only the first and the last entry
		result.put(StringLiterals.WEEKDAY, TimeEncoder.encodeKey(weekData, aggregationInterval, false));
		// A non-null but empty holiday list still yields an empty WEEKEND map.
		if (holidays != null) {
			result.put(StringLiterals.WEEKEND, TimeEncoder.encodeKey(weekendData, aggregationInterval, false));
		}

		return result;

	}

	/**
	 * Integer division floors: 14:35 with a 30-minute interval gives 875 / 30 = 29.
	 */
	public static int findInterval(LocalDateTime date, int aggregationInterval) {
		return ((date.getHour() * 60) + date.getMinute()) / aggregationInterval;
	}

	// Day-only encoding for daily (1440 minute) aggregation or time data
	private static String findEncoding(LocalDateTime date, int aggregationInterval, boolean isCount) {
		if (aggregationInterval != 1440 && isCount) {
			return TimeEncoder.getEncoding(date.getDayOfMonth(), TimeEncoder.findInterval(date, aggregationInterval));
		} else {
			return TimeEncoder.getEncoding(date.getDayOfMonth());
		}
	}

	/**
	 * Pads the day to two digits and the interval to four, so day 3 and interval 14 give 030014;
	 * an interval of 1000 or more is appended unpadded.
	 */
	private static String getEncoding(int day, int interval) {
		StringBuilder encoding = new StringBuilder();
		if (day < 10) {
			encoding.append("0");
		}
		encoding.append(day);
		if (interval < 10) {
			encoding.append("000");
		} else if (interval < 100) {
			encoding.append("00");
		} else if (interval < 1000) {
			encoding.append("0");
		}
		encoding.append(interval);
		return encoding.toString();
	}

	private static String getEncoding(int day) {
		StringBuilder encoding = new StringBuilder();
		if (day < 10) {
			encoding.append("0");
		}
		encoding.append(day);
		return encoding.toString();
	}

	/**
	 * Returns a fractional position in interval units, without flooring. A holiday match at
	 * 1-based list position i adds 12 + 24*i hours. Example with holidays [SATURDAY, SUNDAY] and a
	 * 60-minute interval: a weekday at 10:30 gives 10.5, Saturday 10:30 gives 46.5, and Sunday
	 * 10:30 gives 70.5.
	 */
	public static Double encodeTimestamp(String data, String timestampPattern, ZoneId zoneId, int interval,
		List<DayOfWeek> holidays) throws InputDataException {

		if (interval <= 0) {
			throw new InputDataException(
				InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "interval must be > 0");
		}
		DateTimeFormatter formatter = TimeEncoder.getFormatter(timestampPattern);

		LocalDateTime date = TimeEncoder.getDate(data, formatter, zoneId);

		DayOfWeek dayOfWeek = date.getDayOfWeek();
		int difference = 0;
		if (holidays != null) {
			for (int i = 1; i <= holidays.size(); i++) {
				if (dayOfWeek.equals(holidays.get(i - 1))) {
					difference = difference + 12 + (i * 24);
				}
			}
		}

		return ((date.getHour() + difference) * 60.0 + date.getMinute()) / interval;
	}

	/**
	 * A null pattern gives a null formatter, which getDate takes as the signal to read epoch
	 * milliseconds.
	 */
	private static DateTimeFormatter getFormatter(String timestampPattern) {
		DateTimeFormatter formatter = null;
		if (timestampPattern != null) {
			formatter = DateTimeFormatter.ofPattern(timestampPattern);
		}
		return formatter;
	}

	/**
	 * With a formatter the text is parsed as a local date-time and zoneId is unused. Otherwise the
	 * text must parse as a long of epoch milliseconds, which is converted in zoneId.
	 */
	private static LocalDateTime getDate(String data, DateTimeFormatter formatter, ZoneId zoneId) {
		LocalDateTime date;
		if (formatter != null) {
			date = LocalDateTime.parse(data, formatter);
		} else {
			date = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(data)), zoneId);
		}
		return date;
	}

	public static LocalDateTime getDate(String data, String timestampPattern, ZoneId zoneId) {
		DateTimeFormatter formatter = TimeEncoder.getFormatter(timestampPattern);
		return TimeEncoder.getDate(data, formatter, zoneId);
	}

	/**
	 * Floors the minutes of the day to a multiple of interval, zeroing seconds and nanos; isEnd
	 * first adds interval, giving the next boundary. With interval 30, 23:50 gives 23:30. With
	 * isEnd, 1460 minutes floor to 1440, which means the next day at 00:00. An interval of zero
	 * throws ArithmeticException.
	 */
	public static LocalDateTime calculateIntervalBoundary(LocalDateTime date, int interval, boolean isEnd) {
		int totalMinutes = date.getHour() * 60 + date.getMinute();

		if (isEnd) {
			totalMinutes += interval;
		}

		int hour = (totalMinutes - totalMinutes % interval) / 60;
		int minute = (totalMinutes - totalMinutes % interval) % 60;

		// If the calculated hour exceeds or equals 24, it means we need to adjust the date
		if (hour >= 24) {
			return date.withHour(hour % 24).withMinute(minute).withSecond(0).withNano(0).plusDays(1);
		}
		return date.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
	}

}
