/*
 * Base for manipulation operators that emit a preprocessing model on an extra output port beside
 * the transformed data. The constructor builds an attribute selector from the subclass's
 * value-type filter, registers a metadata rule that describes the model from the input example set
 * metadata, and adds the selector's precondition to the input port. The selector's parameters are
 * appended to the inherited ones.
 */
package eu.obsavo.manipulation;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.parameter.ParameterType;

import eu.obsavo.operator.ObsavoAttributeSubsetSelector;

import java.util.List;

public abstract class AbstractPreprocessing extends ObsavoAbstractManipulation {

	protected final OutputPort modelOutput = getOutputPorts().createPort("preprocessing model");
	protected final ObsavoAttributeSubsetSelector attributeSelector;

	public AbstractPreprocessing(OperatorDescription description) {
		super(description);

		// getFilterValueTypes is a subclass override called while this constructor runs, so it
		// must not rely on fields the subclass sets in its own constructor.
		this.attributeSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort(), getFilterValueTypes());

		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				MetaData input = getExampleSetInputPort().getMetaData();
				if (input != null && input instanceof ExampleSetMetaData) {
					ModelMetaData mmd = new ModelMetaData(getPreprocessingModelClass(), (ExampleSetMetaData) input);
					mmd.addToHistory(modelOutput);
					modelOutput.deliverMD(mmd);
				} else {
					// Missing or non-example-set input metadata leaves the model port with null
					// metadata.
					modelOutput.deliverMD(null);
				}
			}
		});

		getExampleSetInputPort().addPrecondition(attributeSelector.makePrecondition());
	}

	protected abstract int[] getFilterValueTypes();
	protected abstract Class<? extends PreprocessingModel> getPreprocessingModelClass();

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		return types;
	}

}
