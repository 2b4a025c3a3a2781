package zml.lib.ueba.model;

import com.esotericsoftware.kryo.kryo5.serializers.VersionFieldSerializer;

import java.util.List;

import org.json.JSONObject;

import zml.lib.anomalydetection.rpca.RPCACountModel;
import zml.lib.anomalydetection.rpca.RPCAResult;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.utils.common.DifferencingFlag;

public class UEBARpcaCountModel extends RPCACountModel {

  /**
   * Kryo's VersionFieldSerializer marks this field as added in version 1. Data written before that
   * reads it as null.
   */
  @VersionFieldSerializer.Since(1)
  JSONObject extraFields = null;

  protected UEBARpcaCountModel() {
  }

  public UEBARpcaCountModel(List<Double> updatePoints, JSONObject paramsJSON)
      throws InputDataException, ParameterException {
    // WINDOW and FILTER_BELOW are required. THRESHOLD and N_ROWS default to 0, and
    // DIFFERENCING_FLAG defaults to NO_DIFFERENCING.
    super(
        updatePoints,
        paramsJSON.optEnum(DifferencingFlag.class, "DIFFERENCING_FLAG", DifferencingFlag.NO_DIFFERENCING),
        paramsJSON.optDouble("THRESHOLD", 0),
        paramsJSON.getInt("WINDOW"),
        paramsJSON.optInt("N_ROWS", 0),
        paramsJSON.getDouble("FILTER_BELOW"));
  }

  public void update(List<Double> updatePoints, JSONObject paramsJSON) {
    // paramsJSON is not used.
    super.update(updatePoints);
  }

  public RPCAResult query(List<Double> queryPoints, JSONObject paramsJSON) {
    return super.query(queryPoints);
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
    // Created on first write, so a model without extra fields keeps null here.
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
