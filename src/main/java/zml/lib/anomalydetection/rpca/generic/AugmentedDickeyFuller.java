package zml.lib.anomalydetection.rpca.generic;

import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Augmented Dickey-Fuller test with constant and trend. It regresses the first difference on a
 * constant, the time, the lagged level and floor((n - 1)^(1/3)) lagged differences; a t-statistic
 * of the lagged level below the 5 % critical value rejects a unit root, so the series is taken as
 * stationary and needs no differencing.
 */
public class AugmentedDickeyFuller {

    private final double[] ts;
    private double[] diff;
    private boolean needsDiff = false;

    /**
     * Stores the series; nothing is tested until AugmentedDickeyFullerTest is called.
     */
    public AugmentedDickeyFuller(double[] ts) {
        this.ts = ts;
    }

    public void computeDiff() {
        diff = new double[ts.length - 1];
        for (int index = 0; index < diff.length; index++) {
            diff[index] = ts[index + 1] - ts[index];
        }
    }

    /**
     * Runs the test and fills the difference. Too few points, or a singular design, leave the
     * series undifferenced.
     */
    public void AugmentedDickeyFullerTest() {
        computeDiff();
        int lags = (int) Math.floor(Math.cbrt(ts.length - 1));
        int observations = diff.length - lags;
        // Constant, trend, level and lags must leave degrees of freedom for the error.
        if (observations <= lags + 3) {
            return;
        }
        double[] y = new double[observations];
        double[][] x = new double[observations][lags + 2];
        for (int row = 0; row < observations; row++) {
            int t = row + lags;
            y[row] = diff[t];
            x[row][0] = t;
            x[row][1] = ts[t];
            for (int lag = 1; lag <= lags; lag++) {
                x[row][1 + lag] = diff[t - lag];
            }
        }
        OLSMultipleLinearRegression regression = new OLSMultipleLinearRegression();
        try {
            regression.newSampleData(y, x);
            // Index 0 is the constant, 1 the trend and 2 the lagged level.
            double tStatistic = regression.estimateRegressionParameters()[2]
                    / regression.estimateRegressionParametersStandardErrors()[2];
            needsDiff = !(tStatistic < criticalValue(observations));
        } catch (SingularMatrixException e) {
            needsDiff = false;
        }
    }

    /**
     * MacKinnon's 5 % critical value with constant and trend for the given sample size, about
     * -3.41 for large samples.
     */
    private static double criticalValue(int observations) {
        return -3.41049 - 4.0387 / observations - 17.83 / ((double) observations * observations);
    }

    public boolean isNeedsDiff() {
        return needsDiff;
    }

    /**
     * The difference with a leading 0, so it is as long as the series: [0, x1 - x0, ...].
     */
    public double[] getZeroPaddedDiff() {
        double[] padded = new double[ts.length];
        System.arraycopy(diff, 0, padded, 1, diff.length);
        return padded;
    }
}
