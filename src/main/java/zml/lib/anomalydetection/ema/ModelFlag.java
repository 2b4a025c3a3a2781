package zml.lib.anomalydetection.ema;

/**
 * This decides whether updates are by default done before query
 * If UPDATE_IMMEDIATELY is set, then updates are done first followed by query
 * If UPDATE_LATER is set, then updates are done always later when the query has already been performed.
 */
public enum ModelFlag {
    /**
     * EMASettings stores this as given and leaves it null when built without arguments.
     */
    UPDATE_IMMEDIATELY, UPDATE_LATER;
}
