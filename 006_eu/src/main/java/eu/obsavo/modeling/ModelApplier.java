package eu.obsavo.modeling;

import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.List;
import java.util.Map;

/**
 * Applies (and, where it can, updates) one kind of model on a {@link HadoopExampleSet} inside the cluster.
 * {@link ObsavoModelApplier} keeps the registry of the appliers and picks the first one that supports a model.
 */
public interface ModelApplier {

	/**
	 * The simple class name of the supported model. Model specific parameters are keyed by it:
	 * "&lt;model class name&gt;_&lt;parameter name&gt;".
	 */
	String getModelClassName();

	boolean supports(Class<? extends Model> modelClass);

	/**
	 * Whether the applier can handle this very model (some appliers accept only certain settings of a model class).
	 */
	boolean supportsSpecialSettingsOf(Model model);

	boolean supportsMetaData(MetaData modelMetaData);

	/**
	 * Applies the model and returns the name of the new table or view holding the input with the generated
	 * columns.
	 */
	String apply(ObsavoOperator operator, Model model, HadoopExampleSet hes, Map<String, String> modelApplyParamValues)
			throws OperatorException;

	/**
	 * Column name to role of the columns apply generates.
	 */
	Map<String, String> getGeneratedRoles(ObsavoOperator op, Model model);

	HadoopExampleSetMetaData modifyMetaData(MetaData modelMetaData, HadoopExampleSetMetaData hadoopExampleSetMetaData);

	int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType);

	List<ParameterType> getParameterTypes(ParameterTypeModelParam.ModelUsageType modelUsageType);

	boolean hasParameters(ParameterTypeModelParam.ModelUsageType modelUsageType);

	boolean isUpdatable();

	/** The updated model. */
	Model updateModel(ObsavoOperator op, Model model, HadoopExampleSet hes, Map<String, String> modelTrainingParams)
			throws OperatorException;
}
