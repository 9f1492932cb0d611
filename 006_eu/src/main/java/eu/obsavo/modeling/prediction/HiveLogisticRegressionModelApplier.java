/*
 * Translates a two-class logistic regression model into three HiveQL statements that must run in
 * order, each view reading the one created before it. The first view appends the raw linear score
 * to every source row. The second keeps only the source attributes and replaces the score with its
 * sigmoid minus 0.5 under the same alias. The last, built by the inherited getPredictionQuery,
 * maps that centred value to a label and two confidences. A label whose mapping is not binominal
 * with exactly two values is rejected before any text is built.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.functions.LogisticRegressionModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiveLogisticRegressionModelApplier extends HivePredictionModelApplier {

    public HiveLogisticRegressionModelApplier() {
        super(LogisticRegressionModel.class);
    }

    @Override
    public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject, Map<String, String> modelApplyParamValues) throws OperatorException {
        LogisticRegressionModel logisticModel = (LogisticRegressionModel) model;
        NominalMapping classMapping = logisticModel.getLabel().getMapping();
        if (classMapping == null || classMapping.size() != 2 || !(classMapping instanceof BinominalMapping)) {
            throw new UserError(op, 114, new Object[]{"the training set", logisticModel.getLabel().getName()});
        }
        BinominalMapping binominalClassMapping = (BinominalMapping) classMapping;

        String[] attributeNames = logisticModel.getAttributeNames();
        double[] beta = logisticModel.getCoefficients();
        // More coefficients than attribute names means the model carries an intercept, stored as
        // the last coefficient.
        boolean interceptAdded = beta.length > attributeNames.length;
        StringBuffer exp = new StringBuffer();
        // Terms are joined with '+' and each coefficient keeps its own sign. For example, weights
        // 1.2 and 0.4 on x and y with intercept 3 give 1.2*x+0.4*y+3, with each number as
        // formatHiveDouble renders it.
        for (int i = 0; i < attributeNames.length; i++) {
            exp.append((i == 0 ? "" : "+") + ObsavoTools.formatHiveDouble(beta[i]) + "*" + HiveStaticUtils.getCanonicalAttributeName(attributeNames[i]));
        }

        if (interceptAdded)
            exp.append("+" + ObsavoTools.formatHiveDouble(beta[beta.length - 1]));

        // The alias is made unique against the source attributes, so it cannot collide with a
        // column pulled in by t.*.
        String c0alias = ObsavoTools.newUniqueAlias("C0", sourceObject.attributes);
        // The comparison is strict: a score of exactly 0, where the sigmoid is 0.5, yields the
        // negative label.
        String predictionExpression = "(CASE WHEN " + c0alias + " > 0.0 THEN '" + escapeHiveStringLiteral(logisticModel.getLabel().getMapping().getPositiveString()) + "'" +
            " ELSE '" + escapeHiveStringLiteral(logisticModel.getLabel().getMapping().getNegativeString()) + "' END)";

        // Keys are the two label strings. For a score of 2 the sigmoid is about 0.88, so the alias
        // holds 0.38 and the confidences come out 0.88 and 0.12.
        Map<String, String> confidenceExpressions = new HashMap<>();
        // c0 already holds sigmoid(score) - 0.5: the positive confidence is c0 + 0.5, the negative one its
        // complement 0.5 - c0, so the two sum to 1.
        confidenceExpressions.put(binominalClassMapping.getPositiveString(),
                " (" + c0alias + " + 0.5)");

        confidenceExpressions.put(binominalClassMapping.getNegativeString(),
                " (0.5 - " + c0alias + ")");

        String attrList = ObsavoTools.getAttributeList(sourceObject.getAttributes());


        // Each getTempTableName call names one intermediate view; this first view keeps every
        // source column through t.* and adds the score.
        String subSubSelectViewName = op.getTempTableName();
        List<String> result = new ArrayList<>();
        result.add("CREATE VIEW " + subSubSelectViewName +
                " AS SELECT t.*, " + exp.toString() + " " + c0alias + " FROM " + sourceObject.getHiveExampleTable().getTableName() + " t");

        String subSelectViewName = op.getTempTableName();
        // Shifting the sigmoid by 0.5 leaves the same alias holding a value between -0.5 and 0.5,
        // which the prediction and confidence expressions above expect.
        result.add("CREATE VIEW " + subSelectViewName +
                " AS SELECT " + attrList + ", " + "(1 / (1 + EXP( -1*" + c0alias + " )) - 0.5) AS " + c0alias + " FROM " + subSubSelectViewName);

        result.add(getPredictionQuery(op, logisticModel.getLabel().getName(), attrList, subSelectViewName, resultObject, predictionExpression, confidenceExpressions, null));
        return result;
    }

    @Override
    public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
        // Same fixed cost of 1 for every usage type.
        return 1;
    }

    private static String escapeHiveStringLiteral(String value) {
        // Escapes backslashes before quotes, so the quote escape is not itself doubled. A null
        // label string would throw NullPointerException.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
