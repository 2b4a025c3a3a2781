/*
 * Holds anomalies in two shapes, both built in the constructor. The raw shape is keyed by a
 * direction string, the getters reading "UPPER" and "LOWER", then by timeframe, then by
 * TimeInterval in a TreeMap of stat maps. The processed shape turns each TreeMap into a list in
 * interval order, with every stat map also carrying its interval under "INTERVAL". Public getters
 * expose the processed shape; getOutliersInternal and toString read the raw shape.
 */
package zml.lib.anomalydetection.ema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import zml.lib.utils.common.TimeInterval;

public class EMAResult {
    /**
     * Stored by reference, so later changes to the caller's map show up here and in toString but
     * not in processedOutliers.
     */
    private final Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> outliers;
    private final Map<String, Map<EMATimeFrameID, List<Map<String, String>>>> processedOutliers;

    /**
     * Only the outer map is wrapped as unmodifiable; the inner maps and lists it contains can
     * still be changed.
     */
    public Map<String, Map<EMATimeFrameID, List<Map<String, String>>>> getOutliers() {
        return Collections.unmodifiableMap(processedOutliers);
    }

    Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> getOutliersInternal() {
        return Collections.unmodifiableMap(outliers);
    }

    /**
     * If "UPPER" is absent, get returns null and Collections.unmodifiableMap throws
     * NullPointerException.
     */
    public  Map<EMATimeFrameID, List<Map<String ,String>>> getUpperAnomalies() {
        return Collections.unmodifiableMap(processedOutliers.get("UPPER"));
    }

    public Map<EMATimeFrameID, List<Map<String ,String>>> getLowerAnomalies() {
        return Collections.unmodifiableMap(processedOutliers.get("LOWER"));
    }

    /**
     * Collectors.toMap throws NullPointerException on a null value, so this fails if any direction
     * has no entry for the timeframe.
     */
    public Map<String, List<Map<String, String>>> getAnomaliesOfTimeFrame(EMATimeFrameID timeframe) {
        return Collections.unmodifiableMap(processedOutliers.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                anomalies -> anomalies.getValue().get(timeframe))));
    }

    /**
     * Throws NullPointerException if either "UPPER" or the given timeframe is absent, because
     * unmodifiableList rejects null.
     */
    public List<Map<String, String>> getUpperAnomaliesOfTimeFrame(EMATimeFrameID timeframe) {
        return Collections.unmodifiableList(this.processedOutliers.get("UPPER").get(timeframe));
    }

    public List<Map<String, String>> getLowerAnomaliesOfTimeFrame(EMATimeFrameID timeframe) {
        return Collections.unmodifiableList(this.processedOutliers.get("LOWER").get(timeframe));
    }

    EMAResult(Map<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> outliers) {
        this.outliers = outliers;
        this.processedOutliers = EMAResult.processOutliers(outliers);
    }

    /**
     * Walks the raw shape; entries within a timeframe appear in TreeMap key order, and the order
     * of the outer levels follows the maps that were passed in.
     */
    @Override
    public String toString() {
        StringBuilder formattedString = new StringBuilder();
        for (String upperOrLower : outliers.keySet()) {
            formattedString.append(upperOrLower).append(" anomalies : \n");
            Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> anomalies = outliers.get(upperOrLower);
            for (EMATimeFrameID timeFrame : anomalies.keySet()) {
                formattedString.append("\tAnomalies from time frame - ").append(timeFrame.toString()).append(" are : \n");
                TreeMap<TimeInterval, Map<String, String>> anomalousEntries = anomalies.get(timeFrame);
                for (TimeInterval anomalousEntry : anomalousEntries.keySet()) {
                    formattedString.append("\t\t").append(anomalousEntry).append(" is anomalous. \n");
                    formattedString.append("\t\tThe stats are :\n");
                    Map<String, String> statMap = anomalousEntries.get(anomalousEntry);
                    for (String statKey : statMap.keySet()) {
                        formattedString.append("\t\t\t").append(statKey).append(" -> ").append(statMap.get(statKey)).append("\n");
                    }
                }
            }
        }
        return formattedString.toString();
    }

    /**
     * Copies each stat map into a new HashMap before adding "INTERVAL", so the raw maps are left
     * unchanged. An existing "INTERVAL" stat would be overwritten. Lists follow ascending
     * TimeInterval order, but the new outer maps are HashMaps, so the iteration order of
     * directions and timeframes is not defined.
     */
    static Map<String, Map<EMATimeFrameID, List<Map<String, String>>>> processOutliers(Map<String, Map<EMATimeFrameID,
            TreeMap<TimeInterval, Map<String, String>>>> inputMap) {
        Map<String, Map<EMATimeFrameID, List<Map<String, String>>>> processedOutliers = new HashMap<>();
        for (Map.Entry<String, Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>>> entry : inputMap.entrySet()) {
            String key = entry.getKey();
            Map<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> innerMap = entry.getValue();
            Map<EMATimeFrameID, List<Map<String, String>>> convertedInnerMap = new HashMap<>();
            for (Map.Entry<EMATimeFrameID, TreeMap<TimeInterval, Map<String, String>>> innerEntry : innerMap.entrySet()) {
                EMATimeFrameID timeFrameId = innerEntry.getKey();
                TreeMap<TimeInterval, Map<String, String>> treeMap = innerEntry.getValue();
                List<Map<String, String>> list = new ArrayList<>();
                for (Map.Entry<TimeInterval, Map<String, String>> treeEntry : treeMap.entrySet()) {
                    TimeInterval timeInterval = treeEntry.getKey();
                    Map<String, String> dataMap = treeEntry.getValue();
                    Map<String, String> newDataMap = new HashMap<>(dataMap);
                    newDataMap.put("INTERVAL", timeInterval.toString());
                    list.add(newDataMap);
                }
                convertedInnerMap.put(timeFrameId, list);
            }
            processedOutliers.put(key, convertedInnerMap);
        }
        return processedOutliers;
    }

}
