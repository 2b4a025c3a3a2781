/*
 * Maps a timestamp onto a numbered seasonal slot, and each constant chooses the bucketing:
 * time-of-day interval, week of month with weekday, weekday, day of month, calendar month, or one
 * single slot. getNoOfIndices gives the size of each slot space that getIndex fills.
 * getIndexIdentifierAsString turns a slot number back into a label. getPeriod and getPrevPeriod
 * name the enclosing epoch and step back one epoch. All interval arithmetic takes
 * aggregationInterval in minutes and divides by it, so a zero value throws ArithmeticException.
 */
package zml.lib.anomalydetection.ema;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

public enum PeriodType {
	INTERVAL, DAILY, DAYOFWEEK, DAYOFMONTH, MONTHLY, NON_SEASONAL;
	
	/**
	 * Pattern used only by getIntervalAsString to print both bounds of a bucket.
	 */
	private static final DateTimeFormatter DATEFORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	
	/**
     * Ratio between period of dataset and interval size
     * 
     * @return no of different data points per epoch in that dataset
     */
	int getNoOfPointsMultiplier() {
		// INTERVAL gives 2 and every other constant gives 1; the default branch cannot be reached
		// while each constant is named.
		switch (this) {
		case INTERVAL:
			return 2;
		case DAILY:
		case DAYOFWEEK:
		case DAYOFMONTH:
		case MONTHLY:
		case NON_SEASONAL:
			return 1;
		default:
			throw new RuntimeException("Your PeriodType is undefined");
		}
	}

	static int getInterval(LocalDateTime date, int aggregationInterval) {
		// Minutes since midnight divided by the bucket length, so 13:47 with 15-minute buckets
		// gives 827 / 15 = 55.
		return (date.getHour() * 60 + date.getMinute()) / aggregationInterval; // aggregation interval is in minutes
	}

	private static int getWeekNo(int day) {
		return day/7;
	}

	public static int getDayIndex(LocalDateTime date) {
		int day = date.getDayOfMonth() - 1;
		DayOfWeek dayOfWeek = date.getDayOfWeek();
		// Slot in a five-week grid: the zero-based week of the month times seven, plus the weekday
		// counted from Monday as 0; Wednesday the 10th gives 1 * 7 + 2 = 9, and the 31st reaches
		// at most 4 * 7 + 6 = 34, inside the 35 days DAILY counts in getNoOfIndices.
		return getWeekNo(day) * 7 + dayOfWeek.getValue() - 1;
	}

	static int getDayOfMonth(LocalDateTime date) {
		return date.getDayOfMonth() - 1;
	}

	/**
     * Number of interval in a day
     * 
     * @return no of interval in a day
     */
	static int getNoOfInterval(int aggregationInterval) {
		return (24 * 60) / aggregationInterval;
	}

	/**
	 * Size of the slot space getIndex fills for each constant, e.g. DAYOFWEEK with 60-minute
	 * buckets gives 168.
	 */
	int getNoOfIndices(int aggregationInterval) {
		switch (this) {
		case INTERVAL:
			return (24 * 60) / aggregationInterval;
		case DAILY:
			return (5 * 24 * 60 * 7) / aggregationInterval;
		case DAYOFWEEK:
			return (7 * 24 * 60) / aggregationInterval;
		case DAYOFMONTH:
			return (31 * 24 * 60) / aggregationInterval;
		case MONTHLY:
			return 12;
		case NON_SEASONAL:
			return 1;
		default:
			throw new RuntimeException("Your PeriodType is undefined");
		}
	}

	int getIndex(LocalDateTime dateTime, int aggregationInterval) {
		switch (this) {
		case INTERVAL:
			return getInterval(dateTime, aggregationInterval);
		case DAILY:
			// Day slot scaled by buckets per day plus the bucket within the day; at 60 minutes,
			// Wednesday the 10th at 13:00 gives 9 * 24 + 13 = 229.
			return getDayIndex(dateTime) * getNoOfInterval(aggregationInterval) + getInterval(dateTime, aggregationInterval);
		case DAYOFWEEK:
			// The DayOfWeek ordinal is 0 for Monday.
			return dateTime.getDayOfWeek().ordinal() * getNoOfInterval(aggregationInterval)
					+ getInterval(dateTime, aggregationInterval);
		case DAYOFMONTH:
			return getDayOfMonth(dateTime) * getNoOfInterval(aggregationInterval)
					+ getInterval(dateTime, aggregationInterval);
		case MONTHLY:
			// Ordinals run from 0 for January to 11 for December, matching the 12 indices.
			return dateTime.getMonth().ordinal();
		case NON_SEASONAL:
			return 0;
		default:
			throw new RuntimeException("Your PeriodType is undefined");
		}
	}

	String getIntervalAsString(LocalDateTime dateTime, int aggregationInterval) {
		LocalDateTime startOfInterval = getStartOfInterval(dateTime, aggregationInterval);
		LocalDateTime endOfInterval = getEndOfInterval(dateTime, aggregationInterval);
		return startOfInterval.format(DATEFORMATTER) + " to " + endOfInterval.format(DATEFORMATTER);
	}
	
	public LocalDateTime getStartOfInterval(LocalDateTime dateTime, int aggregationInterval) {
		switch (this) {
		case MONTHLY:
			// A MONTHLY bucket spans the whole calendar month, starting at midnight on the first.
			return dateTime.toLocalDate().withDayOfMonth(1).atStartOfDay();
		default:
			int interval = getInterval(dateTime, aggregationInterval);
			// Floors the time to the bucket boundary: 13:47 with 15 minutes becomes 13:45.
			return dateTime.toLocalDate().atStartOfDay().plusMinutes((long)interval * aggregationInterval);
		}
	}

	LocalDateTime getEndOfInterval(LocalDateTime dateTime, int aggregationInterval) {
		switch (this) {
		case MONTHLY:
			// The end is the start of the following month, so it lies outside the bucket.
			return getStartOfInterval(dateTime, aggregationInterval).plusMonths(1);
		default:
			LocalDateTime startOfInterval = getStartOfInterval(dateTime, aggregationInterval);
			return startOfInterval.plusMinutes(aggregationInterval);
		}
	}
	
	int getPeriod(LocalDateTime dateTime, int aggregationInterval) {
		switch (this) {
		case INTERVAL:
			return dateTime.getDayOfMonth();
		case DAILY:
		case DAYOFMONTH:
			return dateTime.getMonthValue();
		case DAYOFWEEK:
			// Integer division on the day of month: the 6th gives 1 and the 7th gives 2.
			return (dateTime.getDayOfMonth()/7) + 1;
		case MONTHLY:
			return dateTime.getYear();
		case NON_SEASONAL:
			// NON_SEASONAL uses the DAYOFMONTH slot number as its period.
			return PeriodType.DAYOFMONTH.getIndex(dateTime, aggregationInterval);
		default:
			throw new RuntimeException("Your PeriodType is undefined");
		}
	}

	LocalDateTime getPrevPeriod(LocalDateTime dateTime, int aggregationInterval) {
		switch (this) {
		case INTERVAL:
			return dateTime.minusDays(1);
		case DAILY:
			LocalDateTime prevMonthDay = null;
			DayOfWeek dayOfWeek = dateTime.getDayOfWeek();
			int day = dateTime.getDayOfMonth();
			// Which occurrence of this weekday the date is within its month: the 14th is the 2nd
			// and the 15th the 3rd.
			int ordinal = (day%7 == 0)?(day/7):((day/7)+1);
			int minusMonths = 1;
			// If the earlier month lacks that occurrence, the adjuster spills into the next month;
			// the month check rejects that date and the search moves one month further back,
			// keeping the time of day.
			while (prevMonthDay == null) {
				LocalDateTime prevDate = dateTime.minusMonths(minusMonths);
				prevMonthDay = prevDate.with(TemporalAdjusters.dayOfWeekInMonth(ordinal, dayOfWeek));
				if (prevMonthDay.getMonth() != prevDate.getMonth()) {
					prevMonthDay = null;
					minusMonths++;
				}
			}
			return prevMonthDay;
		case DAYOFWEEK:
			return dateTime.minusWeeks(1);
		case DAYOFMONTH:
			return dateTime.minusMonths(1);
		case MONTHLY:
			return dateTime.minusYears(1);
		case NON_SEASONAL:
			return dateTime.minusMinutes(aggregationInterval);
		default:
			throw new RuntimeException("Your PeriodType is undefined");
		}
	}
	
	public String getIndexIdentifierAsString(int index, int aggregationInterval) {
		StringBuilder identifier = new StringBuilder();
		switch (this) {
		case INTERVAL:
			identifier.append(index+1);
			break;
		case DAILY:
			// Decodes the DAILY index from getIndex: with 60-minute buckets, index 200 is day slot
			// 8, so week 2, TUESDAY and bucket 200 % 24 + 1 = 9.
			int dayOfWeek = ((index / (1440/aggregationInterval))% 7) + 1;
			int weekNo = ((index / (1440/aggregationInterval))/ 7) + 1;
			int intervalIndex = (index % (1440/aggregationInterval));
			identifier.append("WEEK-").append(weekNo).append(",").append(DayOfWeek.of(dayOfWeek).toString())
					  .append(",").append(intervalIndex+1);
			break;
		case DAYOFWEEK:
			dayOfWeek = ((index / (1440/aggregationInterval))% 7) + 1;
			intervalIndex = (index % (1440/aggregationInterval));
			identifier.append(DayOfWeek.of(dayOfWeek).toString()).append(",").append(intervalIndex+1);
			break;
		case DAYOFMONTH:
			int dayOfMonth = ((index / (1440/aggregationInterval))) + 1;
			intervalIndex = (index % (1440/aggregationInterval));
			identifier.append("DAY-").append(dayOfMonth).append(",").append(intervalIndex+1);
			break;
		case MONTHLY:
			// Month.of accepts only index 0 to 11 and throws DateTimeException otherwise.
			identifier.append(Month.of(index+1).toString()).append(",").append(1);
			break;
		case NON_SEASONAL:
			identifier.append(1);
			break;
		}
		
		return identifier.toString();
	}
	
	public String getIndexAsString(LocalDateTime dateTime, int aggregationInterval) {
		// Bucket numbers in labels are one-based.
		int interval = getInterval(dateTime, aggregationInterval)+1;
		int weekNo;
		switch (this) {
		case INTERVAL:
			return ("Interval " + interval);
		case DAILY:
			weekNo = getWeekNo(dateTime.getDayOfMonth()-1) + 1;
			return ("Week " + weekNo) + " - " + dateTime.getDayOfWeek() + " - Interval " + interval;
		case DAYOFWEEK:
			return (dateTime.getDayOfWeek() + " - Interval " + interval);
		case DAYOFMONTH:
			return ("Day " + dateTime.getDayOfMonth()) + " - Interval " + interval;
		case MONTHLY:
			return dateTime.getMonth().toString();
		case NON_SEASONAL:
			return "Interval 1 (only interval)";
		default:
			throw new RuntimeException("Your PeriodType is undefined");
		}
	}
}
