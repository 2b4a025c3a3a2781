/*
 * Exercises the RPCA anomaly pipeline end to end on a synthetic hourly series with a 24-hour
 * season. Three weeks of history train an OutlierDetector, and a two-day query with one injected
 * spike and one injected drop must come back as exactly one upper and one lower anomaly. Further
 * tests cover smoothing and windowing of the history, layouts without a season, parameter checks,
 * the raw RPCA split, the Dickey-Fuller stationarity check, the count and time model wrappers with
 * their UEBA variants, monthly stats retention and count encoding. TRAIN is static and shared, so
 * tests that change values work on a copy.
 */
package zml.lib.anomalydetection.rpca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import zml.lib.anomalydetection.rpca.generic.AugmentedDickeyFuller;
import zml.lib.anomalydetection.rpca.generic.OutlierDetector;
import zml.lib.anomalydetection.rpca.generic.RPCA;
import zml.lib.anomalydetection.rpca.generic.RPCAParameters;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.ueba.model.Stats;
import zml.lib.ueba.model.UEBARpcaCountModel;
import zml.lib.ueba.model.UEBARpcaTimeModel;
import zml.lib.ueba.utils.TimeEncoder;
import zml.lib.utils.common.DifferencingFlag;

class RPCATest {

    /** Hourly counts with a daily season: 20 + 10 sin(2 pi t / 24), rounded. */
    static List<Double> hourly(int from, int to) {
        // Values run from 10 to 30 and repeat every 24 indices, so any range continues the same
        // curve; for example t = 6 gives round(20 + 10 * sin(pi/2)) = 30, and Math.round makes
        // every value a whole number.
        return IntStream.range(from, to).mapToObj(t -> (double) Math.round(20 + 10 * Math.sin(2 * Math.PI * t / 24)))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Three weeks, 504 points, shared by every test in the class.
     */
    static final List<Double> TRAIN = hourly(0, 24 * 21);

    /** Two more days with a spike at 10 (season value 25) and a drop at 30 (season value 30). */
    static List<Double> query() {
        // Query index i is t = 504 + i: index 10 is t = 514, hour 10, where sin(5pi/6) = 0.5, and
        // index 30 is t = 534, hour 6, where sin = 1.
        List<Double> query = hourly(24 * 21, 24 * 23);
        query.set(10, 100.0);
        query.set(30, 0.0);
        return query;
    }

    static RPCAParameters parameters(boolean smoothen, int leastSeason, int window) throws ParameterException {
        // Only smoothing, least season and window vary between tests; the other flags, the 10 and
        // the trailing zeros stay fixed.
        return new RPCAParameters(true, false, false, false, false, false, smoothen, true, 10, leastSeason, window, 0, 0, 0, 0, 0);
    }

    @Test
    void outlierDetectorFindsTheInjectedSpikeAndDrop() throws Exception {
        // The 504 training points come first and anomaly indices count from the start of the
        // query, so 10 and 30 are the injected points.
        OutlierDetector detector = new OutlierDetector().detectOutlier(TRAIN, query(), parameters(false, 24, 0));
        assertEquals(Arrays.asList(10, 30), detector.getAnomalies());
        assertEquals(Collections.singleton(10), detector.getUpperAnomalies().keySet());
        assertEquals(Collections.singleton(30), detector.getLowerAnomalies().keySet());
        assertEquals(100.0, detector.getUpperAnomalies().get(10).get("Actual"), 0);
        // A tolerance of 2 lets the fitted expectation differ from the exact season value 25.
        assertEquals(25.0, detector.getUpperAnomalies().get(10).get("Expected"), 2);
        assertEquals(0.0, detector.getLowerAnomalies().get(30).get("Actual"), 0);
        assertEquals(30.0, detector.getLowerAnomalies().get(30).get("Expected"), 2);
        // The collector seeds a TreeSet with the lower keys and adds the upper keys, so the
        // explanation keys must equal their union, {10, 30}.
        assertEquals(detector.getExplanation().keySet(), detector.getUpperAnomalies().keySet().stream()
                .collect(Collectors.toCollection(() -> new java.util.TreeSet<>(detector.getLowerAnomalies().keySet()))));
        assertFalse(detector.isDifferenced());

        // L + S + E gives back the series, cell by cell in column-major order.
        double[][] low = detector.getLowRankMatrix(), sparse = detector.getSparseMatrix(), error = detector.getErrorMatrix();
        List<Double> series = new ArrayList<>(TRAIN);
        series.addAll(query());
        for (int index = 0; index < series.size(); index++) {
            // With 24 rows, index 514 (query index 10) lands in row 514 % 24 = 10, column 514 / 24
            // = 21.
            int row = index % 24, column = index / 24;
            assertEquals(series.get(index), low[row][column] + sparse[row][column] + error[row][column], 1e-6);
        }
    }

    @Test
    void trainSmoothensAndWindowsTheHistory() throws Exception {
        List<Double> train = new ArrayList<>(TRAIN);
        // Index 100 is hour 4 of day 4, before hour 168, where the 14-day window of the kept
        // history begins.
        train.set(100, 90.0);
        OutlierDetector detector = new OutlierDetector();
        List<Double> smoothed = detector.train(train, parameters(true, 24, 24 * 14));
        // The anomaly is reported by its index in the full input, even though the window later
        // cuts that part away.
        assertEquals(Collections.singletonList(100), detector.getAnomalies());
        assertEquals(24 * 14, smoothed.size());
        // The spike at 100 is gone from the kept history, which starts 7 days in.
        assertTrue(smoothed.stream().allMatch(value -> value <= 31));
        // Without smoothing the window trims the returned list, not the caller's.
        List<Double> unsmoothed = new ArrayList<>(TRAIN);
        assertEquals(24 * 14, detector.train(unsmoothed, parameters(false, 24, 24 * 14)).size());
        assertEquals(24 * 21, unsmoothed.size());

        // query returns history and query together, 504 + 48 = 552 points; with smoothing on, the
        // spike at 514 comes back near its season value 25.
        List<Double> retained = new OutlierDetector().query(TRAIN, query(), parameters(true, 24, 0));
        assertEquals(24 * 23, retained.size());
        assertEquals(25.0, retained.get(24 * 21 + 10), 2);
    }

    @Test
    void outlierDetectorAcceptsAnyListAndASeasonlessLayout() throws Exception {
        List<Double> rising = Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 40.0, 13.0);
        OutlierDetector detector = new OutlierDetector();
        // This overload takes every setting positionally instead of an RPCAParameters, and here it
        // returns a list equal to its input.
        assertEquals(rising, detector.detectOutlier(rising, false, false, false, false, false, false, 0, 13, 2, -1, 0, 0, 0, 0));
        assertTrue(detector.getAnomalies().contains(11));
        // 13 is prime: laid out as 2 x 7 over 14 cells.
        assertEquals(2, detector.getLowRankMatrix().length);
        // Expected values cover only the 13 real points, not the padded fourteenth cell.
        assertEquals(13, detector.getExpectedValues().length);
        // Six points are too few for any season, so least season 0 falls back to a 2 x 3 layout.
        detector.detectOutlier(new ArrayList<>(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0, 6.0)), false, false, false, false, false, false, 0, 6, 2, 0, 0, 0, 0, 0);
        assertEquals(2, detector.getLowRankMatrix().length);
        assertEquals(3, detector.getLowRankMatrix()[0].length);
    }

    @Test
    void outlierDetectorRejectsBadRequests() throws Exception {
        OutlierDetector detector = new OutlierDetector();
        // A three-point series is rejected as bad input data, not as a parameter error.
        assertThrows(InputDataException.class, () -> detector.detectOutlier(Arrays.asList(1.0, 2.0, 3.0), parameters(false, -1, 0)));
        // An empty query is rejected even with a full history behind it.
        assertThrows(InputDataException.class, () -> detector.query(TRAIN, new ArrayList<>(), parameters(false, -1, 0)));
        // Non-zero values in both the fourteenth and fifteenth positions are refused together, and
        // the message names filterLowerAnomaliesBelow.
        ZMLException bothFilters = assertThrows(ZMLException.class, () -> detector.detectOutlier(TRAIN, query(),
                new RPCAParameters(false, false, false, false, false, false, false, false, 10, 24, 0, 0, 0, 0.1, 0.2, 0)));
        assertTrue(bothFilters.getMessage().contains("filterLowerAnomaliesBelow"));
        // Setting the third and fourth flags together is refused as well.
        assertThrows(ZMLException.class, () -> detector.detectOutlier(TRAIN, query(),
                new RPCAParameters(false, false, true, true, false, false, false, false, 10, 24, 0, 0, 0, 0, 0, 0)));
        // Asking for 10 query points from a 6-point series must fail.
        RPCAParameters tooMany = parameters(false, -1, 0);
        tooMany.setQueryPoints(10);
        assertThrows(ZMLException.class, () -> detector.detectOutlier(hourly(0, 6), tooMany));
        // The RPCAParameters constructor refuses least season 0, unlike the positional overload
        // above.
        assertThrows(ParameterException.class, () -> parameters(false, 0, 0));
    }

    @Test
    void filterDropsSmallDeviations() throws Exception {
        // One query day: index 10 (t = 514, season 25) is raised to 28, and index 12 (t = 516,
        // sin(pi) = 0, season 20) jumps to 100.
        List<Double> query = hourly(24 * 21, 24 * 22);
        query.set(10, 28.0);
        query.set(12, 100.0);
        // With 0.5 in the fourteenth position, the small rise at 10 (28 against 25) is filtered
        // out and only the spike at 12 stays.
        OutlierDetector detector = new OutlierDetector().detectOutlier(TRAIN, query,
                new RPCAParameters(false, false, false, false, false, false, false, false, 10, 24, 0, 0, 0, 0.5, 0, 0));
        assertEquals(Collections.singletonList(12), detector.getAnomalies());
    }

    @Test
    void decompositionAddsUpAndIsolatesTheSpike() throws Exception {
        // Row r holds (r + 1) times the pattern 1, 2, 1, 2, 1, so every column is a multiple of
        // 1..6 and the matrix has rank one.
        double[][] matrix = new double[6][5];
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 5; column++) {
                matrix[row][column] = (row + 1) * (column % 2 == 0 ? 1 : 2);
            }
        }
        // Cell (2, 3) has base value 3 * 2 = 6 and becomes 46.
        matrix[2][3] += 40;
        RPCA rpca = new RPCA(matrix, 1.0, 1.4 / Math.sqrt(6));
        // Whatever split the solver picks, the three parts must add back to the input to within
        // 1e-9.
        RealMatrix sum = rpca.getLowRankMatrix().add(rpca.getSparseMatrix()).add(rpca.getErrorMatrix());
        for (int row = 0; row < 6; row++) {
            assertArrayEquals(matrix[row], sum.getRow(row), 1e-9);
        }
        double[][] sparse = rpca.getSparseMatrix().getData();
        for (int row = 0; row < 6; row++) {
            for (int column = 0; column < 5; column++) {
                // Only the spiked cell may hold a sparse entry above 1 in magnitude; the message
                // names the failing cell.
                assertEquals(row == 2 && column == 3, Math.abs(sparse[row][column]) > 1, row + "," + column);
            }
        }
        assertTrue(rpca.iterations() > 0);

        // An all-zero input leaves both the low-rank and the sparse part at zero.
        RPCA zero = new RPCA(new double[3][3], 1.0, 1.0);
        assertEquals(0.0, zero.getLowRankMatrix().getFrobeniusNorm() + zero.getSparseMatrix().getFrobeniusNorm(), 0);
    }

    @Test
    void dickeyFullerTellsRandomWalkFromNoise() {
        // Seed 3 makes the draws repeatable; noise and walk take turns drawing from the same
        // generator.
        Random random = new Random(3);
        double[] noise = new double[200];
        double[] walk = new double[200];
        for (int index = 0; index < 200; index++) {
            noise[index] = random.nextGaussian();
            // walk[i] = walk[i-1] + N(0, 1) is a random walk, the usual non-stationary case, while
            // noise is stationary.
            walk[index] = (index == 0 ? 0 : walk[index - 1]) + random.nextGaussian();
        }
        AugmentedDickeyFuller walkTest = new AugmentedDickeyFuller(walk);
        walkTest.AugmentedDickeyFullerTest();
        assertTrue(walkTest.isNeedsDiff());
        // The differenced series starts with a padded 0 so it keeps all 200 positions, and entry i
        // holds walk[i] - walk[i-1].
        assertEquals(0.0, walkTest.getZeroPaddedDiff()[0], 0);
        assertEquals(walk[5] - walk[4], walkTest.getZeroPaddedDiff()[5], 1e-12);
        AugmentedDickeyFuller noiseTest = new AugmentedDickeyFuller(noise);
        noiseTest.AugmentedDickeyFullerTest();
        assertFalse(noiseTest.isNeedsDiff());
        // For a four-point series the check reports that no differencing is needed.
        AugmentedDickeyFuller shortTest = new AugmentedDickeyFuller(new double[] {1, 3, 2, 5});
        shortTest.AugmentedDickeyFullerTest();
        assertFalse(shortTest.isNeedsDiff());
    }

    @Test
    void countAndTimeModelsReportTheInjectedAnomalies() throws Exception {
        // The same history and season 24 as the detector tests, run through the count model with
        // no differencing.
        RPCACountModel counts = new RPCACountModel(TRAIN, DifferencingFlag.NO_DIFFERENCING, 0, 0, 24, 0);
        RPCAResult result = counts.query(query());
        assertEquals(Arrays.asList(10, 30), result.getAnomalies());
        assertEquals(24 * 21, result.getNoOfTrainingData());
        double expected = result.getHigherAnomalies().get(10).get("Expected");
        // Count expectations are whole numbers: the value equals its own rounding.
        assertEquals(Math.rint(expected), expected, 0);
        // getExpectedValue indexes the whole kept series, so query index 10 is 504 + 10 = 514, and
        // it agrees with the reported value to within 1.
        assertEquals(expected, counts.getExpectedValue(24 * 21 + 10), 1);
        assertEquals(30.0, result.getLowerAnomalies().get(30).get("Expected"), 2);
        // The queried points are kept, with the anomalies smoothened.
        assertEquals(24 * 23, counts.getDataSize());

        RPCATimeModel times = new RPCATimeModel(new ArrayList<>(), DifferencingFlag.DIFFERENCE_IF_NECESSARY, 0, 24 * 14, 0, 0);
        // With no history, a query finds nothing and getExpectedValue gives -1.
        assertTrue(times.query(query()).getAnomalies().isEmpty());
        assertEquals(-1, times.getExpectedValue(0), 0);
        // 504 points go in, but only 336 are kept, the 24 * 14 passed as the second number.
        times.update(TRAIN);
        assertEquals(24 * 14, times.getDataSize());
        // Against the learned season, 200 at query index 1 is flagged as a higher anomaly.
        assertTrue(times.query(Arrays.asList(25.0, 200.0)).getHigherAnomalies().containsKey(1));
        // A null differencing flag is a parameter error.
        assertThrows(ParameterException.class, () -> new RPCATimeModel(TRAIN, null, 0, 0, 0, 0));
    }

    @Test
    void uebaRpcaModelsReadTheirParameters() throws Exception {
        // The JSON keys set a 720-hour window, a 0.1 filter and a 24-row layout.
        JSONObject params = new JSONObject().put("WINDOW", 24 * 30).put("FILTER_BELOW", 0.1).put("N_ROWS", 24);
        UEBARpcaCountModel counts = new UEBARpcaCountModel(TRAIN, params);
        assertEquals(Arrays.asList(10, 30), counts.query(query(), params).getAnomalies());

        // The time model takes a second one-week series beside the main one, and a second series
        // for each query.
        UEBARpcaTimeModel times = new UEBARpcaTimeModel(TRAIN, hourly(0, 24 * 7), null, params);
        Map<String, RPCAResult> results = times.query(query(), hourly(0, 24), null, params);
        assertEquals(Arrays.asList(10, 30), results.get("WEEKDAY").getAnomalies());
        assertTrue(results.get("WEEKEND").getAnomalies().isEmpty());
        // After the query, 552 points are kept on the main series and 168 + 24 = 192 on the
        // second, 744 in all.
        assertEquals(24 * 23 + 24 * 8, times.getDataSize());
        // With no second series, there is no weekend model.
        assertNull(new UEBARpcaTimeModel(TRAIN, null, null, params).getRpcaWeekendModel());
    }

    @Test
    void statsKeepTheLastFourMonthsAcrossASkippedMonth() {
        // March through June spans four calendar months, so January and February drop out even
        // though April has no entry.
        Stats stats = new Stats(0);
        for (int month : new int[] {1, 2, 3, 5, 6}) {
            stats.addDailyEntry(LocalDateTime.of(2024, month, 1, 9, 0));
        }
        assertEquals(Set.of(3, 5, 6), stats.getMonthVsIsDayIndexArray().keySet());
    }

    @Test
    void countEncodingKeepsLargeCountsFinite() {
        JSONObject params = new JSONObject().put("TIME_FIELD", "time").put("ZONE_ID", "UTC")
                .put("AGGREGATION_INTERVAL", 60).put("AGGREGATION_FIELD", "bytes");
        // 2024-01-07 01:00 and 03:00 UTC.
        JSONArray events = new JSONArray().put(new JSONObject().put("time", 1704589200000L).put("bytes", 12345678))
                .put(new JSONObject().put("time", 1704596400000L).put("bytes", 5));
        // The test reads DATA positionally and relies on the map giving buckets in time order, one
        // 60-minute bucket per event.
        List<Double> values = new ArrayList<>(TimeEncoder.encodeCount(events, params).get("DATA").values());
        assertEquals(12345678.0, values.get(0), 0.01);
        // Within 0.01 of the raw count yet strictly greater, so the encoding adds a small positive
        // amount and stays finite.
        assertTrue(values.get(0) > 12345678.0);
        assertEquals(5.0, values.get(1), 0.01);
    }
}
