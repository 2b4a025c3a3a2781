/*
 * Adapts the Markov chain sequence model to take its settings from a JSON parameter object, and
 * adds an optional bag of named extra fields.
 */
package zml.lib.ueba.model;

import com.esotericsoftware.kryo.kryo5.serializers.VersionFieldSerializer;

import java.util.List;

import org.json.JSONObject;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.sequencemining.markovchain.MarkovChainModel;
import zml.lib.sequencemining.markovchain.MarkovResult;
import zml.lib.sequencemining.markovchain.ThresholdType;
import zml.lib.utils.common.QueryType;

public class UEBAMarkovChainModel extends MarkovChainModel {

  /**
   * Kryo's versioned serializer treats this field as present from version 1 on, so data without it
   * still reads and leaves it null.
   */
  @VersionFieldSerializer.Since(1)
  JSONObject extraFields = null;

  protected UEBAMarkovChainModel() {
  }

  public UEBAMarkovChainModel(List<String[]> listOfObjectValues, JSONObject paramsJSON)
      throws InputDataException {
        // The second parent argument is the length of FIELD_LIST, e.g. three listed fields give 3;
        // THRESHOLD_TYPE defaults to AUTO_LOW.
        super(listOfObjectValues,
                paramsJSON.getJSONArray("FIELD_LIST").length(),
                paramsJSON.optEnum(ThresholdType.class, "THRESHOLD_TYPE", ThresholdType.AUTO_LOW)
        );
  }

  public void update(List<String[]> listOfObjectValues, JSONObject paramsJSON)
      throws ZMLException {
    super.update(listOfObjectValues);
  }

  public MarkovResult query(List<String[]> listOfObjectValues, JSONObject paramsJSON)
      throws ZMLException {
    // QUERY_TYPE is required here; a missing key makes getEnum throw rather than choose a default.
    return super.query(listOfObjectValues, paramsJSON.getEnum(QueryType.class, "QUERY_TYPE"));
  }

  public MarkovResult query(String[] objectValues, JSONObject paramsJSON)
      throws ZMLException {
    return super.query(objectValues, paramsJSON.getEnum(QueryType.class, "QUERY_TYPE"));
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
    // Created on first write, so models without extra fields keep it null.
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
