/*
 * Keeps one cluster per caller-supplied cluster id instead of choosing clusters by similarity, so
 * records that share an id always land in the same GroupDroplet. Before any add or remove, the
 * fields listed in excludeFields are stripped from the record, so the droplets store only the
 * remaining fields. remove looks up the cluster ids for a record through clusterIDMap, keyed by
 * the record's first excluded field. Adding and removing both change the droplets in place, and
 * each returns fresh ClusterDetails read after the change.
 */
package zml.lib.clustering.constream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InvalidAccessException;
import zml.lib.exception.ParameterException;

/**
 * This is used when the incremental model is based on group ID. Using group ID, models can be extracted.
 *
 */
public class GroupConstreamModel extends StaticConstreamModel{

	private GroupConstreamModel() {
		clusterIDMap = new HashMap<>();
	}

	public GroupConstreamModel(List<String[]> trainList, int[] priorities, List<Integer> excludeFields, Map<String, List<Long>> clusterIDMap) throws InputDataException, ParameterException {
		if (trainList == null || trainList.isEmpty()) {
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT,
					"Training data can't be null or empty");
		}
		// The first excluded field holds the grouping key that remove relies on, so at least one
		// is required.
		if (excludeFields == null || excludeFields.isEmpty()) {
			throw new ParameterException(2604, "ExcludeFields should not be null or empty");
		}

		clusterData = new HashMap<>();
		this.priorities = priorities;
		this.excludeFields = new ArrayList<>(excludeFields);
		// Each id list is copied, so later changes to the caller's map or lists do not change this
		// model.
		this.clusterIDMap = clusterIDMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, x-> new ArrayList<>(x.getValue())));
		similarityThresholdMap = new HashMap<>();

		// Training goes through the inherited update path, which comes back into the cluster
		// overrides below.
		update(trainList);
	}



	/* (non-Javadoc)
	 * @see zml.lib.clustering.constream.StaticConstreamModel#cluster(java.lang.String[], long, boolean)
	 */
	@Override
	protected ClusterDetails cluster(String[] values,long clusterId,boolean incrementRecord) {
		// Positions shift after filtering: for values [a, b, c] with excludeFields [0], the
		// droplet sees [b, c], so priorities are read against the filtered positions.
		String [] filteredValues = IntStream.range(0, values.length)
				.filter(i -> !excludeFields.contains(i))
				.mapToObj(i -> values[i])
				.toArray(String[] ::new);
		GroupDroplet cluster = (GroupDroplet) clusterData.get(clusterId);
		if(cluster == null) {
			cluster = new GroupDroplet(filteredValues);
			clusterData.put(clusterId, cluster);
		}else {
			cluster.addPoint(filteredValues);
		}
		// Read after the add, so the count already includes this record.
		long noOfRecords = cluster.getN();
		double sim = cluster.getSimilarity(filteredValues, priorities);	
		// -1 marks a cluster with no recorded threshold statistics yet.
		double similarityThreshold = (similarityThresholdMap.get(clusterId)== null) ? -1: getSimilaritiesThreshold(clusterId);
		return new ClusterDetails(clusterId, sim,getClusterTemplate(clusterId),noOfRecords,
				getTotalRecords(),
				similarityThreshold);
	}
	
	/*
	 * Remove the given record from the currently existing models and update the details.
	 */

	public List<List<ClusterDetails>> remove(List<String[]> records) throws InputDataException {
		List<List<ClusterDetails>> clusterDetails = new ArrayList<>();
		for(String[] record :records) {
			// Any record without a mapping for this key is rejected before any cluster is changed.
			String key = record[excludeFields.get(0)];
			if (!this.clusterIDMap.containsKey(key)) {
				throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "Cluster id mapping not found for " + key);
			}
			List<Long> clusterIndices = clusterIDMap.get(key);

			List<ClusterDetails> details = new ArrayList<>();
			// One detail entry is produced per mapped cluster id, in the order of the mapped list.
			details.add(remove(record, clusterIndices.get(0)));
			for (int j = 1; j < clusterIndices.size(); j++) {
				Long index = clusterIndices.get(j);
				details.add(remove(record,index));
			}
			clusterDetails.add(details);
		}
		return clusterDetails;
	}

	private ClusterDetails remove(String[] values,long clusterId) throws InputDataException {
		String [] filteredValues = IntStream.range(0, values.length)
				.filter(i -> !excludeFields.contains(i))
				.mapToObj(i -> values[i])
				.toArray(String[] ::new);
		GroupDroplet cluster = (GroupDroplet) clusterData.get(clusterId);
		if(cluster == null) {
			// A mapped id whose cluster is not held fails the call; records removed earlier in the
			// same batch stay removed.
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID, "cluster for that given cluster ID is not available");
		}else {
			cluster.removePoint(filteredValues);
		}

		// Read after removal, as cluster reads it after adding.
		long noOfRecords = cluster.getN();
		double sim = cluster.getSimilarity(filteredValues, priorities);
		return new ClusterDetails(clusterId, sim, getClusterTemplate(clusterId),noOfRecords, getTotalRecords());
	}

	@Override
	protected void clusterUpdate(String[] values,long clusterId,boolean incrementRecord) {
		String [] filteredValues = IntStream.range(0, values.length)
				.filter(i -> !excludeFields.contains(i))
				.mapToObj(i -> values[i])
				.toArray(String[] ::new);
		// Same as cluster but without building details: an unknown id creates the droplet, a known
		// one gets the point added.
		GroupDroplet cluster = (GroupDroplet) clusterData.get(clusterId);
		if(cluster == null) {
			cluster = new GroupDroplet(filteredValues);
			clusterData.put(clusterId, cluster);
		}else {
			cluster.addPoint(filteredValues);
		}
	}

	@Override
	public long getTimestamp() throws InvalidAccessException{
		throw new InvalidAccessException("Getting the timestamp is not valid with respect to GroupConstreamModel "
				+ "as there are possibilities to remove records from the model");
	}

}
