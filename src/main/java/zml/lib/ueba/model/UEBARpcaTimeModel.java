/*
 * Extends the RPCA time model with an optional second RPCA model for weekend points, a Stats value
 * kept alongside, and a bag of named extra fields. Weekday points always feed the parent model.
 * Weekend points are used only if a weekend list was given at construction, and each update and
 * query also replaces the stored stats.
 */
package zml.lib.ueba.model;

import com.esotericsoftware.kryo.kryo5.serializers.VersionFieldSerializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import zml.lib.anomalydetection.rpca.RPCAResult;
import zml.lib.anomalydetection.rpca.RPCATimeModel;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.common.DifferencingFlag;

public class UEBARpcaTimeModel extends RPCATimeModel {

  @VersionFieldSerializer.Since(1)
  JSONObject extraFields = null;
  /**
   * Null when the constructor got no weekend points; no other method creates it.
   */
  private RPCATimeModel rpcaWeekendModel;
  private Stats stats;

  public void setStats(Stats stats) {
    this.stats = stats;
  }

  protected UEBARpcaTimeModel() {
  }

  public UEBARpcaTimeModel(List<Double> updatePoints, List<Double> updateWeekendPoints, Stats stats,
      JSONObject paramsJSON)
      throws InputDataException, ParameterException {
    // WINDOW and FILTER_BELOW are required; THRESHOLD and N_ROWS default to 0.
    super(updatePoints,
        paramsJSON.optEnum(DifferencingFlag.class, "DIFFERENCING_FLAG", DifferencingFlag.NO_DIFFERENCING),
        paramsJSON.optDouble("THRESHOLD", 0),
        paramsJSON.getInt("WINDOW"),
        paramsJSON.optInt("N_ROWS", 0),
        paramsJSON.getDouble("FILTER_BELOW"));
    if (updateWeekendPoints != null) {
      // Reuses the parent's resolved differencing flag, threshold, row count and filter, so both
      // models share one configuration.
      rpcaWeekendModel = new RPCATimeModel(updateWeekendPoints, this.differencingFlag, this.threshold,
          paramsJSON.getInt("WINDOW"), this.nRowsParam, this.filterBelow);
    }
    this.stats = stats;
  }

  public void update(List<Double> updatePoints, List<Double> updateWeekendPoints, Stats stats, JSONObject paramsJSON) {
    super.update(updatePoints);
    // Without a weekend model, the weekend points are dropped.
    if (rpcaWeekendModel != null) {
      rpcaWeekendModel.update(updateWeekendPoints);
    }
    this.stats = stats;
  }

  public Map<String, RPCAResult> query(List<Double> queryPoints, List<Double> queryWeekendPoints, Stats stats,
      JSONObject paramsJSON) {
    Map<String, RPCAResult> resultsMap = new HashMap<>();
    // WEEKDAY is always present; WEEKEND appears only when a weekend model exists.
    resultsMap.put("WEEKDAY", query(queryPoints));
    if (rpcaWeekendModel != null) {
      resultsMap.put("WEEKEND", rpcaWeekendModel.query(queryWeekendPoints));
    }
    // Stats are overwritten on query as well as on update.
    this.stats = stats;
    return resultsMap;
  }

  public RPCATimeModel getRpcaWeekendModel() {
    return rpcaWeekendModel;
  }

  public Stats getStats() {
    return stats;
  }

  @Override
  public int getDataSize() {
    // Counts both models, e.g. sizes 10 and 4 give 14.
    return super.getDataSize() + (rpcaWeekendModel != null ? rpcaWeekendModel.getDataSize() : 0);
  }

  /**
   * Get the value of a field
   * 
   * @param name field name
   * @return value of field
   */
  public Object getField(String name) {
    return extraFields != null ? extraFields.opt(name) : null;
  }

  /**
   * Put/Update the value of a field
   * 
   * @param name field name
   * @param value value of field
   */
  public void addField(String name, Object value) {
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
