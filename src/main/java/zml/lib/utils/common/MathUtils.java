/*
 * Static numeric helpers over double arrays: sums and norms, central values (median, interquartile
 * mean, mode, mean), sample variance and covariance, z-scores and integer factors. Most methods
 * first call preCheck, which rejects null or empty arrays with InputDataException.
 * normalDistribution and factors skip that check, and covariance compares lengths before mean
 * validates each array.
 */
package zml.lib.utils.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.DoubleStream;

import zml.lib.exception.InputDataException;

public class MathUtils {

    public static final double sum(double[] inputArray) throws InputDataException {
        preCheck(inputArray);
        return DoubleStream.of(inputArray).sum();
    }

    public static final double absoluteSum(double[] inputArray) throws InputDataException {
        preCheck(inputArray);
        return DoubleStream.of(inputArray).map(Math::abs).sum();
    }

    /**
     * Entrywise sum of absolute values over all rows, e.g. [[1,-2],[3]] gives 6; a null or empty
     * row makes absoluteSum throw.
     */
    public static final double l1Norm(double[][] inputArray) throws InputDataException {
        if (inputArray == null) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Input data cannot be null");
        }
        if (inputArray.length == 0) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Input data cannot be empty");
        }
        double sum = 0;
        double absoluteSum = 0;
        for (double[] eachRow : inputArray) {
            absoluteSum = MathUtils.absoluteSum(eachRow);
            sum += absoluteSum;
        }
        return sum;
    }

    public static final double l2Norm(double[] inputArray) throws InputDataException {
        preCheck(inputArray);
        double sum = 0;
        for (double eachElement : inputArray) {
            sum += eachElement * eachElement;
        }
        return Math.sqrt(sum);
    }

    /**
     * Reads the middle position or positions without sorting, so the array must already be sorted:
     * [1,2,3,4] gives (3+2)/2 = 2.5, and [5,1,3] gives 1.
     */
    public static final double median(double[] inputArray) throws InputDataException {
        preCheck(inputArray);
        int population = inputArray.length;
        return (population % 2 == 0) ? ((inputArray[population / 2] + inputArray[(population / 2) - 1]) / 2)
                : inputArray[population / 2];
    }

    /**
     * Interquartile mean over a sorted copy, so the caller's array is untouched. When the length
     * is not a multiple of 4, the two boundary values are weighted fractionally. The denominator
     * works out to n/2, except for a single value, which is its own mean.
     */
    public static final double midMean(double[] inputArray) throws InputDataException {
        preCheck(inputArray);
        int nOfSamples = inputArray.length;
        double[] sortedData = new double[inputArray.length];
        for (int element = 0; element < inputArray.length; element++) {
            sortedData[element] = inputArray[element];
        }
        Arrays.sort(sortedData);
        int chunk = nOfSamples / 4;
        double weight = 1d;
        if (nOfSamples % 4 != 0 && nOfSamples > 1) {
            // Fraction of each boundary value that falls inside the middle half: for n = 6, chunk
            // = 1 and weight = 1 - (1.5 - 1) = 0.5, so indices 1 to 4 are summed with both ends
            // halved and divided by 6 - 2 - 2 + 1 = 3.
            weight = 1 - (nOfSamples / 4d - chunk);
            sortedData[chunk] = sortedData[chunk] * weight;
            sortedData[nOfSamples - chunk - 1] = sortedData[nOfSamples - chunk - 1] * weight;
        }
        return Arrays.stream(sortedData, chunk, nOfSamples - chunk).sum() / (nOfSamples - 2 * chunk - 2 + (2 * weight));
    }

    /**
     * The most frequent value. Of values equally frequent, the one that first reaches that count
     * wins.
     */
    public static final double mode(double[] inputArray) throws InputDataException {
        preCheck(inputArray);
        int length = inputArray.length;
        int resultingIndex = 0;
        Map<Double, Integer> counts = new HashMap<>();
        for (int eachValue = 0; eachValue < length; eachValue++) {
            // merge returns the updated count, which is compared with the current leader's count;
            // on the first pass both are 1, so index 0 leads, and the strict > lets a later value
            // take over only by exceeding the leader's count.
            if (counts.merge(inputArray[eachValue], 1, Integer::sum) > counts.get(inputArray[resultingIndex])) {
                resultingIndex = eachValue;
            }
        }
        return inputArray[resultingIndex];
    }

    /**
     * No preCheck here: each value becomes (value - mean) / stdev in a new array, and stdev 0
     * yields infinities or NaN.
     */
    public static double[] normalDistribution(double[] inputArray, double mean, double stdev) {
        return DoubleStream.of(inputArray).map(value -> (value - mean) / stdev).toArray();
    }

    /**
     * Trial-divides up to a bound that shrinks to the latest cofactor, so only divisors below the
     * square root are tested. For 12: 1 adds 1 and 12, 2 adds 2 and 6, 3 adds 3 and 4, then 4 < 4
     * stops. Values below 2 give an empty set.
     */
    public static final SortedSet<Integer> factors(int number) {
        SortedSet<Integer> factors = new TreeSet<>();
        int highestFactor = number;
        for (int eachFactor = 1; eachFactor < highestFactor; eachFactor++) {
            if (number % eachFactor == 0) {
                highestFactor = number / eachFactor;
                factors.add(eachFactor);
                factors.add(highestFactor);
            }
        }
        return factors;
    }

    /**
     * Single pass returning {mean, sample variance, standard deviation}; a lone value gives {x, 0,
     * 0}.
     */
    public static double[] basicStatistics(double[] inputArray) throws InputDataException {
        preCheck(inputArray);
        int size = inputArray.length;
        double mean = inputArray[0], variance = 0;
        if (size == 1)
            return new double[]{inputArray[0], 0, 0};
        else {
            double previousMean = 0, previousVariance = 0;
            mean = inputArray[0];
            variance = 0;
            for (int index = 1; index < size; index++) {
                previousMean = mean;
                previousVariance = variance;
                // Running mean over index + 1 values, then the variance with denominator index
                // (count - 1) updated from the old and new means. For [1, 3]: mean becomes 2 and
                // variance (0 + (3 - 2)(3 - 1)) / 1 = 2.
                mean = (mean * index + inputArray[index]) / (index + 1);
                variance = ((index - 1) * previousVariance
                                + ((inputArray[index] - mean) * (inputArray[index] - previousMean)))
                        / index;
            }
            double stdDev = Math.sqrt(variance);
            return new double[]{mean, variance, stdDev};
        }
    }

    public static double mean(double[] array) throws InputDataException {
        MathUtils.preCheck(array);
        double mean = 0d;
        int arrayLength = array.length;
        for (int eachValue = 0; eachValue < arrayLength; eachValue++) {
            mean += array[eachValue];
        }
        return mean / arrayLength;
    }

    public static double covariance(double[] x, double[] y) throws InputDataException {
        if (x.length != y.length) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE,
                    "Input arrays must have the same length");
        }
        int n = x.length;
        double meanX = mean(x);
        double meanY = mean(y);
        double covXY = 0.0;
        for (int i = 0; i < n; i++) {
            covXY += (x[i] - meanX) * (y[i] - meanY);
        }
        // Sample covariance dividing by n - 1; with one pair this is 0.0 / 0, which is NaN.
        return covXY / (n - 1);
    }

    /**
     * Overwrites the caller's array in place with z-scores using the sample standard deviation and
     * returns that same array; [1, 3] becomes about [-0.707, 0.707], and constant input gives NaN.
     */
    public static double[] standardize(double[] x) throws InputDataException {
        MathUtils.preCheck(x);
        int nRows = x.length;
        double[] statistics = basicStatistics(x);
        double mean = statistics[0];
        double std = statistics[2];
        for (int eachValue = 0; eachValue < nRows; eachValue++) {
            x[eachValue] = (x[eachValue] - mean) / std;
        }
        return x;
    }

    private static void preCheck(double[] inputArray) throws InputDataException {
        if (inputArray == null) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Input data cannot be null");
        }
        if (inputArray.length == 0) {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "Input data cannot be empty");
        }
    }

}
