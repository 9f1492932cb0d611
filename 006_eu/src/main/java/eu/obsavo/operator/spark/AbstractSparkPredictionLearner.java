/*
 * Specializes the Spark learner for supervised prediction: it requires a label, declares
 * prediction-model metadata for the port named "model", and always keeps the original example set,
 * so it creates no example set output port, adds no new attributes and builds no scored table.
 */
package eu.obsavo.operator.spark;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.GeneratePredictionModelTransformationRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.spark.SparkOperation;
import eu.obsavo.transfer.model.ModelTransferObject;
import eu.obsavo.transfer.parameter.ParameterTransferObject;

import java.util.Collections;
import java.util.List;

/**
 * Concrete subclasses must give P, T and M directly in their extends clause, because the base
 * class resolves them by position from the generic superclass.
 */
public abstract class AbstractSparkPredictionLearner<P extends Enum<P> & ParameterTransferObject.ParameterKey, T extends ModelTransferObject, M extends PredictionModel>
		extends AbstractSparkLearner<P, T, M> {

	protected AbstractSparkPredictionLearner(OperatorDescription description, SparkOperation sparkOperation) {
		super(description, sparkOperation);
	}

	@Override
	protected void checkPreconditions(HadoopExampleSet inputHes) throws UserError {
		Attribute label = inputHes.getAttributes().getLabel();
		if (label == null) {
			// Error 105 stops the run when no label is set, before any materialization or Spark
			// submission.
			throw new UserError(this, 105);
		}
	}

	@Override
	protected MDTransformationRule createModelOutputMetaRule(InputPort exampleSetInput, OutputPort modelOutput,
			Class<? extends M> modelClass) {
		return new GeneratePredictionModelTransformationRule(exampleSetInput, modelOutput, modelClass);
	}

	@Override
	protected final boolean keepOriginalExampleSet() {
		return true;
	}

	@Override
	protected final String getModelOutputPortName() {
		return "model";
	}

	@Override
	protected List<AttributeMetaData> defineNewAttributes() {
		return Collections.emptyList();
	}

	@Override
	protected final void createOutputExampleSetFromSparkResult(HadoopExampleSet inputHes,
			TempHDFSDirectory sparkExampleSetOutputDirectory) throws OperatorException {
		// no-op.
	}

	@Override
	protected String getCustomOutputExampleSetPortName() {
		return null;
	}

}
