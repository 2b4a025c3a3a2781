package zml.lib.anomalydetection.rpca.generic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import org.apache.commons.math3.primes.Primes;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.timeseries.spectralanalysis.FourierTransform;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.timeseries.TimeSeriesUtils;

/**
 *
 * This class provides the functionality of Robust PCA, which is the
 * workhorse of this entire module.
 * RPCA extracts three matrices- Low rank, sparse and error.
 * There are specific jobs/ performance that needs to be done for each of the three
 * matrices, particularly the sparse matrix. This is done by the wrapper
 * function(s).
 *
 * The data members differenced, expectedValues, lowRankMatrix, sparseMatrix,
 * errorMatrix, anomalies, explanation, lowerAnomalies and upperAnomalies
 * are set at runtime.
 *
 */

public final class OutlierDetector {
    private static final Logger LOGGER = Logger.getLogger(OutlierDetector.class.getName());

    /**
     * RPCA's default L and S penalty values
     */
    private static double lPENALTY_DEFAULT_NO_DIFF = 1.0;
    private static double sPENALTY_DEFAULT_NO_DIFF = 1.4;

    /**
     * Percent deviation below which an anomaly is checked for a seasonal repeat, and above which a
     * seasonal mark is lifted again.
     */
    private static final double DROP_THRESHOLD = 25.0;

    /**
     * This is of type boolean. This will be set at runtime.
     *
     * true indicates that differencing has been done and it becomes mandatory to
     * use the variable when restoring the original scale of the values.
     */
    private boolean differenced = false;

    /**
     * Defaulted to null. Set at runtime to correspond to a list (double
     * values) of length = input time series dimension.
     *
     * Includes contributions from L, E and difference (if needed).
     */
    private double[] expectedValues = null;

    /**
     * Defaulted to null. Set at runtime to correspond to a 2D matrix of
     * size = input time series dimension.
     */
    private double[][] lowRankMatrix = null;

    /**
     * Defaulted to null. Set at runtime to correspond to a 2D matrix of
     * size = input time series dimension.
     */
    private double[][] sparseMatrix = null;

    /**
     * Defaulted to null. Set at runtime to correspond to a 2D matrix of
     * size = input time series dimension.
     */
    private double[][] errorMatrix = null;

    /**
     * Defaulted to null. Set at runtime to correspond to a list (Integers)
     * of indices that identifies ANOMALOUS behavior.
     */
    private List<Integer> anomalies;

    /**
     * Defaulted to null. Set at runtime. Maps with each anomaly index and
     * components: expected, actual and difference values.
     */
    private Map<Integer, Map<String, Double>> explanation = null;

    /**
     * Defaulted to null. Set at runtime to a Map with key = anomaly index;
     * value = components: expected, actual and difference values.
     *
     * Captures data for the lower range of the series.
     */
    private Map<Integer, Map<String, Double>> lowerAnomalies = null;

    /**
     * Defaulted to null. Set at runtime to a Map with key = anomaly index;
     * value = components: expected, actual and difference values.
     *
     * Captures data for the upper range of the series.
     */
    private Map<Integer, Map<String, Double>> upperAnomalies = null;

    /**
     * Wrapper. Trains for requested train points. After training, if
     * smoothening is requested, it replaces the anomalies with their
     * low-rank contributions. The updated time series can be used in query.
     *
     * @param trainData         learn points
     * @param parameters        learning parameters
     * @return                  the train data, smoothened and windowed if requested
     * @throws ZMLException an exception of type ZMLException
     */
    public List<Double> train(List<Double> trainData, RPCAParameters parameters) throws ZMLException {
        // Training has no leading history points. The whole series is the query window, so anomaly
        // indices are plain positions in trainData.
        TimeSeriesUtils.preCheckTimeSeries(trainData);

        List<Double> data = new ArrayList<>(detectOutlier(trainData, parameters.doADFT(), parameters.isForceDiff(), parameters.isCount(), parameters.isPercentage(), parameters.reportAsInteger(), parameters.isSuppressNegatives(), 0, trainData.size(), parameters.getRecentPoints(), parameters.getLeastSeason(), parameters.getThreshold(), parameters.getFilterAnomaliesBelow(), parameters.getFilterLowerAnomaliesBelow(), parameters.getFilterUpperAnomaliesBelow()));

        if (parameters.smoothen()) {
            data = replaceAnomalies(data, trainData.size());
        }

        // data is a copy: detectOutlier returns its argument, and the window trims data in place.
        if (parameters.getWindow() > 0) {
            windowProcess(data, parameters.getWindow());
        }

        return data;
    }


    /**
     * Wrapper. Called with query data.
     *
     * Note: The anomalies are replaced by their low-rank contributions only if
     * retain() is set to true. If retain() is true, the returned list is
     * "all learnPoints + querydata", smoothened if requested.
     * IMP: Post Operation window cannot be applied if retain() is false
     * (this is just to ensure the size of learnPoints is optimal).
     *
     * @param trainData         learning points
     * @param queryData         query points
     * @param configParameters  parameters used to configure the anomaly detection algorithm
     * @return                  data passed
     * @throws ZMLException in case of machine errors
     */
    public List<Double> query(List<Double> trainData, List<Double> queryData, RPCAParameters configParameters) throws ZMLException {
        TimeSeriesUtils.preCheckTimeSeries(trainData);

        if (queryData != null && !queryData.isEmpty()) {

            List<Double> data = new ArrayList<>(trainData);
            data.addAll(queryData);

            // The query window is the points after trainData, and anomaly indices count from its
            // first point.
            data = detectOutlier(data, configParameters.doADFT(), configParameters.isForceDiff(), configParameters.isCount(), configParameters.isPercentage(), configParameters.reportAsInteger(), configParameters.isSuppressNegatives(), trainData.size(), queryData.size(), configParameters.getRecentPoints(), configParameters.getLeastSeason(), configParameters.getThreshold(), configParameters.getFilterAnomaliesBelow(), configParameters.getFilterLowerAnomaliesBelow(), configParameters.getFilterUpperAnomaliesBelow());

            if (configParameters.retain()) {
                if (configParameters.smoothen()) {
                    // Offsets anomaly indices by trainData.size() to reach the combined list. This
                    // relies on the anomalies of the detectOutlier call just above.
                    data = replaceAnomalies(data, queryData.size());
                }
                if (configParameters.getWindow() > 0) {
                    windowProcess(data, configParameters.getWindow());
                }
            }

            return data;
        } else {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Query points cannot be null or empty !");
        }
    }

    /**
     * Front end API that detects the anomalies in the query data, using the
     * train data as history. The number of query points in the parameters is
     * set to the size of the query data.
     *
     * @param trainData         train points
     * @param queryData         query points
     * @param configParameters  parameters used to configure the anomaly detection algorithm
     * @return an instance of the OutlierDetector class
     * @throws ZMLException in case of machine errors
     */
    public OutlierDetector detectOutlier(List<Double> trainData, List<Double> queryData, RPCAParameters configParameters) throws ZMLException {
        TimeSeriesUtils.preCheckTimeSeries(trainData);

        if (queryData != null && !queryData.isEmpty()) {
            // Overwrites the query point count in the caller's parameters before delegating.
            configParameters.setQueryPoints(queryData.size());
            List<Double> data = new ArrayList<>(trainData);
            data.addAll(queryData);

            return detectOutlier(data, configParameters);
        } else {
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Query points cannot be null or empty !");
        }
    }

    /**
     * Front end API that detects the anomalies in the input time series. This API can also be used to detect anomalies on a subset of the time series. The size of the subset is same as the number of query points.
     *
     * @param data             time series
     * @param configParameters interface containing parameters used to configure the anomaly detection algorithm.
     * @return an instance of the OutlierDetector class
     * @throws ZMLException an exception of type ZMLException
     */
    public OutlierDetector detectOutlier(List<Double> data, RPCAParameters configParameters) throws ZMLException {
        TimeSeriesUtils.preCheckTimeSeries(data);

        int trainDimension = data.size();
        int queryDimension = configParameters.getQueryPoints();

        // Check to see if query points are greater than train points
        if (queryDimension > trainDimension) {
            throw new ZMLException(6016, "Points requested for query are greater than those provided !");
        }

        // A query point count of 0 makes the whole series the query window.
        queryDimension = preCheckQueryDimension(trainDimension, configParameters.getQueryPoints());

        // The query window is the last queryDimension points, and everything before it is training
        // history.
        detectOutlier(data, configParameters.doADFT(), configParameters.isForceDiff(), configParameters.isCount(), configParameters.isPercentage(), configParameters.reportAsInteger(), configParameters.isSuppressNegatives(), trainDimension - queryDimension, queryDimension, configParameters.getRecentPoints(), configParameters.getLeastSeason(), configParameters.getThreshold(), configParameters.getFilterAnomaliesBelow(), configParameters.getFilterLowerAnomaliesBelow(), configParameters.getFilterUpperAnomaliesBelow());

        return this;

    }

    /**
     *
     * @param data							time series data on which we need
     * 										to perform the anomaly detection
     * @param doADFT						perform the Augmented Dickey-Fuller
     * 										test to decide on differencing
     * @param forceDiff						perform differencing even if data
     * 										is stationary
     * @param isCount						anomalies reported as count
     * @param isPercentage					anomalies reported as percentage
     * @param reportAsInteger				report expectedValues as integer
     * @param suppressNegatives				expectedValues not reported as
     * 										negative value
     * @param trainingPoints				number of the train datapoints
     * 										that needs to be considered
     * 										for training.
     * @param queryPoints 					number of the recent datapoints
     * 										that needs to be considered for
     * 										training/testing. This will be the
     * 										size (dimension) of the sparse matrix.
     * @param recentPoints 					number of the recent datapoints
     * 										that needs to be considered
     * 										while tagging the data to be normal,
     * 										marginally abnormal or severly abnormal.
     * @param leastSeason					absolute (no relation to user frequency)
     * 										value on which we need to impose the check.
     * @param threshold						threshold value above which a given
     * 										datapoint is tagged as anomaly.
     * @param filterAnomaliesBelow			discard a tagged anomaly if its
     * 										deviation is below this threshold.
     * @param filterLowerAnomaliesBelow		discard an anomaly in the range of
     * 										lower troughs if its deviation is below this value.
     * @param filterUpperAnomaliesBelow		discard an anomaly in the range of
     * 										upper shoots if its deviation is below this value.
     * @return data							this is the original time series
     * 										passed in parameters as it is.
     * @throws ZMLException in case of machine errors
     */
    public List<Double> detectOutlier(List<Double> data, boolean doADFT, boolean forceDiff, boolean isCount, boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives, int trainingPoints, int queryPoints, int recentPoints, int leastSeason, double threshold, double filterAnomaliesBelow, double filterLowerAnomaliesBelow, double filterUpperAnomaliesBelow) throws ZMLException {
        long startTime = System.currentTimeMillis();
        TimeSeriesUtils.preCheckTimeSeries(data);
        checkPostProcessConfigurations(isCount, isPercentage);

        // filterAnomaliesBelow excludes the per-side filters. When it is given, it becomes both
        // side filters.
        if (filterAnomaliesBelow != 0) {
            if (filterLowerAnomaliesBelow != 0) {
                throw new ZMLException(6017, "Cannot specify filterLowerAnomaliesBelow when filterAnomaliesBelow is specified ! ", null);
            }

            if (filterUpperAnomaliesBelow != 0) {
                throw new ZMLException(6018, "Cannot specify filterUpperAnomaliesBelow when filterAnomaliesBelow is specified ! ", null);
            }

            filterUpperAnomaliesBelow = filterAnomaliesBelow;
            filterLowerAnomaliesBelow = filterAnomaliesBelow;
        }

        int size = data.size();
        double[] inputArray = new double[size];
        IntStream.range(0, size).forEach((n) -> inputArray[n] = data.get(n));

        // first, extract the diff, if needed. This needs to be done before anything else
        long detrendTime = System.currentTimeMillis();
        double[] detrendedSeries = new double[size];
        System.arraycopy(inputArray, 0, detrendedSeries, 0, size);
        AugmentedDickeyFuller dickeyFullerTest = new AugmentedDickeyFuller(inputArray);
        /*
         * If forceDiff is true, then perform differencing and ignore the
         * outcome of ADFT. However, if forceDiff is not true, while also
         * doADFT is true, we need to perform the test
         */
        if (forceDiff) {
            dickeyFullerTest.computeDiff();
            detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
        } else if (doADFT) {
            dickeyFullerTest.AugmentedDickeyFullerTest();
            if (dickeyFullerTest.isNeedsDiff()) {
                detrendedSeries = dickeyFullerTest.getZeroPaddedDiff();
            }
        }

        // Records whether expected values must add back the previous actual value. It is false
        // unless forceDiff is set or the test runs and asks for a diff.
        differenced = doADFT ? dickeyFullerTest.isNeedsDiff() || forceDiff : forceDiff;
        detrendTime = System.currentTimeMillis() - detrendTime;

        /*
         * Invoke routine to detect the top valid period that's greater than
         * or equal to the user's value. If leastSeason is -1, the time
         * series size is used instead.
         */
        long frequencyDetectionTime = System.currentTimeMillis();
        // leastSeason -1 makes frequency equal size, which fails the next check and forces the
        // divisor-based layout.
        int frequency = leastSeason == -1 ? size : new FourierTransform(detrendedSeries).getTopValidFrequency(leastSeason);
        frequencyDetectionTime = System.currentTimeMillis() - frequencyDetectionTime;

        long dataTransformationTime = System.currentTimeMillis();
        int nRows = 24;
        int nColumns = 1;

        /*
         * Use the Fourier's identified period, if valid, for data
         * transformation. Else use the factors of the series size (or of
         * the next number, if the size is prime) for data transformation
         * (always pick the most centrally located ones).
         */
        // Frequency 0 means no valid season was found (possible when leastSeason is 0).
        if (frequency > 0 && frequency < size && frequency >= leastSeason) {
            // The period becomes the row count and columns are rounded up. Size 100 with period 24
            // gives 24 x 5, which is 120 cells with the last 20 left zero.
            nRows = frequency;
            nColumns = size / nRows;
            if (size % nRows != 0) {
                ++nColumns;
            }
        } else {
            // Picks the middle divisors so the grid is as square as possible. A prime size uses
            // size + 1 and leaves one zero cell. With divisors 1, 2, 7, 14, size 13 gives 2 x 7,
            // and the nine divisors of 36 give 6 x 6.
            int nearestComposite = size;
            if (Primes.isPrime(size)) {
                nearestComposite = size + 1;
            }
            SortedSet<Integer> factorsSet = MathUtils.factors(nearestComposite);
            int factorsCount = factorsSet.size();
            Integer[] factors = factorsSet.toArray(new Integer[factorsCount]);
            int midFactor = factorsCount / 2;

            if (factorsCount % 2 == 0) {
                nRows = factors[midFactor - 1];
                nColumns = factors[midFactor];
            } else {
                nRows = nColumns = factors[midFactor];
            }
        }

        double lpenalty = 0;
        Double spenalty = null;

        if (spenalty == null) {
            lpenalty = lPENALTY_DEFAULT_NO_DIFF;
            // The sparse penalty shrinks with the larger grid side. A 24 x 5 grid gives 1.4 /
            // sqrt(24), about 0.286.
            spenalty = sPENALTY_DEFAULT_NO_DIFF / Math.sqrt(Math.max(nRows, nColumns));
        }

        // normalize the value
        double[] transformedSeries = new double[nRows * nColumns];
        Arrays.fill(transformedSeries, 0);
        // Leaves exactly size values, so grid cells beyond size stay zero in VectorToMatrix.
        transformedSeries = Arrays.copyOfRange(detrendedSeries, 0, size);

        // start transformation
        BasicStatistics statistics = new BasicStatistics(transformedSeries);
        double mean = statistics.getMean();
        double stdev = statistics.getStandardDeviation();
        // A constant series (stdev 0) is not scaled. The restore below then multiplies S and E by
        // 0 and sets every L cell to the mean, so a non-negative threshold flags nothing.
        if (stdev != 0) {
            transformedSeries = MathUtils.normalDistribution(transformedSeries, mean, stdev);
        }

        double[][] input2DArray = new double[nRows][nColumns];
        // Column-major layout, so each column holds one period.
        input2DArray = VectorToMatrix(transformedSeries, nRows, nColumns);
        dataTransformationTime = System.currentTimeMillis() - dataTransformationTime;

        /*
         * call RPCA routine that encapsulates the RPCA related stuff
         * and returns the L, S and E matrices.
         */
        long rsvdTime = System.currentTimeMillis();
        RPCA rSVD = new RPCA(input2DArray, lpenalty, spenalty);
        rsvdTime = System.currentTimeMillis() - rsvdTime;
        long anomalyIdentificationTime = System.currentTimeMillis();

        errorMatrix   = rSVD.getErrorMatrix().getData();
        sparseMatrix  = rSVD.getSparseMatrix().getData();
        lowRankMatrix = rSVD.getLowRankMatrix().getData();

        // restore L, S and E
        for (int rowIndex = 0; rowIndex < nRows; rowIndex++) {
            for (int columnIndex = 0; columnIndex < nColumns; columnIndex++) {
                // Only L gets the mean back. S and E are deviations, so they are only rescaled,
                // and from here on they are in the data's units.
                lowRankMatrix[rowIndex][columnIndex] = (lowRankMatrix[rowIndex][columnIndex] * stdev) + mean;
                // De Standardize Sparse and Error to get the final value
                sparseMatrix[rowIndex][columnIndex]  = (sparseMatrix[rowIndex][columnIndex] * stdev);
                errorMatrix[rowIndex][columnIndex]   = errorMatrix[rowIndex][columnIndex] * stdev;
            }
        }

        // Local Variables
        ArrayList<Integer> detectedFlatIndices = new ArrayList<>();

        anomalies = new ArrayList<>();
        explanation = new LinkedHashMap<>();
        upperAnomalies = new LinkedHashMap<>();
        lowerAnomalies = new LinkedHashMap<>();
        Set<Integer> falsePositives = new HashSet<>();
        Set<Integer> seasonalFalsePositives = new HashSet<>();

        // Local Variables
        int previousIndex = -1;
        int flatIndex = 0;
        int anomalyIndex = 0;
        double expectedValue = 0;
        double[] expectedValues = new double[(nRows * nColumns)];

        // Covers every grid cell, padding included. Only the first size values are kept at the
        // end.
        for (int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
            for (int eachRow = 0; eachRow < nRows; eachRow++) {
                flatIndex = (eachColumn * nRows) + eachRow;
                // The expected value leaves out the sparse part, which is what an anomaly is
                // measured against.
                expectedValue = lowRankMatrix[eachRow][eachColumn] + errorMatrix[eachRow][eachColumn];

                // Cells past size are padding with no previous input value. After differencing,
                // the previous actual value is added back, and index 0 uses its own value.
                if (differenced && flatIndex < size) {
                    // add 1 order back
                    expectedValue += flatIndex == 0 ? inputArray[flatIndex] : inputArray[flatIndex - 1];
                }

                expectedValues[flatIndex] = expectedValue;
            }
        }

        // check sparse matrix
        for (int eachColumn = 0; eachColumn < nColumns; eachColumn++) {
            for (int eachRow = 0; eachRow < nRows; eachRow++) {
                // threshold is compared with the de-standardized sparse value, so it is in data
                // units.
                if (Math.abs(sparseMatrix[eachRow][eachColumn]) > threshold) {
                    // rSVD is 2D. Compute flat index from 2D coordinates
                    flatIndex = (eachColumn * nRows) + eachRow;
                    // Index relative to the start of the query window. It is negative for training
                    // cells, which are only recorded below.
                    anomalyIndex = flatIndex - trainingPoints;
                    // Records every cell over threshold, training and padding included, for the
                    // seasonal check.
                    detectedFlatIndices.add(flatIndex);

                    // Only query window is used in our anomaly detection algorithm
                    if (flatIndex < (trainingPoints + queryPoints) && flatIndex >= trainingPoints) {
                        // reinitialize expectedValue before reuse
                        expectedValue = lowRankMatrix[eachRow][eachColumn] + errorMatrix[eachRow][eachColumn];

                        // add back the previous value to expectedValue if data has been differenced
                        if (differenced) {
                            expectedValue += flatIndex == 0 ? inputArray[flatIndex] : inputArray[flatIndex - 1];
                        }

                        // 2-decimal places
                        expectedValue = DecimalFormatUtils.twoDecimalFormat(expectedValue);
                        double significance;

                        // The window holds recentPoints + 1 values ending at the current point.
                        // Too little history gives significance 0.
                        if (flatIndex < recentPoints) {
                            significance = 0.0;
                        } else {
                            List<Double> recentPast = data.subList(flatIndex - recentPoints, flatIndex + 1);
                            double[] recentPastData = recentPast.stream().mapToDouble(x -> x).toArray();
                            significance = BasicStatistics.getContextualSignificance(recentPastData);
                        }

                        double actualValue = DecimalFormatUtils.twoDecimalFormat(inputArray[flatIndex]);
                        // Percent relative to expected, so actual 120 against expected 100 gives
                        // 20. With expected 0 the raw difference is scaled by 100, so 0.5 gives
                        // 50.
                        double deviationPercentage = expectedValue != 0 ? ((actualValue - expectedValue) / expectedValue) * 100 : (actualValue - expectedValue) * 100;
                        double absoluteDeviationPercentage = Math.abs(deviationPercentage);

                        // The filters are fractions, so 0.1 keeps only deviations above 10
                        // percent.
                        if (absoluteDeviationPercentage > (filterAnomaliesBelow * 100)) {
                            anomalies.add(anomalyIndex);
                            Map<String, Double> predictions = new LinkedHashMap<>();
                            predictions.put("Expected", postProcess(expectedValue, isCount, isPercentage, reportAsInteger, suppressNegatives));
                            predictions.put("Actual", actualValue);
                            predictions.put("Difference", postProcess(Math.abs(expectedValue - actualValue), isCount, isPercentage, reportAsInteger, suppressNegatives));
                            predictions.put("DeviationPercentage", deviationPercentage);
                            predictions.put("ContextualSignificance", significance);

                            // explanation keeps a copy with the signed deviation, while the upper
                            // and lower maps get the absolute value. A point that passes the
                            // overall filter but not its side filter, or whose actual equals
                            // expected, stays in anomalies with no explanation entry.
                            if (actualValue > expectedValue && absoluteDeviationPercentage > (filterUpperAnomaliesBelow * 100)) {
                                explanation.put(anomalyIndex, new LinkedHashMap<>(predictions));
                                predictions.put("DeviationPercentage", Math.abs(deviationPercentage));
                                upperAnomalies.put(anomalyIndex, predictions);
                            } else if (actualValue < expectedValue && absoluteDeviationPercentage > (filterLowerAnomaliesBelow * 100)) {
                                explanation.put(anomalyIndex, new LinkedHashMap<>(predictions));
                                predictions.put("DeviationPercentage", Math.abs(deviationPercentage));
                                lowerAnomalies.put(anomalyIndex, predictions);
                            }
                        }

                        // Only deviations below DROP_THRESHOLD percent are checked for repeats one
                        // period apart.
                        if (leastSeason != -1 && absoluteDeviationPercentage < DROP_THRESHOLD) {
                            identifySeasonalFalsePositives(flatIndex, trainingPoints, frequency, detectedFlatIndices, seasonalFalsePositives, leastSeason);
                        }

                        // In a run of adjacent anomalies the previous mark is lifted and the
                        // current one set, so only the run's last point is suppressed. For 5, 6, 7
                        // only 7 is suppressed. The signed comparison lets any negative deviation
                        // qualify.
                        previousIndex = anomalyIndex - 1;
                        if (anomalies.contains(previousIndex) && deviationPercentage < 75.0) {
                            if (falsePositives.contains(previousIndex)) {
                                falsePositives.remove(previousIndex);
                            }
                            falsePositives.add(anomalyIndex);
                        }
                    }
                }
            }
        }

        falsePositives.addAll(seasonalFalsePositives);

        //Suppress the false positives at the end
        if (!anomalies.isEmpty()) {

            if (!seasonalFalsePositives.isEmpty()) {
                for (int eachSeasonalFP : seasonalFalsePositives) {
                    // Seasonal marks whose recorded deviation exceeds DROP_THRESHOLD are kept.
                    // This also lifts any consecutive-run mark on the same index.
                    if (explanation.containsKey(eachSeasonalFP) && Math.abs(explanation.get(eachSeasonalFP).get("DeviationPercentage")) > DROP_THRESHOLD) {
                        falsePositives.remove(eachSeasonalFP);
                    }
                }
            }

            if (!falsePositives.isEmpty()) {
                for (Integer falsePositive : falsePositives) {
                    // removes by value, not by position
                    anomalies.remove(falsePositive);
                    explanation.remove(falsePositive);

                    if (upperAnomalies.containsKey(falsePositive)) {
                        upperAnomalies.remove(falsePositive);
                    }

                    if (lowerAnomalies.containsKey(falsePositive)) {
                        lowerAnomalies.remove(falsePositive);
                    }
                }
            }
        }

        // up to this point this will always be the size of the input time series.
        this.expectedValues = Arrays.copyOfRange(expectedValues, 0, size);

        anomalyIdentificationTime = System.currentTimeMillis() - anomalyIdentificationTime;
        LOGGER.log(Level.INFO, "OutlierDetector: [detrending: {0} ms; freqeuncyDetection: {1} ms; dataTransformation: {2} ms; RSVD: {3} iterations, {4} ms; anomalyIdentification: {5} ms; total: {6} ms]", new Object[]{detrendTime, frequencyDetectionTime, dataTransformationTime, rSVD.iterations(), rsvdTime, anomalyIdentificationTime, System.currentTimeMillis() - startTime});

        return data;
    }


    /**
     * API that converts a vector to matrix
     *
     * @param x    input vector
     * @param rows number of rows in the output matrix
     * @param cols number of columns in the output matrix
     * @return the matrix
     */
    private double[][] VectorToMatrix(double[] x, int rows, int cols) {
        // Fills column-major, so with 24 rows element 50 goes to row 2, column 2. x must fit in
        // rows * cols, and unfilled cells stay 0.
        double[][] input2DArray = new double[rows][cols];

        IntStream.range(0, x.length).forEachOrdered((n) -> {
            int i = n % rows;
            int j = (int) Math.floor(n / rows);

            input2DArray[i][j] = x[n];
        });

        return input2DArray;
    }

    /**
     * Check if the current anomaly index and the history of the detected
     * indices are flagged as false positive by the Fourier check.
     * <p>
     * If they are false positive, add both of them to the input list.
     *
     * @param currentDetectedFlatIndex current anomaly 2D coordinates
     * @param trainingPoints           number of the train datapoints
     * @param frequency                computed period of the time series
     * @param detectedFlatIndices      list of previously detected anomalies using
     *                                 2D coordinates
     * @param seasonalFalsePositives   local list containing those anomalous point that has
     *                                 been marked as false positive due to seasonal perspective
     * @param leastSeason              least period on which the check is imposed
     */
    private void identifySeasonalFalsePositives(int currentDetectedFlatIndex, int trainingPoints, int frequency, List<Integer> detectedFlatIndices, Set<Integer> seasonalFalsePositives, int leastSeason) {

        // The list already holds the current index, so a single entry leaves no earlier detection
        // to pair with.
        if (detectedFlatIndices.size() == 1) {
            return;
        }

        // do drop insignificant operation
        if (frequency < leastSeason) {
            return;
        }

        for (int previousAnomaly : detectedFlatIndices) {
            // Pairs exactly one period apart are both marked, the earlier one only if it lies in
            // the query window. Stored indices are relative to the query window start.
            if (currentDetectedFlatIndex - previousAnomaly == frequency) {
                if (previousAnomaly >= trainingPoints) {
                    seasonalFalsePositives.add(previousAnomaly - trainingPoints);
                }

                seasonalFalsePositives.add(currentDetectedFlatIndex - trainingPoints);
            }
        }
    }

    public List<Double> replaceAnomalies(List<Double> learnPoints, int nextLearnWindow) {
        // Uses the anomalies and matrices of the last detectOutlier call. nextLearnWindow must
        // equal its query window, which sits at the end of learnPoints.
        int previousTrainPoints = learnPoints.size() - nextLearnWindow;
        List<Double> anomaliesReplaced = new ArrayList<>();
        for (double eachLearnPoint : learnPoints) {
            anomaliesReplaced.add(eachLearnPoint);
        }

        if (!anomalies.isEmpty()) {
            int rowDimension = lowRankMatrix.length;
            int flatIndex = 0;
            int row = 0;
            int column = 0;
            double estimate = 0;

            for (int eachDetectedIndex : anomalies) {
                flatIndex = previousTrainPoints + eachDetectedIndex;
                row = flatIndex % rowDimension;
                column = (int) Math.floor(flatIndex / rowDimension);
                estimate = lowRankMatrix[row][column] + errorMatrix[row][column];

                // add back the previous value to the estimate if differenced
                if (differenced) {
                    // Adds back the original previous value from learnPoints, never a replaced
                    // one.
                    estimate += flatIndex == 0 ? learnPoints.get(flatIndex) : learnPoints.get(flatIndex - 1);
                }

                // Writes into the copy, so learnPoints is unchanged.
                anomaliesReplaced.set(flatIndex, DecimalFormatUtils.twoDecimalFormat(estimate));
            }
        }

        return anomaliesReplaced;
    }

    private int windowProcess(List<Double> dataList, int window) {
        int popWindow = 0;
        try {
            // Removes from the front until at most window values remain, changing dataList in
            // place. Returns the count removed, or 0 for a null list.
            while (dataList.size() > window) {
                popWindow++;
                dataList.remove(0);
            }
        } catch (NullPointerException nPException) {
            return 0;
        }
        return popWindow;
    }

    /**
     * Check if the configurations required for post processing of the outcome are valid.
     *
     * @param isCount      flag that when set to true, converts the anomaly values to whole numbers.
     * @param isPercentage flag that when set to true, reports all anomalous values as percentage.
     * @throws ZMLException If both isCount and isPercentage are true.
     */
    private void checkPostProcessConfigurations(boolean isCount, boolean isPercentage) throws ZMLException {
        if (isCount && isPercentage) {
            throw new ZMLException(6019, "Metric can either be a count or a percentage, but not both !");
        }
    }

    /**
     * Check if the requested query points is equal or lesser than
     * train points. Set queryDimension appropriately.
     *
     * @param trainDimension     total number of training points
     * @param queryDimension     total number of querying points
     * @return queryDimension    set either to train points or query points
     * @throws ZMLException          in case of machine errors
     */
    private static int preCheckQueryDimension(int trainDimension, int queryDimension) throws ZMLException {
        // check if test points is greater than train points
        if (queryDimension > trainDimension) {
            throw new ZMLException(6020, "Points requested for query are greater than those provided ! ");
        }

        // set queryDimension equal to train dimension
        if (queryDimension == 0) {
            queryDimension = trainDimension;
        }

        return queryDimension;
    }

    /**
     * Tries to process the incoming value.
     *
     * @param value             the data that have to be postprocessed.
     * @param isCount           flag that when set to true, converts the anomaly values to whole numbers. Not recommended to be used in parallel with isPercentage.
     * @param isPercentage      flag that when set to true, clamps the values to the range -100 to 100. Not recommended to be used in parallel with isCount.
     * @param reportAsInteger   flag that when set to true, rounds the value to a whole number.
     * @param suppressNegatives flag that when set to true, reports negative values as zero.
     * @return processed value.
     */
    private double postProcess(double value, boolean isCount, boolean isPercentage, boolean reportAsInteger, boolean suppressNegatives) {
        // Negative suppression runs first. After it, only the first set flag among isCount,
        // isPercentage and reportAsInteger applies.
        if (suppressNegatives && value < 0.0) {
            return 0.0;
        }

        if (isCount) {
            // Counts never go negative, even without suppressNegatives.
            return value < 0.0 ? 0.0 : Math.round(value);
        } else if (isPercentage) {
            return value > 100.0 ? 100.0 : value < -100.0 ? -100.0 : value;
        } else if (reportAsInteger) {
            return Math.round(value);
        }

        return value;
    }

    public boolean isDifferenced() {
        return differenced;
    }

    public double[] getExpectedValues() {
        return expectedValues;
    }

    public double[][] getLowRankMatrix() {
        return lowRankMatrix;
    }

    public double[][] getSparseMatrix() {
        return sparseMatrix;
    }

    public double[][] getErrorMatrix() {
        return errorMatrix;
    }

    public List<Integer> getAnomalies() {
        return anomalies;
    }

    public Map<Integer, Map<String, Double>> getExplanation() {
        return explanation;
    }

    public Map<Integer, Map<String, Double>> getLowerAnomalies() {
        return lowerAnomalies;
    }

    public Map<Integer, Map<String, Double>> getUpperAnomalies() {
        return upperAnomalies;
    }
}
