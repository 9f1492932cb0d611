package eu.obsavo.modeling;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the model appliers: which model (and model meta data) class an applier handles, and the checks shared by
 * all of them.
 */
public abstract class AbstractModelApplier implements ModelApplier {

	private final Class<? extends MetaData> metaDataClass;
	private final Class<? extends Model> modelClass;

	protected AbstractModelApplier(Class<? extends MetaData> metaDataClass, Class<? extends Model> modelClass) {
		this.metaDataClass = metaDataClass;
		this.modelClass = modelClass;
	}

	@Override
	public String getModelClassName() {
		return modelClass.getSimpleName();
	}

	@Override
	public boolean supports(Class<? extends Model> modelClass) {
		return this.modelClass.isAssignableFrom(modelClass);
	}

	@Override
	public boolean supportsSpecialSettingsOf(Model model) {
		return true;
	}

	/**
	 * The meta data must be of the declared meta data class and describe a supported model class.
	 */
	@Override
	public boolean supportsMetaData(MetaData modelMetaData) {
		return metaDataClass.isInstance(modelMetaData) && modelMetaData.getObjectClass() != null
				&& modelClass.isAssignableFrom(modelMetaData.getObjectClass());
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return new ArrayList<>();
	}

	@Override
	public boolean hasParameters(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return !getParameterTypes(modelUsageType).isEmpty();
	}

	@Override
	public boolean isUpdatable() {
		return false;
	}

	@Override
	public Model updateModel(ObsavoOperator op, Model model, HadoopExampleSet hes, Map<String, String> modelTrainingParams)
			throws OperatorException {
		throw new UserError(op, 1201, model.getClass().getName());
	}

	/**
	 * Every regular attribute the model was trained on must be present in the example set (by name); otherwise
	 * user error 160 names the first missing one.
	 */
	protected void checkCompatibility(HadoopExampleSet hes, Model model) throws UserError {
		ExampleSet trainingHeader = model.getTrainingHeader();
		if (trainingHeader == null) {
			return;
		}
		Iterator<AttributeRole> roles = trainingHeader.getAttributes().regularAttributes();
		while (roles.hasNext()) {
			Attribute attribute = roles.next().getAttribute();
			if (hes.getAttributes().get(attribute.getName()) == null) {
				throw new UserError(null, 160, attribute.getName());
			}
		}
	}
}
