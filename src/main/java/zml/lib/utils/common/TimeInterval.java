package zml.lib.utils.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Objects;

/**
 * A time interval from start to end. Intervals sort by start, then by end. The text form,
 * "dd/MM/yyyy HH:mm:ss to dd/MM/yyyy HH:mm:ss", is the key that joins anomaly results to events.
 */
public class TimeInterval implements Comparable<TimeInterval> {

    private static final DateTimeFormatter DATEFORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    private static final Comparator<TimeInterval> ORDER =
            Comparator.comparing((TimeInterval interval) -> interval.start).thenComparing(interval -> interval.end);

    private final LocalDateTime start;
    private final LocalDateTime end;

    public TimeInterval(LocalDateTime start, LocalDateTime end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int compareTo(TimeInterval other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeInterval && compareTo((TimeInterval) other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return start.format(DATEFORMATTER) + " to " + end.format(DATEFORMATTER);
    }
}
