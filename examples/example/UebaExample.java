/*
 * Runs one user's synthetic events through four anomaly-detection algorithms and a peer grouping,
 * and prints each query's result array. InMemoryUEBASystem fills in UEBASystem's storage hooks
 * with maps of Kryo bytes, so each load deserializes a new copy of the last write.
 * ExampleEventType binds an identifier to one algorithm and carries a query flag.
 * createUpdateQuery clears that flag for the create and update batches and sets it for the last
 * batch. The generator methods build the batches, and the params methods build matching settings
 * that share one time pattern.
 */
package example;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.clustering.constream.ConstreamModel;
import zml.lib.serialization.KryoSerializer;
import zml.lib.ueba.core.Algorithm;
import zml.lib.ueba.core.EventType;
import zml.lib.ueba.core.UEBAModel;
import zml.lib.ueba.core.UEBASystem;
import zml.lib.ueba.core.UseCase;

/**
 * The README example: the caller's part of a UEBA system. One user's events go through MARKOV,
 * RPCA_COUNT, RPCA_TIME and EMA (create, update, then a query with an obvious anomaly), and a
 * peer group is created and queried. Each result array is printed.
 */
public class UebaExample {

    static final String USER = "alice";
    /**
     * Formats each event's time field with the same pattern that timeParams passes as
     * TIMESTAMP_PATTERN, so the two must change together. Minutes are kept, so the :05 times from
     * workingHours survive.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** Monday 1 January 2024. */
    static final LocalDateTime START = LocalDateTime.of(2024, 1, 1, 0, 0);

    /**
     * Keeps every model as Kryo bytes, and the UEBA model of each user in profiles.
     */
    public static class InMemoryUEBASystem extends UEBASystem {

        /**
         * Stored model bytes per user and event type, keyed as user + "/" + identifier. Two event
         * types that share an identifier would overwrite each other's model for the same user.
         */
        private final Map<String, byte[]> models = new HashMap<>();
        /**
         * One grouping model per event type, shared by all users. EventType is the HashMap key, so
         * a later load finds the model only through an equal key; main passes the same peerGroup
         * instance to both calls.
         */
        private final Map<EventType, byte[]> peerGroupingModels = new HashMap<>();

        @Override
        protected UEBAModel loadModel(String user, EventType eventType, JSONObject param) throws Exception {
            // Creates an empty profile for an unknown user. When bytes exist, it puts a freshly
            // deserialized model for this event type into the profile, so each call starts from
            // the last write rather than from an in-memory object.
            UEBAModel uebaModel = profiles.computeIfAbsent(user, UEBAModel::new);
            byte[] bytes = models.get(user + "/" + eventType.getIdentifier());
            if (bytes != null) {
                uebaModel.putModel(eventType, KryoSerializer.deserialize(bytes, eventType.getModelClass()));
            }
            return uebaModel;
        }

        @Override
        protected ConstreamModel loadPeerGroupingModel(EventType eventType) {
            byte[] bytes = peerGroupingModels.get(eventType);
            return bytes == null ? null : KryoSerializer.deserialize(bytes, ConstreamModel.class);
        }

        @Override
        protected void writePeerGroupingModel(EventType eventType, ConstreamModel constreamModel) {
            peerGroupingModels.put(eventType, KryoSerializer.serialize(constreamModel));
        }

        @Override
        protected void writeModel(String user, UEBAModel uebaModel, JSONObject param, EventType eventType) {
            profiles.put(user, uebaModel);
            // addProfile writes the new, empty model with no event type.
            if (eventType != null) {
                models.put(user + "/" + eventType.getIdentifier(), KryoSerializer.serialize(uebaModel.getModel(eventType)));
            }
        }

        @Override
        protected void loadParams(String user, JSONObject param) {
            // The caller hands in every parameter.
        }

        @Override
        protected void loadParams(EventType eventType, JSONObject param) {
            // The caller hands in every parameter.
        }

        @Override
        protected JSONArray preProcessing(JSONArray inputEvents, JSONObject params, AnomalyDetectionModel model,
                EventType eventType) {
            return inputEvents;
        }

        @Override
        protected void postProcessing(JSONArray inputs, JSONObject params, AnomalyDetectionModel model,
                EventType eventType, JSONArray scoreJson) {
        }
    }

    /**
     * An event type bound to one algorithm; the caller says whether the next batch is a query.
     */
    public static class ExampleEventType extends EventType {

        private final UseCase useCase;
        private final Algorithm algorithm;
        private boolean query;

        public ExampleEventType(String identifier, UseCase useCase, Algorithm algorithm) {
            setIdentifier(identifier);
            this.useCase = useCase;
            this.algorithm = algorithm;
        }

        public void setQuery(boolean query) {
            this.query = query;
        }

        @Override
        public Algorithm getAlgorithm() {
            return algorithm;
        }

        @Override
        public UseCase getUseCase() {
            return useCase;
        }

        @Override
        public String getModelTag() {
            return "example";
        }

        @Override
        public boolean isQuery(AnomalyDetectionModel model, JSONObject param, JSONArray events) {
            return query;
        }
    }

    static JSONObject event(LocalDateTime time) {
        return new JSONObject().put("time", time.format(TIME));
    }

    /** Logins and reads of the usual hosts; on the anomalous day also a delete on an unknown host. */
    public static JSONArray actions(boolean anomalous) {
        JSONArray events = new JSONArray();
        for (int day = 0; day < 4; day++) {
            // Four normal days of two events each, 8 in all: a 9:00 login on web1, then at 10:00 a
            // login on even days and a read on odd ones.
            events.put(event(START.plusDays(day).withHour(9)).put("action", "login").put("host", "web1"));
            events.put(event(START.plusDays(day).withHour(10)).put("action", day % 2 == 0 ? "login" : "read").put("host", "web1"));
        }
        if (anomalous) {
            // Adds a ninth event on day 4 at 3:00 whose action and host appear on no normal day.
            events.put(event(START.plusDays(4).withHour(3)).put("action", "delete").put("host", "db9"));
        }
        return events;
    }

    /** Hourly counts with a daily season, 20 + 10 sin(2 pi h / 24), for the given days; 100 at 10:00 of spikeDay. */
    public static JSONArray hourlyCounts(int fromDay, int toDay, int spikeDay) {
        JSONArray events = new JSONArray();
        for (int day = fromDay; day < toDay; day++) {
            for (int hour = 0; hour < 24; hour++) {
                // For example, hour 0 gives 20, hour 6 gives 30, hour 18 gives 10, and hour 10
                // gives round(29.66) = 30, or 100 on the spike day. A spikeDay of -1 never
                // matches, so that batch has no spike.
                long count = day == spikeDay && hour == 10 ? 100 : Math.round(20 + 10 * Math.sin(2 * Math.PI * hour / 24));
                events.put(event(START.plusDays(day).withHour(hour)).put("count", count));
            }
        }
        return events;
    }

    /** Activity in the hours 9 to 17 of each day; on lateDay the 9:00 login comes at 3:00 instead. */
    public static JSONArray workingHours(int fromDay, int toDay, int lateDay) {
        JSONArray events = new JSONArray();
        for (int day = fromDay; day < toDay; day++) {
            for (int hour = 9; hour <= 17; hour++) {
                // Nine events a day at minute 5, for hours 9 to 17; on lateDay the first one moves
                // to 3:05. A lateDay of -1 leaves every day unchanged.
                int actualHour = day == lateDay && hour == 9 ? 3 : hour;
                events.put(event(START.plusDays(day).withHour(actualHour).withMinute(5)));
            }
        }
        return events;
    }

    public static JSONArray peers(String... roles) {
        JSONArray events = new JSONArray();
        for (String role : roles) {
            // Each role string needs three slash-separated parts, as role/dept/os. Fewer parts
            // throw ArrayIndexOutOfBoundsException, and extra parts are ignored.
            String[] values = role.split("/");
            events.put(new JSONObject().put("role", values[0]).put("dept", values[1]).put("os", values[2]));
        }
        return events;
    }

    public static JSONObject timeParams() {
        return new JSONObject().put("TIME_FIELD", "time").put("TIMESTAMP_PATTERN", "yyyy-MM-dd HH:mm").put("ZONE_ID", "UTC");
    }

    public static JSONObject markovParams() {
        return timeParams().put("FIELD_LIST", new JSONArray().put("action").put("host")).put("QUERY_TYPE", "QUERY_WITHOUT_UPDATE");
    }

    public static JSONObject rpcaCountParams() {
        // WINDOW is four weeks of hourly points, 24 * 28 = 672, and N_ROWS is one day of 24 hours.
        // The 21 days of create and update data, 504 points, fit inside that window.
        return timeParams().put("AGGREGATION_INTERVAL", 60).put("AGGREGATION_FIELD", "count").put("WINDOW", 24 * 28)
                .put("FILTER_BELOW", 0.1).put("N_ROWS", 24);
    }

    public static JSONObject rpcaTimeParams() {
        // Here a day holds the 9 hours that workingHours emits, 9:00 to 17:00, so N_ROWS is 9 and
        // WINDOW is four weeks of them, 9 * 28 = 252.
        return timeParams().put("AGGREGATION_INTERVAL", 60).put("LAST_DAY", "SUNDAY").put("WINDOW", 9 * 28)
                .put("FILTER_BELOW", 0.1).put("N_ROWS", 9);
    }

    public static JSONObject emaParams() {
        return timeParams().put("AGGREGATION_FIELD", "count").put("NO_OF_POINTS", 2).put("NO_OF_STDS", 3)
                .put("TIME_FRAMES", new JSONArray().put(new JSONObject().put("PERIOD_TYPE", "INTERVAL").put("AGGREGATION_INTERVAL", 60)));
    }

    public static JSONObject peerParams() {
        return new JSONObject().put("FIELD_LIST", new JSONArray().put("role").put("dept").put("os"))
                .put("PRIORITIES", new JSONArray().put(1).put(1).put(1)).put("SIMILARITY_THRESHOLD", 0.5)
                .put("LAMBDA", 0.001).put("MAX_CLUSTERS", 20).put("QUERY_TYPE", "QUERY_WITHOUT_UPDATE");
    }

    /**
     * Creates the model from the first batch, updates it with the second and queries the third.
     */
    public static JSONArray createUpdateQuery(UEBASystem system, ExampleEventType eventType, JSONObject params,
            JSONArray create, JSONArray update, JSONArray query) throws Exception {
        // Both training batches run with the flag false, and only the last call runs as a query.
        // The flag stays true afterwards, and the results of the first two calls are discarded.
        eventType.setQuery(false);
        system.processEvents(eventType, create, USER, params);
        system.processEvents(eventType, update, USER, params);
        eventType.setQuery(true);
        return system.processEvents(eventType, query, USER, params);
    }

    public static void main(String[] args) throws Exception {
        InMemoryUEBASystem system = new InMemoryUEBASystem();
        system.addProfile(USER);

        System.out.println("MARKOV: " + createUpdateQuery(system,
                new ExampleEventType("actions", UseCase.PATTERN_BASED_ANOMALY_DETECTION, Algorithm.MARKOV),
                markovParams(), actions(false), actions(false), actions(true)));
        // Days 0 to 13 create and days 14 to 20 update. Day 21, a Monday since START is one, is
        // queried with a spike of 100 at 10:00.
        System.out.println("RPCA_COUNT: " + createUpdateQuery(system,
                new ExampleEventType("counts", UseCase.COUNT_BASED_ANOMALY_DETECTION, Algorithm.RPCA_COUNT),
                rpcaCountParams(), hourlyCounts(0, 14, -1), hourlyCounts(14, 21, -1), hourlyCounts(21, 22, 21)));
        // Same days as RPCA_COUNT; the queried day 21 starts at 3:05 instead of 9:05.
        System.out.println("RPCA_TIME: " + createUpdateQuery(system,
                new ExampleEventType("hours", UseCase.TIME_BASED_ANOMALY_DETECTION, Algorithm.RPCA_TIME),
                rpcaTimeParams(), workingHours(0, 14, -1), workingHours(14, 21, -1), workingHours(21, 22, 21)));
        // A shorter history for EMA: days 0 to 6 create and days 7 to 13 update, and day 14 is
        // queried with its spike.
        System.out.println("EMA: " + createUpdateQuery(system,
                new ExampleEventType("ema-counts", UseCase.COUNT_BASED_ANOMALY_DETECTION, Algorithm.EMA),
                emaParams(), hourlyCounts(0, 7, -1), hourlyCounts(7, 14, -1), hourlyCounts(14, 15, 14)));

        ExampleEventType peerGroup = new ExampleEventType("peers", UseCase.DYNAMIC_PEER_GROUPING, Algorithm.CONSTREAM);
        // peerGroup's query flag is still false from the field default, so this call is not a
        // query. Its batch holds two identical peers and a third that differs in every field.
        system.reviseScoreUsingPeerGrouping(peerGroup, peers("dev/eng/linux", "dev/eng/linux", "sales/biz/windows"), peerParams());
        peerGroup.setQuery(true);
        // Queries two peers whose role, dept and os values match none of the grouped ones.
        System.out.println("PEER_GROUPING: " + system.reviseScoreUsingPeerGrouping(peerGroup,
                peers("dev/eng/mac", "admin/ops/bsd"), peerParams()));
    }
}
