// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.clustering;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.AbstractModel;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

/** A model assigning examples to clusters. */
public class ClusterModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	private final int numberOfClusters;
	private final boolean addingLabel;

	public ClusterModel(ExampleSet trainingSet, int numberOfClusters, boolean addingLabel) {
		super(trainingSet);
		this.numberOfClusters = numberOfClusters;
		this.addingLabel = addingLabel;
	}

	public int getNumberOfClusters() {
		return numberOfClusters;
	}

	/** Whether the cluster is written as label instead of as cluster attribute. */
	public boolean isAddingLabel() {
		return addingLabel;
	}

	/** Fails unless the example set has every regular attribute of the training set, with a matching kind. */
	public void checkCapabilities(ExampleSet exampleSet) throws OperatorException {
		for (Attribute trained : getTrainingHeader().getAttributes()) {
			Attribute present = exampleSet.getAttributes().get(trained.getName());
			if (present == null || present.isNominal() != trained.isNominal()) {
				throw new UserError(null, "cluster_model.attribute_missing", trained.getName());
			}
		}
	}
}
