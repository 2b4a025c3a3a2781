/*
 * Drives EMAModel through its builder with UTC timestamps in the "yyyy-MM-dd HH:mm" format, and
 * checks query results, the per-bin thresholds and the arguments it refuses. Most tests train on a
 * few days of hourly points and then query a later day. The asserted numbers follow from a fold
 * weight of 0.4 for each new bin value, which the test on hourly sums makes visible. Further tests
 * cover the per-user universal model, SimpleEMAModel, the CSV logger and UEBAEmaModel built from
 * JSON parameters.
 */
package zml.lib.anomalydetection.ema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.ueba.model.UEBAEmaModel;

class EMAModelTest {

    static final String PATTERN = "yyyy-MM-dd HH:mm";
    /**
     * Epoch milliseconds at midnight UTC on the first day of the month that the string timestamps
     * use, so numeric and string inputs line up.
     */
    static final long JAN_1 = 1704067200000L;
    static final long HOUR = 3600_000L;

    /**
     * Builds one input line matching PATTERN, e.g. at(4, 5, 0, 100) gives "2024-01-04
     * 05:00,100.0"; the value prints through %s, so it always carries a decimal part.
     */
    static String at(int day, int hour, int minute, double value) {
        return String.format("2024-01-%02d %02d:%02d,%s", day, hour, minute, value);
    }

    /**
     * Configures one frame and closes it with addTimeframe; tests can chain another aggregation
     * and addTimeframe to add a second frame with the same period and interval.
     */
    static EMAModelBuilder builder(PeriodType periodType, int interval, AggregationType type, ModelFlag flag) throws Exception {
        return EMAModel.builder().setZoneId(ZoneOffset.UTC).setTimestampPattern(PATTERN).setNoOfStds(3)
                .setModelFlag(flag).addAggregationInterval(interval).addPeriodType(periodType)
                .addAggregationType(type).addTimeframe();
    }

    @Test
    void updateLaterFrameReportsTheSpikeAndTheDrop() throws Exception {
        List<String> training = new ArrayList<>();
        // Days 1 and 3 give 10 and day 2 gives 12, so every hourly bin folds 10, 12, 10: 10, then
        // 0.4*12 + 0.6*10 = 10.8, then 0.4*10 + 0.6*10.8 = 10.48.
        for (int day = 1; day <= 3; day++) {
            for (int hour = 0; hour < 24; hour++) {
                training.add(at(day, hour, 0, day % 2 == 1 ? 10 : 12));
            }
        }
        EMAModel model = builder(PeriodType.INTERVAL, 60, AggregationType.SUM, ModelFlag.UPDATE_LATER)
                .addAllResultOptions().setTrainingPoints(training).build();
        List<String> query = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            query.add(at(4, hour, 0, hour == 5 ? 100 : hour == 8 ? 1 : 11));
        }
        // The query runs on past day 4 into day 5, so points follow the day-4 bins that hold the
        // asserted spike and drop.
        for (int hour = 0; hour < 10; hour++) {
            query.add(at(5, hour, 0, 11));
        }
        EMAResult result = model.query(query);
        EMATimeFrameID frame = new EMATimeFrameID(PeriodType.INTERVAL, 60, AggregationType.SUM);

        List<Map<String, String>> upper = result.getUpperAnomaliesOfTimeFrame(frame);
        assertEquals(1, upper.size());
        assertEquals("04/01/2024 05:00:00 to 04/01/2024 06:00:00", upper.get(0).get("INTERVAL"));
        assertEquals("100.0", upper.get(0).get("ACTUAL"));
        assertEquals("1.0", upper.get(0).get("SCORE"));
        // Hour 5 is reported as interval 6, so the index counts from 1.
        assertEquals("Interval 6", upper.get(0).get("INDEX"));

        // Bin 8 saw 10, 12, 10: average 10.48, variance 0.262656.
        double expected = 10.48;
        // 10.48 - 3 * 0.5125 is about 8.94, well above the actual value of 1.
        double lowerThreshold = expected - 3 * Math.sqrt(0.262656);
        List<Map<String, String>> lower = result.getLowerAnomaliesOfTimeFrame(frame);
        assertEquals(1, lower.size());
        assertEquals("04/01/2024 08:00:00 to 04/01/2024 09:00:00", lower.get(0).get("INTERVAL"));
        assertEquals("1.0", lower.get(0).get("ACTUAL"));
        assertEquals(expected, Double.parseDouble(lower.get(0).get("EXPECTED_VALUE")), 1e-9);
        assertEquals(lowerThreshold, Double.parseDouble(lower.get(0).get("LOWER_THRESHOLD")), 1e-9);
        // The lower score is the shortfall relative to the threshold: (8.94 - 1) / 8.94 is about
        // 0.89.
        assertEquals((lowerThreshold - 1) / lowerThreshold, Double.parseDouble(lower.get(0).get("SCORE")), 1e-9);

        Map<String, double[]> thresholds = model.getThresholds(PeriodType.INTERVAL, 60);
        assertEquals(24, thresholds.get("AVERAGE").length);
        // The query also updates the model: bin 8 now holds 0.4*1 + 0.6*10.48 = 6.688.
        assertEquals(0.4 * 1 + 0.6 * expected, thresholds.get("AVERAGE")[8], 1e-9);
    }

    @Test
    void meanFrameComparesTheMeanOfTheInterval() throws Exception {
        List<String> training = new ArrayList<>();
        for (int day = 1; day <= 3; day++) {
            for (int hour = 0; hour < 24; hour++) {
                for (int minute : new int[] {0, 20, 40}) {
                    training.add(at(day, hour, minute, 10));
                }
            }
        }
        EMAModel model = builder(PeriodType.INTERVAL, 60, AggregationType.MEAN, ModelFlag.UPDATE_IMMEDIATELY)
                .setTrainingPoints(training).build();
        // The mean of hour 0 is (10 + 10 + 40) / 3 = 20. Training held only 10s, so the threshold
        // asserted below is 10.0, with no spread added.
        EMAResult result = model.query(Arrays.asList(at(4, 0, 0, 10), at(4, 0, 20, 10), at(4, 0, 40, 40)));
        List<Map<String, String>> upper = result.getUpperAnomaliesOfTimeFrame(new EMATimeFrameID(PeriodType.INTERVAL, 60, AggregationType.MEAN));
        assertEquals(1, upper.size());
        assertEquals("20.0", upper.get(0).get("ACTUAL"));
        assertEquals("10.0", upper.get(0).get("UPPER_THRESHOLD"));
        assertEquals("04/01/2024 00:00:00 to 04/01/2024 01:00:00", upper.get(0).get("INTERVAL"));
    }

    @Test
    void minAndMaxFramesFoldTheExtremes() throws Exception {
        EMAModel model = builder(PeriodType.INTERVAL, 60, AggregationType.MAX, ModelFlag.UPDATE_LATER)
                .addAggregationType(AggregationType.MIN).addTimeframe()
                .setTrainingPoints(Arrays.asList(at(1, 9, 0, 5), at(1, 9, 20, 9), at(1, 9, 40, 7), at(2, 9, 0, 1))).build();
        // Hour 9 of day 1 held 5, 9 and 7, giving a max of 9 and a min of 5. The single day-2
        // point leaves both averages unchanged, so its bin has not been folded yet.
        assertEquals(9.0, model.getThresholds(PeriodType.INTERVAL, 60, AggregationType.MAX).get("AVERAGE")[9], 0);
        assertEquals(5.0, model.getThresholds(PeriodType.INTERVAL, 60, AggregationType.MIN).get("AVERAGE")[9], 0);
    }

    @Test
    void gapFillingLeavesTheCurrentPointsIntervalAlone() throws Exception {
        EMAModel model = builder(PeriodType.INTERVAL, 60, AggregationType.MIN, ModelFlag.UPDATE_LATER)
                .setTrainingPoints(Arrays.asList(at(1, 9, 10, 10), at(1, 11, 55, 10), at(2, 9, 10, 10), at(2, 11, 0, 10))).build();
        // Hour 10 had no data and folds as 0; hour 11 holds only its own points.
        double[] average = model.getThresholds(PeriodType.INTERVAL, 60, AggregationType.MIN).get("AVERAGE");
        assertEquals(0.0, average[10], 0);
        assertEquals(10.0, average[11], 0);
        // The query repeats the training pattern and then skips a day; no MIN lower anomaly is
        // expected.
        EMAResult result = model.query(Arrays.asList(at(3, 9, 10, 10), at(3, 11, 55, 10), at(4, 11, 0, 10)));
        assertTrue(result.getLowerAnomaliesOfTimeFrame(new EMATimeFrameID(PeriodType.INTERVAL, 60, AggregationType.MIN)).isEmpty());
    }

    @Test
    void updateImmediatelyFrameClosesTheBinAtTheNextInterval() throws Exception {
        EMAModel model = builder(PeriodType.NON_SEASONAL, 60, AggregationType.SUM, ModelFlag.UPDATE_IMMEDIATELY).build();
        // A single-bin frame is always updated later.
        assertTrue(model.getModels(PeriodType.NON_SEASONAL, 60).get(0) instanceof ExponentialMovingAverage);

        EMAModel hourly = builder(PeriodType.INTERVAL, 60, AggregationType.SUM, ModelFlag.UPDATE_IMMEDIATELY)
                .addResultOption(EMAResultOption.ACTUAL_VALUE).build();
        // Each day hour 9 sums to 4 + 4 = 8 and hour 10 sums to 1, so the later query's hour-9
        // total of 1 falls far below the learned sum.
        for (int day = 1; day <= 3; day++) {
            hourly.update(Arrays.asList(at(day, 9, 0, 4), at(day, 9, 30, 4), at(day, 10, 0, 1)));
        }
        // A drop in hour 9 shows when hour 10 begins.
        EMAResult result = hourly.query(Arrays.asList(at(4, 9, 0, 1), at(4, 10, 0, 1)));
        List<Map<String, String>> lower = result.getLowerAnomaliesOfTimeFrame(new EMATimeFrameID(PeriodType.INTERVAL, 60));
        assertEquals(1, lower.size());
        assertEquals("1.0", lower.get(0).get("ACTUAL"));
        assertEquals("04/01/2024 09:00:00 to 04/01/2024 10:00:00", lower.get(0).get("INTERVAL"));
    }

    @Test
    void pointInTheOpenUpdateImmediatelyIntervalMayComeLate() throws Exception {
        EMAModel model = EMAModel.builder().setZoneId(ZoneOffset.UTC).setTimestampPattern(PATTERN)
                .addAggregationInterval(60).addTimeframe()
                .setModelFlag(ModelFlag.UPDATE_LATER).addAggregationInterval(15).addTimeframe().build();
        // The 10:10 point arrives after 10:20 and is still accepted. Only the day-1 point below is
        // refused, by both update and query.
        model.update(at(2, 10, 20, 1));
        model.update(at(2, 10, 10, 1));
        // A whole day earlier in the same slot is still going back in time.
        assertThrows(InputDataException.class, () -> model.update(at(1, 10, 40, 1)));
        assertThrows(InputDataException.class, () -> model.query(at(1, 10, 40, 1)));
    }

    @Test
    void pointsGoingBackInTimeAreRejected() throws Exception {
        EMAModel model = builder(PeriodType.INTERVAL, 60, AggregationType.SUM, ModelFlag.UPDATE_LATER).build();
        model.update(Arrays.asList(at(1, 10, 0, 1), at(2, 10, 0, 1)));
        // Day 1 10:30 comes after a day-2 point, so it is rejected even though its hour was
        // already seen.
        assertThrows(InputDataException.class, () -> model.update(at(1, 10, 30, 1)));
    }

    @Test
    void firstCallOfEachInputFormSeedsTheClock() {
        // The timeout makes the test fail instead of hang if seeding the clock never ends.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            EMAModel timestamps = EMAModel.builder().setZoneId(ZoneOffset.UTC).addAggregationInterval(60).addTimeframe().build();
            EMAResult result = timestamps.query(new long[] {JAN_1, JAN_1 + 1000, JAN_1 + HOUR});
            assertNotNull(result.getUpperAnomalies());
            assertEquals(JAN_1 + HOUR, timestamps.getLastTimestamp());

            EMAModel counts = EMAModel.builder().setZoneId(ZoneOffset.UTC).addAggregationInterval(60).addTimeframe().build();
            // The point at JAN_1 is given the value 3; the next point, one hour later, closes bin
            // 0, whose average becomes 3.0.
            counts.update(JAN_1, 3);
            counts.update(JAN_1 + HOUR);
            assertEquals(3.0, counts.getModel(PeriodType.INTERVAL, 60, 0).getExpMovingAverage(), 0);

            EMAModel single = EMAModel.builder().setZoneId(ZoneOffset.UTC).addAggregationInterval(60).addTimeframe().build();
            single.query(JAN_1);
            // A single-timestamp query is enough to set the first timestamp.
            assertEquals(JAN_1, single.getFirstTimestamp());
        });
    }

    @Test
    void emptyInputAndBadParametersAreRejected() throws Exception {
        EMAModel model = builder(PeriodType.INTERVAL, 60, AggregationType.SUM, ModelFlag.UPDATE_LATER).build();
        assertThrows(InputDataException.class, () -> model.update(new ArrayList<String>()));
        assertThrows(InputDataException.class, () -> model.update(new long[0]));
        assertThrows(InputDataException.class, () -> model.query(new ArrayList<String>()));
        // Each assertion covers one refusal: aggregation interval 7, a frame added without an
        // interval, and zero standard deviations.
        assertThrows(ParameterException.class, () -> EMAModel.builder().addAggregationInterval(7));
        assertThrows(InputDataException.class, () -> EMAModel.builder().setZoneId(ZoneOffset.UTC).addTimeframe());
        assertThrows(ParameterException.class, () -> EMAModel.builder().setNoOfStds(0));
        // DAILY was never configured for this model, so asking for its thresholds is an input
        // error.
        assertThrows(InputDataException.class, () -> model.getThresholds(PeriodType.DAILY, 60));
    }

    @Test
    void thresholdsForATimestampCoverEachFrame() throws Exception {
        EMAModel model = EMAModel.builder().setZoneId(ZoneOffset.UTC).setModelFlag(ModelFlag.UPDATE_LATER)
                .addAggregationInterval(60).addPeriodTypes(new java.util.HashSet<>(Arrays.asList(PeriodType.NON_SEASONAL, PeriodType.DAYOFWEEK)))
                .build();
        model.update(new long[] {JAN_1, JAN_1 + 24 * HOUR});
        // JAN_1 + 25 hours is 01:00 on the second day. The non-seasonal frame holds one bin, while
        // the day-of-week frame returns 24 hourly values.
        Map<String, Map<String, double[]>> thresholds = model.getThresholdsForTimestamp(String.valueOf(JAN_1 + 25 * HOUR));
        assertEquals(1, thresholds.get(new EMATimeFrameID(PeriodType.NON_SEASONAL, 60).toString()).get("AVERAGE").length);
        double[] tuesday = thresholds.get(new EMATimeFrameID(PeriodType.DAYOFWEEK, 60).toString()).get("UPPERTHRESHOLD");
        assertEquals(24, tuesday.length);
        // After just two points a day apart, hour 0 has no upper threshold yet, only NaN.
        assertTrue(Double.isNaN(tuesday[0]));
    }

    @Test
    void universalModelAveragesUsersPerClosedInterval() throws Exception {
        // Both training points belong to user "a": 2 at 22:10 and 1 at 23:05.
        EMAModel model = EMAModel.builder().setUsers(Arrays.asList("a", "a")).setZoneId(ZoneOffset.UTC)
                .setTimestampPattern(PATTERN).addAggregationInterval(60).addTimeframe()
                .setTrainingPoints(Arrays.asList(at(1, 22, 10, 2), at(1, 23, 5, 1))).build();
        EMAUniversalModel universal = (EMAUniversalModel) model;
        // The 23:00 interval stays open across calls and closes with both users' totals.
        universal.update(Arrays.asList(at(1, 23, 20, 3), at(2, 0, 10, 1)), Arrays.asList("b", "a"));
        // Bin 22 holds only user a's 2, so its average is 2.0.
        assertEquals(2.0, universal.getModel(PeriodType.INTERVAL, 60, 22).getExpMovingAverage(), 0);
        // A query that closes no interval returns null.
        assertNull(universal.query(Arrays.asList(at(2, 0, 30, 1)), Arrays.asList("b")));
        EMAResult result = universal.query(Arrays.asList(at(2, 1, 0, 9)), Arrays.asList("a"));
        assertNotNull(result);
        // Hour 23 closed with user a's total of 1 and user b's total of 3, and the per-user
        // average (1 + 3) / 2 gives 2.0.
        assertEquals(2.0, universal.getModel(PeriodType.INTERVAL, 60, 23).getExpMovingAverage(), 0);
        // Three points with two users is a mismatch, and an update with no users at all also fails
        // on this model.
        assertThrows(InputDataException.class, () -> universal.update(Arrays.asList(at(2, 2, 0, 1)), Arrays.asList("a", "b")));
        assertThrows(RuntimeException.class, () -> universal.update(Arrays.asList(at(2, 2, 0, 1))));
    }

    @Test
    void simpleModelScoresBothSides() throws Exception {
        SimpleEMAModel model = new SimpleEMAModel(Arrays.asList(10.0, 12.0, 10.0, 12.0), 1, 3);
        double ema = model.getEma();
        double deviation = Math.sqrt(model.getEmv());
        // The asserted thresholds are the EMA plus or minus one square root of the EMV, so 10
        // above the upper bound is an upper anomaly.
        Map<String, String> high = model.query(ema + deviation + 10);
        assertEquals(String.valueOf(ema + deviation), high.get("THRESHOLD"));
        Map<String, String> low = new SimpleEMAModel(Arrays.asList(10.0, 12.0, 10.0, 12.0), 1, 3).query(2.0);
        double lowerThreshold = ema - deviation;
        assertEquals(String.valueOf(lowerThreshold), low.get("LOWER_THRESHOLD"));
        // The lower score is (threshold - value) / threshold, the same form as in the EMAModel
        // frames.
        assertEquals((lowerThreshold - 2) / lowerThreshold, Double.parseDouble(low.get("SCORE")), 1e-12);
        // A value equal to the EMA is not an anomaly, so its entry in the list is null.
        assertNull(model.query(Arrays.asList(model.getEma())).get(0));
        assertThrows(ParameterException.class, () -> new SimpleEMAModel(Arrays.asList(1.0), 0, 3));
        assertThrows(InputDataException.class, () -> new SimpleEMAModel(new ArrayList<>()));
    }

    @Test
    void loggerWritesEachClosedBinUnderItsPeriod(@TempDir Path folder) throws Exception {
        EMAModel model = EMAModel.builder().setZoneId(ZoneOffset.UTC).setTimestampPattern(PATTERN)
                .setLogger(new EMALogger(folder.toString(), "model")).addAggregationInterval(60).addTimeframe().build();
        model.update(Arrays.asList(at(1, 23, 0, 5), at(2, 0, 0, 7)));
        List<String> lines = Files.readAllLines(folder.resolve("model/INTERVAL-60/interval_24.csv"));
        // The midnight 7 opens a new bin, so only the closed hour 23 is written; it goes to
        // interval_24 because interval numbers count from 1.
        assertEquals(Arrays.asList("1,5.0,NaN,NaN,train"), lines);
    }

    @Test
    void uebaEmaModelBuildsItsFramesFromParameters() throws Exception {
        JSONObject params = new JSONObject().put("NO_OF_POINTS", 2).put("ZONE_ID", "UTC").put("NO_OF_STDS", 1)
                .put("TIMESTAMP_PATTERN", PATTERN).put("TIME_FRAMES",
                        new JSONArray().put(new JSONObject().put("PERIOD_TYPE", "INTERVAL").put("AGGREGATION_INTERVAL", 60)));
        // Three days of 5 at 09:00 train the single 60-minute interval frame taken from the JSON
        // parameters.
        UEBAEmaModel model = new UEBAEmaModel(Arrays.asList(at(1, 9, 0, 5), at(2, 9, 0, 5), at(3, 9, 0, 5)), params);
        List<Map<String, String>> upper = model.query(Arrays.asList(at(4, 9, 0, 50)), params)
                .getUpperAnomaliesOfTimeFrame(new EMATimeFrameID(PeriodType.INTERVAL, 60));
        assertEquals(1, upper.size());
        assertEquals("50.0", upper.get(0).get("ACTUAL"));
        // A query of 50 against a learned 5 yields the maximum score of 1.0, matching the spike in
        // the first test.
        assertEquals("1.0", upper.get(0).get("SCORE"));
        assertEquals("04/01/2024 09:00:00 to 04/01/2024 10:00:00", upper.get(0).get("INTERVAL"));
    }
}
