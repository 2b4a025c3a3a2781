/*
 * Unit tests for BasicStatistics and its read-only wrapper, PercentileSketch,
 * AnomalyThresholdEvaluator, ConceptDriftTracker and RefineTimeSeries. Each test feeds small
 * hand-picked arrays whose expected results can be worked by hand. The tests also check which
 * exception type is thrown for empty input or out-of-range parameters.
 */
package zml.lib.statistics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.anomaly.AnomalyThresholdEvaluator;
import zml.lib.utils.anomaly.AnomalyThresholdEvaluator.ThresholdMethod;
import zml.lib.utils.anomaly.ConceptDriftTracker;
import zml.lib.utils.timeseries.RefineTimeSeries;

class StatisticsTest {

    @Test
    void basicStatisticsTracksMomentsAndThresholds() throws Exception {
        BasicStatistics statistics = new BasicStatistics(new double[] {2, 4, 4, 4});
        // The combined data is 2, 4, 4, 4, 5, 5, 7, 9, with sum 40 and mean 5. The squared
        // deviations 9, 1, 1, 1, 0, 0, 4 and 16 sum to 32. That gives a sample variance of 32/7
        // and a population variance of 32/8 = 4.
        statistics.updateStatistics(new double[] {5, 5, 7, 9});
        assertEquals(5.0, statistics.getMean(), 1e-12);
        assertEquals(32.0 / 7, statistics.getVariance(), 1e-12);
        assertEquals(4.0, statistics.getPopulationVariance(), 1e-12);
        // The band is the mean plus k sample standard deviations: 5 + 2 * 2.138, which is about
        // 9.276.
        assertEquals(5 + 2 * Math.sqrt(32.0 / 7), statistics.getUpperThreshold(2), 1e-12);
        // In sorted order the fourth of the eight values is 4, so the 50th percentile is the lower
        // middle value. The deep copy must give the same answer.
        assertEquals(4.0, statistics.getPercentile(50), 0);
        assertEquals(4.0, statistics.deepCopy().getPercentile(50), 0);
        // Z-scores divide by the sample standard deviation, so the mean maps to 0 and the mean
        // plus one deviation maps to 1.
        assertArrayEquals(new double[] {0, 1}, statistics.zScoreNormalization(new double[] {5, 5 + Math.sqrt(32.0 / 7)}), 1e-12);
        assertEquals(0.5, BasicStatistics.getContextualSignificance(new double[] {1, 2, 3, 2}), 1e-12);
    }

    @Test
    void zeroVarianceBandFollowsTheMagnitudeOfTheMean() throws Exception {
        // With zero variance the band still has a width of 15 at k = 3. For -200 the band has the
        // same width, so it follows the size of the mean and not its sign.
        BasicStatistics positive = new BasicStatistics(new double[] {200, 200});
        assertEquals(215.0, positive.getUpperThreshold(3), 1e-12);
        assertEquals(185.0, positive.getLowerThreshold(3), 1e-12);
        BasicStatistics negative = new BasicStatistics(new double[] {-200, -200});
        assertEquals(-185.0, negative.getUpperThreshold(3), 1e-12);
        assertEquals(-215.0, negative.getLowerThreshold(3), 1e-12);
    }

    @Test
    void meanCenteredSignalNormalizesInPlace() throws Exception {
        BasicStatistics statistics = new BasicStatistics(new double[] {1, 2, 3, 4, 5});
        // The call overwrites this array. The mean is 3 and the sample variance of 1..5 is 10/4 =
        // 2.5, so each value becomes (x - 3) / sqrt(2.5).
        double[] signal = {1, 2, 3, 4, 5};
        statistics.meanCenteredSignal(signal);
        double unit = 1 / Math.sqrt(2.5);
        assertArrayEquals(new double[] {-2 * unit, -unit, 0, unit, 2 * unit}, signal, 1e-12);
    }

    @Test
    void readOnlyStatisticsRefuseUpdates() throws Exception {
        // Reads pass through to the wrapped statistics (the mean of 1 and 3 is 2), while both
        // update overloads throw.
        BasicStatistics statistics = new UnmodifiableBasicStatistics(new BasicStatistics(new double[] {1, 3}));
        assertEquals(2.0, statistics.getMean(), 0);
        assertThrows(UnsupportedOperationException.class, () -> statistics.updateStatistics(4));
        assertThrows(UnsupportedOperationException.class, () -> statistics.updateStatistics(new double[] {4}));
    }

    @Test
    void statisticsRejectEmptyInput() {
        assertThrows(InputDataException.class, () -> new BasicStatistics(new double[0]));
        // Null input is rejected with the same exception type as an empty array.
        assertThrows(InputDataException.class, () -> new BasicStatistics(null));
    }

    @Test
    void percentileSketchGivesNearestLowerRank() throws Exception {
        PercentileSketch sketch = new PercentileSketch(10);
        for (int value = 1; value <= 5; value++) {
            sketch.add(value);
        }
        // With the values 1..5 the quantiles take the nearest lower rank: 0.5 gives 3, 1.0 gives
        // 5, and the 10th percentile gives 1. A quantile of 0, a percentile of 100 and an empty
        // sketch are all rejected.
        assertEquals(3.0, sketch.getQuantile(0.5), 0);
        assertEquals(5.0, sketch.getQuantile(1.0), 0);
        assertEquals(1.0, sketch.getPercentile(10), 0);
        assertThrows(ParameterException.class, () -> sketch.getQuantile(0));
        assertThrows(ParameterException.class, () -> sketch.getPercentile(100));
        assertThrows(ParameterException.class, () -> new PercentileSketch().getQuantile(0.5));
    }

    @Test
    void thresholdEvaluatorFlagsScoresAboveEachKindOfThreshold() throws Exception {
        double[] history = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        double[] scores = {5, 9.5, 11, 20};
        // With a manual threshold of 11, only 20 is flagged, which shows a score equal to the
        // threshold does not count.
        assertEquals(Arrays.asList(false, false, false, true),
                new AnomalyThresholdEvaluator(history, ThresholdMethod.MANUAL, 11).detectAnomalies(scores));
        // Contamination 0.2 takes the 80th percentile, 8.
        assertEquals(Arrays.asList(false, true, true, true),
                new AnomalyThresholdEvaluator(history, ThresholdMethod.CONTAMINATION, 0.2).detectAnomalies(scores));
        AnomalyThresholdEvaluator stddev = new AnomalyThresholdEvaluator(history, ThresholdMethod.STDDEV, 1);
        // 5.5 + 3.03 = 8.53
        assertEquals(Arrays.asList(false, true, true, true), stddev.detectAnomalies(scores));
        // Adding 100 lifts the mean to 155/11, about 14.1, and widens the deviation, so the
        // threshold moves above 20 and no score is flagged.
        stddev.update(new double[] {100});
        assertEquals(Arrays.asList(false, false, false, false), stddev.detectAnomalies(scores));
    }

    @Test
    void thresholdEvaluatorRejectsBadParametersAndEmptyData() {
        double[] history = {1, 2, 3};
        // Contamination must lie strictly between 0 and 1, and a zero stddev multiplier is
        // refused.
        assertThrows(ParameterException.class, () -> new AnomalyThresholdEvaluator(history, ThresholdMethod.CONTAMINATION, 0));
        assertThrows(ParameterException.class, () -> new AnomalyThresholdEvaluator(history, ThresholdMethod.CONTAMINATION, 1));
        assertThrows(ParameterException.class, () -> new AnomalyThresholdEvaluator(history, ThresholdMethod.STDDEV, 0));
        assertThrows(InputDataException.class, () -> new AnomalyThresholdEvaluator(new double[0], ThresholdMethod.MANUAL, 1));
    }

    @Test
    void conceptDriftNeedsMostOfTheWindowAnomalous() {
        ConceptDriftTracker tracker = new ConceptDriftTracker(4, 0.5);
        // Two entries listed for a batch of four make half the window anomalous, which is not
        // enough for drift.
        tracker.update(Arrays.asList(0, 2), 4);
        assertFalse(tracker.isDriftIdentified());
        // The newest four now hold three anomalous entries, so drift is reported.
        tracker.update(Arrays.asList(true, true, true, false));
        assertTrue(tracker.isDriftIdentified());
        // The window keeps the newest four only.
        tracker.update(Collections.nCopies(3, false));
        // After three more false entries, all of the newest four are non-anomalous.
        assertFalse(tracker.isDriftIdentified());
        // Restarting clears the tracked window, so no drift is reported.
        tracker.restartConceptDriftTracking();
        assertFalse(tracker.isDriftIdentified());
    }

    @Test
    void refineTimeSeriesFillsGapsAndSmoothensAnomalies() throws Exception {
        // The timestamps step by 60 with 120 missing, so 8 lines become 9 points.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList("0,5", "60,5", "180,5", "240,5", "300,5", "360,5", "420,5", "480,5"));
        RefineTimeSeries refined = new RefineTimeSeries(lines);
        // The missing 120 instant is filled in.
        assertArrayEquals(new long[] {0, 60, 120, 180, 240, 300, 360, 420, 480}, refined.getTime());
        assertEquals(9, refined.getSeries().length);

        // The 50 at index 9 sits among ten 2s, and the list is changed in place so that the spike
        // becomes 2.
        ArrayList<Double> spike = new ArrayList<>(Arrays.asList(2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 2.0, 50.0, 2.0));
        new RefineTimeSeries().smoothenAnomalies(spike);
        assertEquals(2.0, spike.get(9), 0);

        // A constant negative series must come back unchanged.
        ArrayList<Double> negative = new ArrayList<>(Collections.nCopies(8, -5.0));
        new RefineTimeSeries().smoothenAnomalies(negative);
        assertEquals(Collections.nCopies(8, -5.0), negative);
    }
}
