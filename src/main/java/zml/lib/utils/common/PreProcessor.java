/*
 * Fits and applies per-column encoders for categorical and numeric data given as string lists
 * whose first element names the column. Each fit method copies the list and strips that key. It
 * then learns categories, frequencies, an index map or statistics, stores them under the key and
 * returns the encoded values. The matching transform looks the key up and encodes new values with
 * the stored state. Calling a fit again with the same key replaces what that key held.
 */
package zml.lib.utils.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.statistics.BasicStatistics;

public class PreProcessor {

    /**
     * State learned by the fit methods, keyed by the column name taken from each list's first
     * element.
     */
    private Map<String, List<String>>         binaryEncodingMap      = new HashMap<>();
    private Map<String, Map<String, Double>>  frequencyEncodingMap   = new HashMap<>();
    private Map<String, Map<String, Integer>> oneHotEncodingMap      = new HashMap<>();
    private Map<String, List<String>>         ordinalEncodingMap     = new HashMap<>();
    private Map<String, BasicStatistics>      standardScalerMap      = new HashMap<>();

    /**
     * Distinct values after the key, in order of first appearance: [color, red, blue, red] gives
     * [red, blue].
     */
    private List<String> getUniqueCategories(List<String> data) throws InputDataException {
        validateData(data);
        return new ArrayList<String>(new LinkedHashSet<>(data.subList(1, data.size())));
    }

    /**
     * An untrained key yields a fresh empty list that is not stored; a trained key returns the
     * stored list itself.
     */
    public List<String> getBinaryEncodingMap(String key) {
        return binaryEncodingMap.getOrDefault(key, new ArrayList<>());
    }

    public Map<String, Double> getFrequencyEncodingMap(String key) {
        return frequencyEncodingMap.getOrDefault(key, new HashMap<>());
    }

    public Map<String, Integer> getOneHotEncodingMap(String key) {
        return oneHotEncodingMap.getOrDefault(key, new HashMap<>());
    }

    public List<String> getOrdinalEncodingMap(String key) {
        return ordinalEncodingMap.getOrDefault(key, new ArrayList<>());
    }

    /**
     * Unlike the other getters, a missing key returns null.
     */
    public BasicStatistics getStandardScalerMap(String key) {
        return standardScalerMap.get(key);
    }

    private void validateCategories(List<?> categories) throws InputDataException {
        Utils.validateCollection(categories, "Categories");
    }

    /**
     * Only the values after the key are checked; the list must hold at least one element, or
     * subList(1, size) throws.
     */
    private void validateData(List<?> data) throws InputDataException {
        Utils.validateCollection(data.subList(1, data.size()), "Data");
    }

    /**
     * Looks up the fitted state for the key and passes it to Utils.validateParameter with an
     * isNull test and code 6000; the transforms use the returned value as their state.
     */
    private <K, V> V validateEncodingParameter(Map<K, V> map, K key) throws ParameterException {
        return Utils.validateParameter(map.get(key),
                                       Objects::isNull,
                                       6000,
                                       "The requested data has not been trained.");
    }

    private List<double[]> binaryRepresentation(List<String> data, List<String> categories) throws InputDataException {
        double[] dataOrdinalRepresentation = ordinalRepresentation(data, categories);

        // Bit length of the category count, enough for every code from 1 up to that count: 3
        // categories need 2 bits, 4 need 3. Unknown values take code 0, which is all zero bits.
        int maxBits = 32 - Integer.numberOfLeadingZeros(categories.size());

        double[][] dataMatrixEncoded = IntStream.range(0, dataOrdinalRepresentation.length)
                .mapToObj(i -> {
                    int intValue = (int) dataOrdinalRepresentation[i];
                    double[] binaryRow = new double[maxBits];
                    // Fills from the last slot backwards, so the most significant bit comes first:
                    // code 3 with 2 bits gives [1, 1], and code 1 gives [0, 1].
                    for (int j = maxBits - 1; j >= 0; j--) {
                        binaryRow[j] = ((intValue & 1) == 1) ? 1.0 : 0.0;
                        intValue >>= 1;
                    }
                    return binaryRow;
                })
                .toArray(double[][]::new);

        // The row-per-value matrix goes through MatrixUtils.transpose and is returned as a new
        // mutable list.
        return new ArrayList<double[]>(Arrays.asList(MatrixUtils.transpose(dataMatrixEncoded)));
    }

    public List<double[]> binaryEncodingFit(List<String> data) throws InputDataException {
        return binaryEncodingFit(data, getUniqueCategories(data));
    }

    public List<double[]> binaryEncodingFit(List<String> data, List<String> categories) throws InputDataException {
        validateData(data);
        validateCategories(categories);

        // Works on a copy so that removing the key leaves the caller's list intact.
        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);
        // Stores the categories list itself, not a copy, so later edits to it change how this key
        // transforms.
        binaryEncodingMap.put(key, categories);
        return binaryRepresentation(dataCopy, categories);
    }

    public List<double[]> binaryEncodingTransform(List<String> data) throws InputDataException, ParameterException {
        validateData(data);
        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);

        List<String> categories = validateEncodingParameter(binaryEncodingMap, key);

        return binaryRepresentation(dataCopy, categories);
    }

    public double[] frequencyEncodingFit(List<String> data) throws InputDataException {
        validateData(data);

        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);

        Map<String, Long> countMap = dataCopy.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
        int totalCount = dataCopy.size();
        // Share of each value among all values after the key: [k, a, b, a] maps a to 2/3 and b to
        // 1/3 and returns [0.667, 0.333, 0.667].
        Map<String, Double> frequencyMap = countMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> (double) e.getValue() / totalCount));

        frequencyEncodingMap.put(key, frequencyMap);

        // Every value here was counted, so the lookup always finds an entry.
        return dataCopy.stream().mapToDouble(s -> frequencyMap.get(s)).toArray();
    }

    public double[] frequencyEncodingTransform(List<String> data) throws InputDataException, ParameterException {
        validateData(data);
        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);

        Map<String, Double> frequencyMap = validateEncodingParameter(frequencyEncodingMap, key);

        // Values unseen during fit encode as 0.0.
        return dataCopy.stream().mapToDouble(s -> frequencyMap.getOrDefault(s, 0.0)).toArray();
    }

    private List<double[]> oneHotRepresentation(List<String> data, Map<String, Integer> oneHotMap) throws InputDataException {
        double[][] dataMatrixEncoded = data.stream()
                .map(value -> {
                    // One slot per fitted category; a value missing from the map leaves an
                    // all-zero vector.
                    double[] oneHotVector = new double[oneHotMap.size()];
                    Integer index = oneHotMap.get(value);
                    if (index != null) {
                        oneHotVector[index] = 1.0;
                    }
                    return oneHotVector;
                })
                .toArray(double[][]::new);

        return new ArrayList<double[]>(Arrays.asList(MatrixUtils.transpose(dataMatrixEncoded)));
    }

    public List<double[]> oneHotEncodingFit(List<String> data) throws InputDataException {
        return oneHotEncodingFit(data, getUniqueCategories(data));
    }

    public List<double[]> oneHotEncodingFit(List<String> data, List<String> categories) throws InputDataException {
        validateData(data);
        validateCategories(categories);

        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);
        // Maps each category to its position; duplicate categories make Collectors.toMap throw
        // IllegalStateException.
        Map<String, Integer> oneHotMap = IntStream.range(0, categories.size())
                .boxed()
                .collect(Collectors.toMap(categories::get, i -> i));

        oneHotEncodingMap.put(key, oneHotMap);
        return oneHotRepresentation(dataCopy, oneHotMap);
    }

    public List<double[]> oneHotEncodingTransform(List<String> data) throws InputDataException, ParameterException {
        validateData(data);
        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);

        Map<String, Integer> oneHotMap = validateEncodingParameter(oneHotEncodingMap, key);

        return oneHotRepresentation(dataCopy, oneHotMap);
    }

    private double[] ordinalRepresentation(List<String> data, List<String> categories) {
        return data.stream().mapToDouble(s -> {
            int idx = categories.indexOf(s);
            // Codes are 1-based positions from indexOf, which uses the first match, and 0 is kept
            // for unknown values: with [red, blue], blue becomes 2 and green becomes 0.
            return idx == -1 ? 0.0 : idx + 1;
        }).toArray();
    }

    public double[] ordinalEncodingFit(List<String> data) throws InputDataException {
        return ordinalEncodingFit(data, getUniqueCategories(data));
    }

    public double[] ordinalEncodingFit(List<String> data, List<String> categories) throws InputDataException {
        validateData(data);
        validateCategories(categories);

        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);

        ordinalEncodingMap.put(key, categories);

        return ordinalRepresentation(dataCopy, categories);
    }

    public double[] ordinalEncodingTransform(List<String> data) throws InputDataException, ParameterException {
        validateData(data);
        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);

        List<String> categories = validateEncodingParameter(ordinalEncodingMap, key);

        return ordinalRepresentation(dataCopy, categories);
    }

    public double[] standardScalerFit(List<String> data) throws InputDataException {
        validateData(data);

        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);
        // Double.parseDouble throws NumberFormatException on non-numeric text.
        double[] dataDoubleRepresentation = dataCopy.stream().mapToDouble(s -> Double.parseDouble(s)).toArray();

        // The statistics come from the fit data only; standardScalerTransform reuses them, so new
        // data is scaled by the same statistics.
        BasicStatistics stats = new BasicStatistics(dataDoubleRepresentation);

        standardScalerMap.put(key, stats);

        return stats.zScoreNormalization(dataDoubleRepresentation);
    }

    public double[] standardScalerTransform(List<String> data) throws InputDataException, ParameterException {
        validateData(data);
        List<String> dataCopy = new ArrayList<>(data);
        String key = dataCopy.remove(0);
        double[] dataDoubleRepresentation = dataCopy.stream().mapToDouble(s -> Double.parseDouble(s)).toArray();

        BasicStatistics stats = validateEncodingParameter(standardScalerMap, key);

        return stats.zScoreNormalization(dataDoubleRepresentation);
    }
}
