/*
 * Applies a default model in Hive by emitting one statement that assigns the same prediction to
 * every row. For a nominal label, the constant class and its per-class confidences come from the
 * model's stored value and confidences through the label's nominal mapping. For a numerical label,
 * the stored value is written as a constant.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.lazy.DefaultModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *   Model applier for Default models. Every Default model is supported.
 *
 */
public class HiveDefaultModelApplier extends HivePredictionModelApplier {

	public HiveDefaultModelApplier() {
		super(DefaultModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject, Map<String, String> modelApplyParamValues) throws OperatorException {
		DefaultModel defaultModel = (DefaultModel) model;

		List<String> result = new ArrayList<>();
		// A nominal label needs its mapping to turn the stored numeric value into a class name;
		// without a mapping the model is rejected.
		if (defaultModel.getLabel().isNominal()) {
			NominalMapping classMapping = defaultModel.getLabel().getMapping();
			if (classMapping == null) {
				throw new OperatorException("Missing nominal mapping for label attribute! Cannot apply the model.");
			}
			String value = classMapping.mapIndex((int) defaultModel.getValue());
			double[] confidences = defaultModel.getConfidences();
			Map<String,String> confidenceExpressions = new HashMap<>();
			// Stored confidences are used index by index. Without them, the predicted class gets
			// 1.0 and every other mapped class gets 0.0. For example, with mapping {yes, no} and
			// value index 0, yes gets 1.0 and no gets 0.0.
			if (confidences != null && confidences.length > 0) {
				for (int i = 0; i < confidences.length; i++)
					confidenceExpressions.put(classMapping.mapIndex(i), ObsavoTools.formatHiveDouble(confidences[i]));
			} else {
				for(int i = 0; i < classMapping.size(); i++) {
					String currentClass = classMapping.mapIndex(i);
					if (currentClass != null) {
						confidenceExpressions.put(currentClass,
										currentClass.equals(value) ? ObsavoTools.formatHiveDouble(1.0) : ObsavoTools.formatHiveDouble(0.0)
						);
					}
				}
			}
			// "*" carries every source column through, and the class literal is escaped with
			// backslashes first, then quotes, so it stays a valid Hive string.
			result.add(getPredictionQuery(op, defaultModel.getLabel().getName(),
							"*",
							HadoopExampleSet.getTableName(sourceObject),
							resultObject,
							"'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'",
							confidenceExpressions, null
			));
		} else {
			result.add(getPredictionQuery(op, defaultModel.getLabel().getName(),
							HadoopExampleSet.getTableName(sourceObject),
							resultObject,
							ObsavoTools.formatHiveDouble(defaultModel.getValue())
			));
		}
		return result;
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		// A constant per-row expression, so the lowest cost is reported regardless of usage type.
		return 1;
	}
}
