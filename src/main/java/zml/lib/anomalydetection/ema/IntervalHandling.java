package zml.lib.anomalydetection.ema;

/**
 * This decides what happens during empty intervals during inserting points to calculate EMA
 * If COUNT_EMPTY_INTERVALS is set, then EMA is calculated with empty intervals
 * If DO_NOT_COUNT_EMPTY_INTERVALS is set, then empty intervals is skipped
 */
public enum IntervalHandling {
    /**
     * EMASettings stores this as given and leaves it null when built without arguments.
     */
    COUNT_EMPTY_INTERVALS, DO_NOT_COUNT_EMPTY_INTERVALS;
}
