/*
 * Turns a rule model into a single CREATE VIEW statement. Each rule's terms are translated by the
 * tree applier's toSql and joined into one condition. The prediction is a CASE over these
 * conditions in rule order, and each class gets a parallel CASE over the same conditions that
 * yields that rule's confidence for the class.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.rules.Rule;
import com.solrevex.operator.learner.rules.RuleModel;
import com.solrevex.operator.learner.tree.SplitCondition;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model applier for rule models: the rules become the WHENs of a CASE expression in their order, so the first rule
 * whose terms (joined by AND; none for a default rule) all hold gives the class and its confidences.
 */
public class HiveRuleModelApplier extends HivePredictionModelApplier {

	public HiveRuleModelApplier() {
		super(RuleModel.class);
	}

	@Override
	public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject,
			Map<String, String> modelApplyParamValues) throws OperatorException {
		RuleModel ruleModel = (RuleModel) model;
		Attribute label = ruleModel.getTrainingHeader().getAttributes().getLabel();
		// The classes come in mapping order, and index c below reads entry c of each rule's
		// confidence array.
		List<String> classes = label.getMapping().getValues();

		List<String> conditions = new ArrayList<>();
		StringBuilder prediction = new StringBuilder("CASE");
		for (Rule rule : ruleModel.getRules()) {
			List<String> terms = new ArrayList<>();
			for (SplitCondition term : rule.getTerms()) {
				terms.add(HiveTreeModelApplier.toSql(term));
			}
			// A rule without terms becomes TRUE and matches every row that reaches it, so CASE
			// never picks any rule after it.
			String condition = terms.isEmpty() ? "TRUE" : "(" + String.join(" AND ", terms) + ")";
			// The conditions are stored so that every confidence CASE repeats the prediction's
			// conditions in the same order, and a row therefore gets the confidences of the rule
			// that predicted its class.
			conditions.add(condition);
			prediction.append(" WHEN ").append(condition).append(" THEN ").append(HiveTreeModelApplier.quote(rule.getLabel()));
		}
		prediction.append(" END");

		Map<String, String> confidences = new LinkedHashMap<>();
		for (int c = 0; c < classes.size(); c++) {
			StringBuilder confidence = new StringBuilder("CASE");
			for (int r = 0; r < conditions.size(); r++) {
				// With two rules, the confidence for class c reads "CASE WHEN cond0 THEN conf0[c]
				// WHEN cond1 THEN conf1[c] END". A row that matches no rule gets NULL, since the
				// CASE has no ELSE.
				confidence.append(" WHEN ").append(conditions.get(r)).append(" THEN ")
						.append(ObsavoTools.formatHiveDouble(ruleModel.getRules().get(r).getConfidences()[c]));
			}
			confidences.put(classes.get(c), confidence.append(" END").toString());
		}

		List<String> result = new ArrayList<>(1);
		// The attribute list is passed explicitly and no where condition is set, so every input
		// row reaches the view.
		result.add(getPredictionQuery(op, label.getName(), ObsavoTools.getAttributeList(sourceObject.getAttributes()),
				HadoopExampleSet.getTableName(sourceObject), resultObject, prediction.toString(), confidences, null));
		return result;
	}

	@Override
	public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
		return 1;
	}
}
