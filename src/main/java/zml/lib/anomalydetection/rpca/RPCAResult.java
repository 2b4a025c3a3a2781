package zml.lib.anomalydetection.rpca;

import java.util.List;
import java.util.Map;

/**
 * Anomalies found by one RPCA query. Indices count from the first query point; each upper and
 * lower anomaly maps to its "Expected", "Actual" and deviation values.
 */
public class RPCAResult {

    private final List<Integer> anomalies;
    private final Map<Integer, Map<String, Double>> higherAnomalies;
    private final Map<Integer, Map<String, Double>> lowerAnomalies;
    private final int noOfTrainingData;

    RPCAResult(List<Integer> anomalies, Map<Integer, Map<String, Double>> higherAnomalies,
            Map<Integer, Map<String, Double>> lowerAnomalies, int noOfTrainingData) {
        this.anomalies = anomalies;
        this.higherAnomalies = higherAnomalies;
        this.lowerAnomalies = lowerAnomalies;
        this.noOfTrainingData = noOfTrainingData;
    }

    public List<Integer> getAnomalies() {
        return anomalies;
    }

    public Map<Integer, Map<String, Double>> getHigherAnomalies() {
        return higherAnomalies;
    }

    public Map<Integer, Map<String, Double>> getLowerAnomalies() {
        return lowerAnomalies;
    }

    /**
     * Number of stored points the query was judged against.
     */
    public int getNoOfTrainingData() {
        return noOfTrainingData;
    }
}
