/*
 * Filters a Hive-backed example set by creating a view over its table, with a WHERE clause chosen
 * by the condition_class parameter, then wraps that view as the output example set. The
 * parameter's choices are the first eight known condition names, and the code picks them by index.
 * Index 0 keeps every row, 1 and 2 compare label with prediction, 3 and 4 test every attribute for
 * nulls, 5 and 6 test the label for nulls, and 7 uses the free-text parameter string. At design
 * time, modifyExampleSetOutputMetaData warns about missing roles and null comparisons.
 * performAdditionalChecks parses the free-text filter and caches the last result in two fields, so
 * an unchanged filter is not parsed again.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.set.ConditionedExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveTools;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFIsEqual;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This operator Filters a Hive Example Set by pushing the corresponding filter
 * into a Hive query.
 *
 */
public class HiveExampleFilter extends ObsavoAbstractManipulation {
    
    public static final String PARAMETER_CONDITION_CLASS = "condition_class";

    public static final String PARAMETER_PARAMETER_STRING = "parameter_string";
    
    
    /**
     * Takes exactly the first eight condition names, so the rest of the class can refer to them by
     * the indices 0 to 7; subList throws if fewer than eight names are known.
     */
    private String[] conditionClasses = Arrays.asList(ConditionedExampleSet.KNOWN_CONDITION_NAMES).subList(0, 8).toArray(new String[8]);
    
    
    /**
     * Creates a new instance of this {@link HiveExampleFilter} Operator.
     */
    public HiveExampleFilter(OperatorDescription description) {
        super(description);
    }


    // *************************************************************************
    // *         Metadata
    // *************************************************************************

    private String lastFilterExpression = "";
    /**
     * Cache for performAdditionalChecks: the last trimmed filter that was parsed and whether it
     * failed to parse, so an identical filter reuses the stored result instead of calling the
     * parser again.
     */
    private boolean wrongLastExpression = false;

    @Override
    public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData esmd) {
        // The row count is marked as reduced by an unknown amount for every condition, because how
        // many rows pass the filter is only known after Hive runs it.
        esmd.getNumberOfExamples().reduceByUnknownAmount();
        try {
            String condClass = getParameterAsString(PARAMETER_CONDITION_CLASS);

            // For the two conditions that test the label for nulls (indices 6 and 5), a missing
            // label only warns, since doWork then substitutes NULL instead of failing. When the
            // relation is SUBSET, the known attributes may not be all of them, so the absence is
            // not reported.
            if(condClass.equals(conditionClasses[6]) || condClass.equals(conditionClasses[5])) { // missing label, no missing labels

                // Label check
                if(esmd.getLabelMetaData() == null) {
                    if(esmd.getAttributeSetRelation() != SetRelation.SUBSET) {
                        addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, getExampleSetInputPort(),
                                "exampleset.missing_role",
                                "label"));
                    }
                }

            } else if(condClass.equals(conditionClasses[1]) || condClass.equals(conditionClasses[2])) { // correct prediction, wrong prediction

                // The prediction comparisons (indices 1 and 2) throw at run time without a label
                // or prediction, so both absences are errors here. They are skipped when the
                // attribute set is only known to be a subset.
                if(esmd.getAttributeSetRelation() != SetRelation.SUBSET) {
                    // Label check
                    if(esmd.getLabelMetaData() == null) {
                        addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(),
                                "exampleset.missing_role",
                                "label"));
                    }

                    // Prediction check
                    if(esmd.getSpecial("prediction") == null) {
                        addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(),
                                "exampleset.needs_prediction"));
                    }
                }
            }

            if (condClass.equals(conditionClasses[7])) {  // parameter string check
                String paramString = getParameterAsString(PARAMETER_PARAMETER_STRING);
                // Flags filters such as "a = NULL" or "b != null" (any case, followed by a space
                // or the end), because an equality test against NULL never selects rows in Hive;
                // IS NULL or IS NOT NULL is needed instead.
                if (paramString.matches(".+(\\s)*(!)?=(\\s)*[nN][uU][lL][lL](?![^ ]).*")) {
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
                            Collections.emptyList(), "wrong_null_check", new Object[] { getName() } ));
                }
            }
        } catch (UndefinedParameterError e) {
        }

        // A missing parameter makes the checks above stop silently, and the metadata is still
        // returned with only the row count changed.
        return esmd;
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        
        // The condition class is a fixed list of the eight names, and the first one is the
        // default, so by default every row is kept.
        ParameterType type = new ParameterTypeStringCategory(PARAMETER_CONDITION_CLASS,
                "Implementation of the condition.", conditionClasses, conditionClasses[0], false);
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeHiveFilterExpression(PARAMETER_PARAMETER_STRING,
                "Parameter string for the condition, e.g. 'attribute=value' for the AttributeValueFilter.", getExampleSetInputPort(), true, false);
        // The filter-expression field only applies when the condition class is index 7, the one
        // whose WHERE clause is the free text.
        type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_CONDITION_CLASS, 
                true, conditionClasses[7]));    
        type.setExpert(false);
        types.add(type);
        
        return types;
    }

    
    @Override
    public void doWork() throws OperatorException {
        HadoopExampleSet inputHes = getInputHes();
        // Each ? is matched in order with the trailing arguments of runFastScript: first the new
        // view name, then the source table, then any values used in the WHERE clause appended
        // below.
        String script = "CREATE VIEW ? AS SELECT * FROM ?";
        String newTableName = getTempTableName();
        String condClass = getParameterAsString(PARAMETER_CONDITION_CLASS);
        if (condClass.equals(conditionClasses[7])) {
            script += " WHERE ?";
            // The whole user filter fills the single ? after WHERE; performAdditionalChecks only
            // parses it at design time.
            getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, HadoopExampleSet.getTableName(inputHes), getParameterAsString(PARAMETER_PARAMETER_STRING));
        } else if (condClass.equals(conditionClasses[1])) {
            Attribute lab = inputHes.getAttributes().getLabel();
            String labelName = "";
            if (lab == null) {
                throw new UserError(this, 105);
            }
            labelName = lab.getName();
            Attribute pred = inputHes.getAttributes().getPredictedLabel();
            String predName = "";
            if (pred == null) {
                throw new UserError(this, 107);
            }
            predName = pred.getName();
            // When the predicted label's value type is 4, equality is tested by a Hive UDF. The
            // UDF is added to this operator's required set and merged with the input's
            // dependencies, so the view can be evaluated wherever it is used.
            if (pred.getValueType() == 4) {
                // use Hive UDF
                addRequiredUdfs(new UDFSet(GenericUDFIsEqual.class));
                String isEqualUDFCall = ObsavoUDFRepository.getTemplateString(GenericUDFIsEqual.class, "?", "?");
                script += " WHERE " + isEqualUDFCall;
                getHiveHandler().runFastScript(UDFSet.merge(inputHes.getUdfDependencies(), getRequiredUdfs()),
                        false, script, newTableName, HadoopExampleSet.getTableName(inputHes), 
                        labelName, predName);
            } else {
                // Plain = yields NULL when either side is NULL, which would drop rows where both
                // label and prediction are missing. The second clause keeps them, so label NULL
                // with prediction NULL counts as correct.
                script += " WHERE (? = ?) OR (? IS NULL AND ? IS NULL)";
                getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, HadoopExampleSet.getTableName(inputHes),
                        labelName, predName, labelName, predName);
            }
        } else if (condClass.equals(conditionClasses[4])) {
            script += " WHERE ?";
            StringBuffer condition = new StringBuffer();
            // Builds an OR chain, e.g. attributes a and b give "a IS NULL OR b IS NULL ", so a row
            // passes if any attribute is missing.
            Iterator<Attribute> attrIter = inputHes.getAttributes().allAttributes();
            int i = 0;
            while (attrIter.hasNext()) {
                Attribute attribute = attrIter.next();
                if (i != 0) {
                    condition.append("OR ");
                }
                condition.append(attribute.getName() + " IS NULL ");
                i++;
            }
            getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, HadoopExampleSet.getTableName(inputHes), condition.toString());
        } else if (condClass.equals(conditionClasses[6])) {
            Attribute lab = inputHes.getAttributes().getLabel();
            String labelName;
            if (lab == null) {
                // Without a label, the placeholder receives the text NULL instead of a column
                // name, so the condition reads NULL IS NULL and every row passes.
                labelName = "NULL";
            } else {
                labelName = lab.getName();
            }
            script += " WHERE ? IS NULL";
            getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, HadoopExampleSet.getTableName(inputHes), labelName);
        } else if (condClass.equals(conditionClasses[3])) {
            script += " WHERE ?";
            StringBuffer condition = new StringBuffer();
            int i = 0;
            // Builds an AND chain, e.g. "a IS NOT NULL AND b IS NOT NULL ", so only rows with no
            // missing attribute pass.
            Iterator<Attribute> attrIter = inputHes.getAttributes().allAttributes();
            while (attrIter.hasNext()) {
                Attribute attribute = attrIter.next();
                if (i != 0) {
                    condition.append("AND ");
                }
                condition.append(attribute.getName() + " IS NOT NULL ");
                i++;
            }
            getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, HadoopExampleSet.getTableName(inputHes), condition.toString());
        } else if (condClass.equals(conditionClasses[5])) {
            Attribute lab = inputHes.getAttributes().getLabel();
            String labelName;
            if (lab == null) {
                // Without a label the condition reads NULL IS NOT NULL, which keeps no rows.
                labelName = "NULL";
            } else {
                labelName = lab.getName();
            }
            script += " WHERE ? IS NOT NULL";
            getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, HadoopExampleSet.getTableName(inputHes), labelName);
        } else if (condClass.equals(conditionClasses[2])) {
            Attribute lab = inputHes.getAttributes().getLabel();
            String labelName = "";
            if (lab == null) {
                throw new UserError(this, 105);
            }
            labelName = lab.getName();
            Attribute pred = inputHes.getAttributes().getPredictedLabel();
            String predName = "";
            if (pred == null) {
                throw new UserError(this, 107);
            }
            predName = pred.getName();
            if (pred.getValueType() == 4) {
                // use Hive UDF
                addRequiredUdfs(new UDFSet(GenericUDFIsEqual.class));
                String isEqualUDFCall = ObsavoUDFRepository.getTemplateString(GenericUDFIsEqual.class, "?", "?");
                // Same UDF path as the correct-prediction case, negated with NOT.
                script += " WHERE NOT " + isEqualUDFCall;
                getHiveHandler().runFastScript(UDFSet.merge(inputHes.getUdfDependencies(), getRequiredUdfs()),
                        false, script, newTableName, HadoopExampleSet.getTableName(inputHes), 
                        labelName, predName);
            } else {
                // Mirrors the null handling of the correct-prediction case. Label 'a' with
                // prediction NULL passes through the third clause, and both NULL passes none of
                // the clauses.
                script += " WHERE (? != ?) OR (? IS NULL AND ? IS NOT NULL) OR (? IS NOT NULL AND ? IS NULL)";
                getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, HadoopExampleSet.getTableName(inputHes),
                        labelName, predName, labelName, predName, labelName, predName);
            }
        } else if (condClass.equals(conditionClasses[0])) {
            // Index 0 creates the view with no WHERE clause, so all rows pass.
            getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, HadoopExampleSet.getTableName(inputHes));
        }
        // Wraps the new view as the output example set.
        createExampleSet(newTableName, inputHes, false, null, null);
    }


    @Override
    protected void performAdditionalChecks() {
        String filter = "";
        try {
            // Only the free-text condition needs parsing; any other class returns without checks.
            if(getParameterAsString(PARAMETER_CONDITION_CLASS).equals(conditionClasses[7])) {
                filter = getParameterAsString(PARAMETER_PARAMETER_STRING).trim();
                if(!filter.isEmpty()) {
                    // The trimmed text is compared with the cache, so "a=1 " and "a=1" share one
                    // parse result; a repeated bad filter re-adds its error on each check.
                    if(filter.equals(lastFilterExpression)) {
                        if(wrongLastExpression) {
                            addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                                    Collections.emptyList(), "bad_filter_expression", new Object[]{ getName() } ));
                        }
                    } else {
                        // The filter is parsed inside a dummy SELECT so that a fragment such as "x
                        // > 3" can be checked as a full statement.
                        String query = "SELECT * FROM TAB WHERE " + filter;
                        String parseResult = HiveTools.parse(query);
                        lastFilterExpression = filter;
                        if(!parseResult.equals(HiveTools.NO_PARSE_ERROR)) {
                            wrongLastExpression = true;
                            addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                                    Collections.emptyList(), "bad_filter_expression", new Object[]{ getName() } ));
                        } else {
                            wrongLastExpression = false;
                        }
                    }
                }
            }
        } catch (UndefinedParameterError e) {
        }
    }
    
    
    /**
     * Reports a fixed cost of 1, whatever the condition or the data size.
     */
    @Override
    public int getCost() {
        return 1;
    }

}
