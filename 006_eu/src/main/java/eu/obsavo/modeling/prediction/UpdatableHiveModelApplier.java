/*
 * A model applier whose models can be updated with new data. The final updateModel remaps the
 * example set to the model's training header, checks compatibility and then calls the subclass's
 * update, so subclasses implement only update.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;

import java.util.Map;

public abstract class UpdatableHiveModelApplier extends HivePredictionModelApplier {

	protected UpdatableHiveModelApplier(Class<? extends PredictionModel> modelClass) {
		super(modelClass);
	}

	@Override
	public boolean isUpdatable() {
		return true;
	}

	@Override
	public final Model updateModel(ObsavoOperator op, Model model, HadoopExampleSet hes,
			Map<String, String> modelTrainingParams) throws OperatorException {

		// The remapping comes first so that the compatibility check and update see the attribute
		// layout the model was trained on.
		HadoopExampleSet remappedHes = HadoopExampleSetFactory.remapHadoopExampleSet(hes, model.getTrainingHeader(),
				true);

		checkCompatibility(remappedHes, model);
		return update(op, model, remappedHes, modelTrainingParams);

	}

	/**
	 * hes has already been remapped to the training header and checked for compatibility. Returns the updated model.
	 */
	public abstract Model update(ObsavoOperator op, Model model, HadoopExampleSet hes,
			Map<String, String> modelTrainingParams) throws OperatorException;
}
