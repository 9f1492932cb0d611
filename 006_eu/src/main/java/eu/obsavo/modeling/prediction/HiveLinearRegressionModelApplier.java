/*
 * Turns a trained linear regression model into HiveQL that scores a Hive table and stores the
 * result as a view. The label type picks the path. For a nominal label, getFormula builds the
 * weighted-sum text and the private getPredictionQuery wraps it: the sum is thresholded at 0.5
 * into one of two label values, with sigmoid confidences. For a numeric label, the same formula
 * and the source table name go to the other getPredictionQuery overload. Either path returns
 * exactly one statement.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.LinearRegressionModel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HiveLinearRegressionModelApplier extends HivePredictionModelApplier {

    public HiveLinearRegressionModelApplier() {
        super(LinearRegressionModel.class);
    }

    @Override
    public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject, Map<String, String> modelApplyParamValues) throws OperatorException {
        LinearRegressionModel linearRegressionModel = (LinearRegressionModel) model;
        List<String> result = new ArrayList<>(1);
        String attrList;
        String formula = "";

        Attribute label = linearRegressionModel.getLabel();
        // A nominal label is treated as two classes: the model's first label is the negative class
        // and its second label the positive one.
        if (label.isNominal()) {
            String firstLabel = linearRegressionModel.getFirstLabel();
            String secondLabel = linearRegressionModel.getSecondLabel();

            attrList = ObsavoTools.getAttributeList(sourceObject.getAttributes());

            result.add(getPredictionQuery(op, linearRegressionModel.getLabel().getName(), attrList, sourceObject, resultObject, getFormula(linearRegressionModel), firstLabel, secondLabel));

        } else { // is numeric
            formula = getFormula(linearRegressionModel);
            // The numeric branch uses the getPredictionQuery overload that takes a table name, and
            // passes no attribute list and no label values.
            result.add(getPredictionQuery(op, linearRegressionModel.getLabel().getName(), null, sourceObject.getHiveExampleTable().getTableName(), resultObject, formula, null, null));

        }

        return result;
    }

    /**
     * Creates the HiveQL statement for prediction.
     *
     * @param op the operator, used for the confidence attribute names
     * @param label label attribute name
     * @param attributeList attribute list of the example set
     * @param sourceObject the example set
     * @param resultObject name of the result table
     * @param formula condition formula
     * @param firstLabel negative label value
     * @param secondLabel positive label value
     * @return the prediction statement
     */
    private String getPredictionQuery(ObsavoOperator op, String label, String attributeList, HadoopExampleSet sourceObject, String resultObject, String formula, String firstLabel, String secondLabel ) {
        // The inner select computes the formula once under the alias. The outer select picks the
        // positive label when that value exceeds 0.5, and takes the positive confidence as a
        // sigmoid centred at 0.5 and the negative one as its complement. A score of 1.5 gives
        // 1/(1+e^-1), about 0.73 positive and 0.27 negative. A score of exactly 0.5 gives the
        // negative label with 0.5 for each class.
        String query = "CREATE VIEW <result_name> AS "
                + "SELECT <attribute_list>, "
                + "CASE WHEN t.<c0alias> > 0.5 THEN '<label_positive>' ELSE '<label_negative>' END <prediction_label>, "
                + "(1 / (1 + EXP( -1 * (t.<c0alias> - 0.5)))) AS <confidence_positive>, "
                + "1-(1 / (1 + EXP( -1 * (t.<c0alias> - 0.5)))) AS <confidence_negative> "
                + "FROM (SELECT <formula> AS <c0alias>, t.* FROM <source_name> t) t";

        query = query.replace("<attribute_list>", attributeList);
        query = query.replace("<source_name>", sourceObject.getHiveExampleTable().getTableName());
        query = query.replace("<result_name>", resultObject);
        // The alias is unique against the source attributes, so it cannot shadow a column from
        // t.*. replace substitutes every occurrence, so all four uses share one alias.
        query = query.replace("<c0alias>", ObsavoTools.newUniqueAlias("C0", sourceObject.attributes));
        query = query.replace("<prediction_label>", "prediction_" + HiveStaticUtils.getCanonicalAttributeName(label));
        query = query.replace("<label_positive>", escapeHiveStringLiteral(secondLabel));
        query = query.replace("<label_negative>", escapeHiveStringLiteral(firstLabel));
        query = query.replace("<confidence_positive>", getCanonicalConfidenceAttributeName(op, secondLabel));
        query = query.replace("<confidence_negative>", getCanonicalConfidenceAttributeName(op, firstLabel));
        // The formula is inserted last, so placeholder-like text inside it is not touched by the
        // earlier replacements.
        query = query.replace("<formula>", formula);

        return query;
    }

    /**
     * Creates the condition clauses matching the linear regression model.
     *
     * @param linearRegressionModel the regression model
     * @return formula based on weights in the model
     */
    private String getFormula(LinearRegressionModel linearRegressionModel) {
        StringBuffer modelFormula = new StringBuffer();
        boolean first = true;
        int index = 0;
        boolean[] selectedAttributes = linearRegressionModel.getSelectedAttributes();
        double[] coefficients = linearRegressionModel.getCoefficients();
        String [] selectedAttributeNames = linearRegressionModel.getSelectedAttributeNames();

        // Only selected attributes use up a coefficient, so index advances separately from i and
        // also picks the matching name. The first term gets a space instead of '+', so the text
        // never starts with an operator. Magnitudes come from the absolute value. For attributes a
        // and b with coefficients 2 and -0.5 plus intercept 1, the result reads ' 2 * a-0.5 *
        // b+1', with each number as formatHiveDouble renders it.
        for (int i = 0; i < selectedAttributes.length; i++) {
            if (!selectedAttributes[i]) {
                continue;
            } else {
                // add weight
                String coefficientString = (first ? (coefficients[index] >= 0 ? " " : "-") : (coefficients[index] >= 0 ? "+" : "-"))
                        + ObsavoTools.formatHiveDouble(Math.abs(coefficients[index]));
                // add variable
                modelFormula.append(coefficientString + " * " + HiveStaticUtils.getCanonicalAttributeName(selectedAttributeNames[index]));
                index++;
                first = false;
            }
        }
        if (linearRegressionModel.usesIntercept()){
            // If no attribute was selected, the intercept becomes the first term and gets the
            // leading-space or minus form.
            index = coefficients.length - 1; // last is the intercept
            String coefficientString = (first ? (coefficients[index] >= 0 ? " " : "-") : (coefficients[index] >= 0 ? "+" : "-"))
                    + ObsavoTools.formatHiveDouble(Math.abs(coefficients[index]));
            modelFormula.append(coefficientString);
        }

        return modelFormula.toString();
    }

    @Override
    public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
        // Returns the same cost of 1 for every usage type.
        return 1;
    }

    private static String escapeHiveStringLiteral(String value) {
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added before each quote. For example, a'b becomes a\'b. A null value
        // throws NullPointerException.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
