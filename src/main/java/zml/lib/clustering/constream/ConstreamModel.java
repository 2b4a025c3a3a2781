package zml.lib.clustering.constream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import zml.lib.anomalydetection.AnomalyDetectionModel;
import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.QueryType;
import zml.lib.utils.common.Utils;

/**
 * ConstreamModel is the base model for constream. A list of cluster can be available
 * at a given time depending upon the behavior of input data stream. This model
 * provides necessary support to cluster, update and query data stream clusters.
 * Constream manages the list of clusters based on the similarity index.
 * 
 *
 */
public class ConstreamModel implements AnomalyDetectionModel {

	/**
	 * This is the identified minimum similarity threshold. The decision will
	 * happen around this value.
	 */
	private final double similarityThreshold;
	/**
	 * This is the decay factor, which will decide the time frame to capture
	 * trend in data.
	 */
	protected double lambda;

	/**
	 * This is the maximum number of clusters the model can hold.
	 */
	private final int maxClusters;

	/**
	 * This is the priority for every field.
	 */
	protected int[] priorities;

	/**
	 * Data held in the clusters at given time.
	 */
	protected Map<Long, ClusterDroplet> clusterData;

	/**
	 * Similarity threshold statistics for every cluster.
	 */
	protected Map<Long, BasicStatistics> similarityThresholdMap;
	/**
	 * This is the current cluster id that will be used, when a new cluster
	 * needs to be added
	 */
	private long maxId = 0;
	
	/**
	 * This gives the current timestamp.
	 */
	protected long timestamp = 0;

	/**
	 * Cluster details are stored here when the train data is used to train the model
	 */
	protected transient List<List<ClusterDetails>> results;
	
	public double getSimilarityThreshold() {
		return similarityThreshold;
	}

	public double getLambda() {
		return lambda;
	}

	public int getMaxClusters() {
		return maxClusters;
	}

	public int[] getPriorities() {
		return priorities;
	}

	public Map<Long, ClusterDroplet> getClusterData() {
		return clusterData;
	}

	public long getMaxId() {
		return maxId;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public long getTotalRecords(){
		// Sums the raw record counts n, not the decayed weights, so aging never lowers this total.
		return clusterData.keySet().stream().mapToLong(key -> clusterData.get(key).getN()).sum();
	}
	
	public List<List<ClusterDetails>> getResult() {
		return results;
	}
	
	public Set<Long> getCurrentClusterIndices() {
		return clusterData.keySet();
	}
	
	/**
	 * Defaults are threshold 0.6, lambda 0.001 and maxClusters 1000. priorities stays null and
	 * must be set before any similarity is computed.
	 */
	protected ConstreamModel() {
		this.similarityThreshold = 0.6;
		this.lambda = 0.001;
		this.maxClusters = 1000;
		this.clusterData =  new HashMap<>();
		results = new ArrayList<>();
	}

	/**
	 * This constructor is used to spawn the model using the given train data.
	 * 
	 * @param trainList           list of input string records.
	 * @param similarityThreshold similarity threshold
	 * @param lambda              decay factor
	 * @param maxClusters         maximum number of clusters
	 * @param priorities          feature priority matrix
	 * @throws ParameterException
	 */
	public ConstreamModel(List<String[]> trainList, double similarityThreshold, double lambda, int maxClusters,
			int[] priorities) throws InputDataException, ParameterException {

		// Accepted ranges are threshold in (0, 1], lambda in (0, 1) and maxClusters of at least
		// 20. priorities is not checked, yet it needs an entry for every field of each record.
		if (trainList == null || trainList.isEmpty()) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Training data can't be null or empty");

		} else if (similarityThreshold <= 0 || similarityThreshold > 1.0) {
			throw new ParameterException(2600, "Similarity Threshold must be between 0 and 1!");
		} else if (lambda <= 0 || lambda >= 1.0) {
			throw new ParameterException(2601, "lambda must be between 0 and 1!");
		} else if (maxClusters < 20) {
			throw new ParameterException(2602, "Max Clusters must be at least 20!");
		}

		this.clusterData = new HashMap<>();
		this.similarityThreshold = similarityThreshold;
		this.lambda = lambda;
		this.maxClusters = maxClusters;
		this.priorities = priorities;
		
		// Training clusters every record and deletes dead clusters once, after the whole list.
		this.results = cluster(trainList);
	}
	
	/**
	 * The current model will be updated using the given list of records.
	 * 
	 * @param updateData list of records
	 * @throws InputDataException
	 */
	public void update(List<String []> updateData) throws InputDataException {
		Utils.validateCollection(updateData, "updateData");

		// Dead clusters are removed only after the whole batch, so a cluster that decays past the
		// limit mid-batch can still take records.
		for (String[] value : updateData) {
			clusterUpdate(value);
		}
		deleteClusters();
	}
	
	/**
	 * This method will update and/or query based on the given list of records.
	 * 
	 * @param queryData list of records
	 * @param queryType can have either one of these values: QueryThenUpdate, QueryWithoutUpdate, UpdateThenQuery
	 * @return list of cluster index details
	 * @throws InputDataException
	 */
	public List<List<ClusterDetails>> query(List<String[]> queryData, QueryType queryType)
			throws InputDataException {

		Utils.validateCollection(queryData, "queryData");
		List<List<ClusterDetails>> details = new ArrayList<>();

		for (String[] record : queryData) {

			List<ClusterDetails> clusterDetails = query(record, queryType);
			details.add(clusterDetails);
		}
		return details;
	}

	/**
	 * This method will update and/or query based on the given record.
	 * 
	 * @param queryPoint a single record
	 * @param queryType can have either one of these values: QueryThenUpdate, QueryWithoutUpdate, UpdateThenQuery
	 * @return a list of cluster index details
	 * @throws InputDataException
	 */
	public List<ClusterDetails> query(String[] queryPoint, QueryType queryType) throws InputDataException {
		List<ClusterDetails> clusterDetails = new ArrayList<>();

		// With QUERY_THEN_UPDATE the details reflect the model before this record is added. A
		// match below the threshold puts null in the list, and any other query type returns an
		// empty list. No path here deletes dead clusters.
		if (queryType == QueryType.QUERY_THEN_UPDATE || queryType == QueryType.QUERY_WITHOUT_UPDATE) {
			/*
			 * queryWithoutUpdate is used to get the cluster details
			 */
			clusterDetails.add(queryWithoutUpdate(queryPoint));
			if (queryType == QueryType.QUERY_THEN_UPDATE) {
				/*
				 * Based on the cluster details we will update the model 
				 */
				clusterUpdate(queryPoint);
			}
		} else if (queryType == QueryType.UPDATE_THEN_QUERY) {
			/*
			 * cluster will add the input record to the model and get the cluster
			 * details
			 */
			clusterDetails.add(cluster(queryPoint));
		}

		return clusterDetails;
	}
	
	/**
	 * This method will return the top N cluster details based on the given record
	 * @param record input record
	 * @param n no of clusters required
	 * @return a list of cluster details
	 */
	public List<ClusterDetails> getTopNClusters(String[] record, int n) {
		// n is clamped to the number of clusters; a negative n makes subList throw.
		if (n > clusterData.size()) {
			n = clusterData.size();
		}
		List<ClusterDetails> result = new ArrayList<>(n);
		
		for (long clusterIndex : clusterData.keySet()) {
			
			ClusterDroplet cluster = clusterData.get(clusterIndex);
			double similarity = cluster.getSimilarity(record, priorities);
			// getTotalRecords is recomputed for every cluster, so cost grows with the square of
			// the cluster count.
			result.add(new ClusterDetails(clusterIndex, similarity, getClusterTemplate(clusterIndex),cluster.getN(), getTotalRecords()));
		}
		
		result.sort(ClusterDetails::compareTo);
		
		return result.subList(0, n);
	}

	/**
	 * @param records
	 * @return details of the clusters used for training
	 * @throws InputDataException
	 */
	protected List<List<ClusterDetails>> cluster(List<String[]> records) throws InputDataException {

		List<List<ClusterDetails>> details = new ArrayList<>();

		for (String[] record : records) {
			List<ClusterDetails> clusterDetails = new ArrayList<>();
			clusterDetails.add(cluster(record));
			details.add(clusterDetails);
		}
		deleteClusters();
		return details;
	}

	/**
	 * create clusters
	 * 
	 * @param values
	 */
	private ClusterDetails cluster(String[] values) {
		double maxSim = 0.0;
		long maxIndex = 0;
		long oldestIndex = 0;
		// Each clustered record advances the model clock by one step, and decay and death are
		// measured in these steps.
		timestamp++;
		long oldestTimestamp = Long.MAX_VALUE;
		// The size is captured before a new cluster is inserted. Comparing it with maxClusters
		// below keeps the count at maxClusters after an eviction.
		int n = clusterData.size();
		long noOfRecords = 0;
		long totalRecords = 0;
		for (long clusterIndex : clusterData.keySet()) {
			ClusterDroplet cluster = clusterData.get(clusterIndex);
			totalRecords+=cluster.getN();
			double sim = cluster.getSimilarity(values, priorities);
			// The strict comparison means ties keep the first cluster in map iteration order. A
			// cluster scoring 0 is never chosen, and because the threshold is above 0 such a
			// record starts a new cluster.
			if (sim > maxSim) {
				maxSim = sim;
				maxIndex = clusterIndex;
				noOfRecords = cluster.getN();
			}

			// The eviction candidate is the cluster with the smallest last-added timestamp. It is
			// chosen before the new cluster exists, so the new one is never evicted.
			long clusterTimestamp = cluster.getL();
			if (clusterTimestamp < oldestTimestamp) {
				oldestIndex = clusterIndex;
				oldestTimestamp = clusterTimestamp;
			}

		}
		if (maxSim >= similarityThreshold) {
			clusterData.get(maxIndex).addPoint(values, timestamp, lambda);
			// noOfRecords held n from before addPoint, so this yields the count including this
			// record.
			noOfRecords++;
		} else {
			ClusterDroplet cluster = new ClusterDroplet(values, timestamp);
			maxId++;
			clusterData.put(maxId, cluster);
			maxIndex = maxId;
			// A new cluster holds only this record, so it is reported with similarity 1.0.
			maxSim = 1.0;
			noOfRecords = 1;
			if (n == maxClusters) {
				// The evicted cluster's records leave the total. The increment below then counts
				// the current record in either branch.
				totalRecords -= clusterData.remove(oldestIndex).getN();
			}

		}
		totalRecords++;
		return new ClusterDetails(maxIndex, maxSim, getClusterTemplate(maxIndex),noOfRecords, totalRecords);

	}

	/**
	 * create clusters but not update any cluster details if similarity
	 * threshold is not met
	 * 
	 * @param values
	 */
	private void clusterUpdate(String[] values) {

		// Same matching, clock step and eviction as cluster(String[]), but no result details are
		// built.
		double maxSim = 0.0;
		long maxIndex = 0;
		long oldestIndex = 0;
		timestamp++;
		long oldestTimestamp = Long.MAX_VALUE;
		int n = clusterData.size();
		for (long clusterIndex : clusterData.keySet()) {
			ClusterDroplet cluster = clusterData.get(clusterIndex);
			double sim = cluster.getSimilarity(values, priorities);
			if (sim > maxSim) {
				maxSim = sim;
				maxIndex = clusterIndex;
			}

			long clusterTimestamp = cluster.getL();
			if (clusterTimestamp < oldestTimestamp) {
				oldestIndex = clusterIndex;
				oldestTimestamp = clusterTimestamp;
			}

		}
		if (maxSim >= similarityThreshold) {
			clusterData.get(maxIndex).addPoint(values, timestamp, lambda);
		} else {
			ClusterDroplet cluster = new ClusterDroplet(values, timestamp);
			maxId++;
			clusterData.put(maxId, cluster);
			if (n == maxClusters) {
				clusterData.remove(oldestIndex);
			}

		}
	}

	/**
	 * This will not update the cluster details but will return details based on
	 * similarity threshold.
	 * 
	 * @param values
	 * @return details of the most similar cluster, or null if the threshold is not met
	 */
	protected ClusterDetails queryWithoutUpdate(String[] values) {

		// Reads current weights only: the clock does not advance and no decay is applied. Each
		// cluster's weights therefore reflect the time of its last added record.
		double maxSim = 0.0;
		long maxIndex = 0;
		long noOfRecords = 0;
		for (long clusterIndex : clusterData.keySet()) {
			ClusterDroplet cluster = clusterData.get(clusterIndex);
			double sim = cluster.getSimilarity(values, priorities);
			if (sim > maxSim) {
				maxSim = sim;
				maxIndex = clusterIndex;
				noOfRecords = cluster.getN();
			}

		}
		if (maxSim >= similarityThreshold) {
			return new ClusterDetails(maxIndex, maxSim, getClusterTemplate(maxIndex),noOfRecords, getTotalRecords());
		} else {
			return null;
		}
	}

	/**
	 * @param clusterIndex
	 * @return cluster template for the given cluster index
	 */
	protected Map<Integer, Set<String>> getClusterTemplate(long clusterIndex) {
		// The template lists every value stored per feature, whatever its weight. An unknown id
		// gives null.
		ClusterDroplet cluster = clusterData.get(clusterIndex);
		if (cluster == null) {
			return null;
		}
		Map<Integer, Set<String>> clusterTemplate = new HashMap<>();
		Map<Integer, Map<String, Double>> dFOne = cluster.getDFOne();
		for(Integer key: dFOne.keySet()) {
			clusterTemplate.put(key, new HashSet<>(dFOne.get(key).keySet()));
		}
		return clusterTemplate;
	}

	public Map<Long, Map<Integer, Set<String>>> getClusterTemplates() {
		return clusterData.keySet().stream().collect(Collectors.toMap(Function.identity(), this::getClusterTemplate));

	}

	/**
	 * Delete cluster if the current timestamp weight decays to 0.5
	 */
	private void deleteClusters() {
		// Uses the current clock, so a cluster is removed once n * 2^(-lambda * elapsed) is at
		// most 0.5, however large n once was.
		clusterData.entrySet().removeIf(entry -> entry.getValue().isDead(timestamp, lambda));
	}
	
	/**
	 * This method will return the key with maximum weightage for a given index which is present within the cluster
	 * has a clusterID and feature as the respective parameters
	 * @param clusterId clusterID within which the search will happen
	 * @param feature index of the feature
	 * @return key with the maximum value
	 * @throws InputDataException
	 */
	public String getKeyWithMaxValue(long clusterId, int feature) throws InputDataException{
		// Unknown cluster ids throw instead of returning null, and a feature index the cluster
		// lacks throws from the droplet.
		if (!this.clusterData.containsKey(clusterId)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Cluster ID " + clusterId + " is not valid");
		}
		return this.clusterData.get(clusterId).getKeyWithMaxValue(feature);
	}
	
	/**
	 * This method will return the key with minimum weightage for a given index which is present within the cluster
	 * has a clusterID and feature as the respective parameters
	 * @param clusterId clusterID within which the search will happen
	 * @param feature index of the feature
	 * @return key with the minimum value
	 * @throws InputDataException
	 */
	public String getKeyWithMinValue(long clusterId, int feature) throws InputDataException{
		if (!this.clusterData.containsKey(clusterId)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Cluster ID " + clusterId + " is not valid");
		}
		return this.clusterData.get(clusterId).getKeyWithMinValue(feature);
	}
	
	/**
	 * This method will return the key with median value for a given index which is present within the cluster
	 * has a clusterID and feature as the respective parameters
	 * @param clusterId clusterID within which the search will happen
	 * @param feature index of the feature
	 * @return key with the median value
	 * @throws InputDataException
	 */
	public String getKeyWithMedianValue(long clusterId, int feature) throws InputDataException{
		if (!this.clusterData.containsKey(clusterId)) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Cluster ID " + clusterId + " is not valid");
		}
		return this.clusterData.get(clusterId).getKeyWithMedianValue(feature);
	}

}
