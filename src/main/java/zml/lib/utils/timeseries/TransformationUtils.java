package zml.lib.utils.timeseries;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.analysis.function.Atan2;
import org.apache.commons.math3.complex.Complex;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.utils.common.Utils;

/**
 * Static helpers moving between plain series, interleaved real/imaginary arrays and complex
 * magnitudes.
 */
public class TransformationUtils {
	/**
	 * Calculating amplitude of given complex number - fails if value approaches
	 * infinity
	 * 
	 * @param complexCoefficient
	 *            - Complex number
	 * @return Amplitude
	 * @throws ZMLException
	 *             - Infinite or NaN input
	 */
	public static double amplitude(Complex complexCoefficient) throws ZMLException {
		// When approaching infinity
		if (complexCoefficient.isInfinite() || complexCoefficient.isNaN())
			throw new ZMLException(3043, "Amplitude approaching infinity ! ", null);

		// For 3 + 4i this gives 5; parts that are finite but very large can still square to
		// infinity here.
		return Math.sqrt(Math.pow(complexCoefficient.getReal(), 2) + Math.pow(complexCoefficient.getImaginary(), 2));
	}

	/**
	 * Calculating phase of given complex number - fails if value approaches
	 * infinity
	 * 
	 * @param complexCoefficient
	 *            - Complex number
	 * @return Phase
	 * @throws ZMLException
	 *             - Infinite or NaN input
	 */
	public static double phase(Complex complexCoefficient) throws ZMLException {
		// When approaching infinity
		if (complexCoefficient.isInfinite() || complexCoefficient.isNaN())
			throw new ZMLException(3044, "Phase approaching infinity !", null);

		// Atan2 takes the imaginary part first (y, x) and returns radians in [-pi, pi]; for
		// example 0 - 1i gives -pi/2.
		return new Atan2().value(complexCoefficient.getImaginary(), complexCoefficient.getReal());
	}

	/**
	 * Normal form to rectangular form
	 * 
	 * @param timeseries
	 *            - Array of numeric values
	 * @return Interleaved real and imaginary parts, imaginary parts zero
	 * @throws ZMLException
	 *             - Null or empty time-series
	 */
	public static double[] rectangularForm(double[] timeseries) throws ZMLException {

		// Checking for valid input
		if (timeseries == null || timeseries.length == 0)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Given timeseries has no instants recorded ! ");

		int len = timeseries.length;
		// Each value becomes a real slot plus a zero imaginary slot, so [1, 2] becomes [1, 0, 2,
		// 0].
		double[] rect = new double[len * 2];

		// Initialising form with zero-imaginary parts
		Arrays.fill(rect, 0.0);

		// Only even slots are written; odd slots keep the zero imaginary parts.
		for (int i = 0; i < len; i++)
			// Filling up every real part with given time-series
			rect[i * 2] = timeseries[i];

		return rect;
	}

	/**
	 * Rectangular form to normal form
	 * 
	 * @param rectangularForm
	 *            - Array of numeric values
	 * @return Absolute values of the interleaved complex numbers
	 * @throws ZMLException
	 *             - Odd length input
	 */
	public static double[] normalForm(double[] rectangularForm) throws ZMLException {
		// Empty input passes the even-length check and returns an empty array.
		int len = rectangularForm.length;

		// Odd length - Alien signal
		if (len % 2 != 0)
			throw new ZMLException(3045, "Inappropriate frequency domain !", null);

		// Half of the rectangular form length or available real parts
		int partLen = len / 2;

		double[] normal = new double[partLen];

		for (int i = 0; i < partLen; i++) {
			// Fetching real and imaginary parts
			double real = rectangularForm[2 * i];
			// Pair i sits at slots 2i and 2i+1, so [3, 4, 0, -2] yields [5, 2].
			double imag = rectangularForm[2 * i + 1];

			// Absolute value
			normal[i] = Math.sqrt(Math.pow(real, 2) + Math.pow(imag, 2));

		}

		return normal;
	}

	/**
	 * Sorting array to find out indexes of most dominant valued frequencies
	 * 
	 * @param array
	 *            - Numeric array
	 * @return Sorted array indices based on values in descending order
	 */
	public static int[] getIndicesOfSortedArray(double[] array) throws ZMLException {
		// Checking for invalid array
		if (array == null || array.length == 0)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Given array has no elements to sort ! ");
		else {
			// Ascending stable sort then reversal, so equal values come out in descending index
			// order: [3, 5, 3] sorts to [0, 2, 1] and returns [1, 2, 0]. Double.compare ranks NaN
			// above every number, so NaN indices come first.
			int vSize = array.length;

			// Sorting values and extracting indices alone
			java.util.List<Integer> indices = IntStream.range(0, vSize).boxed()
					.sorted((i, j) -> Double.compare(array[i], array[j])).mapToInt(ele -> ele).boxed()
					.collect(Collectors.toList());

			// Descending order
			Collections.reverse(indices);

			// Integer-conversion
			int[] r = indices.stream().mapToInt(i -> i).toArray();

			return r;
		}
	}

	/**
	 * Rounding off double values and distinctifying them
	 * 
	 * @param doubleList
	 *            - Double valued list
	 * @return Distinct rounded values
	 * @throws ZMLException
	 *             - Invalid input data
	 */
	public static int[] roundOffToDistinctIntegers(List<Double> doubleList) throws ZMLException {
		// Checking for invalid case
		if (!Utils.hasValue(doubleList))
			throw new ZMLException(3046, "List does not contain any values to round off !", null);
		else
			// Returning round-off index
			return doubleList.stream().mapToInt(val -> (int) Math.round(val)).distinct().toArray();
	}
}
