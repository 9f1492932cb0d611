package eu.obsavo.modeling;

import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ports.metadata.MetaData;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.List;
import java.util.Map;

/**
 * A model applier that turns the model into Hive statements: the last statement creates the result view (or
 * table) holding the input columns and the generated ones.
 */
public abstract class HiveModelApplier extends AbstractModelApplier {

	/**
	 * Up to this version confidence columns were named "confidence_" followed by the class value as it is.
	 */
	public static final OperatorVersion VERSION_CANONICAL_ATTRIBUTE_NAMES = new OperatorVersion(2, 1, 1);

	protected HiveModelApplier(Class<? extends MetaData> metaDataClass, Class<? extends Model> modelClass) {
		super(metaDataClass, modelClass);
	}

	/**
	 * The statements that create resultObject from sourceObject, in the order they must run.
	 */
	public abstract List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject,
			String resultObject, Map<String, String> modelApplyParamValues) throws OperatorException;

	/**
	 * The UDFs the generated statements call (none by default).
	 */
	public UDFSet requiredUDFs() {
		return new UDFSet();
	}

	/**
	 * Runs the apply statements into a new temporary view and returns its name.
	 */
	@Override
	public String apply(ObsavoOperator op, Model model, HadoopExampleSet hes, Map<String, String> modelApplyParamValues)
			throws OperatorException {
		String resultName = op.getTempTableName();
		List<String> statements = generateApplyStatements(op, model, hes, resultName, modelApplyParamValues);
		UDFSet udfs = requiredUDFs();
		if (udfs != null) {
			op.addRequiredUdfs(udfs);
		}
		op.getHiveHandler().runFastScripts(UDFSet.merge(hes.getUdfDependencies(), op.getRequiredUdfs()), false, statements);
		return resultName;
	}

	@Override
	public Map<String, String> getGeneratedRoles(ObsavoOperator op, Model model) {
		return ModelAppliers.getGeneratedRolesForModel(op, model);
	}

	@Override
	public HadoopExampleSetMetaData modifyMetaData(MetaData modelMetaData, HadoopExampleSetMetaData hadoopExampleSetMetaData) {
		return ModelAppliers.modifyMetaDataForModel(modelMetaData, hadoopExampleSetMetaData);
	}

	/**
	 * The column of the confidence of a class value: the canonical form of "confidence_&lt;value&gt;", or, for
	 * processes at compatibility level {@link #VERSION_CANONICAL_ATTRIBUTE_NAMES} or below, the value as it is.
	 */
	public static String getCanonicalConfidenceAttributeName(ObsavoOperator op, String classValue) {
		String name = "confidence_" + classValue;
		if (op != null && op.getCompatibilityLevel().isAtMost(VERSION_CANONICAL_ATTRIBUTE_NAMES)) {
			return name;
		}
		return HiveStaticUtils.getCanonicalAttributeName(name);
	}
}
