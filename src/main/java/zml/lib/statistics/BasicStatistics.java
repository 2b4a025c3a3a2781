package zml.lib.statistics;

import com.esotericsoftware.kryo.kryo5.serializers.VersionFieldSerializer;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.StatUtils;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.common.DecimalFormatUtils;

/**
 * Class to perform descriptive statistical analysis of the time series data and its various attributes.
 *
 */
public class BasicStatistics {

    /** The zero variance error. */
    private static final double ZERO_VARIANCE_ERROR = 0.025;

    /** The buffer size of the percentile sketch. */
    private static final int BUFFER_SIZE = 100000;

    /** Population of the sample set. */
    protected int population = 0;

    /** Mean of the input sample set. */
    protected double mean;

    /** Variance of the input sample set. */
    protected double variance;

    /** Standard deviation of the input sample set. */
    protected double standardDeviation = 0.0;

    /** The percentile sketch for quantile estimations. */
    @VersionFieldSerializer.Since(1)
    protected PercentileSketch percentileSketch = new PercentileSketch(BUFFER_SIZE);

    /** Default constructor. */
    public BasicStatistics(){}

    /**
     * Constructor for BasicStatistics Object.
     * gives an introduction about the mean, variance and standard deviation
     * of the given series.
     *
     * @param inputArray: time series for which statistics has to be determined
     * @throws InputDataException
     */
    public BasicStatistics(double[] inputArray)
            throws InputDataException {

        // Both checks run before population is set, so a rejected input never leaves a half-built
        // instance.
        if(inputArray == null)
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "inputArray cannot be null !");
        if (inputArray.length == 0)
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT, "inputArray is empty !");

        population = inputArray.length;

        // Initializing mean and variance (Welford's algorithm is used)
        mean = inputArray[0];
        // A single sample gives variance 0 and the loop below does not run.
        variance = 0.0;

        // update the mean and variance for every additional member
        // start with sample of size 2, as the first sample initializes the mean
        for(int index = 1; index < population; index ++){

            // store temporary values required for calculation
            double previousMean = mean;
            double previousVariance = variance;

            // mean * index restores the sum of the first index samples, e.g. mean 2 over 2 samples
            // plus 5 gives (4 + 5) / 3 = 3.
            mean = (mean * index + inputArray[index]) / (index + 1); // (n * mean of n) = sum of samples
            // Sample (n - 1) variance recurrence with n = index, using both the new and the
            // previous mean; e.g. samples 1, 3: mean 2, variance (0 + (3 - 2) * (3 - 1)) / 1 = 2.
            variance = ((index - 1) * previousVariance + (inputArray[index] - mean)*(inputArray[index] - previousMean)) / index;
        }
        standardDeviation = Math.sqrt(variance);    // sample standard deviation
        // The sketch gets every input value, not only a sample, until its capacity of BUFFER_SIZE
        // is reached.
        for (double value : inputArray) {
            percentileSketch.add(value);
        }
    }

    /**
     * Constructor not permitted : only used for deep copying
     */
    BasicStatistics(int population, double mean, double variance, double standardDeviation){

        // The moments are kept, and the percentile sketch starts empty: deepCopy gives the copy
        // its own copy of the source's sketch.
        this.population = population;
        this.mean = mean;
        this.variance = variance;
        this.standardDeviation = standardDeviation;
    }

    /**
     * Method to deep copy a BasicStatistics Object
     *
     * @return
     */
    public BasicStatistics deepCopy(){
        BasicStatistics copy = new BasicStatistics(population, mean, variance, standardDeviation);
        copy.percentileSketch = percentileSketch.deepCopy();
        return copy;
    }

    /**
     * This method will update the statistics of the distribution after the addition of current live data point to it
     * Mean will be updated with total sum of samples/total number of samples
     * Using the Wellford's algorithm for instant variance update without diving into overflow conditions
     * and without the need to go back to previous instants and previous helper columns
     *
     * @param currentValue: incremental data point
     */
    public void updateStatistics(double currentValue) {

        double previousMean = mean;
        mean = (mean * population + currentValue) / (population + 1);
        // Both formulas read population before the increment below, i.e. the count without
        // currentValue; moving the increment up changes the result.
        variance = ((population-1)*variance + (currentValue - mean)*(currentValue - previousMean)) / population;
        standardDeviation = Math.sqrt(variance);

        population ++;
        // The sketch sees the same stream as the moments, one value per call.
        percentileSketch.add(currentValue); // Checks for quantiles
    }

    /**
     * Updates the statistics of the distribution with a new incremental data in batch.
     * 
     * @param newdata The new incremental data
     */
    public void updateStatistics(double[] newdata) {

        // Applied in array order, with the same result as calling the single-value update for each
        // point.
        for(double point : newdata) {
            updateStatistics(point);
        }
    }

    /**
     * Getter method to check deviation of real time value
     * from the entire population of the distribution.
     *
     * @param currentValue: live data point for which deviation has to be found
     * @return deviation percentage of the live data point from mean of the entire population
     */
    public int getDeviationPercentage(double currentValue){

        // Mean the distribution would have if currentValue were added; the stored state is not
        // changed. E.g. mean 10, population 9, value 20 gives 11, change 1, so 10.
        double currentMean = (mean * population + currentValue) / (population + 1);
        double changeInMean = Math.abs(mean - currentMean);

        // The int cast truncates toward zero, so 9.9 percent is reported as 9.
        return (int)((changeInMean / mean) * 100);
    }

    /**
     * Returns the upper threshold of the distribution.
     * 
     * @param severityFactor The severity factor, used for
     *            multiplying it with the standard deviation.
     * @return The upper threshold.
     */
    public double getUpperThreshold(double severityFactor) {

        // With zero variance the band is 2.5 percent of the mean's magnitude per unit of severity,
        // e.g. mean 200, severity 3 gives 200 + 3 * 5 = 215.
        return mean + (severityFactor * (isZeroVariance() ? Math.abs(mean)*ZERO_VARIANCE_ERROR : getStandardDeviation()));
    }

    /**
     * Returns the lower threshold of the distribution.
     * 
     * @param severityFactor The severity factor, used for
     *            multiplying it with the standard deviation.
     * @return The lower threshold.
     */
    public double getLowerThreshold(double severityFactor) {

        return mean - (severityFactor * (isZeroVariance() ? Math.abs(mean)*ZERO_VARIANCE_ERROR : getStandardDeviation()));
    }

    /**
     * Returns the computed percentile for the given input value.
     * 
     * @param percentileValue The value for which percentile has
     *            to be calculated (between 0 and 100, exclusive).
     * @return The computed percentile.
     */
    public double getPercentile(double percentileValue) throws ParameterException {

        return percentileSketch.getPercentile(percentileValue);
    }

    /**
     * Returns the mean (average) of the distribution.
     * 
     * @return The mean.
     */
    public double getMean() {

        return mean;
    }

    /**
     * Returns the variance of the distribution.
     * 
     * @return The variance.
     */
    public double getVariance() {

        return variance;
    }

    /**
     * Returns the population variance of the distribution.
     * 
     * Useful for anomaly calculation and threshold evaluation only.
     * 
     * Using the unbiased (sample) variance along with the number of
     * population, because of two main reasons, firstly,
     * the mean and variance are incrementally recomputed using Welford's
     * stable method, the total population is also increasing.
     * Secondly, incremental datapoints are of the same nature,
     * thus we can assume that they belong to the same population
     * for computing their unbiased (sample) variance.
     * 
     * @return The population variance.
     */
    public double getPopulationVariance() {

        // Rescales the sample variance by (n - 1) / n, e.g. variance 4 over 4 points gives 3.
        return (variance * (population-1)) / population;
    }

    /**
     * Method to get the standard deviation of the distribution.
     * 
     * Standard deviation is calculated instantly using each input.
     * 
     * @return The standard deviation of the distribution.
     */
    public double getStandardDeviation(){

        return standardDeviation;
    }

    /**
     *
     * @return true: if the variance of the distribution is zero
     */
    public boolean isZeroVariance() {
        // A variance that rounds to zero at four decimals counts as zero, so tiny spreads use the
        // mean-based band above.
        return (DecimalFormatUtils.fourDecimalFormat(variance) == 0);
    }

    /**
     * Significance of a real time value against its distribution
     * is derived by cumulative distribution (CDF)
     *
     * @param datapoints: time series of distribution and the current value
     * @return
     */
    public static double getContextualSignificance(double[] datapoints){

        // The last element is the value under test; only the first length - 1 elements form the
        // distribution.
        int distributionSize = datapoints.length - 1;

        double mean = StatUtils.mean(datapoints, 0, distributionSize);

        double stdev = Math.sqrt(StatUtils.variance(datapoints, mean, 0, distributionSize));
        // A flat history has no spread to compare against, so the significance is 0.
        if(stdev == 0)
            return 0.0;

        NormalDistribution distribution = new NormalDistribution(mean, stdev);
        // CDF of the current value, e.g. a value equal to the mean gives 0.5.
        double significance = distribution.cumulativeProbability(datapoints[distributionSize]);

        return significance;	//the area of the probability distribution curve till the current point provides the significance
    }

    /**
     * Mean centering and L2 normalization of the given data, in place.
     *
     * @param inputArray: time series on which transformation has to be performed
     */
    public void meanCenteredSignal(double[] inputArray) {

        // Subtracts the stored mean of this instance, not the mean of inputArray, and writes into
        // the caller's array.
        int signalDimension = inputArray.length;

        // Subtracting the mean from the signal
        for (int eachIndex = 0; eachIndex<signalDimension; eachIndex++)
            inputArray[eachIndex] -= mean;

        // normalize the signal
        System.arraycopy(StatUtils.normalize(inputArray), 0, inputArray, 0, signalDimension);

        // variance corresponds to SNR [as mean has already been subtracted]
        StatUtils.variance(inputArray);
    }

    /**
     * Performs a z-score normalization on the given input data, always using the
     * stored mean and standard deviation values of this instance.
     * 
     * <p>
     * The input array is not modified.
     * 
     * @param inputArray
     *            input data.
     * 
     * @return a normalized array of inputData; if the standard deviation of the
     *         distribution is 0, returns the same input array.
     */
    public double[] zScoreNormalization(double[] inputArray) {

        // Exact zero test, unlike isZeroVariance; the same array reference is returned, so writes
        // to the result reach the input.
        if(this.standardDeviation == 0){
            //then, zscore normalization is meaningless
            return inputArray;
        }
        double[] normalizedData = new double[inputArray.length];
        for (int value = 0; value < inputArray.length; value++){

            // E.g. mean 10, standard deviation 2, value 14 gives 2.0.
            normalizedData[value] = (inputArray[value] - mean) / standardDeviation;
        }
        return normalizedData;
    }
}
