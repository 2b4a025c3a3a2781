/*
 * Base for trend models that fit a series against a transform of time. Subclasses supply
 * timeDependence, the regressors for one instant, and useLogSeries, which makes the fit run on the
 * log of the series and turns results back with Math.exp. model(time, series) runs a simple
 * regression with an intercept on the first regressor, then stores the coefficients as {intercept,
 * slope}, the fitted estimate, the adjusted R squared and the time array. Every predict overload
 * reads those coefficients, and predict() and predict(int) also read the stored time, so a fit has
 * to come first.
 */
package zml.lib.timeseries.trendline;

import java.util.Arrays;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.regression.SimpleRegression;

import zml.lib.exception.ZMLException;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.TimeSeriesUtils;

public abstract class ModelSeries {

    // Adjusted R squared below this bound is treated as insignificant
    private static final double ARS_SIGNIFICANCE_LOWER_BOUND = 0.5;

    private double adjustedRSquared = 0;

    private double[] coefficients = null;

    private double[] estimate = null;

    private TrendLineParameters.TrendLineModel model = null;

    /**
     * Instants of the last fit, kept by reference; predict() and predict(int) reuse it.
     */
    protected double[] time = null;

    /**
     * Regressor row for one instant; its length must equal the number of coefficients after the
     * intercept for the predict overloads to multiply them.
     */
    protected abstract double[] timeDependence(double instant);

    protected abstract boolean useLogSeries();

    protected double getAdjustedRSquared() {
        return adjustedRSquared;
    }

    // Insignificant or negative R Squared is reported as zero
    protected double positiveAdjustedRSquared() {
        // For example 0.42 is reported as 0 while 0.8 stays 0.8.
        if (this.adjustedRSquared < ARS_SIGNIFICANCE_LOWER_BOUND) {
            return 0;
        }
        return this.adjustedRSquared;
    }

    protected void setAdjustedRSquared(double adjustedRSquared) {
        this.adjustedRSquared = adjustedRSquared;
    }

    protected double[] getCoefficients() {
        return coefficients;
    }

    protected void setCoefficients(double[] coefficients) {
        this.coefficients = coefficients;
    }

    public double[] getEstimate() {
        return estimate;
    }

    protected void setEstimate(double[] estimate) {
        this.estimate = estimate;
    }

    public TrendLineParameters.TrendLineModel getModel() {
        return model;
    }

    protected ModelSeries setModel(TrendLineParameters.TrendLineModel model) {
        this.model = model;

        return this;
    }

    /**
     * Index 1 is the slope for single-regressor fits and the linear term for polynomial ones; it
     * is only valid once coefficients are set.
     */
    public double getSlope() {
        return coefficients[1];
    }

    protected ModelSeries model(double[] time, double[] series) throws ZMLException {
        TimeSeriesUtils.checkTotalInstants(time, series);

        this.time = time;

        int instants = series.length;

        // Untransformed values are kept so adjusted R squared is scored on the original scale
        // after the estimate is exponentiated back.
        double[] originalSeries = series;

        // Fit on the log of the series
        if (useLogSeries()) {
            series = DoubleStream.of(series).map(value -> {
                return TimeSeriesUtils.ln(value);
            }).toArray();
        }

        SimpleRegression simpleRegression = new SimpleRegression(true);

        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            // Only the first regressor enters the fit, so this path suits subclasses with a single
            // time term.
            simpleRegression.addData(timeDependence(time[eachInstant])[0], series[eachInstant]);
        }

        double slope = simpleRegression.getSlope();
        double intercept = simpleRegression.getIntercept();

        // SimpleRegression gives NaN with fewer than two points or when every regressor value is
        // equal.
        if (Double.isNaN(slope)) {
            throw new ZMLException(500, "Slope is indeterminate ! ", null);
        }
        if (Double.isNaN(intercept)) {
            throw new ZMLException(500, "Intercept is indeterminate ! ", null);
        }

        // Intercept first matches the predict overloads, which split index 0 off as the intercept.
        coefficients = new double[] { intercept, slope };

        estimate = new double[instants];
        IntStream.range(0, instants).forEach(eachInstant -> estimate[eachInstant] = (slope
                * timeDependence(time[eachInstant])[0]) + intercept);

        if (useLogSeries()) {
            estimate = DoubleStream.of(estimate).map(value -> {
                // A fitted log value of 2 becomes about 7.39.
                return Math.exp(value);
            }).toArray();
        }

        // Two estimated parameters: intercept and slope.
        adjustedRSquared = PerformanceIndicators.computeAdjustedRSquared(originalSeries, estimate, 2);

        return this;
    }

    /**
     * 0 before any fit; 2 after the base fit.
     */
    public int getEstimatedParametersCount() {
        if (coefficients == null) {
            return 0;
        }
        return coefficients.length;
    }

    public double predict(double instant) throws ZMLException {
        return predict(instant, coefficients);
    }

    public double predict(double instant, double[] fitCoefficients) throws ZMLException {
        if (fitCoefficients == null) {
            throw new ZMLException(500, "Cannot predict without generating model ! ", null);
        }

        int coefficientsCount = fitCoefficients.length;

        // beta holds every coefficient after the intercept, and preMultiply by the regressor row
        // gives their dot product; for an exponential fit {1, 0.5} at instant 4: 1 + 0.5*4 = 3,
        // exp(3) is about 20.09, then rounded by twoDecimalFormat.
        RealMatrix beta = MatrixUtils.createColumnRealMatrix(Arrays.copyOfRange(fitCoefficients, 1, coefficientsCount));
        double intercept = fitCoefficients[0];

        double estimate = beta.preMultiply(timeDependence(instant))[0] + intercept;

        if (useLogSeries()) {
            estimate = Math.exp(estimate);
        }

        return DecimalFormatUtils.twoDecimalFormat(estimate);
    }

    public double[] predict() throws ZMLException {
        return predict(coefficients, time);
    }

    /**
     * Future instants are numbered position plus one, which lines up with a fit on 1, 2, ..., n;
     * with 10 fitted points and futurePoints 3 the times 11, 12, 13 are appended and 13 values are
     * returned, fitted ones included.
     */
    public double[] predict(int futurePoints) throws ZMLException {
        int previousPoints = this.time.length;
        int totalPoints = previousPoints + futurePoints;

        double[] time = new double[totalPoints];

        // Copy old time series
        System.arraycopy(this.time, 0, time, 0, previousPoints);

        for (int eachNewInstant = previousPoints; eachNewInstant < totalPoints; eachNewInstant++) {
            time[eachNewInstant] = eachNewInstant + 1;
        }

        return predict(coefficients, time);
    }

    public double[] predict(double[] fitCoefficients) throws ZMLException {
        return predict(fitCoefficients, time);
    }

    public double[] predict(double[] fitCoefficients, double[] time) throws ZMLException {
        if (fitCoefficients == null) {
            throw new ZMLException(500, "Cannot predict without generating model ! ", null);
        }

        int coefficientsCount = fitCoefficients.length;

        RealMatrix beta = MatrixUtils.createColumnRealMatrix(Arrays.copyOfRange(fitCoefficients, 1, coefficientsCount));
        double intercept = fitCoefficients[0];

        // One row of regressors per instant, so timeMatrix times beta yields one column of n
        // linear predictions.
        RealMatrix timeMatrix = MatrixUtils.createRealMatrix(generateTimeMatrix(time));

        // Each value is rounded once; log models round after exp, as predict(double) does.
        double[] estimate = beta.preMultiply(timeMatrix).getColumnVector(0).mapAddToSelf(intercept)
                .map((number) -> useLogSeries() ? number : DecimalFormatUtils.twoDecimalFormat(number)).toArray();

        if (useLogSeries()) {
            estimate = DoubleStream.of(estimate)
                    .map((value) -> DecimalFormatUtils.twoDecimalFormat(Math.exp(value))).toArray();
        }

        return estimate;
    }

    protected double[][] generateTimeMatrix(double[] time) {
        int instants = time.length;

        double[][] timeDependence = new double[instants][];

        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            timeDependence[eachInstant] = timeDependence(time[eachInstant]);
        }

        return timeDependence;
    }

}
