package zml.lib.scaler.minmax;

import java.util.stream.DoubleStream;

import zml.lib.exception.InputDataException;

/**
 * Scales values to [0, 1] by the min and max of the data it was fitted on. When all fitted values
 * are the same, every value scales to 0, as TimeSeriesUtils.minMaxScaling does.
 */
public class MinMaxScaler {

	private final double min;
	private final double range;

	public MinMaxScaler(double[] data) throws InputDataException {
		checkData(data);
		this.min = DoubleStream.of(data).min().getAsDouble();
		this.range = DoubleStream.of(data).max().getAsDouble() - min;
	}

	/**
	 * Example: fitted on [2, 6], [2, 4, 6] gives [0, 0.5, 1].
	 */
	public double[] transform(double[] x) throws InputDataException {
		checkData(x);
		return DoubleStream.of(x).map(value -> range == 0 ? 0 : (value - min) / range).toArray();
	}

	public double[] inverseTransform(double[] x) throws InputDataException {
		checkData(x);
		return DoubleStream.of(x).map(value -> value * range + min).toArray();
	}

	private static void checkData(double[] data) throws InputDataException {
		if (data == null) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Input data cannot be null");
		}
		if (data.length == 0) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Input data cannot be empty");
		}
	}
}
