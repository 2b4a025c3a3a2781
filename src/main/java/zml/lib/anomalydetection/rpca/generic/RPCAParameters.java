package zml.lib.anomalydetection.rpca.generic;

import zml.lib.exception.ParameterException;
import zml.lib.utils.common.Utils;

/**
 * Parameters of one OutlierDetector run: how the series is differenced and laid out, which sparse
 * values count as anomalies, how they are reported, and what train and query hand back.
 */
public class RPCAParameters {

    private final boolean doADFT;
    private final boolean forceDiff;
    private final boolean isCount;
    private final boolean isPercentage;
    private final boolean reportAsInteger;
    private final boolean suppressNegatives;
    private final boolean smoothen;
    private final boolean retain;
    private final int recentPoints;
    private final int leastSeason;
    private final int window;
    private int queryPoints;
    private final double threshold;
    private final double filterAnomaliesBelow;
    private final double filterLowerAnomaliesBelow;
    private final double filterUpperAnomaliesBelow;

    /**
     * @param doADFT                    difference the series when the Augmented Dickey-Fuller test finds it non-stationary
     * @param forceDiff                 always difference the series
     * @param isCount                   report expected values as non-negative whole numbers
     * @param isPercentage              clamp expected values to [-100, 100]
     * @param reportAsInteger           round expected values to whole numbers
     * @param suppressNegatives         report negative expected values as 0
     * @param smoothen                  replace the anomalies found by train or query with their expected values
     * @param retain                    have query return the train points followed by the query points
     * @param recentPoints              points before an anomaly that its contextual significance is measured against, at least 2
     * @param leastSeason               least season used to lay out the series, or -1 to lay it out by the factors of its size
     * @param window                    most points that train and query hand back, or 0 for no limit
     * @param queryPoints               trailing points of the series that are queried, or 0 for all of it
     * @param threshold                 sparse values at or below this size are not anomalies
     * @param filterAnomaliesBelow      drop anomalies whose deviation from the expected value is below this fraction
     * @param filterLowerAnomaliesBelow the same for anomalies below the expected value only
     * @param filterUpperAnomaliesBelow the same for anomalies above the expected value only
     * @throws ParameterException if recentPoints or leastSeason is out of range
     */
    public RPCAParameters(boolean doADFT, boolean forceDiff, boolean isCount, boolean isPercentage, boolean reportAsInteger,
            boolean suppressNegatives, boolean smoothen, boolean retain, int recentPoints, int leastSeason, int window,
            int queryPoints, double threshold, double filterAnomaliesBelow, double filterLowerAnomaliesBelow,
            double filterUpperAnomaliesBelow) throws ParameterException {
        this.doADFT = doADFT;
        this.forceDiff = forceDiff;
        this.isCount = isCount;
        this.isPercentage = isPercentage;
        this.reportAsInteger = reportAsInteger;
        this.suppressNegatives = suppressNegatives;
        this.smoothen = smoothen;
        this.retain = retain;
        this.recentPoints = Utils.validateParameter(recentPoints, n -> n < 2, 6010, "recentPoints must be at least 2");
        this.leastSeason = Utils.validateParameter(leastSeason, n -> n != -1 && n < 1, 6011, "leastSeason must be -1 or at least 1");
        this.window = window;
        this.queryPoints = queryPoints;
        this.threshold = threshold;
        this.filterAnomaliesBelow = filterAnomaliesBelow;
        this.filterLowerAnomaliesBelow = filterLowerAnomaliesBelow;
        this.filterUpperAnomaliesBelow = filterUpperAnomaliesBelow;
    }

    public boolean doADFT() {
        return doADFT;
    }

    public boolean isForceDiff() {
        return forceDiff;
    }

    public boolean isCount() {
        return isCount;
    }

    public boolean isPercentage() {
        return isPercentage;
    }

    public boolean reportAsInteger() {
        return reportAsInteger;
    }

    public boolean isSuppressNegatives() {
        return suppressNegatives;
    }

    public boolean smoothen() {
        return smoothen;
    }

    public boolean retain() {
        return retain;
    }

    public int getRecentPoints() {
        return recentPoints;
    }

    public int getLeastSeason() {
        return leastSeason;
    }

    public int getWindow() {
        return window;
    }

    public int getQueryPoints() {
        return queryPoints;
    }

    public void setQueryPoints(int queryPoints) {
        this.queryPoints = queryPoints;
    }

    public double getThreshold() {
        return threshold;
    }

    public double getFilterAnomaliesBelow() {
        return filterAnomaliesBelow;
    }

    public double getFilterLowerAnomaliesBelow() {
        return filterLowerAnomaliesBelow;
    }

    public double getFilterUpperAnomaliesBelow() {
        return filterUpperAnomaliesBelow;
    }
}
