package zml.lib.utils.timeseries;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;
import zml.lib.exception.ZMLException;
import zml.lib.utils.common.MathUtils;

/**
 * Goodness-of-fit measures of an estimate against the actual series.
 */
public class PerformanceIndicators {

	/**
	 * R² = 1 - SSres / SStot, adjusted for p estimated coefficients as
	 * 1 - (1 - R²)(n - 1) / (n - p). A constant series (SStot = 0) gives 1 when the estimate
	 * matches it and 0 otherwise; with n <= p nothing is left to adjust by, so R² is returned.
	 */
	public static double computeAdjustedRSquared(double[] actual, double[] estimate, int p) throws ZMLException {
		preCheck(actual, estimate);
		int n = actual.length;
		double mean = MathUtils.mean(actual);
		double residualSum = 0;
		double totalSum = 0;
		for (int index = 0; index < n; index++) {
			residualSum += Math.pow(actual[index] - estimate[index], 2);
			totalSum += Math.pow(actual[index] - mean, 2);
		}
		if (totalSum == 0) {
			return residualSum == 0 ? 1 : 0;
		}
		double rSquared = 1 - residualSum / totalSum;
		if (n <= p) {
			return rSquared;
		}
		return 1 - (1 - rSquared) * (n - 1) / (n - p);
	}

	/**
	 * Root mean square error, e.g. [1, 2] against [1, 4] gives sqrt(2).
	 */
	public static double computeRMSE(double[] actual, double[] estimate) throws ZMLException {
		preCheck(actual, estimate);
		double squaredSum = 0;
		for (int index = 0; index < actual.length; index++) {
			squaredSum += Math.pow(actual[index] - estimate[index], 2);
		}
		return Math.sqrt(squaredSum / actual.length);
	}

	private static void preCheck(double[] actual, double[] estimate) throws ZMLException {
		TimeSeriesUtils.preCheckSeries(actual, 1);
		TimeSeriesUtils.preCheckSeries(estimate, 1);
		if (actual.length != estimate.length) {
			throw new InputDataException(InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Actual and estimated series differ in length ! ");
		}
	}
}
