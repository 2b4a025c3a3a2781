/*
 * Drives UebaExample's in-memory UEBA system end to end with the Markov, RPCA count, RPCA time,
 * EMA and Constream peer-grouping algorithms. createUpdateQuery takes the system, an event type,
 * parameters and three event batches, the last of which holds the unusual event in each test. The
 * tests then check the returned JSON scores (interval, anomaly type, actual and expected values,
 * score and sample event) and the class of the model stored for the user. The final tests cover
 * how peer grouping encodes a time field, and check that empty batches, missing parameters and
 * mismatched use cases write no model or throw.
 */
package zml.lib.ueba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import example.UebaExample;
import example.UebaExample.ExampleEventType;
import example.UebaExample.InMemoryUEBASystem;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.UseCase;
import zml.lib.ueba.model.UEBAEmaModel;
import zml.lib.ueba.model.UEBAMarkovChainModel;

class UEBASystemTest {

    /**
     * The profile the tests look up stored models under.
     */
    static final String USER = "alice";

    /**
     * Fails with the whole array as the message unless exactly one score came back, and otherwise
     * returns it.
     */
    static JSONObject only(JSONArray scores) {
        assertEquals(1, scores.length(), scores.toString());
        return scores.getJSONObject(0);
    }

    @Test
    void markovReportsTheUnseenAction() throws Exception {
        InMemoryUEBASystem system = new InMemoryUEBASystem();
        ExampleEventType actions = new ExampleEventType("actions", UseCase.PATTERN_BASED_ANOMALY_DETECTION, Algorithm.MARKOV);
        JSONObject score = only(UebaExample.createUpdateQuery(system, actions, UebaExample.markovParams(),
                UebaExample.actions(false), UebaExample.actions(false), UebaExample.actions(true)));
        assertEquals(1.0, score.getDouble("SCORE"), 0);
        // The unseen "delete" action is reported with a full score of 1.0. In the top events it is
        // keyed with its field index, "0-delete".
        assertEquals("delete", score.getJSONObject("SAMPLE_EVENT").getString("action"));
        assertTrue(score.getJSONObject("TOP_N_EVENTS").has("0-delete"));
        assertTrue(system.getModel(USER, actions) instanceof UEBAMarkovChainModel);
    }

    @Test
    void rpcaCountReportsTheSpike() throws Exception {
        JSONObject score = only(UebaExample.createUpdateQuery(new InMemoryUEBASystem(),
                new ExampleEventType("counts", UseCase.COUNT_BASED_ANOMALY_DETECTION, Algorithm.RPCA_COUNT),
                UebaExample.rpcaCountParams(), UebaExample.hourlyCounts(0, 14, -1), UebaExample.hourlyCounts(14, 21, -1),
                UebaExample.hourlyCounts(21, 22, 21)));
        // The example days count from 0 on 2024-01-01, so day 21 is 22 January. The spike sits in
        // the 10:00 hour.
        assertEquals("22/01/2024 10:00:00 to 22/01/2024 11:00:00", score.getString("INTERVAL"));
        assertEquals("UPPER", score.getString("TYPE_OF_ANOMALY"));
        assertEquals(100, score.getInt("ACTUAL"));
        // The expected count may differ from 25 by up to 2.
        assertEquals(25, score.getInt("EXPECTED"), 2);
        assertEquals(1.0, score.getDouble("SCORE"), 0);
    }

    @Test
    void rpcaTimeReportsTheNightLogin() throws Exception {
        JSONArray scores = UebaExample.createUpdateQuery(new InMemoryUEBASystem(),
                new ExampleEventType("hours", UseCase.TIME_BASED_ANOMALY_DETECTION, Algorithm.RPCA_TIME),
                UebaExample.rpcaTimeParams(), UebaExample.workingHours(0, 14, -1), UebaExample.workingHours(14, 21, -1),
                UebaExample.workingHours(21, 22, 21));
        // Takes the first score without requiring it to be the only one.
        JSONObject night = scores.getJSONObject(0);
        assertEquals("22/01/2024 03:00:00 to 22/01/2024 04:00:00", night.getString("INTERVAL"));
        assertEquals(3, night.getInt("ACTUAL"));
        assertEquals(9, night.getInt("EXPECTED"), 1);
        assertTrue(night.getDouble("SCORE") > 0.5);
        // The sample event is the 03:05 login that falls inside the flagged hour.
        assertEquals("2024-01-22 03:05", night.getJSONObject("SAMPLE_EVENT").getString("time"));
    }

    @Test
    void emaReportsTheSpike() throws Exception {
        InMemoryUEBASystem system = new InMemoryUEBASystem();
        ExampleEventType counts = new ExampleEventType("ema-counts", UseCase.COUNT_BASED_ANOMALY_DETECTION, Algorithm.EMA);
        JSONObject score = only(UebaExample.createUpdateQuery(system, counts, UebaExample.emaParams(),
                UebaExample.hourlyCounts(0, 7, -1), UebaExample.hourlyCounts(7, 14, -1), UebaExample.hourlyCounts(14, 15, 14)));
        // Day 14 counts to 15 January.
        assertEquals("15/01/2024 10:00:00 to 15/01/2024 11:00:00", score.getString("INTERVAL"));
        // EMA reports ACTUAL as the string "100.0", whereas the RPCA count test reads it as an
        // int.
        assertEquals("100.0", score.getString("ACTUAL"));
        assertEquals(25.0, score.getDouble("EXPECTED"), 1e-9);
        assertEquals(1.0, score.getDouble("SCORE"), 0);
        assertEquals("INTERVAL", score.getString("PERIODTYPE"));
        assertEquals(100, score.getJSONObject("SAMPLE_EVENT").getInt("count"));
        assertTrue(system.getModel(USER, counts) instanceof UEBAEmaModel);
    }

    @Test
    void peerGroupingReportsEachRecordsCluster() throws Exception {
        InMemoryUEBASystem system = new InMemoryUEBASystem();
        ExampleEventType peers = new ExampleEventType("peers", UseCase.DYNAMIC_PEER_GROUPING, Algorithm.CONSTREAM);
        JSONObject params = UebaExample.peerParams();
        // The first two calls train the model and return nothing. Only after setQuery(true) does
        // the next call return a result for each record.
        assertTrue(system.reviseScoreUsingPeerGrouping(peers, UebaExample.peers("dev/eng/linux", "sales/biz/windows"), params).isEmpty());
        assertTrue(system.reviseScoreUsingPeerGrouping(peers, UebaExample.peers("dev/eng/linux"), params).isEmpty());
        peers.setQuery(true);
        JSONArray results = system.reviseScoreUsingPeerGrouping(peers, UebaExample.peers("dev/eng/mac", "admin/ops/bsd"), params);
        assertEquals(2, results.length());
        JSONObject dev = results.getJSONObject(0);
        // Each field value is prefixed with its index.
        assertEquals(Arrays.asList("0-dev", "1-eng", "2-mac"), dev.getJSONArray("RECORD").toList());
        JSONObject cluster = dev.getJSONArray("CLUSTERS").getJSONObject(0);
        assertEquals(1, cluster.getLong("CLUSTER_ID"));
        // dev/eng/mac shares two of three fields with the dev/eng/linux cluster, giving a
        // similarity of 2/3.
        assertEquals(2.0 / 3, cluster.getDouble("SIMILARITY"), 0.01);
        assertEquals(2, cluster.getLong("NO_OF_RECORDS"));
        // Two dev/eng/linux records were trained, and three records in all.
        assertEquals(3, cluster.getLong("TOTAL_RECORDS"));
        // admin/ops/bsd shares no field with any cluster, so its list is empty.
        assertTrue(results.getJSONObject(1).getJSONArray("CLUSTERS").isEmpty());
    }

    @Test
    void peerGroupingEncodesTheTimeField() throws Exception {
        JSONObject params = new JSONObject().put("FIELD_LIST", new JSONArray().put("role").put("time"))
                .put("TIME_FIELD", "time").put("ZONE_ID", "UTC");
        // 2024-01-01 09:30 UTC, as epoch milliseconds.
        JSONArray events = new JSONArray().put(new JSONObject().put("role", "dev").put("time", "1704101400000"));
        List<String[]> records = Algorithm.eventsToPGInput(events, params);
        // Plain fields get an index prefix, while the time field becomes the hour of day in the
        // given zone: 09:30 is 9.5.
        assertEquals(Arrays.asList("0-dev", "9.5"), Arrays.asList(records.get(0)));
    }

    @Test
    void emptyBatchWritesNothingAndMissingParametersFail() throws Exception {
        InMemoryUEBASystem system = new InMemoryUEBASystem();
        system.addProfile(USER);
        ExampleEventType counts = new ExampleEventType("counts", UseCase.COUNT_BASED_ANOMALY_DETECTION, Algorithm.RPCA_COUNT);
        // An empty batch yields no scores and stores no model.
        assertTrue(system.processEvents(counts, new JSONArray(), USER, UebaExample.rpcaCountParams()).isEmpty());
        assertNull(system.getModel(USER, counts));

        JSONObject noWindow = UebaExample.rpcaCountParams();
        noWindow.remove("WINDOW");
        // Without WINDOW the call throws, and still no model is stored for the user.
        assertThrows(ZMLException.class, () -> system.processEvents(counts, UebaExample.hourlyCounts(0, 1, -1), USER, noWindow));
        assertNull(system.getModel(USER, counts));

        // Markov paired with the time-based use case is refused with InputDataException.
        ExampleEventType wrongUseCase = new ExampleEventType("hours", UseCase.TIME_BASED_ANOMALY_DETECTION, Algorithm.MARKOV);
        assertThrows(InputDataException.class, () -> system.processEvents(wrongUseCase, UebaExample.actions(false), USER,
                UebaExample.markovParams()));
    }
}
