/*
 * Polynomial trend y = c + a1 t + ... + ad t^d fitted by PolynomialCurveFitter with unit weights.
 * The degree field is shared state: model(time, series) raises it while adjusted R squared keeps
 * improving, model(time, series, degree) fixes it, and timeDependence reads it to build the powers
 * that the inherited predict overloads multiply by the coefficients, so the degree must match the
 * coefficients in use.
 */
package zml.lib.timeseries.trendline;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;

import zml.lib.exception.ZMLException;
import zml.lib.utils.timeseries.PerformanceIndicators;
import zml.lib.utils.timeseries.TimeSeriesUtils;

// Polynomial trend of the form
//        	y = c + ax + bx^2 + dx^3
// where the parameter c will be used for the est of intercept<br> 
public class PolynomialModel extends ModelSeries {

    /**
     * Starts at 1 and ends as the degree of the kept fit.
     */
    private int degree = 1;

    private static final int DEGREE_UPPER_BOUND = 7;

    /**
     * Fit polynomial for increasing degree until adjusted R&sup2; ceases to
     * increase
     */
    @Override
    protected ModelSeries model(double[] time, double[] series) throws ZMLException {
        TimeSeriesUtils.checkTotalInstants(time, series);

        this.time = time;

        int instants = series.length;

        List<WeightedObservedPoint> wopList = new ArrayList<>();

        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            wopList.add(new WeightedObservedPoint(1d, time[eachInstant], series[eachInstant]));
        }

        // Coefficients come constant term first, matching the intercept-first layout predict
        // expects.
        double[] currentFitCoefficients = PolynomialCurveFitter.create(degree).fit(wopList);
        double[] previousFitCoefficients = null;

        double[] currentEstimate = this.predict(currentFitCoefficients);
        double[] previousEstimate = null;

        double currentAdjustedRSq = PerformanceIndicators.computeAdjustedRSquared(series, currentEstimate, degree + 1);
        // Negative infinity lets the first finite score enter the loop.
        double previousAdjustedRSq = Double.NEGATIVE_INFINITY;

        // Example: degree 1 scores 0.6, degree 2 scores 0.8 and degree 3 scores 0.79, so the loop
        // stops and the degree 2 fit is kept; degree 8 can be tried but is never kept.
        while (degree <= DEGREE_UPPER_BOUND && currentAdjustedRSq > previousAdjustedRSq) {
            previousEstimate = currentEstimate;
            previousAdjustedRSq = currentAdjustedRSq;
            previousFitCoefficients = currentFitCoefficients;

            currentFitCoefficients = PolynomialCurveFitter.create(++degree).fit(wopList);
            currentEstimate = this.predict(currentFitCoefficients);

            currentAdjustedRSq = PerformanceIndicators.computeAdjustedRSquared(series, currentEstimate, degree + 1);
        }

        this.setEstimate(previousEstimate);
        this.setAdjustedRSquared(previousAdjustedRSq);
        this.setCoefficients(previousFitCoefficients);

        // Step back to the degree of the kept fit
        degree--;

        return this;
    }

    /**
     * Sets degree before predict so that timeDependence builds the matching powers.
     */
    protected ModelSeries model(double[] time, double[] series, int degree) throws ZMLException {
        TimeSeriesUtils.checkTotalInstants(time, series);

        this.time = time;
        this.degree = degree;

        int instants = series.length;

        List<WeightedObservedPoint> wopList = new ArrayList<>();

        for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
            wopList.add(new WeightedObservedPoint(1d, time[eachInstant], series[eachInstant]));
        }

        this.setCoefficients(PolynomialCurveFitter.create(degree).fit(wopList));

        this.setEstimate(this.predict());

        this.setAdjustedRSquared(PerformanceIndicators.computeAdjustedRSquared(series, this.getEstimate(), degree + 1));

        return this;
    }

    @Override
    protected double[] timeDependence(double instant) {
        // Powers 1 to degree only, since predict adds the constant separately; instant 2 at degree
        // 3 gives {2, 4, 8}.
        double[] dependence = new double[degree];

        for (int eachDegree = 1; eachDegree <= degree; eachDegree++) {
            dependence[eachDegree - 1] = Math.pow(instant, eachDegree);
        }

        return dependence;
    }

    @Override
    protected final boolean useLogSeries() {
        return false;
    }

}
