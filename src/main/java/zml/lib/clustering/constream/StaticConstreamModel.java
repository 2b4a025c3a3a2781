package zml.lib.clustering.constream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.QueryType;
import zml.lib.utils.common.Utils;

/**
 * Constream model whose clusters are chosen by the caller. Each record goes to the clusters that
 * clusterIDMap lists for the value of its first excluded field; the excluded fields are dropped
 * and the rest re-indexed from 0, so priorities index the remaining fields. There is no
 * similarity test, no new cluster id and no eviction. The similarities seen by each cluster give
 * its similarity threshold.
 */
public class StaticConstreamModel extends ConstreamModel {

	/**
	 * Standard deviations below the mean similarity of a cluster at which its threshold lies.
	 */
	private static final double THRESHOLD_STDS = 2;

	protected Map<String, List<Long>> clusterIDMap;
	protected List<Integer> excludeFields;

	protected StaticConstreamModel() {
	}

	public StaticConstreamModel(List<String[]> trainList, double lambda, int[] priorities, List<Integer> excludeFields,
			Map<String, List<Long>> clusterIDMap) throws InputDataException, ParameterException {
		if (trainList == null || trainList.isEmpty()) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Training data can't be null or empty");
		}
		if (excludeFields == null || excludeFields.isEmpty()) {
			throw new ParameterException(2604, "ExcludeFields should not be null or empty");
		}
		if (lambda <= 0 || lambda >= 1.0) {
			throw new ParameterException(2601, "lambda must be between 0 and 1!");
		}

		clusterData = new HashMap<>();
		this.lambda = lambda;
		this.priorities = priorities;
		this.excludeFields = new ArrayList<>(excludeFields);
		this.clusterIDMap = clusterIDMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x -> new ArrayList<>(x.getValue())));
		similarityThresholdMap = new HashMap<>();

		update(trainList);
	}

	@Override
	public void update(List<String[]> updateData) throws InputDataException {
		Utils.validateCollection(updateData, "updateData");
		for (String[] record : updateData) {
			List<Long> clusterIds = getClusterIds(record);
			for (int i = 0; i < clusterIds.size(); i++) {
				clusterUpdate(record, clusterIds.get(i), i == 0);
				recordSimilarity(record, clusterIds.get(i));
			}
		}
	}

	/**
	 * Gives one detail per cluster the record's key maps to, in map order. A cluster that holds no
	 * record yet gives null unless the query adds the record first.
	 */
	@Override
	public List<ClusterDetails> query(String[] queryPoint, QueryType queryType) throws InputDataException {
		List<Long> clusterIds = getClusterIds(queryPoint);
		List<ClusterDetails> clusterDetails = new ArrayList<>();
		for (int i = 0; i < clusterIds.size(); i++) {
			long clusterId = clusterIds.get(i);
			if (queryType == QueryType.UPDATE_THEN_QUERY) {
				clusterDetails.add(cluster(queryPoint, clusterId, i == 0));
			} else {
				clusterDetails.add(getClusterDetails(queryPoint, clusterId));
				if (queryType == QueryType.QUERY_THEN_UPDATE) {
					clusterUpdate(queryPoint, clusterId, i == 0);
				}
			}
			if (queryType != QueryType.QUERY_WITHOUT_UPDATE) {
				recordSimilarity(queryPoint, clusterId);
			}
		}
		return clusterDetails;
	}

	/**
	 * Adds the record to the cluster, decaying it first; incrementRecord advances the clock.
	 *
	 * @return the cluster's details with the record in it
	 */
	protected ClusterDetails cluster(String[] values, long clusterId, boolean incrementRecord) {
		clusterUpdate(values, clusterId, incrementRecord);
		return getClusterDetails(values, clusterId);
	}

	protected void clusterUpdate(String[] values, long clusterId, boolean incrementRecord) {
		if (incrementRecord) {
			timestamp++;
		}
		ClusterDroplet cluster = clusterData.get(clusterId);
		if (cluster == null) {
			clusterData.put(clusterId, new ClusterDroplet(filter(values), timestamp));
		} else {
			cluster.addPoint(filter(values), timestamp, lambda);
		}
	}

	/**
	 * The lower bound of the similarities the cluster has seen, or -1 before it has seen any.
	 */
	public double getSimilaritiesThreshold(long clusterId) {
		BasicStatistics statistics = similarityThresholdMap.get(clusterId);
		return statistics == null ? -1 : statistics.getLowerThreshold(THRESHOLD_STDS);
	}

	private ClusterDetails getClusterDetails(String[] values, long clusterId) {
		ClusterDroplet cluster = clusterData.get(clusterId);
		return cluster == null ? null : new ClusterDetails(clusterId, cluster.getSimilarity(filter(values), priorities),
				getClusterTemplate(clusterId), cluster.getN(), getTotalRecords(), getSimilaritiesThreshold(clusterId));
	}

	private void recordSimilarity(String[] values, long clusterId) throws InputDataException {
		double similarity = clusterData.get(clusterId).getSimilarity(filter(values), priorities);
		BasicStatistics statistics = similarityThresholdMap.get(clusterId);
		if (statistics == null) {
			similarityThresholdMap.put(clusterId, new BasicStatistics(new double[] {similarity}));
		} else {
			statistics.updateStatistics(similarity);
		}
	}

	private List<Long> getClusterIds(String[] record) throws InputDataException {
		String key = record[excludeFields.get(0)];
		if (!clusterIDMap.containsKey(key)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Cluster id mapping not found for " + key);
		}
		return clusterIDMap.get(key);
	}

	private String[] filter(String[] values) {
		return IntStream.range(0, values.length)
				.filter(i -> !excludeFields.contains(i))
				.mapToObj(i -> values[i])
				.toArray(String[]::new);
	}
}
