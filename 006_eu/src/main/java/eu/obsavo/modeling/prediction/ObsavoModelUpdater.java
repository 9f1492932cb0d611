/*
 * An operator that updates an existing prediction model with a new example set. It looks up the
 * ModelApplier for the incoming model, takes only the training parameters from the list parameter
 * that belong to that applier's model type, and lets the applier produce the updated model. The
 * example set is delivered unchanged, and the metadata rules pass both the example set and the
 * model through.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.UnsupportedByImpala;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.modeling.ModelApplier;
import eu.obsavo.modeling.ModelAppliers;
import eu.obsavo.operator.ports.metadata.HivePassThroughRule;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@UnsupportedByImpala(action = "updating a prediction model")
public class ObsavoModelUpdater extends ObsavoOperator {

	private InputPort exampleSetInput = getInputPorts().createPort("example set");

	private InputPort modelInput = getInputPorts().createPort("model", Model.class);

	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	private OutputPort modelOutput = getOutputPorts().createPort("model");

	public static final String PARAMETER_TRAINING_PARAMS = "training_parameters";

	public ObsavoModelUpdater(OperatorDescription description) {
		super(description);

		exampleSetInput.addPrecondition(new ObsavoPrecondition(exampleSetInput));
		getTransformer().addRule(new HivePassThroughRule(exampleSetInput, exampleSetOutput, false));

		getTransformer().addPassThroughRule(modelInput, modelOutput);
	}

	@Override
	public int getCost() {
		return 1;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Each list entry pairs an encoded "model,<type>,<param>" key, offering models from the
		// LEARNING parameter map, with a free text value.
		ParameterType type = new ParameterTypeList(PARAMETER_TRAINING_PARAMS,
				"List of model type specific parameters for the learning algorithms.",
				new ParameterTypeModelParam(ParameterTypeModelParam.PARAMETER_MODEL_PARAMETER,
						"model.MODEL_TYPE.PARAMETER_NAME", ParameterTypeModelParam.ModelUsageType.LEARNING),
				new ParameterTypeString(ParameterTypeModelParam.PARAMETER_VALUE, "Value of the selected parameter."));

		type.setExpert(false);
		types.add(type);

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getHesFromInputPort(exampleSetInput);

		PredictionModel predictionModel = (PredictionModel) modelInput.getData(PredictionModel.class);

		ModelApplier hiveModel = ModelAppliers.getModelApplier(predictionModel);

		List<String[]> parameters = getParameterList(PARAMETER_TRAINING_PARAMS);

		Map<String, String> modelTrainingParams = new HashMap<String, String>();

		// For example, the entries {"model,A,depth","5"} and {"model,B,rate","0.1"} with an
		// applier whose model class name is "A" give the map depth=5. A repeated parameter name
		// keeps the value of the later entry.
		for (String[] pair : parameters) {
			ParameterTypeModelParam.ModelParamSelection modelParamSelection = ParameterTypeModelParam
					.transformString2ModelParamSelection(pair[0]);
			if (modelParamSelection.getModelType().equals(hiveModel.getModelClassName())) {
				modelTrainingParams.put(modelParamSelection.getParameterName(), pair[1]);
			}
		}

		// The applier receives only the parameters that match its model type; how they are applied
		// depends on that applier.
		Model updatedModel = hiveModel.updateModel(this, predictionModel, inputHes, modelTrainingParams);

		exampleSetOutput.deliver(inputHes);
		modelOutput.deliver(updatedModel);
	}

}
