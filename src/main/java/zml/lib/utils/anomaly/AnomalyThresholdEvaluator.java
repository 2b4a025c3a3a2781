package zml.lib.utils.anomaly;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.Utils;

public class AnomalyThresholdEvaluator {

	private BasicStatistics statistics;

	private ThresholdMethod method;
	private double thresholdParameter;

	public AnomalyThresholdEvaluator() {}

	public static enum ThresholdMethod {
		MANUAL,
		CONTAMINATION,
		STDDEV
	}

	/**
	 * Constructs an AnomalyThresholdEvaluator instance with the specified data,
	 * threshold method, and threshold parameter.
	 *
	 * @param data               The data array.
	 * @param method             The threshold method.
	 * @param thresholdParameter The threshold parameter.
	 * @throws InputDataException If the data array is null or empty.
	 * @throws ParameterException If the threshold parameter is invalid.
	 */
	public AnomalyThresholdEvaluator(double[] data, ThresholdMethod method, double thresholdParameter)
			throws InputDataException, ParameterException {

		if (!Utils.hasValue(data)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Data cannot be null or empty!");
		}

		this.statistics = new BasicStatistics(data);
		this.method = method;
		// Must follow the assignment of method, because validation branches on it.
		this.setThresholdParameter(thresholdParameter);
	}

	/**
	 * Returns the threshold method used.
	 *
	 * @return The threshold method.
	 */
	public ThresholdMethod getMethod() {
		return method;
	}

	/**
	 * Returns the threshold parameter.
	 *
	 * @return The threshold parameter.
	 */
	public double getThresholdParameter() {
		return thresholdParameter;
	}

	/**
	 * Computes the threshold value based on the specified threshold method and
	 * parameter.
	 *
	 * @return The computed threshold value.
	 * @throws ParameterException If the threshold parameter is invalid.
	 */
	private double computeThresholdValue() throws ParameterException {
		switch (method) {
		// MANUAL accepts any value, including negatives, with no check.
		case MANUAL:
			return thresholdParameter;
		case CONTAMINATION:
			// The parameter is the expected anomaly fraction. For example, 0.05 gives the 95th
			// percentile.
			return statistics.getPercentile(100 * (1 - thresholdParameter));
		case STDDEV:
			return statistics.getUpperThreshold(thresholdParameter);
		default:
			// Reached only if a constant is added to ThresholdMethod without a case here.
			throw new IllegalArgumentException("Unknown threshold method: " + method);
		}
	}

	/**
	 * Sets the threshold parameter after validating its value.
	 *
	 * @param thresholdParameter The threshold parameter to set.
	 * @throws ParameterException If the threshold parameter is invalid.
	 */
	private void setThresholdParameter(double thresholdParameter) throws ParameterException {

		switch (method) {
		case MANUAL:
			this.thresholdParameter = thresholdParameter;
			break;
		case CONTAMINATION:
			// The predicate marks invalid values: 0 and 1 are rejected too.
			this.thresholdParameter = Utils.validateParameter(thresholdParameter, x -> x <= 0 || x >= 1,
					6000, "Percentile threshold must be between 0 and 1 (exclusive)");
			break;
		case STDDEV:
			this.thresholdParameter = Utils.validateParameter(thresholdParameter, x -> x <= 0, 6001,
					"Standard deviation threshold must be greater than 0");
			break;
		default:
			throw new IllegalArgumentException("Unknown threshold method: " + method);
		}
	}

	/**
	 * Updates the statistics based on the provided data array.
	 *
	 * @param data The data array.
	 * @throws ParameterException If the threshold parameter is invalid.
	 * @throws InputDataException If the data array is null or empty.
	 */
	public void update(double[] data) throws ParameterException, InputDataException {

		if (!Utils.hasValue(data)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Data cannot be null or empty!");
		}

		// The threshold parameter is kept; only the statistics behind the CONTAMINATION and STDDEV
		// thresholds change.
		this.statistics.updateStatistics(data);
	}

	/**
	 * Detects anomalies based on the provided anomaly scores and threshold method.
	 *
	 * @param anomalyScores The anomaly scores array.
	 * @return List of booleans indicating whether each score is anomalous.
	 * @throws ParameterException If the threshold parameter is invalid.
	 * @throws InputDataException If the anomaly scores array is null or empty.
	 */
	public List<Boolean> detectAnomalies(double[] anomalyScores) throws InputDataException, ParameterException {

		if (!Utils.hasValue(anomalyScores)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Data cannot be null or empty!");
		}

		// Recomputed on every call, so statistics changed by update() take effect immediately.
		final double threshold = this.computeThresholdValue();

		// Strictly greater: a score equal to the threshold is not anomalous.
		return Arrays.stream(anomalyScores).mapToObj(score -> score > threshold).collect(Collectors.toList());
	}

}
