/*
 * Applies a bagging ensemble inside Hive by chaining the Hive apply statements of each inner
 * prediction model and then averaging their outputs. apply first checks every inner model and
 * collects UDFs before generating any SQL. It then threads one example set through the models:
 * each step's result becomes a view, or a table every few steps, that feeds the next. A final
 * statement averages the accumulated prediction or per-class confidence columns, and the whole
 * script runs in one call. generateApplyStatements is not supported, so callers must go through
 * apply.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.meta.BaggingModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hive.HiveExampleTable;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.modeling.HiveModelApplier;
import eu.obsavo.modeling.ModelApplier;
import eu.obsavo.modeling.ModelAppliers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *   {@link ModelApplier} for Bagging models. Inner models must be Prediction models that can be applied in Hive.
 *   Parameter 'materialization_limit' controls materialization.
 *
 */
public class HiveBaggingModelApplier extends HivePredictionModelApplier {

	/**
	 * Named under this key in the parameter types; apply reads it prefixed with the model class
	 * name and an underscore.
	 */
	public static final String PARAMETER_MATERIALIZATION_N = "materialization_limit";
	public static final int PARAMETER_MATERIALIZATION_N_DEFAULT = 5;

	public HiveBaggingModelApplier() {
		super(BaggingModel.class);
	}

	@Override
	public String apply(ObsavoOperator op, Model model, HadoopExampleSet hes, Map<String, String> modelApplyParamValues) throws OperatorException  {
		BaggingModel baggingModel = (BaggingModel) model;
		boolean classification = baggingModel.getLabel().isNominal();
		int numberOfModels = baggingModel.getNumberOfModels();
		// A missing value keeps the default of 5; a non-integer value falls back to 5 with a
		// warning; zero or a negative value turns materialization off through the mIterParam > 0
		// test.
		String materializationAfterStr = modelApplyParamValues.get(getModelClassName() + '_' + PARAMETER_MATERIALIZATION_N);
		int mIterParam = PARAMETER_MATERIALIZATION_N_DEFAULT;
		if (materializationAfterStr != null) {
			try {
				mIterParam = Integer.parseInt(materializationAfterStr);
			} catch (NumberFormatException e) {
				mIterParam = PARAMETER_MATERIALIZATION_N_DEFAULT;
				op.logWarning("Non-integer value specified for parameter " + PARAMETER_MATERIALIZATION_N + " (" + modelApplyParamValues.get(getModelClassName() + '_' + PARAMETER_MATERIALIZATION_N) + "). Using default value: " + mIterParam);
			}
		}
		boolean includesMaterialization = false;

		List<String> statements = new ArrayList<>();

		// add UDFs
		UDFSet requiredUDFs = requiredUDFs();
		// Validation pass: all inner models are checked before any statement is built. An inner
		// model that is not a PredictionModel, or has no Hive applier, aborts the whole apply.
		for (Model m : baggingModel.getModels()) {
			if (m instanceof PredictionModel) {
				PredictionModel pm = (PredictionModel) m;
				ModelApplier ma = ModelAppliers.getModelApplier(pm);
				if (ma instanceof HiveModelApplier) {
					requiredUDFs.addAll(((HiveModelApplier) ma).requiredUDFs());

					// remap attributes based on inner model (add/convert nominal/remove mappings)
					HadoopExampleSet remappedHes = HadoopExampleSetFactory.remapHadoopExampleSet(hes, pm.getTrainingHeader(), true);
					checkCompatibility(remappedHes, pm);
				} else {
					throw new OperatorException("One of the Bagging Model's inner model cannot be applied in Hive: " + m.getClass().getName());
				}
			} else {
				throw new OperatorException("One of the Bagging Model's inner model is not a Prediction Model: " + m.getClass().getName());
			}
		}
		// add UDFs to operator to add them to the Hive session at the end
		if (requiredUDFs != null) {
			op.addRequiredUdfs(requiredUDFs);
		}

		String currentResult = null;
		int modelNr = 0;
		StringBuffer predictionFormula = new StringBuffer(); // regression
		Map<String, StringBuffer> confidenceFormula = new HashMap<>(); // classification
		// Copied so that the chaining below, which replaces attributes and the backing table,
		// leaves the caller's example set untouched.
		HadoopExampleSet currentHes = (HadoopExampleSet) hes.copy();
		// generate apply statements for inner models
		for(Model m : baggingModel.getModels()) {
			PredictionModel pm = (PredictionModel)m;
			HiveModelApplier h = (HiveModelApplier) ModelAppliers.getModelApplier(pm);

			// Each inner model writes into a fresh temporary object, which the statement built at
			// the end of this iteration reads from.
			currentResult = op.getTempTableName();

			// remap attributes based on inner model (add/convert nominal/remove mappings)
			currentHes = HadoopExampleSetFactory.remapHadoopExampleSet(currentHes, pm.getTrainingHeader(), true);

			statements.addAll(h.generateApplyStatements(op, pm, currentHes, currentResult, modelApplyParamValues));

			// generate uniquely named new attributes for storing the inner model's prediction, retrieve canonical names from class
			StringBuffer currentAttrs = new StringBuffer(ObsavoTools.getAttributeList(currentHes.getAttributes()));
			Map<String, String> roles = h.getGeneratedRoles(op, pm);
			// Generated columns are suffixed with the model number so that columns from different
			// inner models never collide. With three models whose prediction column is p, the
			// formula becomes p0+p1+p2, and the regression output later divides it by 3.
			for (Map.Entry<String, String> entry : roles.entrySet()) {
				String newAttrName = entry.getKey();
				int valueType = Ontology.REAL;
				String role = entry.getValue();
				if (role != null) {
					if (role.startsWith(Attributes.PREDICTION_NAME)) {
						predictionFormula.append((modelNr == 0 ? "" : "+") + entry.getKey() + modelNr);
						newAttrName = newAttrName + " AS " + newAttrName + modelNr;
						valueType = classification ? Ontology.NOMINAL : Ontology.REAL;
					}
					if (role.startsWith(Attributes.CONFIDENCE_NAME)) {
						// The class name is whatever follows the confidence prefix and an
						// underscore; per-class sums accumulate in confidenceFormula across all
						// models.
						String className = role.substring((Attributes.CONFIDENCE_NAME + "_").length());
						StringBuffer currentConfidenceFormula = confidenceFormula.get(className);
						if (currentConfidenceFormula == null) {
							currentConfidenceFormula = new StringBuffer();
							confidenceFormula.put(className, currentConfidenceFormula);
						}
						currentConfidenceFormula.append((modelNr == 0 ? "" : "+") + entry.getKey() + modelNr);
						newAttrName = newAttrName + " AS " + newAttrName + modelNr;
						valueType = Ontology.REAL;
					}
				}
				currentAttrs.append(", " + newAttrName);
				Attribute newAttr = AttributeFactory.createAttribute(entry.getKey() + modelNr, valueType);
				currentHes.attributes.addRegular(newAttr);
			}
			// currentHes is pointed at a new object name before the CREATE below, so the next
			// iteration's remap and apply statements read from this step's output and carry all
			// columns added so far.
			String newObjName = op.getTempTableName();
			currentHes.setHadoopExampleTable(new HiveExampleTable(newObjName,
							Arrays.asList(currentHes.getExampleTable().getAttributes()),
							currentHes.getHiveExampleTable().isTable())
			);

			// With the limit at 5 and ten models, modelNr 4 and 9 create TABLEs and the rest
			// create VIEWs, which stops the view chain from nesting too deeply.
			boolean materialize = mIterParam > 0 && ((modelNr + 1) % mIterParam) == 0; // True every mIter iteration.
			String objectType = materialize ? "TABLE" : "VIEW";
			includesMaterialization |= materialize;
			statements.add("CREATE " + objectType + " " + currentHes.getHiveExampleTable().getTableName() + (objectType.equals("TABLE") ? ObsavoTools.getStoredAs(op.getHadoopContext().getConnectionEntry()) : "") + " AS SELECT " + currentAttrs.toString() + " FROM " + currentResult);
			modelNr += 1;
		}
		// inner model apply statements generated

		// generate output table
		String newTableName = op.getTempTableName();
		String attrList = ObsavoTools.getAttributeList(hes.getAttributes());
		if (classification) {
			StringBuffer confidenceColumnList = new StringBuffer();
			StringBuffer confidenceFormulaList = new StringBuffer();
			StringBuffer classValueList = new StringBuffer();
			boolean first = true;
			// for every class: compute confidence
			for (Map.Entry<String, StringBuffer> entry : confidenceFormula.entrySet()) {
				String confidenceColumn = getCanonicalConfidenceAttributeName(op, entry.getKey());
				confidenceColumnList.append((first ? "" : ", ") + confidenceColumn);
				confidenceFormulaList.append((first ? "" : ", ") + "(" + entry.getValue().toString() + ")/" + numberOfModels + " AS " + confidenceColumn);
				// Backslashes are escaped before quotes; the reverse order would double the
				// backslash just added in front of each quote.
				classValueList.append((first ? "" : ", ") + "'" + entry.getKey().replace("\\", "\\\\").replace("'", "\\'") + "'");
				first = false;
			}
			String tempTableName = op.getTempTableName();
			statements.add("CREATE VIEW " + tempTableName + " AS SELECT " + attrList + ", " + confidenceFormulaList.toString() + " FROM " + currentHes.getHiveExampleTable().getTableName());
			statements.add(getPredictionFromConfidencesQuery(baggingModel.getLabel().getName(), attrList, tempTableName, newTableName, confidenceColumnList.toString(), classValueList.toString(), confidenceColumnList.toString()));
			// TODO: drop view after new table is materialized
			if(includesMaterialization) {
				// Any materialized table means the script includes heavy work, so it runs through
				// the killable path; an all-view script uses the fast path.
				op.getHiveHandler().runScriptsKillable(null, UDFSet.merge(currentHes.getUdfDependencies(), op.getRequiredUdfs()), null, op, statements);
			} else {
				op.getHiveHandler().runFastScripts(
								UDFSet.merge(currentHes.getUdfDependencies(), op.getRequiredUdfs()),
								false,
								statements
				);
			}
		} else {
			// Regression output is the plain average of the per-model prediction columns, read
			// from the last chained object.
			statements.add(getPredictionQuery(op, baggingModel.getLabel().getName(), attrList, currentHes.getHiveExampleTable().getTableName(), newTableName, "(" + predictionFormula.toString() + ")/" + numberOfModels, null, null));
			if(includesMaterialization) {
				op.getHiveHandler().runScriptsKillable(null, UDFSet.merge(currentHes.getUdfDependencies(), op.getRequiredUdfs()), null, op, statements);
			} else {
				op.getHiveHandler().runFastScripts(
								UDFSet.merge(currentHes.getUdfDependencies(), op.getRequiredUdfs()),
								false,
								statements
				);
			}
		}
		// output table generated

		return newTableName;
	}

	@Override
	public UDFSet requiredUDFs() {
		return getPredictionFromConfidencesQueryDependencies();
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject, Map<String, String> modelApplyParamValues) throws OperatorException {
		// Bagging output depends on chaining many inner models, so it is only produced through
		// apply.
		throw new UnsupportedOperationException();
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		// this cost is for the overhead of mapping/renaming attributes
		return 1;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		List<ParameterType> types = super.getParameterTypes(modelUsageType);

		if (modelUsageType == ParameterTypeModelParam.ModelUsageType.APPLYING) {
			// Offered only when applying a model; the range allows zero, which turns
			// materialization off.
			types.add(new ParameterTypeInt(
							PARAMETER_MATERIALIZATION_N,
							"Force Hive table materialization after the specified number of iterations (set to zero to turn off)",
							0,
							Integer.MAX_VALUE,
							PARAMETER_MATERIALIZATION_N_DEFAULT,
							true
			));
		}

		return types;
	}
}
