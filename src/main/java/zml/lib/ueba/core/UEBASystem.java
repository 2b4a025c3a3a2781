package zml.lib.ueba.core;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.clustering.constream.ClusterDetails;
import zml.lib.clustering.constream.ConstreamModel;
import zml.lib.utils.common.QueryType;
import zml.lib.utils.common.Utils;

/*
 * Abstract class which can be extended to create a UEBA System which can handle
 * loading and writing of models and parameters.
 */
public abstract class UEBASystem {

    /**
     * UEBA models keyed by user. getModel reads this map directly.
     */
    protected final HashMap<String, UEBAModel> profiles = new HashMap<>();

    /**
     * Extract model from stored state using @eventType and specified @user which
     * exists for the host/session/connection
     * 
     * @param user      user associated with the host/session/connection
     * @param eventType non-null reference to currently used event type for
     *                  processing
     * @param param     non-null reference to @JSONParam which stores the model state
     * @return loaded models from internal state for specific @eventType
     */
    protected abstract UEBAModel loadModel(
        String user, 
        EventType eventType, 
        JSONObject param
    ) throws Exception;

    /**
     * Extract peer grouping model from stored state
     * 
     * @param eventType non-null reference to currently used event type for peer
     *                  grouping,
     * @return loaded model from internal state
     */
    protected abstract ConstreamModel loadPeerGroupingModel(EventType eventType);

    /**
     * Write peer grouping model to the internal state
     * 
     * @param eventType      non-null reference to currently used event type for
     *                       peer grouping,
     * @param constreamModel non-null reference to the peer grouping model
     */
    protected abstract void writePeerGroupingModel(
        EventType eventType, 
        ConstreamModel constreamModel
    );

    /**
     * Write model to the internal state after validation
     * 
     * @param user      user associated with the host/session/account
     * @param uebaModel non-null reference to model to be saved
     * @param param     non-null reference to @JSONParam which stores the model
     *                  state
     * @param eventType the eventType which updated the model
     */
    protected abstract void writeModel(
        String user, 
        UEBAModel uebaModel, 
        JSONObject param, 
        EventType eventType
    ) throws Exception;

    /**
     * Load parameters for the current eventType from the internal state and store
     * in param object
     * 
     * @param user non-null reference to user associated with the
     *             host/session/account
     * @param param non-null reference of @JSONParam to be stored for the current
     *        eventType
     */
    protected abstract void loadParams(String user, JSONObject param);

    /**
     * Load parameters for the current eventType from the internal state and store
     * in param object
     * 
     * @param param    non-null reference of @JSONParam to be stored for the current
     *        eventType
     * @param eventType non-null reference to currently used event type for
     *                  processing
     */
    protected abstract void loadParams(
        EventType eventType, 
        JSONObject param
    ) throws Exception;

    /**
     * This implements preprocessing of events which are needed for the current
     * eventType before sending to model for query/update
     * 
     * @param inputEvents non-null list of events received from various profiles
     * @param params      a non-null reference of @JSONParam which has parameters
     *                    used in current event processing
     * @param model       a reference to the anomaly detection model in currently
     *                    used.
     * @return returns stripped down events which contain the key information
     *         required to processing and stored in state for uniqueness checking
     */
    protected abstract JSONArray preProcessing(
        JSONArray inputEvents, 
        JSONObject params,
        AnomalyDetectionModel model,
        EventType eventType
    ) throws Exception;

    /**
     * This implements postprocessing of scores which are needed for the current eventType 
     * after result of processing by model
     * 
     * @param inputs the processed list of events after preProcessing
     * @param params     a non-null reference of @JSONParam which has parameters to be
     *                   used in current event processing
     * @param model      a reference to the anomaly detection model in currently used.
     * @param scoreJson  the result of processing the corresponding events from the
     *                   Anomaly Detection Model
     */
    protected abstract void postProcessing(
        JSONArray inputs, 
        JSONObject params, 
        AnomalyDetectionModel model, 
        EventType eventType,
        JSONArray scoreJson
    ) throws Exception;

    /**
     * This implements postprocessing of scores which are needed for the current eventType 
     * after result of processing by model
     * 
     * @param scoreJson  the result of processing the corresponding events from the
     *                   Anomaly Detection Model
     * @param param     a non-null reference of @JSONParam which has parameters to be
     *                   used in current event processing
     * @param eventType     a non-null reference of @EventType which has been processed
     * @param model      a reference to the anomaly detection model in currently used.
     */
    protected void postProcessScoreJson(
        JSONObject scoreJson, 
        JSONObject param, 
        EventType eventType,
        AnomalyDetectionModel model
    ) {
        // Delegates to the event type's hook, which does nothing unless overridden.
        eventType.postProcessScoreJson(scoreJson, param, model);
    }

    /**
     * Add a profileId to the hashmap of profileId-model pairs
     * 
     * @param profileId unique identifier of profile to be added
     */
    public void addProfile(String profileId) throws Exception {
        // The initial empty model is written with a null event type, so writeModel implementations
        // must accept null there.
        this.writeModel(profileId, new UEBAModel(profileId), new JSONObject(), null);
    }

    /**
     * Process the list of input events using the eventType mentioned and the user.
     * 
     * @param eventType non-null reference to currently used event type for
     *                  processing
     * @param inputs    non-null reference to inputs for processing
     * @param user      non-null reference to user associated with the
     *                  host/connection/session
     * @param param     non-null reference to parameters to be used in processing
     * @return the result of processing as JSONArray
     * @throws Exception raised if the pre-checks fail or processing fails
     */
    public final JSONArray processEvents(
        EventType eventType, 
        JSONArray inputs, 
        String user, 
        JSONObject param)
            throws Exception {

        // An empty input returns before any state is loaded or written. Parameters are loaded
        // before the model because loadModel reads param. preProcessing sees the model as it was
        // before this batch, and postProcessing sees the model after it. The state is written only
        // after all processing succeeds, so an exception leaves the stored model untouched.
        if (inputs.isEmpty())
            return new JSONArray();

        // load parameters from saved state
        loadParams(eventType, param);

        // load models from saved state
        UEBAModel uebaModel = loadModel(user, eventType, param);

        // preprocess the incoming events
        inputs = this.preProcessing(inputs, param, uebaModel.getModel(eventType), eventType);

        // process the preprocessed events and get the results
        JSONArray result = uebaModel.processEvents(eventType, inputs, param, this);

        // postprocess the results from the model
        this.postProcessing(inputs, param, uebaModel.getModel(eventType), eventType, result);

        // write the models whose state has changed to internal states
        writeModel(user, uebaModel, param, eventType);

        // postProcessing receives this same array, so any changes it makes in place appear in the
        // returned result.
        return result;
    }

    /**
     * @param eventType non-null reference to currently used event type for peer
     *                  grouping
     * @param events    non-null events received from peer grouping
     * @param param     non-null this will have params required for processing
     * @throws Exception raised if the pre-checks fail or processing fails
     * @return after a query, one entry per queried record, holding the RECORD and its
     *         CLUSTERS; an empty array after creation or update, or when events is empty.
     */
    public JSONArray reviseScoreUsingPeerGrouping(
        EventType eventType, 
        JSONArray events, 
        JSONObject param
    ) throws Exception {
        
        // Parameters load before validation and the empty check, so loadParams runs even when
        // events is empty.
        loadParams(eventType, param);

        eventType.validateIfAlgorithmBelongsToUseCase();

        Utils.requireNonNullInput(events, "Events");

        if (events.isEmpty())
            return new JSONArray();
        
        ConstreamModel constreamModel = loadPeerGroupingModel(eventType);
        // The events are converted once, and the result is used for query, update or model
        // creation.
        List<String[]> dataList = Algorithm.eventsToPGInput(events, param);

        if (constreamModel != null) { // model exists, perform query or update
            if (eventType.isQuery(constreamModel, param, events)) { // perform query
                // QUERY_TYPE must be present in param. A query returns here, before
                // writePeerGroupingModel, so a query never saves the model.
                List<List<ClusterDetails>> constreamResult = constreamModel.query(dataList, param.getEnum(QueryType.class, "QUERY_TYPE"));
                return this.processConstreamResults(constreamResult, dataList);
            } else { // perform update
                // Updated in place, then saved below.
                constreamModel.update(dataList);
            }
        } else { // model does not exist, perform update to create model first
            // Each PRIORITIES element is cast to Integer. A non-integer value such as 1.5 throws
            // ClassCastException.
            int[] priorities = param.getJSONArray("PRIORITIES").toList().stream().mapToInt(x -> (int) x).toArray();
            // The first batch builds the model. SIMILARITY_THRESHOLD, LAMBDA and MAX_CLUSTERS are
            // required, and a missing one throws JSONException.
            constreamModel = new ConstreamModel(dataList, 
                    param.getDouble("SIMILARITY_THRESHOLD"),
                    param.getDouble("LAMBDA"),
                    param.getInt("MAX_CLUSTERS"),
                    priorities);

        }

        // Reached only after an update or a creation, never after a query.
        writePeerGroupingModel(eventType, constreamModel);

        // Update and creation produce no scores, so an empty array is returned.
        return new JSONArray();
    }


    /**
     * One result per queried record, in order: the record and the clusters it was matched to. A
     * null detail, where no cluster reached the similarity threshold, adds no cluster.
     */
    private JSONArray processConstreamResults(
        List<List<ClusterDetails>> constreamResult, 
        List<String[]> dataList
    ) {
        JSONArray results = new JSONArray();
        for (int i = 0; i < constreamResult.size(); i++) {
            JSONArray clusters = new JSONArray();
            for (ClusterDetails details : constreamResult.get(i)) {
                if (details == null)
                    continue;
                JSONObject cluster = new JSONObject()
                        .put("CLUSTER_ID", details.getClusterId())
                        .put("SIMILARITY", details.getSimilarity())
                        .put("NO_OF_RECORDS", details.getNoOfRecords())
                        .put("TOTAL_RECORDS", details.getTotalRecords());
                // -1 means the model keeps no similarity threshold for the cluster.
                if (details.getSimilarityThreshold() != -1)
                    cluster.put("SIMILARITY_THRESHOLD", details.getSimilarityThreshold());
                clusters.put(cluster);
            }
            results.put(new JSONObject().put("RECORD", new JSONArray(dataList.get(i))).put("CLUSTERS", clusters));
        }
        return results;
    }

    public AnomalyDetectionModel getModel(
        String user,
        EventType eventType
    ) {
        // Throws NullPointerException when profiles holds no entry for the user.
        return this.profiles.get(user).getModel(eventType);
    }
}
