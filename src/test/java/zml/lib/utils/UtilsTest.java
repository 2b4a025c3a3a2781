/*
 * Checks the utility helpers by feeding them small inputs whose results can be worked out by hand,
 * covering PreProcessor encoders, MovingWindow, math and time-series measures, forecast filtering
 * by holiday and business hours, complex-number transforms, decimal formatting, and enum mappings
 * to deeplearning4j types. Each test builds its own objects. The one piece of shared state touched
 * is the JVM default locale, which is restored in a finally block.
 */
package zml.lib.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.math3.complex.Complex;
import org.deeplearning4j.nn.conf.layers.variational.GaussianReconstructionDistribution;
import org.junit.jupiter.api.Test;
import org.nd4j.linalg.lossfunctions.LossFunctions;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.anomaly.LossFunctionType;
import zml.lib.utils.anomaly.ReconstructionType;
import zml.lib.utils.common.DecimalFormatUtils;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MovingWindow;
import zml.lib.utils.common.PreProcessor;
import zml.lib.utils.timeseries.TimeSeriesUtils;
import zml.lib.utils.timeseries.TransformationUtils;

class UtilsTest {

    @Test
    void preProcessorEncodesFittedCategories() throws Exception {
        PreProcessor preProcessor = new PreProcessor();
        // The first element is a header and is not encoded, so the four rows give red=1, green=2,
        // blue=3 in first-seen order, and an unseen value like pink transforms to 0.
        List<String> colours = Arrays.asList("colour", "red", "green", "red", "blue");
        assertArrayEquals(new double[] {1, 2, 1, 3}, preProcessor.ordinalEncodingFit(colours), 0);
        assertArrayEquals(new double[] {3, 0}, preProcessor.ordinalEncodingTransform(Arrays.asList("colour", "blue", "pink")), 0);

        // One column per category, each as long as the data: the red column is 1 at rows 0 and 2,
        // and the blue column is 1 only at row 3.
        List<double[]> oneHot = preProcessor.oneHotEncodingFit(colours);
        assertEquals(3, oneHot.size());
        assertArrayEquals(new double[] {1, 0, 1, 0}, oneHot.get(0), 0);
        assertArrayEquals(new double[] {0, 0, 0, 1}, oneHot.get(2), 0);

        // Codes 1..3 in two bits, most significant first.
        List<double[]> binary = preProcessor.binaryEncodingFit(colours);
        assertEquals(2, binary.size());
        // red=01, green=10 and blue=11 give the high-bit column {0,1,0,1} and the low-bit column
        // {1,0,1,1}.
        assertArrayEquals(new double[] {0, 1, 0, 1}, binary.get(0), 0);
        assertArrayEquals(new double[] {1, 0, 1, 1}, binary.get(1), 0);

        // Each row gets its category's share of the four rows: red 2/4, green and blue 1/4, and an
        // unseen category 0.
        assertArrayEquals(new double[] {0.5, 0.25, 0.5, 0.25}, preProcessor.frequencyEncodingFit(colours), 0);
        assertArrayEquals(new double[] {0.25, 0}, preProcessor.frequencyEncodingTransform(Arrays.asList("colour", "green", "pink")), 0);

        // Mean 2 and a spread of 1 yield {-1,0,1}, so the divisor is n-1 (the n divisor would give
        // about ±1.22). The transform reuses the fitted values: (4-2)/1 = 2.
        assertArrayEquals(new double[] {-1, 0, 1}, preProcessor.standardScalerFit(Arrays.asList("size", "1", "2", "3")), 1e-12);
        assertArrayEquals(new double[] {2}, preProcessor.standardScalerTransform(Arrays.asList("size", "4")), 1e-12);
    }

    @Test
    void preProcessorRejectsUnfittedKeysAndEmptyData() {
        PreProcessor preProcessor = new PreProcessor();
        // A fresh instance has fitted nothing, so transforming before fitting is rejected.
        assertThrows(ParameterException.class, () -> preProcessor.oneHotEncodingTransform(Arrays.asList("never", "a")));
        // A list holding only the header has no data rows.
        assertThrows(InputDataException.class, () -> preProcessor.ordinalEncodingFit(Arrays.asList("only-key")));
    }

    @Test
    void movingWindowKeepsTheNewestItems() {
        // resizeData returns how many of the oldest items it dropped, here 5-3=2.
        MovingWindow<Integer> window = new MovingWindow<>(3, new Integer[] {1, 2, 3, 4, 5});
        assertEquals(2, window.resizeData());
        assertEquals(Arrays.asList(3, 4, 5), window.getData());
        // add does not trim by itself; the window holds four items until the next resizeData drops
        // one.
        window.add(6);
        assertEquals(1, window.resizeData());
        assertEquals(Arrays.asList(4, 5, 6), window.getData());
    }

    @Test
    void mathUtilsComputeTheirMeasures() throws Exception {
        // The norm accepts jagged rows: |1|+|-2|+|3| = 6.
        assertEquals(6.0, MathUtils.l1Norm(new double[][] {{1, -2}, {3}}), 0);
        assertEquals(5.0, MathUtils.l2Norm(new double[] {3, 4}), 0);
        // With an even count the two middle values 3 and 5 are averaged.
        assertEquals(4.0, MathUtils.median(new double[] {1, 3, 5, 7}), 0);
        assertEquals(3.0, MathUtils.midMean(new double[] {5, 4, 3, 2, 1}), 1e-12);
        assertEquals(2.0, MathUtils.mode(new double[] {2, 1, 2, 2, 3}), 0);
        // Three of seven is no majority, but still the most frequent value.
        assertEquals(3.0, MathUtils.mode(new double[] {3, 3, 3, 1, 2, 4, 5}), 0);
        // Copying into a list makes the comparison depend on the returned collection's iteration
        // order, here ascending.
        assertEquals(Arrays.asList(1, 2, 3, 4, 6, 12), List.copyOf(MathUtils.factors(12)));
        // Deviations (-1,0,1) and (-2,0,2) have a product sum of 4, divided by n-1=2.
        assertEquals(2.0, MathUtils.covariance(new double[] {1, 2, 3}, new double[] {2, 4, 6}), 1e-12);
        assertThrows(InputDataException.class, () -> MathUtils.sum(new double[0]));
        assertThrows(InputDataException.class, () -> MathUtils.mean(null));
    }

    @Test
    void timeSeriesUtilsRegressScaleAndCheck() throws Exception {
        // Against positions 1..5 the data lie exactly on y = 1 + 2x, so the first two entries are
        // intercept 1 and slope 2.
        double[] regression = TimeSeriesUtils.simpleRegression(new double[] {3, 5, 7, 9, 11});
        assertArrayEquals(new double[] {1, 2, 1}, regression, 1e-12);
        // (x-2)/(6-2) maps min 2 to 0 and max 6 to 1.
        assertArrayEquals(new double[] {0, 0.5, 1, 0, 0.25}, TimeSeriesUtils.minMaxScaling(new double[] {2, 4, 6, 2, 3}), 1e-12);
        // The slope times positions 1 and 2 is subtracted: 5-2=3, 7-4=3.
        assertArrayEquals(new double[] {3, 3}, TimeSeriesUtils.detrend(new double[] {5, 7}, 2), 0);
        assertEquals(3, TimeSeriesUtils.embedding(new double[] {1, 2, 3, 4, 5}, 3).getColumnDimension());
        double[] infinite = {1, Double.POSITIVE_INFINITY};
        // Infinite entries are overwritten in place with the given value.
        TimeSeriesUtils.preCheckFiniteness(infinite, 0.0);
        assertArrayEquals(new double[] {1, 0}, infinite, 0);
        assertThrows(InputDataException.class, () -> TimeSeriesUtils.preCheckTimeSeries(new double[] {1, 2}));
    }

    @Test
    void businessHoursAndHolidaysFilterTheForecast() {
        long hour = 3600_000L;
        // 2024-01-05 is a Friday; midnight UTC.
        long friday = 1704412800000L;
        double[] estimate = {0, 0, 10, 20, 30};
        // The last three estimates are stamped one step after the start onward: 23:00 gets 10, and
        // the Saturday 00:00 and 01:00 points are dropped.
        HashMap<String, Double> forecast = TimeSeriesUtils.businessHourHolidayOperations("saturday", ZoneOffset.UTC,
                null, 3, friday + 22 * hour, hour, estimate);
        // 23:00 Friday is kept; Saturday's hours are skipped.
        assertEquals(1, forecast.size());
        assertEquals(10.0, forecast.get(String.valueOf(friday + 23 * hour)));

        // With no zone, neither filter applies, so even hours outside 0900-1700 stay: 01:00, 02:00
        // and 03:00 get 10, 20 and 30.
        HashMap<String, Double> unfiltered = TimeSeriesUtils.businessHourHolidayOperations("saturday", null,
                "0900-1700", 3, friday, hour, estimate);
        assertEquals(3, unfiltered.size());
        assertEquals(30.0, unfiltered.get(String.valueOf(friday + 3 * hour)));
    }

    @Test
    void transformationAndFormattingHelpers() throws Exception {
        assertEquals(5.0, TransformationUtils.amplitude(new Complex(3, 4)), 1e-12);
        assertEquals(Math.PI / 2, TransformationUtils.phase(new Complex(0, 2)), 1e-12);
        assertArrayEquals(new double[] {1, 0, 2, 0}, TransformationUtils.rectangularForm(new double[] {1, 2}), 0);
        // The 5 at index 1 comes first, and for the tied 3s index 2 precedes index 0.
        assertArrayEquals(new int[] {1, 2, 0}, TransformationUtils.getIndicesOfSortedArray(new double[] {3, 5, 3}));
        // 2.125 is an exact tie and rounds to the even digit.
        assertEquals(2.12, DecimalFormatUtils.twoDecimalFormat(2.125), 0);
        assertEquals(3.14, DecimalFormatUtils.formatDouble(3.14159, 2), 0);
        assertEquals(Double.MAX_VALUE, DecimalFormatUtils.fourDecimalFormat(Double.NEGATIVE_INFINITY), 0);

        // Formatters made under a locale with a decimal comma still give text that parses back.
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // A parentless loader on the class's own code location initialises a fresh copy of the
        // class, so its formatters are built under the German locale set just above.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {DecimalFormatUtils.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
            assertEquals(2.13, loader.loadClass(DecimalFormatUtils.class.getName()).getMethod("twoDecimalFormat", Double.class).invoke(null, 2.126));
        } finally {
            // Restoring the default keeps the German locale from leaking into other tests.
            Locale.setDefault(previous);
        }
    }

    @Test
    void deepLearningTypesMapToTheirLibraryCounterparts() {
        assertEquals(LossFunctions.LossFunction.MSE, LossFunctionType.MSE.getLossFunction());
        assertNull(LossFunctionType.NONE.getLossFunction());
        // Every type except NONE must map to a library loss function with the same name.
        for (LossFunctionType type : LossFunctionType.values()) {
            if (type != LossFunctionType.NONE) {
                assertEquals(type.name(), type.getLossFunction().name());
            }
        }
        assertTrue(ReconstructionType.GAUSSIAN.getDistribution() instanceof GaussianReconstructionDistribution);
        assertNull(ReconstructionType.NONE.getDistribution());
    }
}
