/*
 * Applies a kernel logistic regression model with a dot kernel in Hive by rewriting the model's
 * own formula text into SQL. The model's label must be binominal with two values. The formula is
 * first scanned for column names, each checked against the training header and the source table.
 * Each name maps to its Hive column, or, when the model stored means and variances, to an alias
 * for a standardized column. The formula is then rewritten with those names and an optional
 * standardizing subquery is built. The two returned statements must run in order: a view holding
 * the score minus 0.5, then the final prediction view from the inherited getPredictionQuery.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.functions.kernel.MyKLRModel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelDot;
import com.solrevex.tools.Tools;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.hive.HiveStaticUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiveMyKLRModelApplier extends HivePredictionModelApplier {

    public HiveMyKLRModelApplier() {
        super(MyKLRModel.class);
    }

    @Override
    public boolean supportsSpecialSettingsOf(Model model) {
        // Accepts only MyKLRModel instances whose kernel is a KernelDot; any other kernel or model
        // type returns false.
        return model instanceof MyKLRModel && ((MyKLRModel) model).getKernel() instanceof KernelDot;
    }

    /**
     * Matches a run of word characters that contains at least one letter, taken as a candidate
     * column name in the formula.
     */
    private static String PATTERN_COLUMN  = "(\\w*[A-Za-z]+\\w*)";
    /**
     * Recognizes number fragments in scientific notation that the column pattern also catches
     * because of the letter E. In 1.5E-3*x the column pattern finds 5E, which this pattern
     * matches, so it is skipped.
     */
    private static String PATTERN_FALSE_COLUMN = "\\d+[.,]?\\d*E[-]?\\d*";
    private static Pattern columnPattern = Pattern.compile(PATTERN_COLUMN);
    private static Pattern columnFalsePattern = Pattern.compile(PATTERN_FALSE_COLUMN);

    @Override
    public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject, Map<String, String> modelApplyParamValues) throws OperatorException {
        MyKLRModel myKLRModel = (MyKLRModel) model;

        NominalMapping classMapping = myKLRModel.getLabel().getMapping();
        if (classMapping == null || classMapping.size() != 2 || !(classMapping instanceof BinominalMapping)) {
            throw new UserError(op, 114, new Object[]{"the training set", myKLRModel.getLabel().getName()});
        }
        BinominalMapping binominalClassMapping = (BinominalMapping) classMapping;

        Map<Integer, SVMExamples.MeanVariance> meanVariances = myKLRModel.getExampleSet().getMeanVariances();
        // Input counts as standardized only when the training examples carry a non-empty
        // mean/variance map.
        boolean normalizedInput = meanVariances != null && !meanVariances.isEmpty();

        String attrList = ObsavoTools.getAttributeList(sourceObject.getAttributes());
        String trainingAttrList = ObsavoTools.getAttributeList(myKLRModel.getTrainingHeader().getAttributes());

        String modelFormula = myKLRModel.getFormula();
        // Maps each column name found in the formula to the name the rewritten formula must use.
        Map<String, String> normalizedColumn = new HashMap<>();
        Set<String> modelAttributes = new HashSet<>();
        Set<String> sourceObjectAttributes = new HashSet<>();

        for(Attribute attr : myKLRModel.getTrainingHeader().getAttributes()){
            modelAttributes.add(attr.getName());
        }

        for(Attribute attr : sourceObject.getAttributes()){
            sourceObjectAttributes.add(attr.getName());
        }

        Matcher m = columnPattern.matcher(modelFormula);

        int i = 0;
        // find(i) resets the matcher and searches from i. i moves to the end of each match before
        // the number check, so the scan proceeds left to right and skipped fragments are not found
        // again.
        while(m.find(i)){
            String columnStr = m.group(1);
            i =m.end(1);

            Matcher m1 = columnFalsePattern.matcher(columnStr);
            if(m1.matches()) continue;

            // Every remaining name must be a training attribute, and its canonical Hive form must
            // be a source column. Either miss logs the attribute list and formula, then raises
            // UserError 1218.
            if (!modelAttributes.contains(columnStr)){
                op.logError("Could not apply Logistic Regression model. "
                        + Tools.getLineSeparator()
                        + "Training data set attribute list: "
                        + Tools.getLineSeparator()
                        + trainingAttrList
                        + Tools.getLineSeparator()
                        + "Model formula: "
                        + Tools.getLineSeparator()
                        + modelFormula
                        + Tools.getLineSeparator()
                        + "Unmatched column: '"
                        + columnStr
                        + "'");
                throw new UserError(op, 1218, new Object[]{columnStr});
            }

            String hiveColumnStr = HiveStaticUtils.getCanonicalAttributeName(columnStr);
            if (!sourceObjectAttributes.contains(hiveColumnStr)){
                op.logError("Could not apply Logistic Regression model. "
                        + Tools.getLineSeparator()
                        + "Test data set attribute list: "
                        + Tools.getLineSeparator()
                        + attrList
                        + Tools.getLineSeparator()
                        + "Model formula: "
                        + Tools.getLineSeparator()
                        + modelFormula
                        + Tools.getLineSeparator()
                        + "Unmatched column: '"
                        + hiveColumnStr
                        + "'");
                throw new UserError(op, 1218, new Object[]{columnStr});
            }

            if(normalizedInput){
                // A repeated name keeps the alias it got first, so each column gets exactly one
                // standardized alias, unique against the source attributes.
                if (!normalizedColumn.containsKey(columnStr)){
                    normalizedColumn.put(columnStr, ObsavoTools.newUniqueAlias(hiveColumnStr + "_n", sourceObject.attributes));
                }
            } else {
                normalizedColumn.put(columnStr, hiveColumnStr);
            }

        }

        StringBuffer rewrittenFormula = new StringBuffer();
        Matcher formulaMatcher = columnPattern.matcher(modelFormula);
        // In the second pass each match is replaced by its mapped name, while number fragments,
        // which have no mapping, stay as they were. quoteReplacement keeps a $ or backslash in a
        // name from being read as a group reference.
        while(formulaMatcher.find()){
            String mappedName = normalizedColumn.get(formulaMatcher.group(1));
            formulaMatcher.appendReplacement(rewrittenFormula,
                    Matcher.quoteReplacement(mappedName != null ? mappedName : formulaMatcher.group(1)));
        }
        formulaMatcher.appendTail(rewrittenFormula);
        modelFormula = rewrittenFormula.toString();

        // Subtracting 0.5 moves the decision point to zero. A formula value of 1.5 gives 1.0, the
        // positive label, and confidences 1/(1+e^-1) ≈ 0.73 and 1/(1+e) ≈ 0.27, which sum to 1.
        String expression = modelFormula + "-0.5";
        String c0alias = ObsavoTools.newUniqueAlias("C0", sourceObject.attributes);
        // The comparison is strict: a formula value of exactly 0.5 yields the negative label with
        // 0.5 for each class.
        String predictionExpression = "(CASE WHEN " + c0alias + ">0.0 THEN '" + escapeHiveStringLiteral(myKLRModel.getLabel().getMapping().getPositiveString()) + "'" +
                " ELSE '" + escapeHiveStringLiteral(myKLRModel.getLabel().getMapping().getNegativeString())+ "' END)";

        Map<String, String> confidenceExpressions = new HashMap<>();
        confidenceExpressions.put(binominalClassMapping.getPositiveString(),
                " (1/(1+exp(-1*" + c0alias + ")))");

        confidenceExpressions.put(binominalClassMapping.getNegativeString(),
                " (1/(1+exp(" + c0alias + ")))");

        StringBuilder normalizedInputExpr = new StringBuilder("(SELECT " + attrList + ", ");
        // Without stored statistics the score reads the source table directly, discarding the
        // select prefix built above.
        if(!normalizedInput) {
            normalizedInputExpr = new StringBuilder(sourceObject.getHiveExampleTable().getTableName());
        } else {
            int attrIndex = 0;
            boolean first = true;
            // Mean and variance are looked up by the attribute's position in the training header,
            // so the map needs an entry for each position starting at 0. Each attribute becomes (x
            // - mean)/sqrt(variance) under its formula alias; with mean 10 and variance 4, x = 14
            // gives 2. Zero variance yields the constant 0.0 instead of a division.
            for(Attribute attr: myKLRModel.getTrainingHeader().getAttributes()){
                double mean = meanVariances.get(attrIndex).getMean();
                double variance = meanVariances.get(attrIndex).getVariance();

                String hiveColumnName = HiveStaticUtils.getCanonicalAttributeName(attr.getName());

                normalizedInputExpr.append((first ? "" :", ")
                        + (variance == 0 ? "0.0" : "(" + hiveColumnName + "-" + ObsavoTools.formatHiveDouble(mean)
                        + ")/" + ObsavoTools.formatHiveDouble(Math.sqrt(variance)))
                        + " " + normalizedColumn.get(attr.getName()));
                attrIndex++;
                first = false;
            }
            // The closed subquery serves as a derived table, aliased t in the statement below.
            normalizedInputExpr.append(" FROM " + sourceObject.getHiveExampleTable().getTableName() + ")");
        }

        String subSelectViewName = op.getTempTableName();
        List<String> result = new ArrayList<>();
        // The score view keeps the source attributes, which the standardizing subquery also
        // selects, and adds the centred score under the unique alias.
        result.add("CREATE VIEW " + subSelectViewName +
                " AS SELECT " + attrList + ", " +  expression + " AS " + c0alias + " FROM " + normalizedInputExpr + " t");

        result.add(getPredictionQuery(op, myKLRModel.getLabel().getName(), attrList, subSelectViewName, resultObject, predictionExpression, confidenceExpressions, null));
        return result;
    }

    @Override
    public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
        // Fixed cost of 1 for every usage type.
        return 1;
    }

    private static String escapeHiveStringLiteral(String value) {
        // Escapes backslashes before quotes, so the quote escape is not itself doubled. A null
        // label string would throw NullPointerException.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
