/*
 * Wraps the EMA anomaly model so it can be built and driven from a JSON parameter object, and adds
 * a lazily created JSON bag of extra named fields. The constructor configures the model from the
 * parameters and trains it at once on the given points. Update and query accept parameters but
 * pass only the points on to the parent.
 */
package zml.lib.ueba.model;

import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.anomalydetection.ema.AggregationType;
import zml.lib.anomalydetection.ema.EMAModel;
import zml.lib.anomalydetection.ema.EMAResult;
import zml.lib.anomalydetection.ema.EMAResultOption;
import zml.lib.anomalydetection.ema.EMATimeFrameID;
import zml.lib.anomalydetection.ema.IntervalHandling;
import zml.lib.anomalydetection.ema.ModelFlag;
import zml.lib.anomalydetection.ema.PeriodType;
import zml.lib.exception.ZMLException;

public class UEBAEmaModel extends EMAModel {

    JSONObject extraFields = null;

    protected UEBAEmaModel() {
    }

    public UEBAEmaModel(List<String> updatePoints, JSONObject param)
            throws ZMLException {
        // NO_OF_POINTS, ZONE_ID, NO_OF_STDS and TIME_FRAMES must be present, or the JSON getters
        // throw; MODEL_TYPE defaults to UPDATE_LATER and INTERVAL_HANDLING to
        // COUNT_EMPTY_INTERVALS.
        super(EMAModel.builder()
                .setModelFlag(param.optEnum(ModelFlag.class, "MODEL_TYPE", ModelFlag.UPDATE_LATER))
                .setIntervalHandling(param.optEnum(IntervalHandling.class, "INTERVAL_HANDLING",
                        IntervalHandling.COUNT_EMPTY_INTERVALS))
                .addTimeframes(parseTimeFrames(param))
                .setTimestampPattern(param.optString("TIMESTAMP_PATTERN", null))
                .setNoOfPoints(param.getInt("NO_OF_POINTS"))
                .setZoneId(ZoneId.of(param.getString("ZONE_ID")))
                .setNoOfStds(param.getInt("NO_OF_STDS"))
                .addResultOptions(
                        EMAResultOption.ACTUAL_VALUE,
                        EMAResultOption.ANOMALY_SCORE,
                        EMAResultOption.ANOMALOUS_BIN_INDEX));
        update(updatePoints, param);
    }

    public void update(List<String> updatePoints, JSONObject param) throws ZMLException {
        super.update(updatePoints);
    }

    public EMAResult query(List<String> queryPoints, JSONObject param) throws ZMLException {
        return super.query(queryPoints);
    }

    /**
     * Builds the time frames in their JSON order. Each element of TIME_FRAMES must be a JSON
     * object with PERIOD_TYPE and AGGREGATION_INTERVAL, while AGGREGATION_TYPE falls back to SUM.
     * The linked set keeps only the first of any equal frames.
     */
    public static LinkedHashSet<EMATimeFrameID> parseTimeFrames(JSONObject paramsJSON) {
        LinkedHashSet<EMATimeFrameID> timeFramesSet = new LinkedHashSet<>();
        JSONArray timeFrames = paramsJSON.getJSONArray("TIME_FRAMES");

        timeFrames.forEach(obj -> {
            JSONObject jsonObject = (JSONObject) obj;
            timeFramesSet.add(new EMATimeFrameID(jsonObject.getEnum(PeriodType.class, "PERIOD_TYPE"),
                    jsonObject.getInt("AGGREGATION_INTERVAL"),
                    jsonObject.optEnum(AggregationType.class, "AGGREGATION_TYPE", AggregationType.SUM)));
        });

        return timeFramesSet;

    }

    /**
     * Get the value of a field
     * 
     * @param name field name
     * @return value of field
     */
    public Object getField(String name) {
        // Returns null both when no field was ever added and when the name is absent.
        return extraFields != null ? extraFields.opt(name) : null;
    }

    /**
     * Put/Update the value of a field
     * 
     * @param name field name
     * @param value value of field
     */
    public void addField(String name, Object value) {
        // The object is made on the first write only.
        if (extraFields == null) {
            extraFields = new JSONObject();
        }

        extraFields.put(name, value);
    }

    /**
     * Remove a field
     * 
     * @param name field name
     */
    public void removeField(String name) {
        if (extraFields != null) {
            extraFields.remove(name);
        }
    }

}
