package zml.lib.ueba.core;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.utils.common.Utils;

/**
 * Base type for event kinds. Instances serve as HashMap keys for models, so equality covers only
 * the identifier, the use case and the model tag.
 */
public abstract class EventType {

    private String eventId;

    public void setIdentifier(String identifier) {
        this.eventId = identifier;
    }

    public String getIdentifier() {
        return eventId;
    }

    /**
     * Returns Anomaly Detection Algorithm applied on this eventType
     *
     * @return Anomaly Detection Algorithm
     */
    public Algorithm getAlgorithm() {
        // The first algorithm listed by the use case is always the one applied. For
        // COUNT_BASED_ANOMALY_DETECTION that is RPCA_COUNT; EMA is used only if a subclass
        // overrides this.
        return getUseCase().getInternalAlgorithms()[0];
    }

    /**
     * Returns the use case to which eventType belongs
     *
     * @return use case of eventType
     */
    public abstract UseCase getUseCase();

    /**
     * Returns model tag of current eventType
     *
     * @return model tag of current eventType
     */
    public abstract String getModelTag();

    /**
     * This evaluates whether received events trigger query or update to the model
     * 
     * @param model a non-null reference which is the current Anomaly Detection Model
     *              in use
     * @param param a non-null reference to JSON parameters which are needed to
     *              evaluate
     * @param events a non-null list of all the events from all the received
     *               profiles
     * @return a boolean value indicating whether a query/update
     */
    public abstract boolean isQuery(AnomalyDetectionModel model, JSONObject param, JSONArray events) throws InputDataException;

    /**
     * This sets any params for eventTypes which are computed before
     *
     * @param params non-null reference of @JSONParam to be stored for the current
     *               eventType
     */
    public void loadParams(JSONObject params) {
        // no implementation here, each eventType can implement this
        // to pass params
    }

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
    public JSONArray preProcessing(
        JSONArray inputEvents, 
        JSONObject params, 
        AnomalyDetectionModel model
    ) throws Exception {
        // By default the same array is returned unchanged, so later steps see the caller's events.
        return inputEvents;
    }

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
    public void postProcessing(
        JSONArray inputs, 
        JSONObject params, 
        AnomalyDetectionModel model, 
        JSONArray scoreJson
    ) {
        
    }

    /**
     * Returns a new model based on parameters passed and eventType
     *
     * @param params             non-null reference of @JSONParam to be stored for the
     *                           current eventType
     * @param overrideParameters any else additional parameters to override the
     *                           passed @JSONParam
     * @return the created model
     */
    public AnomalyDetectionModel createModel(
        JSONObject params, 
        Object... overrideParameters)
            throws ZMLException {
        // The model is created for this event type's own use case. It is not cached here; storing
        // it is up to the caller.
        return getAlgorithm().createModel(params, getUseCase(), overrideParameters);
    }

    @Override
    public boolean equals(Object o) {

        // A null argument fails instanceof, so equals(null) is false. Instances of different
        // subclasses with the same three values are equal.
        if (!(o instanceof EventType))
            return false;

        EventType other = (EventType) o;

        // Use cases are enum constants, so identity comparison is enough. Objects.equals allows a
        // null identifier or model tag.
        return Objects.equals(this.eventId, other.eventId)
                && this.getUseCase() == other.getUseCase()
                && Objects.equals(this.getModelTag(), other.getModelTag());
    }

    @Override
    public int hashCode() {
        // This hash must match equals. Changing the identifier after an instance is used as a map
        // key makes later lookups miss the stored model.
        return Objects.hash(eventId, getUseCase(), getModelTag());
    }

    /**
     * Validate whether the algorithm specified for this event type belongs to the
     * supported algorithms for the use case
     * 
     * @throws InputDataException if not valid algorithm
     */
    void validateIfAlgorithmBelongsToUseCase() throws InputDataException {

        // With the default getAlgorithm the result always comes from the use case's own list, so
        // this check can only fail when a subclass overrides getAlgorithm.
        Algorithm algorithm = getAlgorithm();
        Utils.requireNonNullInput(algorithm, "Algorithm in EventType");

        if (Arrays.stream(getUseCase().getInternalAlgorithms()).noneMatch(eachAlgorithm -> eachAlgorithm.equals(algorithm)))
            throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INCOMPATIBLE, "Algorithm " + algorithm + " is not compatible with the use case" + getUseCase());

    }

    /**
     * Returns the class of the Anomaly detection model
     * 
     * @return the class of the Anomaly detection model
     * @throws ZMLException for invalid algorithms
     */
    public Class<? extends AnomalyDetectionModel> getModelClass() throws ZMLException {
        return getAlgorithm().getModelClass();
    }

    protected void postProcessScoreJson(
        JSONObject scoreJson, 
        JSONObject params, 
        AnomalyDetectionModel model
    ) {
        
    }
}
