package zml.lib.anomalydetection.ema;

/**
 * This type decides whether the Model to be created with multiple users needs to be normal or Universal
 * If NORMAL is set, then anomaly set for each user is stored separately
 * If UNIVERSAL is set, then anomaly series is just constructed from the aggregation of all users' series
 */
public enum ModelType {
    /**
     * The constants carry no data, so any code branching on them must handle both.
     */
    NORMAL, UNIVERSAL;
}
