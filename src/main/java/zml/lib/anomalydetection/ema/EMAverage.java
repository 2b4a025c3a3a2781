package zml.lib.anomalydetection.ema;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the Exponential Moving Average type that does not use period based models
 */
public class EMAverage extends EMABin {
    /**
     * True while no data has been added since the last fold into the EMA; a fresh bin starts true.
     */
    private boolean isUpdated = true;

    /**
     * This is the no arg constructor for EMAverage.
     */
    EMAverage() {
        super();
    }

    /**
     * Constructor with a given aggregation type
     *
     * @param aggregationType The aggregation type of the bin
     */
    EMAverage(AggregationType aggregationType) {
        super(aggregationType);
    }

    /**
     * Getter method for isUpdated
     *
     * @return Whether or not this bin is updated
     */
    public boolean isUpdated() {
        return isUpdated;
    }

    /**
     * Update the bin's EMA-V with current aggregate data and then reset for new data
     *
     * @param weight     The percentage to which the EMA is affected by a single data point
     * @param properties The map containing information used in the logging of the EMA
     * @param aggregationType The aggregation type used to update the EMA-V
     */
    void update(double weight, Map<String, Object> properties, AggregationType aggregationType) {
        if (properties != null) {
            properties.put("isQuery", false);
            logCurrentBin(properties);
        }
        updateEMAV(weight, aggregationType);
        isUpdated = true;
    }

    /**
     * Perform query for bin by checking if its aggregate value is anomalously low, then updating its EMA-V
     *
     * @param noOfStds         The no of stds for which detection is required
     * @param weight           The percentage to which the EMA is affected by a single data point
     * @param properties       The map containing information used in the logging of the EMA
     * @param resultOptions    The required information about an anomaly.
     * @param aggregationType  The aggregation type used to update the EMA-V
     * @return anomaly if any
     */
    Map<String, String> query(int noOfStds, double weight, Map<String, Object> properties, int resultOptions, AggregationType aggregationType) {
        Map<String, String> lowerAnomaly = null;
        // The threshold uses the EMA from before this query's fold, since update runs at the end.
        double lower_threshold = expMovingAverage - (noOfStds * Math.sqrt(expMovingVariance));
        if (properties != null) {
            properties.put("isQuery", true);
            properties.put("noOfStds", noOfStds);
            logCurrentBin(properties);
        }
        // A variance of -1 disables detection; the threshold is NaN in that case anyway.
        if (expMovingVariance != -1 && aggregate < lower_threshold) {
            // Relative distance below the threshold, capped at 1: threshold 100 and aggregate 60
            // give 0.4. A zero threshold gives an infinite score, which is capped to 1.
            double score = Math.abs((lower_threshold - aggregate) / lower_threshold);
            if (score > 1.0) {
                score = 1.0;
            }
            // Scores up to 0.00999 are dropped, so breaches under about one percent of the
            // threshold are not reported.
            if (score > 0.00999) { // Round off
                lowerAnomaly = new HashMap<>();
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.UPPER_THRESHOLD)) {
                    double upper_threshold = expMovingAverage + (noOfStds * Math.sqrt(expMovingVariance));
                    lowerAnomaly.put("UPPER_THRESHOLD", String.valueOf(upper_threshold));
                }
                // The breached threshold is always included whatever the options. The value uses
                // the key ACTUAL, not ACTUAL_VALUE.
                lowerAnomaly.put("LOWER_THRESHOLD", String.valueOf(lower_threshold));
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.EXPECTED_VALUE)) {
                    lowerAnomaly.put("EXPECTED_VALUE", String.valueOf(expMovingAverage));
                }
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ACTUAL_VALUE)) {
                    lowerAnomaly.put("ACTUAL", String.valueOf(aggregate));
                }
                if (EMAResultOption.isOpted(resultOptions, EMAResultOption.ANOMALY_SCORE)) {
                    lowerAnomaly.put("SCORE", String.valueOf(score));
                }
            }
        }
        // Passes null properties so the bin is not logged a second time.
        update(weight, null, aggregationType);
        return lowerAnomaly;
    }

    /**
     * Update bin aggregate value by one data point
     *
     * @param data The value of the point
     * @param aggregationType The aggregation type used to update the aggregate
     */
    void update(double data, AggregationType aggregationType) {
        aggregationType.updateCurrentAggregate(data, this);
        isUpdated = false;
    }

    /**
     * Query bin by updating with the value and then checking if it is anomalous or not
     *
     * @param data          The value of the query point
     * @param noOfStds      The no of deviations
     * @param resultOptions The optional result data
     * @param aggregationType The aggregation type used to update the aggregate
     * @return Map containing anomaly
     */
    Map<String, String> query(double data, int noOfStds, int resultOptions, AggregationType aggregationType) {
        // Adds the point first so the check sees the aggregate including it. Only the upper side
        // is checked here.
        update(data, aggregationType);
        Map<String, String> upperAnomaly = null;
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

        return upperAnomaly;
    }

    /**
     * Logs the current bin if logging is on
     *
     * @param properties The map containing information used in the logging of the EMA
     */
    @Override
    void logCurrentBin(Map<String, Object> properties) {
        EMALogger logger = (EMALogger) properties.get("logger");
        // properties must hold an EMALogger under "logger" and an Integer under "noOfStds". A
        // missing noOfStds throws NullPointerException on unboxing, so update callers must already
        // have set it.
        int noOfStds = (int) properties.get("noOfStds");
        double upper_threshold = expMovingAverage + (noOfStds * Math.sqrt(expMovingVariance));
        double lower_threshold = expMovingAverage - (noOfStds * Math.sqrt(expMovingVariance));
        properties.put("value", aggregate);
        properties.put("upperThreshold", upper_threshold);
        properties.put("lowerThreshold", lower_threshold);
        logger.logStatsMinimal(properties);
    }
}
