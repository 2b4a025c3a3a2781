/*
 * Tests the Constream categorical clustering models on short string records. ConstreamModel forms
 * clusters from how many fields records share, StaticConstreamModel sends each record to the
 * clusters mapped from a group key in its first field, and GroupConstreamModel also lets records
 * be removed. Each test trains on a few records and then checks cluster ids, per-field value
 * templates, record counts and similarities, with the query type deciding whether the model learns
 * before, after or not at all. Bad numbers, empty input and unmapped group keys must raise
 * parameter or input exceptions.
 */
package zml.lib.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import zml.lib.clustering.constream.ClusterDetails;
import zml.lib.clustering.constream.ConstreamModel;
import zml.lib.clustering.constream.GroupConstreamModel;
import zml.lib.clustering.constream.StaticConstreamModel;
import zml.lib.exception.InputDataException;
import zml.lib.exception.InvalidAccessException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.common.QueryType;

class ConstreamTest {

    static final String[] DEV = {"dev", "eng", "linux"};
    static final String[] SALES = {"sales", "biz", "windows"};
    /**
     * One entry per field of a three-field record, all set to 1.
     */
    static final int[] PRIORITIES = {1, 1, 1};

    static List<String[]> records(String[]... records) {
        return new ArrayList<>(Arrays.asList(records));
    }

    static ConstreamModel model() throws Exception {
        // Three identical DEV records and two SALES records that share no value with DEV, so
        // training gives two clusters.
        return new ConstreamModel(records(DEV, DEV, DEV, SALES, SALES), 0.5, 0.001, 20, PRIORITIES);
    }

    static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void constreamFormsOneClusterPerGroup() throws Exception {
        ConstreamModel model = model();
        // Cluster ids start at 1 and grow by one per new cluster, as cluster 3 shows later.
        assertEquals(Set.of(1L, 2L), model.getCurrentClusterIndices());
        // A template maps each field position to the set of values seen there.
        assertEquals(Map.of(0, set("dev"), 1, set("eng"), 2, set("linux")), model.getClusterTemplates().get(1L));
        assertEquals(5, model.getTotalRecords());
        // getResult holds one list per training record, and its first entry is the cluster that
        // record joined.
        List<Long> trainedClusters = model.getResult().stream().map(details -> details.get(0).getClusterId()).collect(Collectors.toList());
        assertEquals(Arrays.asList(1L, 1L, 1L, 2L, 2L), trainedClusters);
    }

    @Test
    void queryTypesDecideWhetherTheModelLearns() throws Exception {
        ConstreamModel model = model();
        String[] mac = {"dev", "eng", "mac"};
        ClusterDetails found = model.query(mac, QueryType.QUERY_WITHOUT_UPDATE).get(0);
        assertEquals(1L, found.getClusterId());
        // 2/3: dev and eng match cluster 1 and mac does not; the total stays 5 because nothing is
        // learned.
        assertEquals(2.0 / 3, found.getSimilarity(), 0.01);
        assertEquals(3, found.getNoOfRecords());
        assertEquals(5, model.getTotalRecords());
        // A record sharing no value with any cluster gives a null first entry rather than a new
        // cluster.
        assertNull(model.query(new String[] {"x", "y", "z"}, QueryType.QUERY_WITHOUT_UPDATE).get(0));

        // QUERY_THEN_UPDATE reports the cluster as it was, 3 records, then learns the record, so
        // the total becomes 6 and mac joins position 2.
        List<List<ClusterDetails>> batch = model.query(records(mac), QueryType.QUERY_THEN_UPDATE);
        assertEquals(3, batch.get(0).get(0).getNoOfRecords());
        assertEquals(6, model.getTotalRecords());
        assertEquals(set("linux", "mac"), model.getClusterTemplates().get(1L).get(2));

        // UPDATE_THEN_QUERY learns first; this record shares only linux with cluster 1, so cluster
        // 3 is opened and the record matches it fully.
        ClusterDetails created = model.query(new String[] {"hr", "people", "linux"}, QueryType.UPDATE_THEN_QUERY).get(0);
        assertEquals(3L, created.getClusterId());
        assertEquals(1.0, created.getSimilarity(), 0);
        assertEquals(1, created.getNoOfRecords());
        // 7 is the 5 training records, the mac record and this one.
        assertEquals(7, created.getTotalRecords());
    }

    @Test
    void topClustersAndKeysFollowTheWeights() throws Exception {
        ConstreamModel model = model();
        // Cluster 1 now holds three records with linux and one with mac.
        model.update(records(new String[] {"dev", "eng", "mac"}));
        // The query matches cluster 1 on two fields and cluster 2 on one, so cluster 1 ranks
        // first.
        List<ClusterDetails> top = model.getTopNClusters(new String[] {"dev", "eng", "windows"}, 5);
        assertEquals(Arrays.asList(1L, 2L), top.stream().map(ClusterDetails::getClusterId).collect(Collectors.toList()));
        assertTrue(top.get(0).getSimilarity() > top.get(1).getSimilarity());
        // At cluster 1, position 2, linux (3) is the most frequent key and mac (1) the least; the
        // median of two keys returns both, lowest count first.
        assertEquals("linux", model.getKeyWithMaxValue(1, 2));
        assertEquals("mac", model.getKeyWithMinValue(1, 2));
        assertEquals("mac, linux", model.getKeyWithMedianValue(1, 2));
        // An unknown cluster 99 and a position 7 beyond the three fields are input errors.
        assertThrows(InputDataException.class, () -> model.getKeyWithMaxValue(99, 0));
        assertThrows(InputDataException.class, () -> model.getKeyWithMinValue(1, 7));
    }

    @Test
    void constreamRejectsBadParameters() {
        // An empty training list is an input error, not a parameter error.
        assertThrows(InputDataException.class, () -> new ConstreamModel(new ArrayList<>(), 0.5, 0.001, 20, PRIORITIES));
        // A zero first number is refused, and the message names the similarity.
        ParameterException threshold = assertThrows(ParameterException.class, () -> new ConstreamModel(records(DEV), 0, 0.001, 20, PRIORITIES));
        assertTrue(threshold.getMessage().contains("Similarity"));
        // 1 for the second number and 19 for the third are refused, while 0.001 and 20 pass.
        assertThrows(ParameterException.class, () -> new ConstreamModel(records(DEV), 0.5, 1, 20, PRIORITIES));
        assertThrows(ParameterException.class, () -> new ConstreamModel(records(DEV), 0.5, 0.001, 19, PRIORITIES));
        // Construction succeeds here; only update(null) raises the input error.
        assertThrows(InputDataException.class, () -> new ConstreamModel(records(DEV), 0.5, 0.001, 20, PRIORITIES).update(null));
    }

    /**
     * Position 0 holds the group key and the other three fields are clustered.
     */
    static final String[] TEAM_A = {"teamA", "dev", "eng", "linux"};
    static final String[] TEAM_B = {"teamB", "sales", "biz", "windows"};

    /**
     * teamA maps to one fixed cluster and teamB to two.
     */
    static Map<String, List<Long>> clusterIds() {
        Map<String, List<Long>> clusterIds = new HashMap<>();
        clusterIds.put("teamA", Arrays.asList(10L));
        clusterIds.put("teamB", Arrays.asList(20L, 21L));
        return clusterIds;
    }

    @Test
    void staticModelRoutesRecordsByTheirGroupKey() throws Exception {
        StaticConstreamModel model = new StaticConstreamModel(records(TEAM_A, TEAM_A, TEAM_B), 0.001, PRIORITIES,
                Collections.singletonList(0), clusterIds());
        assertEquals(Set.of(10L, 20L, 21L), model.getCurrentClusterIndices());
        // teamB's record sits in both of its clusters; the clock moves once per record.
        assertEquals(4, model.getTotalRecords());
        assertEquals(3, model.getTimestamp());
        // Templates leave out the key field: positions 0 to 2 hold the other three fields.
        assertEquals(Map.of(0, set("dev"), 1, set("eng"), 2, set("linux")), model.getClusterTemplates().get(10L));

        List<ClusterDetails> teamB = model.query(TEAM_B, QueryType.QUERY_WITHOUT_UPDATE);
        // A teamB record gets one result per mapped cluster, in mapping order.
        assertEquals(Arrays.asList(20L, 21L), teamB.stream().map(ClusterDetails::getClusterId).collect(Collectors.toList()));
        assertEquals(1.0, teamB.get(0).getSimilarity(), 1e-9);
        // Every similarity seen so far was 1: the band is 2.5 % of the mean per deviation.
        assertEquals(0.95, teamB.get(0).getSimilarityThreshold(), 1e-9);

        // A teamA record that agrees with the cluster only on dev.
        ClusterDetails odd = model.query(new String[] {"teamA", "dev", "biz", "mac"}, QueryType.UPDATE_THEN_QUERY).get(0);
        assertEquals(10L, odd.getClusterId());
        // UPDATE_THEN_QUERY counts the new record, so cluster 10 now holds 3.
        assertEquals(3, odd.getNoOfRecords());
        // Measured with the record in: dev 3, biz 1, mac 1 over 3 records.
        assertEquals(5.0 / 9, odd.getSimilarity(), 0.01);
        // A similarity below 1 has now entered the history, so the threshold for cluster 10 drops
        // below 0.95.
        assertTrue(model.getSimilaritiesThreshold(10L) < 0.95);
        // An unknown cluster id gives -1 instead of an exception.
        assertEquals(-1, model.getSimilaritiesThreshold(99L), 0);

        InputDataException unmapped = assertThrows(InputDataException.class, () -> model.query(new String[] {"teamC", "a", "b", "c"}, QueryType.QUERY_WITHOUT_UPDATE));
        assertTrue(unmapped.getMessage().contains("Cluster id mapping not found for teamC"));
        // An empty key-position list and a zero first number are both parameter errors.
        assertThrows(ParameterException.class, () -> new StaticConstreamModel(records(TEAM_A), 0.001, PRIORITIES, new ArrayList<>(), clusterIds()));
        assertThrows(ParameterException.class, () -> new StaticConstreamModel(records(TEAM_A), 0, PRIORITIES, Arrays.asList(0), clusterIds()));
    }

    @Test
    void groupModelAddsAndRemovesRecords() throws Exception {
        // Like TEAM_A except for mac in the last field.
        String[] mac = {"teamA", "dev", "eng", "mac"};
        // This model takes no threshold numbers, only priorities, key positions and the id
        // mapping.
        GroupConstreamModel model = new GroupConstreamModel(records(TEAM_A, TEAM_A, mac, TEAM_B), PRIORITIES,
                Collections.singletonList(0), clusterIds());
        // The three teamA records all go to cluster 10.
        assertEquals(3, model.getClusterData().get(10L).getN());
        assertEquals(set("linux", "mac"), model.getClusterTemplates().get(10L).get(2));
        // dev 3, eng 3, linux 2 over 3 records.
        assertEquals(8.0 / 9, model.query(TEAM_A, QueryType.QUERY_WITHOUT_UPDATE).get(0).getSimilarity(), 1e-9);

        // Removing the mac record brings cluster 10 down to 2 records and drops mac from the
        // template, so TEAM_A matches fully again.
        List<List<ClusterDetails>> removed = model.remove(records(mac));
        assertEquals(2, removed.get(0).get(0).getNoOfRecords());
        assertEquals(set("linux"), model.getClusterTemplates().get(10L).get(2));
        assertEquals(1.0, model.query(TEAM_A, QueryType.QUERY_WITHOUT_UPDATE).get(0).getSimilarity(), 1e-9);
        // Four records, with TEAM_B counted in both clusters 20 and 21, gave 5; removing one
        // leaves 4.
        assertEquals(4, model.getTotalRecords());

        // Adding TEAM_B again returns one result for each of its clusters, 20 and 21.
        List<ClusterDetails> added = model.query(TEAM_B, QueryType.UPDATE_THEN_QUERY);
        assertEquals(2, added.size());
        // The count includes the record just added, and no more.
        assertEquals(2, added.get(1).getNoOfRecords());
        // Cluster 21 holds the training TEAM_B record and this one.
        assertEquals(2, model.getClusterData().get(21L).getN());

        assertThrows(InputDataException.class, () -> model.remove(records(new String[] {"teamC", "a", "b", "c"})));
        // This model keeps no timestamp, so asking for one is an access error.
        assertThrows(InvalidAccessException.class, model::getTimestamp);
        // A null key-position list is a parameter error.
        assertThrows(ParameterException.class, () -> new GroupConstreamModel(records(TEAM_A), PRIORITIES, null, clusterIds()));
    }
}
