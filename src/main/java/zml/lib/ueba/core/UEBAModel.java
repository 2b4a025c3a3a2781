package zml.lib.ueba.core;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.exception.ZMLException;
import zml.lib.tuples.Pair;
import zml.lib.ueba.profiles.Profile;
import zml.lib.utils.common.Utils;

/**
 * Basic UEBA Model class which holds a profile and its own hashmap of models
 * for all the supported eventTypes
 */
public class UEBAModel {

    /**
     * Models are keyed by EventType equality (identifier, use case, model tag). Any equal instance
     * finds the same model.
     */
    private final HashMap<EventType, AnomalyDetectionModel> models = new HashMap<>();

    private final Profile profile;

    /**
     * This leaves the profile null, and getProfileIdentifier then throws NullPointerException.
     */
    public UEBAModel() {
        this.profile = null;
    }

    public UEBAModel(String profileIdentifier) {
        this.profile = new Profile(profileIdentifier);
    }

    /**
     * Process events with the specified eventType using parameters specified using
     * the @JSONParam.
     * 
     * @param eventType    non-null reference to currently used event type for
     *                     processing
     * @param inputs       non-null reference of list of inputs to process in JSON
     *                     format
     * @param param        non-null reference to JSON parameters
     * @param uebaSystem   api of containing system of current model
     * @return the result of processing given @inputs as JSONArray
     * @throws ZMLException raised if the pre-checks fail or processing fails
     */
    public JSONArray processEvents(
        EventType eventType, 
        JSONArray inputs,
        JSONObject param,
        UEBASystem uebaSystem
    ) throws ZMLException {

        // Validation runs before the null check on inputs, so an incompatible algorithm is
        // reported even when inputs is null.
        eventType.validateIfAlgorithmBelongsToUseCase();

        Utils.requireNonNullInput(inputs, "Events");

        // An empty input returns before any lookup, so the stored model is left unchanged.
        if (inputs.isEmpty())
            return new JSONArray();
        
        // This is null when no model exists yet for this event type, and it is passed on as is.
        AnomalyDetectionModel model = this.models.get(eventType);
        
        Pair<AnomalyDetectionModel, JSONArray> results = eventType.getAlgorithm().processEvents(eventType, inputs, param, model, uebaSystem);

        // Whatever model the algorithm returns replaces the stored one, including a newly created
        // one.
        models.put(eventType, results.getValue0());

        return results.getValue1();
    }

    /**
     * Return the profile stored
     * 
     * @return the profile stored
     */
    public Profile getProfile() {
        return this.profile;
    }

    /**
     * Return the profileIdentifier of the profile
     *
     * @return the profileIdentifier of the profile
     */
    public String getProfileIdentifier() {
        // Throws NullPointerException for an instance built with the no-argument constructor.
        return profile.getIdentifier();
    }

    /**
     * Put a new model for the corresponding eventType in the hashmap
     * 
     * @param eventType non-null reference to currently used event type for
     *                  processing
     * @param model     non-null reference to model
     */
    public void putModel(
        EventType eventType, 
        AnomalyDetectionModel model
    ) {
        this.models.put(eventType, model);
    }

    /**
     * Return model stored for the currently used event type
     * 
     * @param eventType non-null reference to currently used event type for
     *                  processing
     * @return the model stored
     */
    public AnomalyDetectionModel getModel(EventType eventType) {
        return models.get(eventType);
    }
}
