package zml.lib.anomalydetection.ema;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the Exponential Moving Average type that uses period based models
 */
public class ExponentialMovingAverage extends EMABin {

    /**
     * -1 means no period has been seen yet; the first point adopts its period.
     */
    private int latestPeriod = -1;
    /**
     * Stays 0 until the first period change.
     */
    private long lastTimestamp;

    /**
     * No arg constructor for ExponentialMovingAverage
     */
    ExponentialMovingAverage() {
        super();
    }

    /**
     * Constructor with a given aggregation type
     *
     * @param aggregationType The aggregation type of the bin
     */
    ExponentialMovingAverage(AggregationType aggregationType) {
        super(aggregationType);
    }

    /**
     * Getter method for latest period
     *
     * @return Latest period
     */
    public int getLatestPeriod() {
        return latestPeriod;
    }

    /**
     * Update current bin with the data point value, but first calculate and store the new EMA-V
     * value if a new period has been reached
     *
     * @param data                The data point's value
     * @param weight              The percentage with which the new EMA-V should be calculated
     * @param period              The current period
     * @param currentTimestamp    The date time of the current data point
     * @param zoneId              The zone ID to obtain the timestamp from the LocalDateTime object
     * @param periodType          The period type used to find the previous period
     * @param aggregationInterval The aggregation interval in minutes
     * @param properties          The map containing information used in the logging of the EMA
     * @param aggregationType     The aggregation type used to update the aggregate and EMA-V
     */
    void update(double data, double weight, int period, LocalDateTime currentTimestamp, ZoneId zoneId,
                PeriodType periodType, int aggregationInterval, Map<String, Object> properties, AggregationType aggregationType) {
        if (latestPeriod == -1) {
            latestPeriod = period;
        }
        // Points in the same period only accumulate; nothing is folded into the EMA until the
        // period changes.
        if (period == latestPeriod) {
            aggregationType.updateCurrentAggregate(data, this);
        } else {
            // The boundary after periodType's previous period of the current time, in epoch
            // milliseconds with whole seconds.
            lastTimestamp =
                    EMAUtils.localDateTimeToTimestamp(
                            EMAUtils.getFirstDateOfNextInterval(
                                    periodType.getPrevPeriod(currentTimestamp, aggregationInterval),
                                    aggregationInterval), zoneId);
            if (properties != null) {
                properties.put("isQuery", false);
                logCurrentBin(properties);
            }
            // The fold happens before the new point is added, so the finished period's aggregate
            // never includes it.
            updateEMAV(weight, aggregationType);
            aggregationType.updateCurrentAggregate(data, this);
            // Periods are compared by equality only, so any change, forward or back, closes the
            // current period.
            latestPeriod = period;
        }
    }

    /**
     * Perform query for bin by updating it then checking if it is anomalous
     *
     * @param data                The data point's value
     * @param weight              The percentage with which the new EMA-V should be calculated
     * @param period              The current period
     * @param noOfStds            The no of deviations
     * @param currentTimestamp    The date time of the current data point
     * @param zoneId              The zone ID to obtain the timestamp from the LocalDateTime object
     * @param periodType          The period type used to find the previous period
     * @param aggregationInterval The aggregation interval in minutes
     * @param properties          The map containing information used in the logging of the EMA
     * @param resultOptions       The optional result data
     * @param aggregationType     The aggregation type used to update the aggregate and EMA-V
     * @return Map containing anomaly
     */
    Map<String, Map<String, String>> query(double data, double weight, int period, int noOfStds,
                                           LocalDateTime currentTimestamp, ZoneId zoneId, PeriodType periodType,
                                           int aggregationInterval, Map<String, Object> properties, int resultOptions, AggregationType aggregationType) {
        if (latestPeriod == -1) {
            latestPeriod = period;
        }
        Map<String, Map<String, String>> anomaly = new HashMap<>();
        Map<String, String> lowerAnomaly = null, upperAnomaly = null;
        // Within a period only the upper side is checked, against the running aggregate and the
        // current EMA.
        if (period == latestPeriod) {
            aggregationType.updateCurrentAggregate(data, this);
            double upper_threshold = expMovingAverage + (noOfStds * Math.sqrt(expMovingVariance));
            if (expMovingVariance != -1 && aggregate > upper_threshold) {
                double score = Math.abs((upper_threshold - aggregate) / upper_threshold);
                if (score > 1.0) {
                    score = 1.0;
                }
                if (score > 0.00999) { // Round off
                    upperAnomaly = new HashMap<>();
                    upperAnomaly.put("UPPER_THRESHOLD", String.valueOf(upper_threshold));
                    if (EMAResultOption.isOpted(resultOptions, EMAResultOption.LOWER_THRESHOLD)) {
                        double lower_threshold = expMovingAverage - (noOfStds * Math.sqrt(expMovingVariance));
                        upperAnomaly.put("LOWER_THRESHOLD", String.valueOf(lower_threshold));
                    }
                    if (EMAResultOption.isOpted(resultOptions, EMAResultOption.EXPECTED_VALUE)) {
                        upperAnomaly.put("EXPECTED_VALUE", String.valueOf(expMovingAverage));
                    }
                    if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ACTUAL_VALUE)) {
                        upperAnomaly.put("ACTUAL", String.valueOf(aggregate));
                    }
                    if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALY_SCORE)) {
                        upperAnomaly.put("SCORE", String.valueOf(score));
                    }
                }
            }
        } else {
            lastTimestamp =
                    EMAUtils.localDateTimeToTimestamp(
                            EMAUtils.getFirstDateOfNextInterval(
                                    periodType.getPrevPeriod(currentTimestamp, aggregationInterval),
                                    aggregationInterval), zoneId);
            // Thresholds, EMA and aggregate are captured before the fold, so the lower check
            // judges the finished period by the model that existed while it ran.
            double lower_threshold = expMovingAverage - (noOfStds * Math.sqrt(expMovingVariance));
            double old_upper_threshold = expMovingAverage + (noOfStds * Math.sqrt(expMovingVariance));
            double oldExpMovingAverage = expMovingAverage;
            double value = aggregate;
            if (properties != null) {
                properties.put("isQuery", true);
                properties.put("noOfStds", noOfStds);
                // Logged before latestPeriod changes, so the label is the finished period.
                logCurrentBin(properties);
            }
            updateEMAV(weight, aggregationType);
            aggregationType.updateCurrentAggregate(data, this);
            latestPeriod = period;
            // The upper check uses the model after the fold against the new aggregate, which holds
            // only this point.
            double upper_threshold = expMovingAverage + (noOfStds * Math.sqrt(expMovingVariance));
            double new_lower_threshold = expMovingAverage - (noOfStds * Math.sqrt(expMovingVariance));
            if (expMovingVariance != -1) {
                if (aggregate > upper_threshold) {
                    double score = Math.abs((upper_threshold - aggregate) / upper_threshold);
                    if (score > 1.0) {
                        score = 1.0;
                    }
                    if (score > 0.00999) { // Round off
                        upperAnomaly = new HashMap<>();
                        upperAnomaly.put("UPPER_THRESHOLD", String.valueOf(upper_threshold));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.LOWER_THRESHOLD)) {
                            upperAnomaly.put("LOWER_THRESHOLD", String.valueOf(new_lower_threshold));
                        }
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.EXPECTED_VALUE)) {
                            upperAnomaly.put("EXPECTED_VALUE", String.valueOf(expMovingAverage));
                        }
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ACTUAL_VALUE)) {
                            upperAnomaly.put("ACTUAL", String.valueOf(aggregate));
                        }
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALY_SCORE)) {
                            upperAnomaly.put("SCORE", String.valueOf(score));
                        }
                    }
                }
                // value is the finished period's aggregate. Its score is relative, so threshold 50
                // and value 40 give 0.2.
                if (value < lower_threshold) {
                    double score = Math.abs((lower_threshold - value) / lower_threshold);
                    if (score > 1.0) {
                        score = 1.0;
                    }
                    if (score > 0.00999) { // Round off
                        lowerAnomaly = new HashMap<>();
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.UPPER_THRESHOLD)) {
                            // The reported thresholds and expected value come from before the
                            // fold, to match lower_threshold.
                            lowerAnomaly.put("UPPER_THRESHOLD", String.valueOf(old_upper_threshold));
                        }
                        lowerAnomaly.put("LOWER_THRESHOLD", String.valueOf(lower_threshold));
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.EXPECTED_VALUE)) {
                            lowerAnomaly.put("EXPECTED_VALUE", String.valueOf(oldExpMovingAverage));
                        }
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ACTUAL_VALUE)) {
                            lowerAnomaly.put("ACTUAL", String.valueOf(value));
                        }
                        if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALY_SCORE)) {
                            lowerAnomaly.put("SCORE", String.valueOf(score));
                        }
                    }
                }
            }
        }
        // Both keys are always present, and each maps to null when that side has no anomaly. Both
        // can be non-null only on a period change.
        anomaly.put("LOWER", lowerAnomaly);
        anomaly.put("UPPER", upperAnomaly);
        return anomaly;
    }

    /**
     * Getter method for lastTimestamp
     *
     * @return The timestamp recorded at the latest change of period
     */
    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Logs the current bin if logging is on
     *
     * @param properties The map containing information used in the logging of the EMA
     */
    @Override
    void logCurrentBin(Map<String, Object> properties) {
        EMALogger logger = (EMALogger) properties.get("logger");
        // Requires the same entries as EMAverage: an EMALogger under "logger" and an Integer under
        // "noOfStds".
        int noOfStds = (int) properties.get("noOfStds");
        double upper_threshold = expMovingAverage + (noOfStds * Math.sqrt(expMovingVariance));
        double lower_threshold = expMovingAverage - (noOfStds * Math.sqrt(expMovingVariance));
        properties.put("label", latestPeriod);
        properties.put("value", aggregate);
        properties.put("upperThreshold", upper_threshold);
        properties.put("lowerThreshold", lower_threshold);
        logger.logStatsMinimal(properties);
    }
}
