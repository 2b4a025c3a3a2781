/*
 * Checks that models and statistics written through KryoSerializer and read back answer the same
 * queries as the originals. The generic roundTrip helper does the byte-array round trip, and
 * hourly builds the timestamped points used to train and query the EMA models. Each test builds a
 * model, copies it before any query, sends the same query to both, and compares the results by
 * value. One test uses the stream overloads instead, and the last expects an
 * IllegalArgumentException when a TreeMap is serialized.
 */
package zml.lib.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zml.lib.anomalydetection.ema.EMAModel;
import zml.lib.anomalydetection.ema.EMAResult;
import zml.lib.anomalydetection.ema.EMAUniversalModel;
import zml.lib.anomalydetection.ema.ModelFlag;
import zml.lib.anomalydetection.ema.SimpleEMAModel;
import zml.lib.anomalydetection.rpca.RPCACountModel;
import zml.lib.anomalydetection.rpca.RPCAModel;
import zml.lib.anomalydetection.rpca.RPCATimeModel;
import zml.lib.clustering.constream.ClusterDetails;
import zml.lib.clustering.constream.ConstreamModel;
import zml.lib.clustering.constream.GroupConstreamModel;
import zml.lib.clustering.constream.StaticConstreamModel;
import zml.lib.sequencemining.markovchain.MarkovChainModel;
import zml.lib.sequencemining.markovchain.ThresholdType;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.DifferencingFlag;
import zml.lib.utils.common.QueryType;

class KryoSerializerTest {

    /**
     * The cast is unchecked because getClass() is typed against the erased type. Passing the
     * runtime class means the copy is read back as the concrete subclass, such as
     * EMAUniversalModel.
     */
    @SuppressWarnings("unchecked")
    static <T> T roundTrip(T model) {
        return (T) KryoSerializer.deserialize(KryoSerializer.serialize(model), model.getClass());
    }

    /**
     * Emits one "yyyy-MM-dd HH:mm,value" line per hour for days fromDay up to toDay - 1. hourly(1,
     * 8, 0) gives 168 lines, and hourly(8, 10, 90) gives 48 lines.
     */
    static List<String> hourly(int fromDay, int toDay, double spike) {
        List<String> points = new ArrayList<>();
        for (int day = fromDay; day < toDay; day++) {
            for (int hour = 0; hour < 24; hour++) {
                // The ternary promotes the int to double, so values print as 10.0 on even days and
                // 11.0 on odd days. Only 2024-01-09 05:00 takes the spike value, so a range that
                // ends before day 9 never uses it.
                points.add(String.format("2024-01-%02d %02d:00,%s", day, hour, day == 9 && hour == 5 ? spike : 10 + day % 2));
            }
        }
        return points;
    }

    @Test
    void emaModelsAnswerAsBeforeAfterARoundTrip() throws Exception {
        EMAModel model = EMAModel.builder().setZoneId(ZoneId.of("UTC")).setTimestampPattern("yyyy-MM-dd HH:mm")
                .setModelFlag(ModelFlag.UPDATE_LATER).addAggregationInterval(60).addTimeframe()
                .setTrainingPoints(hourly(1, 8, 0)).build();
        // The copy is taken before any query, so both objects start from the same trained state.
        EMAModel copy = roundTrip(model);
        EMAResult result = model.query(hourly(8, 10, 90));
        // Requires the spike to be reported at all, so that the next comparison cannot pass by two
        // empty results being equal.
        assertFalse(result.getUpperAnomalies().values().iterator().next().isEmpty());
        assertEquals(result.getOutliers(), copy.query(hourly(8, 10, 90)).getOutliers());

        // One user per training point, 24 * 7 = 168, to match hourly(1, 8, 0).
        List<String> users = Collections.nCopies(24 * 7, "a");
        // The cast relies on the builder returning an EMAUniversalModel once users are set.
        EMAUniversalModel universal = (EMAUniversalModel) EMAModel.builder().setUsers(users).setZoneId(ZoneId.of("UTC"))
                .setTimestampPattern("yyyy-MM-dd HH:mm").addAggregationInterval(60).addTimeframe()
                .setTrainingPoints(hourly(1, 8, 0)).build();
        EMAUniversalModel universalCopy = roundTrip(universal);
        List<String> query = hourly(8, 10, 90);
        // Every query point belongs to "b", a user never seen in training.
        List<String> queryUsers = Collections.nCopies(query.size(), "b");
        assertEquals(universal.query(query, queryUsers).getOutliers(), universalCopy.query(query, queryUsers).getOutliers());

        SimpleEMAModel simple = new SimpleEMAModel(Arrays.asList(10.0, 12.0, 10.0), 1, 3);
        SimpleEMAModel simpleCopy = roundTrip(simple);
        assertEquals(simple.query(20.0), simpleCopy.query(20.0));
    }

    @Test
    void markovModelAndStatisticsAnswerAsBefore() throws Exception {
        List<String[]> sequences = Arrays.asList(new String[] {"a", "b"}, new String[] {"a", "c"}, new String[] {"a", "b"});
        MarkovChainModel model = new MarkovChainModel(sequences, 2, ThresholdType.AUTO_HIGH);
        MarkovChainModel copy = roundTrip(model);
        // A delta of 0 demands exact equality. The threshold is compared again after
        // QUERY_THEN_UPDATE, so that the update path is also checked to behave the same on the
        // copy.
        assertEquals(model.getThreshold(), copy.getThreshold(), 0);
        assertEquals(model.query(sequences, QueryType.QUERY_THEN_UPDATE).getSequenceProbabilities(),
                copy.query(sequences, QueryType.QUERY_THEN_UPDATE).getSequenceProbabilities());
        assertEquals(model.getThreshold(), copy.getThreshold(), 0);

        BasicStatistics statistics = new BasicStatistics(new double[] {1, 2, 3, 4});
        // Exercises the stream overloads rather than the byte-array ones used by roundTrip.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        KryoSerializer.serialize(statistics, stream);
        BasicStatistics read = KryoSerializer.deserialize(new ByteArrayInputStream(stream.toByteArray()), BasicStatistics.class);
        assertEquals(statistics.getPercentile(50), read.getPercentile(50), 0);
        assertEquals(statistics.getVariance(), read.getVariance(), 0);
    }

    /**
     * Reduces each cluster to its id, similarity and record count, so the lists are compared by
     * these three values alone.
     */
    static List<Object> describe(List<ClusterDetails> details) {
        return details.stream().map(detail -> Arrays.asList(detail.getClusterId(), detail.getSimilarity(), detail.getNoOfRecords()))
                .collect(Collectors.toList());
    }

    @Test
    void constreamModelsAnswerAsBefore() throws Exception {
        String[] dev = {"team", "dev", "eng"};
        String[] sales = {"team", "sales", "biz"};
        List<String[]> records = Arrays.asList(dev, dev, sales);
        int[] priorities = {1, 1, 1};
        ConstreamModel dynamic = new ConstreamModel(records, 0.5, 0.001, 20, priorities);
        ConstreamModel dynamicCopy = roundTrip(dynamic);
        assertEquals(describe(dynamic.query(sales, QueryType.UPDATE_THEN_QUERY)),
                describe(dynamicCopy.query(sales, QueryType.UPDATE_THEN_QUERY)));

        Map<String, List<Long>> clusterIds = new HashMap<>();
        clusterIds.put("team", Arrays.asList(1L, 2L));
        // Two cluster ids are listed under the value "team", which every record holds in its first
        // field.
        StaticConstreamModel fixed = new StaticConstreamModel(records, 0.001, new int[] {1, 1}, Arrays.asList(0), clusterIds);
        StaticConstreamModel fixedCopy = roundTrip(fixed);
        assertEquals(describe(fixed.query(dev, QueryType.QUERY_THEN_UPDATE)), describe(fixedCopy.query(dev, QueryType.QUERY_THEN_UPDATE)));
        assertEquals(fixed.getSimilaritiesThreshold(2), fixedCopy.getSimilaritiesThreshold(2), 0);

        GroupConstreamModel group = new GroupConstreamModel(records, new int[] {1, 1}, Arrays.asList(0), clusterIds);
        GroupConstreamModel groupCopy = roundTrip(group);
        // Both objects are changed after the copy, so equal templates also show that the copy is
        // updated the same way.
        group.remove(Collections.singletonList(sales));
        groupCopy.remove(Collections.singletonList(sales));
        assertEquals(group.getClusterTemplates(), groupCopy.getClusterTemplates());
    }

    @Test
    void rpcaModelsAnswerAsBefore() throws Exception {
        List<Double> series = new ArrayList<>();
        // Two weeks of hourly points along a daily sine, rounded, so the values range from 10 to
        // 30.
        for (int t = 0; t < 24 * 14; t++) {
            series.add((double) Math.round(20 + 10 * Math.sin(2 * Math.PI * t / 24)));
        }
        // 80 lies far above the 30 peak, so it should show up among the higher anomalies.
        List<Double> query = Arrays.asList(20.0, 23.0, 80.0);
        for (RPCAModel model : Arrays.<RPCAModel>asList(new RPCACountModel(series, DifferencingFlag.NO_DIFFERENCING, 0, 0, 24, 0.1),
                new RPCATimeModel(series, DifferencingFlag.FORCE_DIFFERENCING, 0, 24 * 7, 0, 0.1))) {
            RPCAModel copy = roundTrip(model);
            assertEquals(model.getData(), copy.getData());
            assertEquals(model.query(query).getHigherAnomalies(), copy.query(query).getHigherAnomalies());
        }
    }

    @Test
    void unregisteredTypesAreRefused() {
        // TreeMap is the type expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> KryoSerializer.serialize(new java.util.TreeMap<String, String>()));
    }
}
