package zml.lib.anomalydetection.ema;

import java.util.Map;

/**
 * One bin of an EMA model: the aggregate of the interval still open, and the exponential moving
 * average and variance of the aggregates already folded in.
 */
public abstract class EMABin {

    /** 0 until the first fold. */
    double expMovingAverage;

    /** -1 until the first fold: thresholds are NaN and queries skip detection. */
    double expMovingVariance = -1;

    /** Aggregate of the open interval, as the aggregation type keeps it. */
    double aggregate;

    /** Number of points in the open interval. */
    int count;

    /**
     * No-arg constructor, used by Kryo.
     */
    EMABin() {
    }

    /**
     * Constructor with a given aggregation type, which sets the empty aggregate
     *
     * @param aggregationType The aggregation type of the bin
     */
    EMABin(AggregationType aggregationType) {
        aggregationType.resetBin(this);
    }

    public double getExpMovingAverage() {
        return expMovingAverage;
    }

    public double getExpMovingVariance() {
        return expMovingVariance;
    }

    /**
     * Folds the open aggregate into the EMA-V and resets the bin for the next interval
     *
     * @param weight          The percentage to which the EMA is affected by a single data point
     * @param aggregationType The aggregation type of the bin
     */
    void updateEMAV(double weight, AggregationType aggregationType) {
        aggregationType.updatePreviousAggregate(this, weight);
    }

    /**
     * One EMA-V step with the given value. The first value becomes the average, with variance 0.
     *
     * @param weight The percentage to which the EMA is affected by a single data point
     * @param value  The value folded in
     */
    void updateEMAV(double weight, double value) {
        if (expMovingVariance == -1) {
            expMovingAverage = value;
            expMovingVariance = 0;
            return;
        }
        expMovingAverage = weight * value + (1 - weight) * expMovingAverage;
        // Uses the average already updated above, as SimpleEMAModel does.
        expMovingVariance = (1 - weight) * (expMovingVariance + weight * Math.pow(value - expMovingAverage, 2));
    }

    /**
     * Logs the bin if logging is on
     *
     * @param properties The map containing information used in the logging of the EMA
     */
    abstract void logCurrentBin(Map<String, Object> properties);
}
