package zml.lib.anomalydetection.rpca;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.anomalydetection.rpca.generic.OutlierDetector;
import zml.lib.anomalydetection.rpca.generic.RPCAParameters;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.utils.common.DifferencingFlag;
import zml.lib.utils.common.Utils;

/**
 * RPCA anomaly detection on a stored series. Update adds points and trains on the whole series,
 * replacing the anomalies found in it by their expected values; query detects anomalies in new
 * points against the stored series and then keeps them the same way. At most window points are
 * kept (0 keeps all).
 */
public class RPCAModel implements AnomalyDetectionModel {

    /**
     * Fewest stored points that OutlierDetector accepts.
     */
    private static final int MIN_POINTS = 5;

    /**
     * Points before an anomaly that its contextual significance is measured against.
     */
    private static final int RECENT_POINTS = 10;

    protected DifferencingFlag differencingFlag;
    protected double threshold;
    protected int nRowsParam;
    protected double filterBelow;
    protected int window;
    protected ArrayList<Double> data = new ArrayList<>();

    /**
     * Expected values of the stored and queried points from the last query; not stored.
     */
    private transient double[] expectedValues;

    protected RPCAModel() {
    }

    /**
     * @param points           points to train on; an empty or short list waits for later updates
     * @param differencingFlag whether the series is differenced always, when needed or never
     * @param threshold        sparse values at or below this size are not anomalies
     * @param window           most points kept, or 0 for all
     * @param nRows            least season used to lay out the series, or 0 to lay it out by its size
     * @param filterBelow      drop anomalies whose deviation from the expected value is below this fraction
     */
    public RPCAModel(List<Double> points, DifferencingFlag differencingFlag, double threshold, int window, int nRows,
            double filterBelow) throws InputDataException, ParameterException {
        Utils.requireNonNullInput(points, "points");
        Utils.requireNonNullParameter(differencingFlag, 10000, "differencingFlag");
        this.differencingFlag = differencingFlag;
        this.threshold = threshold;
        this.window = Utils.validateParameter(window, w -> w < 0, 6000, "window cannot be negative");
        this.nRowsParam = nRows;
        this.filterBelow = filterBelow;
        update(points);
    }

    public void update(List<Double> points) {
        data.addAll(points);
        if (data.size() < MIN_POINTS) {
            return;
        }
        try {
            data = new ArrayList<>(new OutlierDetector().train(data, parameters()));
        } catch (ZMLException e) {
            throw new IllegalStateException(e);
        }
    }

    public RPCAResult query(List<Double> queryPoints) {
        expectedValues = null;
        int noOfTrainingData = data.size();
        if (queryPoints.isEmpty() || noOfTrainingData < MIN_POINTS) {
            data.addAll(queryPoints);
            return new RPCAResult(Collections.emptyList(), Collections.emptyMap(), Collections.emptyMap(), noOfTrainingData);
        }
        try {
            OutlierDetector detector = new OutlierDetector();
            data = new ArrayList<>(detector.query(data, queryPoints, parameters()));
            expectedValues = detector.getExpectedValues();
            return new RPCAResult(detector.getAnomalies(), detector.getUpperAnomalies(), detector.getLowerAnomalies(),
                    noOfTrainingData);
        } catch (ZMLException e) {
            throw new IllegalStateException(e);
        }
    }

    private RPCAParameters parameters() throws ParameterException {
        return new RPCAParameters(differencingFlag == DifferencingFlag.DIFFERENCE_IF_NECESSARY,
                differencingFlag == DifferencingFlag.FORCE_DIFFERENCING, isCount(), false, false, false, true, true,
                RECENT_POINTS, nRowsParam > 0 ? nRowsParam : -1, window, 0, threshold, filterBelow, 0, 0);
    }

    /**
     * Whether expected values are reported as counts: whole and never negative.
     */
    protected boolean isCount() {
        return false;
    }

    public List<Double> getData() {
        return data;
    }

    public int getDataSize() {
        return data.size();
    }

    /**
     * The last query's expected value at the given position of the stored points followed by the
     * queried ones, or -1 when there is none.
     */
    public double getExpectedValue(int index) {
        return expectedValues == null || index < 0 || index >= expectedValues.length ? -1 : expectedValues[index];
    }
}
