package eu.obsavo.operator.spark;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.tools.Ontology;

import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.util.Collections;
import java.util.List;

/**
 * Base for Spark clustering operators: the Spark job writes the input rows with the cluster of each ("cluster_i")
 * as the new nominal attribute "cluster" of the clustered set, and the cluster model goes to its own port.
 */
public abstract class AbstractSparkClusteringOperator<P extends Enum<P> & ParameterTransferObject.ParameterKey, T extends ModelTransferObject, M extends ClusterModel>
		extends AbstractSparkLearner<P, T, M> {

	public static final String CLUSTER_ATTRIBUTE_NAME = "cluster";

	protected AbstractSparkClusteringOperator(OperatorDescription description, SparkOperation sparkOperation) {
		super(description, sparkOperation);
	}

	@Override
	protected List<AttributeMetaData> defineNewAttributes() {
		return Collections.singletonList(new AttributeMetaData(CLUSTER_ATTRIBUTE_NAME, Ontology.NOMINAL, CLUSTER_ATTRIBUTE_NAME));
	}

	@Override
	protected String getModelOutputPortName() {
		return "cluster model";
	}

	@Override
	protected String getCustomOutputExampleSetPortName() {
		return "clustered set";
	}
}
