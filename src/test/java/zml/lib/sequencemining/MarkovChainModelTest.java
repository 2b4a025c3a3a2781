/*
 * Tests the Markov chain sequence model. Three login-read-logout sequences and one
 * login-write-logout sequence fix the transition probabilities, and each query sequence is scored
 * by its log probability against a fixed or automatic threshold. The query type decides whether a
 * sequence is learned before or after it is scored. Results carry the scores, anomaly indices,
 * pattern types and the possible next events, which are given for the rare sequence but not the
 * frequent one. Further tests cover next-event prediction, string replacement in the histograms,
 * deep copies, the UEBA wrapper reading its JSON parameters and the rejection of empty input.
 */
package zml.lib.sequencemining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import zml.lib.exception.InputDataException;
import zml.lib.sequencemining.markovchain.MarkovChainModel;
import zml.lib.sequencemining.markovchain.MarkovResult;
import zml.lib.sequencemining.markovchain.PatternType;
import zml.lib.sequencemining.markovchain.ThresholdType;
import zml.lib.ueba.model.UEBAMarkovChainModel;
import zml.lib.utils.common.QueryType;

class MarkovChainModelTest {

    static final String[] READ = {"login", "read", "logout"};
    static final String[] WRITE = {"login", "write", "logout"};
    /**
     * login is followed by read in 3 of 4 sequences, so READ scores log 0.75 and WRITE log 0.25,
     * and every other step has probability 1.
     */
    static final double P_READ = Math.log(0.75);
    static final double P_WRITE = Math.log(0.25);

    static List<String[]> training() {
        return new ArrayList<>(Arrays.asList(READ, READ, READ, WRITE));
    }

    @Test
    void queryWithoutUpdateScoresAndExplainsSequences() throws Exception {
        MarkovChainModel model = new MarkovChainModel(training(), 3, -1.0);
        // The transition login to delete was never seen, and it scores the fixed value -9999.
        MarkovResult result = model.query(Arrays.asList(READ, WRITE, new String[] {"login", "delete"}), QueryType.QUERY_WITHOUT_UPDATE);
        assertEquals(-1.0, result.getThreshold(), 0);
        assertEquals(P_READ, result.getSequenceProbabilities().get(0), 1e-12);
        assertEquals(P_WRITE, result.getSequenceProbabilities().get(1), 1e-12);
        assertEquals(-9999.0, result.getSequenceProbabilities().get(2), 0);
        // Against -1, log 0.75 (about -0.29) passes, while log 0.25 (about -1.39) and -9999 are
        // anomalies.
        assertEquals(Arrays.asList(1, 2), result.getAnomalies());
        assertEquals(Arrays.asList(PatternType.FREQUENT, PatternType.RARE, PatternType.UNSEEN), result.getPatternTypes());
        // For the rare sequence, the events that can follow login are listed: read and write.
        assertEquals(Arrays.asList("read", "write"), result.getNextPossibleSequence().get(1).get("login"));
        assertFalse(result.getNextPossibleSequence().containsKey(0));
        // Four training sequences make four events, and a query without update adds none.
        assertEquals(4, model.getNoOfEvents());
    }

    @Test
    void updateThenQueryLearnsTheSequenceFirst() throws Exception {
        MarkovChainModel model = new MarkovChainModel(training(), 3, -1.0);
        // The sequence is learned first, so login now has 5 followers, delete once: log(1/5),
        // classed as rare.
        MarkovResult result = model.query(new String[] {"login", "delete"}, QueryType.UPDATE_THEN_QUERY);
        assertEquals(Math.log(0.2), result.getSequenceProbabilities().get(0), 1e-12);
        assertEquals(Collections.singletonList(PatternType.RARE), result.getPatternTypes());
        assertEquals(5, model.getNoOfEvents());
    }

    @Test
    void queryThenUpdateScoresBeforeLearning() throws Exception {
        MarkovChainModel model = new MarkovChainModel(training(), 3, -1.0);
        List<String[]> twice = Arrays.asList(new String[] {"login", "admin"}, new String[] {"login", "admin"});
        // The first copy is scored before anything is learned, giving -9999, and then learned; the
        // second copy then finds admin as 1 of 5 followers of login.
        MarkovResult result = model.query(twice, QueryType.QUERY_THEN_UPDATE);
        assertEquals(-9999.0, result.getSequenceProbabilities().get(0), 0);
        assertEquals(Math.log(0.2), result.getSequenceProbabilities().get(1), 1e-12);
        assertEquals(6, model.getNoOfEvents());
        // Both copies are learned, making 6 events, with admin 2 of the 6 followers of login.
        assertEquals(Math.log(2.0 / 6), model.query(new String[] {"login", "admin"}, QueryType.QUERY_WITHOUT_UPDATE)
                .getSequenceProbabilities().get(0), 1e-12);
    }

    @Test
    void automaticThresholdFollowsTheScores() throws Exception {
        // Four training scores, three of log 0.75 and one of log 0.25; the variance divides by n -
        // 1 = 3.
        double mean = (3 * P_READ + P_WRITE) / 4;
        double variance = (3 * Math.pow(P_READ - mean, 2) + Math.pow(P_WRITE - mean, 2)) / 3;
        MarkovChainModel low = new MarkovChainModel(training(), 3, ThresholdType.AUTO_LOW);
        // With a field count of 3, AUTO_LOW gives the mean minus three times the variance.
        assertEquals(mean - variance * 3, low.getThreshold(), 1e-12);
        assertEquals(mean, low.getProbabilityStatistics().getMean(), 1e-12);
        // The statistics are exposed read-only, and updating them throws.
        assertThrows(UnsupportedOperationException.class, () -> low.getProbabilityStatistics().updateStatistics(0));
        // Without a field count the low threshold still lies below the mean.
        assertEquals(mean - variance, new MarkovChainModel(training(), ThresholdType.AUTO_LOW).getThreshold(), 1e-12);
        MarkovChainModel high = new MarkovChainModel(training(), ThresholdType.AUTO_HIGH);
        // AUTO_HIGH without a field count sits 0.5 below mean minus variance.
        assertEquals(mean - variance - 0.5, high.getThreshold(), 1e-12);
        // Learning one more READ changes the statistics, so the automatic threshold moves.
        high.update(Collections.singletonList(READ));
        assertTrue(high.getThreshold() != mean - variance - 0.5);
        // A fixed numeric threshold keeps no statistics.
        assertNull(new MarkovChainModel(training(), 3, -1.0).getProbabilityStatistics());
    }

    @Test
    void predictsReplacesAndCopies() throws Exception {
        MarkovChainModel model = new MarkovChainModel(training());
        // read is login's most frequent follower (3 of 4); logout has no follower, so the answer
        // is null.
        assertEquals("read", model.predictNextEvent("login"));
        assertNull(model.predictNextEvent("logout"));
        // Asking for 5 steps from login stops at logout, which has no successor, so three events
        // come back, the starting one included.
        assertEquals(Arrays.asList("login", "read", "logout"), model.predictNextEvent("login", 5));

        MarkovChainModel copy = model.deepCopy();
        // The first replacement reports a change; the second finds no write left and reports none.
        assertTrue(model.replaceStringInWordHistograms("write", "read"));
        assertFalse(model.replaceStringInWordHistograms("write", "read"));
        // With write folded into read, login is always followed by read, so READ scores log 1 = 0.
        assertEquals(0.0, model.query(READ, QueryType.QUERY_WITHOUT_UPDATE).getSequenceProbabilities().get(0), 0);
        // The copy keeps its own histograms.
        assertEquals(P_READ, copy.query(READ, QueryType.QUERY_WITHOUT_UPDATE).getSequenceProbabilities().get(0), 1e-12);
    }

    @Test
    void uebaMarkovModelReadsItsParameters() throws Exception {
        // FIELD_LIST names three fields, and QUERY_TYPE is given by its enum name.
        JSONObject params = new JSONObject().put("FIELD_LIST", Arrays.asList("a", "b", "c")).put("QUERY_TYPE", "QUERY_WITHOUT_UPDATE");
        UEBAMarkovChainModel model = new UEBAMarkovChainModel(training(), params);
        // With no threshold in the parameters, the model chooses AUTO_LOW.
        assertEquals(ThresholdType.AUTO_LOW, model.getThresholdType());
        MarkovResult result = model.query(Arrays.asList(WRITE, READ), params);
        assertEquals(model.getThreshold(), result.getThreshold(), 0);
        // A query without update leaves training as it was: WRITE still scores log 0.25.
        assertEquals(P_WRITE, result.getSequenceProbabilities().get(0), 1e-12);
        // Extra fields are stored and read back by name.
        model.addField("owner", "alice");
        assertEquals("alice", model.getField("owner"));
    }

    @Test
    void emptyInputIsRejected() throws Exception {
        // An empty training list, an empty query list and an empty sequence are all input errors.
        assertThrows(InputDataException.class, () -> new MarkovChainModel(new ArrayList<>()));
        MarkovChainModel model = new MarkovChainModel(training());
        assertThrows(InputDataException.class, () -> model.query(new ArrayList<>(), QueryType.QUERY_WITHOUT_UPDATE));
        assertThrows(InputDataException.class, () -> model.update(new String[0]));
    }
}
