package zml.lib.anomalydetection.ema;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import zml.lib.exception.InputDataException;

/**
 * Utility class for EMA.
 */
public class EMAUtils {

    /**
     * Obtains Datetime object which corresponds to the first of next interval
     *
     * @param date                The date
     * @param aggregationInterval The aggregationInterval
     * @return LocalDateTime object for the first date in next interval
     */
    static LocalDateTime getFirstDateOfNextInterval(LocalDateTime date, int aggregationInterval) {
        if (date == null) {
            return null;
        }
        int minute = date.getMinute();
        int hour = date.getHour();
        int second = date.getSecond();
        int nano = date.getNano();

        // Minutes are counted from midnight. For 10:07:30 with interval 15, 607 % 15 = 7, so 8
        // minutes are added, giving 10:15:00 once the seconds are dropped. A time already on a
        // boundary moves a full interval ahead, never to itself. An interval of 0 throws
        // ArithmeticException.
        int minutesLeft = (aggregationInterval - ((hour * 60 + minute) % aggregationInterval));

        LocalDateTime firstDate = date.plusMinutes(minutesLeft);

        return firstDate.minusSeconds(second).minusNanos(nano);
    }

    /**
     * Converts point into corresponding LocalDateTime object.
     *
     * @param point           The string that represents the timeStamp to be converted.
     * @param timestampPattern The pattern of the timestamp
     * @param zoneId          The zoneId
     * @return LocalDateTime object that represents the converted point
     * @throws InputDataException if the param point is null
     */
    public static LocalDateTime getDate(String point, String timestampPattern, ZoneId zoneId) throws InputDataException {
        if (point == null) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Data point is null!!");
        }

        DateTimeFormatter formatter = null;

        // With a pattern, the point is parsed as a date-time and zoneId is ignored. Without one it
        // must be epoch milliseconds. Parse failures propagate unwrapped.
        if (timestampPattern != null) {
            formatter = DateTimeFormatter.ofPattern(timestampPattern);
        }

        LocalDateTime date;

        if (formatter != null) {
            date = LocalDateTime.parse(point, formatter);
        } else {
            date = timestampToLocalDateTime(Long.parseLong(point), zoneId);
        }
        return date;
    }

    /**
     * Converts timestamp into corresponding LocalDateTime object.
     *
     * @param timestamp The timestamp in epoch format
     * @param zoneId    The zoneId
     * @return LocalDateTime object that represents the converted timestamp
     */
    static LocalDateTime timestampToLocalDateTime(long timestamp, ZoneId zoneId) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), zoneId);
    }

    /**
     * Converts the LocalDateTime object into corresponding timestamp.
     *
     * @param date   The LocalDateTime object
     * @param zoneId The zoneId
     * @return timestamp that represents the converted LocalDateTime object
     */
    static long localDateTimeToTimestamp(LocalDateTime date, ZoneId zoneId) {
        // toEpochSecond drops sub-second parts, so the result is whole seconds expressed in
        // milliseconds; 1500 ms round-trips as 1000.
        return date.atZone(zoneId).toEpochSecond() * 1000;
    }
}
