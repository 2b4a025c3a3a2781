/*
 * Fits a straight-line trend to a time series, and removes it from or adds it back to other
 * series, treating the i-th value as sitting at time step i+1. The constructors fix the state. The
 * scaling path min-max scales the series, regresses it, and records slope, direction and strength.
 * The unscaled path regresses the raw values and also keeps the intercept. The instance methods
 * then pass that slope, intercept and scaler to the static helpers, which do the subtraction or
 * addition.
 */
package zml.lib.timeseries.trendline;

import java.util.Arrays;
import java.util.stream.IntStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.scaler.minmax.MinMaxScaler;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.timeseries.RefineTimeSeries;
import zml.lib.utils.timeseries.TimeSeriesUtils;

public class TrendHandler {

	private static final int MIN_POINTS = 2;
	private static final double SLOPE_TOLERANCE = 0.001;
	private static final double R_SQUARED_TOLERANCE = 0.1;

	/**
	 * Set only when the slope, rounded to four decimals, is above SLOPE_TOLERANCE, so a falling
	 * trend leaves it false.
	 */
	private boolean trendDetected = false;
	private double trendDirection = 0;
	private double trendStrength = 0;
	private double slope = 0;
	private double intercept = 0;

	/**
	 * Built only by the scaling path, and detrend(double[]) and retrend(double[]) both depend on
	 * it.
	 */
	private MinMaxScaler minMaxScaler = null;

	public TrendHandler(RefineTimeSeries refineTimeSeries) throws ZMLException {

		final double[] series = refineTimeSeries.getSeries();
		TimeSeriesUtils.preCheckSeries(series, MIN_POINTS);
		trendDiagnostics(series);
	}

	public TrendHandler(double[] refinedTimeSeries, boolean scale) throws ZMLException {

		if (scale) {
			TimeSeriesUtils.preCheckSeries(refinedTimeSeries, MIN_POINTS);
			// Diagnostics run on a copy, so the scaler and regression never receive the caller's
			// array.
			trendDiagnostics(Arrays.copyOf(refinedTimeSeries, refinedTimeSeries.length));
		} else {

			final double[] regressionCoefficients = TimeSeriesUtils.simpleRegression(refinedTimeSeries);
			this.slope = regressionCoefficients[1]; // x
			// The scaling path never sets the intercept, so there it stays 0.
			this.intercept = regressionCoefficients[0]; // constant

			if (DecimalFormatUtils.fourDecimalFormat(slope) > SLOPE_TOLERANCE) {
				this.trendDetected = true;
			}
		}
	}

	private void trendDiagnostics(double[] refinedTimeSeries) throws ZMLException {

		this.minMaxScaler = new MinMaxScaler(refinedTimeSeries);

		final double[] regressionCoefficients = TimeSeriesUtils
				.simpleRegressionWOprecheck(minMaxScaler.transform(refinedTimeSeries));

		this.slope = regressionCoefficients[1];

		// Index 2 of the coefficients is read as R squared.
		final double rSquared = regressionCoefficients[2];

		if (DecimalFormatUtils.fourDecimalFormat(slope) > SLOPE_TOLERANCE) {
			this.trendDetected = true;
		}

		// Direction and strength are recorded when either the absolute slope or R squared clears
		// its tolerance; otherwise both stay 0.
		if (DecimalFormatUtils.fourDecimalFormat(Math.abs(slope)) > SLOPE_TOLERANCE
				|| rSquared > R_SQUARED_TOLERANCE) {
			this.trendDirection = slope;
			this.trendStrength = rSquared;
		}
	}

	public double[] detrend(double[] timeSeries) throws InputDataException {
		return detrend(minMaxScaler.transform(timeSeries), slope);
	}

	public double[] retrendWithoutScaling(double[] detrendedSeries) {

		if (this.trendDetected) {
			return retrendWithIntercept(detrendedSeries, slope, intercept);
		} else {
			return detrendedSeries;
		}
	}

	public double[] detrendWithoutScaling(double[] timeSeries) {

		if (this.trendDetected) {
			return detrendWithIntercept(timeSeries, slope, intercept);
		} else {
			return timeSeries;
		}
	}

	public double[] detrendWithoutScalingAndIntercept(double[] timeSeries) {
		if (this.trendDetected)
			return detrend(timeSeries, slope);
		else
			return timeSeries;
	}

	public double[] retrend(double[] detrendedSeries) throws InputDataException {
		return minMaxScaler.inverseTransform(retrend(detrendedSeries, slope));
	}

	/**
	 * Element i has slope*(i+1) subtracted, so with slope 2 the series [5, 7, 9] becomes [3, 3,
	 * 3], and retrend with the same slope restores it.
	 */
	public final static double[] detrend(double[] timeSeries, double slope) {
		return IntStream.rangeClosed(1, timeSeries.length)
				.mapToDouble(eachInstant -> (timeSeries[eachInstant - 1] - (slope * eachInstant))).toArray();
	}

	public final static double[] retrend(double[] detrendedSeries, double slope) {
		return IntStream.rangeClosed(1, detrendedSeries.length)
				.mapToDouble(eachInstant -> (detrendedSeries[eachInstant - 1] + (slope * eachInstant))).toArray();
	}

	/**
	 * Like detrend but also removes the intercept: with slope 2 and intercept 1, [5, 7, 9] becomes
	 * [2, 2, 2].
	 */
	public final static double[] detrendWithIntercept(double[] timeSeries, double slope, double intercept) {

		return IntStream.rangeClosed(1, timeSeries.length)
				.mapToDouble(eachInstant -> (timeSeries[eachInstant - 1] - ((slope * eachInstant) + intercept)))
				.toArray();
	}

	public final static double[] retrendWithIntercept(double[] detrendedSeries, double slope, double intercept) {
		return IntStream.rangeClosed(1, detrendedSeries.length)
				.mapToDouble(eachInstant -> (detrendedSeries[eachInstant - 1] + ((slope * eachInstant) + intercept)))
				.toArray();
	}

	public boolean isTrendDetected() {
		return trendDetected;
	}

	public double getTrendDirection() {
		return trendDirection;
	}

	public double getTrendStrength() {
		return trendStrength;
	}
}
