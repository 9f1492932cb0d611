package eu.obsavo.modeling.clustering;

import com.solrevex.operator.clustering.ClusterModel;

import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.Arrays;
import java.util.List;

/**
 * The cluster model of the Spark k-means: one centroid per cluster ("cluster_i" is the cluster of centroid i),
 * with one coordinate per attribute of the given names, in that order.
 */
public class ObsavoCentroidClusterModel extends ClusterModel {

	private static final long serialVersionUID = 1L;

	private final double[][] centroids;
	private final List<String> attributeNames;

	public ObsavoCentroidClusterModel(double[][] centroids, HadoopExampleSet trainingSet, List<String> attributeNames) {
		super(trainingSet, centroids.length, false);
		this.centroids = centroids;
		this.attributeNames = attributeNames;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(super.toString()).append(System.lineSeparator()).append(attributeNames);
		for (int i = 0; i < centroids.length; i++) {
			text.append(System.lineSeparator()).append("cluster_").append(i).append(": ").append(Arrays.toString(centroids[i]));
		}
		return text.toString();
	}
}
