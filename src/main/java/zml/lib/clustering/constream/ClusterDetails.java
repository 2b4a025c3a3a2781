package zml.lib.clustering.constream;

import java.util.Map;
import java.util.Set;

/**
 * The cluster a record was matched to: its id, the record's similarity to it, its template, its
 * record count and the model's total, and the cluster's similarity threshold (-1 when it has
 * none). Details sort by similarity, highest first.
 */
public class ClusterDetails implements Comparable<ClusterDetails> {

	private final long clusterId;
	private final double similarity;
	private final Map<Integer, Set<String>> clusterTemplate;
	private final long noOfRecords;
	private final long totalRecords;
	private final double similarityThreshold;

	public ClusterDetails(long clusterId, double similarity, Map<Integer, Set<String>> clusterTemplate, long noOfRecords,
			long totalRecords) {
		this(clusterId, similarity, clusterTemplate, noOfRecords, totalRecords, -1);
	}

	public ClusterDetails(long clusterId, double similarity, Map<Integer, Set<String>> clusterTemplate, long noOfRecords,
			long totalRecords, double similarityThreshold) {
		this.clusterId = clusterId;
		this.similarity = similarity;
		this.clusterTemplate = clusterTemplate;
		this.noOfRecords = noOfRecords;
		this.totalRecords = totalRecords;
		this.similarityThreshold = similarityThreshold;
	}

	public long getClusterId() {
		return clusterId;
	}

	public double getSimilarity() {
		return similarity;
	}

	public long getNoOfRecords() {
		return noOfRecords;
	}

	public long getTotalRecords() {
		return totalRecords;
	}

	public double getSimilarityThreshold() {
		return similarityThreshold;
	}

	@Override
	public int compareTo(ClusterDetails other) {
		return Double.compare(other.similarity, similarity);
	}
}
