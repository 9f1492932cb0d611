/*
 * Replaces chosen attribute values with NULL in a Hive-backed example set by creating a view whose
 * SELECT wraps each selected column in a CASE WHEN expression. doWork reads the parameters, builds
 * one select item per input attribute, and creates the view over the input table.
 * modifyExampleSetOutputMetaData predicts the output at design time; in expression mode it builds
 * an empty table and a view on the remote Hive connection and reads back their schema. The cache
 * fields link successive metadata calls, so remote validation reruns only when the input
 * attributes or the expression change. At compatibility level 2.5.0 or below, attribute_value
 * drives the behaviour; above it, the mode parameter chooses numeric, nominal or expression
 * handling.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.BelowOrEqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.EqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFIsEqual;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operator whose metadata step and work step share the subset selector and mode parameters, so
 * changes to the CASE WHEN construction in doWork should be mirrored in the expression branch of
 * the metadata step.
 */
public class HiveDeclareMissingValue extends ObsavoAbstractManipulation {

    public static final String PARAMETER_MISSING_VALUE_NUMERIC = "numeric_value";
    public static final String PARAMETER_MISSING_VALUE_NOMINAL = "nominal_value";
    public static final String PARAMETER_MISSING_VALUE_EXPRESSION = "expression_value";
    public static final String PARAMETER_MODE = "mode";
    private static final String NUMERIC = "numeric";
    private static final String NOMINAL = "nominal";
    private static final String EXPRESSION = "expression";

    public static final String PARAMETER_AUTO_VALIDATE = "auto_validate";

    /**
     * The order is relied on elsewhere: the EqualTypeCondition indices 0, 1 and 2 in
     * getParameterTypes mean numeric, nominal and expression, and category default 0 makes numeric
     * the default mode.
     */
    private static final String[] VALUE_TYPES = new String[]{NUMERIC, NOMINAL, EXPRESSION};

    /**
     * Compatibility levels at or below this version take the old single-value path in both doWork
     * and the metadata step.
     */
    private static final OperatorVersion VERSION_VALUE_TYPES = new OperatorVersion(2, 5, 0);

    public static final String PARAMETER_MISSING_VALUE = "attribute_value";

    /**
     * Bound to the example set input port; both methods ask it for the subset with the same false
     * flag, so design time and run time select the same attributes.
     */
    private ObsavoAttributeSubsetSelector subsetSelector = new ObsavoAttributeSubsetSelector(this, getExampleSetInputPort());

    /**
     * Cache for the generated meta data, so the remote validation is not repeated all the time
     */
    private String cachedParameter = null;

    /**
     * Input metadata seen by the last remote validation, compared by attribute set rather than by
     * identity.
     */
    private HadoopExampleSetMetaData cachedMetaDataInput = null;

    /**
     * Set to null on every path that does not produce validated metadata, which forces the next
     * expression-mode call to validate again.
     */
    private HadoopExampleSetMetaData cachedMetaDataOutput = null;

    public HiveDeclareMissingValue(OperatorDescription description) {
        super(description);
    }

    @Override
    public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
        // Only these attributes get missing values declared; the rest pass through unchanged.
        ExampleSetMetaData subset = subsetSelector.getMetaDataSubset(metaData, false);

        // An empty selection is only a warning with a quick fix on attribute_filter_type; metadata
        // generation still continues.
        if (subset.getAllAttributes().isEmpty()) {
            addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), Collections.singletonList(new ParameterSettingQuickFix(this, "attribute_filter_type", "change_parameter", new Object[]{"attribute_filter_type"})), "empty_attribute_set", new Object[]{getName()}));
        }

        // Old behaviour does not adjust missing-value counts at all.
        if (getCompatibilityLevel().isAtMost(VERSION_VALUE_TYPES)) {
            //old behaviour
            return metaData;
        } else {
            String mode = null;
            try {
                mode = getParameterAsString(PARAMETER_MODE);
            } catch (UndefinedParameterError e) {
                cachedMetaDataOutput = null;
                return metaData;
            }

            boolean parameterAttributeTypeExistsInSubset = false;
            for (AttributeMetaData amd : subset.getAllAttributes()) {
                // The count comes from the full input metadata, not from the subset, which is the
                // metadata this method returns.
                AttributeMetaData originalAMD = metaData.getAttributeByName(amd.getName());
                MDInteger missingValueNumber = originalAMD.getNumberOfMissingValues();
                // Expression mode marks every selected attribute regardless of type, matching
                // doWork, where the CASE wrapper applies to all subset attributes.
                if ((mode.equals(NUMERIC) && amd.isNumerical()) || (mode.equals(NOMINAL) && amd.isNominal()) || mode.equals(EXPRESSION)) {
                    parameterAttributeTypeExistsInSubset = true;
                    //the number of missing values may grow by an unknown amount
                    missingValueNumber.increaseByUnknownAmount();
                }
            }

            // Only numeric and nominal modes raise an error here; expression mode marks any
            // non-empty subset.
            if (!parameterAttributeTypeExistsInSubset) {
                if (mode.equals(NUMERIC)) {
                    getExampleSetInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(), "exampleset.must_contain_numerical_attribute"));
                }
                if (mode.equals(NOMINAL)) {
                    getExampleSetInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(), "exampleset.must_contain_nominal_attribute"));
                }
            }
            // With auto_validate off, no remote call is made and the metadata is returned as is.
            if (mode.equals(EXPRESSION) && !getParameterAsBoolean(PARAMETER_AUTO_VALIDATE)) {
                cachedMetaDataOutput = null;
                return metaData;
            } else if (mode.equals(EXPRESSION) && getParameterAsBoolean(PARAMETER_AUTO_VALIDATE)) {

                String expression = null;
                try {
                    expression = getParameter(PARAMETER_MISSING_VALUE_EXPRESSION);
                } catch (UndefinedParameterError et) {
                    //it is OK
                }

                // Cache hit needs all of: same input attributes, same expression text, and a
                // stored output; for example, renaming one input attribute or editing the
                // expression forces a new remote round trip.
                if (cachedMetaDataInput != null && metaData.hasTheSameAttributesAs(cachedMetaDataInput) && cachedParameter != null && cachedParameter.equals(expression) && cachedMetaDataOutput != null) {
                    //no updates necessary
                    return cachedMetaDataOutput;
                }
                // Keys are stored before the connection checks, but cachedMetaDataOutput stays
                // null on those early returns, so the next call still misses the cache and
                // retries.
                cachedParameter = expression;
                cachedMetaDataInput = metaData;

                // Without a nest or Hive handler there is no connection to validate against.
                if (getObsavoNest() == null || getHiveHandler() == null) {
                    cachedMetaDataOutput = null;
                    return metaData;
                } else if (getObsavoNest().isConnectionTestRunning() || !getObsavoNest().isConnectionOk()) {
                    //wait for connection test to finish
                    cachedMetaDataOutput = null;
                    return metaData;
                }

                // Two separate names: the empty table carrying the input schema, and the view that
                // applies the expression over it.
                String tempTableName = getTempTableName(false);

                String newTableName = getTempTableName(false);

                // Names of binominal inputs, used after reading back the view to turn those
                // attributes back into binominal ones.
                HashSet<String> binominalAttributeNames = new HashSet<>();

                try {
                    //create an empty temporary table with the schema of the input
                    Map<String, String> newSpecialNames = new HashMap<>();
                    // The two placeholders take tempTableName and the column list, in that order,
                    // from the runFastScript arguments.
                    String createTableScript = "CREATE TABLE ? ?";
                    StringBuilder attrList = new StringBuilder("(");
                    boolean first = true;
                    for (AttributeMetaData amd : metaData.getAllAttributes()) {
                        // Column names in the table definition go through the canonical form, and
                        // each Hive type comes from the attribute value type.
                        String name = HiveStaticUtils.getCanonicalAttributeName(amd.getName());
                        attrList.append((first ? "" : ",") + name + " " + HiveHandler.convertSolreVexAttributeToHiveAttribute(amd.getValueType()));
                        first = false;

                        // Roles are keyed by canonical name and passed to getHiveTable, so special
                        // attributes keep their roles in the predicted metadata.
                        if (amd.getRole() != null) {
                            newSpecialNames.put(name, amd.getRole());
                        }
                        if (amd.getValueType() == Ontology.BINOMINAL) {
                            binominalAttributeNames.add(amd.getName());
                        }
                    }
                    attrList.append(")");

                    getHiveHandler().runFastScript(null, false, createTableScript, tempTableName, attrList);

                    StringBuilder selectExpression = new StringBuilder();
                    String value = getParameter(HiveDeclareMissingValue.PARAMETER_MISSING_VALUE_EXPRESSION);
                    first = true;
                    HashSet<String> attNames = new HashSet<>();
                    for (AttributeMetaData subsetAmd : subset.getAllAttributes()) {
                        attNames.add(subsetAmd.getName());
                    }
                    for (AttributeMetaData amd : metaData.getAllAttributes()) {
                        selectExpression.append(first ? "" : ",");
                        // Only selected attributes are wrapped; with expression "a > 5", attribute
                        // b becomes "CASE WHEN a > 5 THEN NULL ELSE b END b", keeping its name
                        // through the alias.
                        if (attNames.contains(amd.getName())) {
                            selectExpression.append("CASE WHEN " + value + " THEN NULL ELSE "
                                    + amd.getName() + " END " + amd.getName());
                        } else {
                            selectExpression.append(amd.getName());
                        }
                        first = false;
                    }
                    // The view reads from the empty table aliased t, so an invalid expression
                    // fails on the server without scanning data.
                    String script = "CREATE VIEW ? AS SELECT ? FROM ? t";
                    getHiveHandler().runFastScript(null, true, script, newTableName, selectExpression, tempTableName);

                    // Reading back the view yields the attribute types that Hive derives for the
                    // expression output.
                    HadoopExampleSet hes = HadoopExampleSetFactory.getHiveTable(getHiveHandler(), newTableName, false, newSpecialNames, null);

                    //restore binominal attributes
                    Iterator<Attribute> attrIter = hes.getAttributes().allAttributes();
                    // Replacements are collected first and applied in a second loop, so the
                    // attribute collection is not modified while it is being iterated.
                    HashSet<Attribute> newAttrs = new HashSet<>();
                    while (attrIter.hasNext()) {
                        Attribute attribute = attrIter.next();
                        if (binominalAttributeNames.contains(attribute.getName())) {
                            newAttrs.add(AttributeFactory.createAttribute(attribute.getName(), Ontology.BINOMINAL));
                        }
                    }
                    for (Attribute attribute : newAttrs) {
                        hes.getAttributes().replace(hes.getAttributes().get(attribute.getName()), attribute);
                    }

                    HadoopExampleSetMetaData md = hes.buildHadoopExampleSetMetaData();
                    // The generation history of the input metadata is carried over to the
                    // predicted output.
                    ObsavoTools.copyGenerationHistory(md, metaData);

                    cachedMetaDataOutput = md;
                    return md;

                } catch (OperatorException e) {
                    // A failed script or table read is logged and reported as
                    // bad_generated_attribute; the input metadata is returned and the cache is
                    // cleared.
                    log(e.toString());
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), Collections.<ParameterSettingQuickFix>emptyList(), "bad_generated_attribute", new Object[]{getName()}));
                    cachedMetaDataOutput = null;
                    return metaData;
                } catch (HiveTableException e) {
                    log(e.toString());
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), Collections.<ParameterSettingQuickFix>emptyList(), "bad_generated_attribute", new Object[]{getName()}));
                    cachedMetaDataOutput = null;
                    return metaData;
                } finally {
                    // Runs on success and on every failure, so both temporary names are queued for
                    // dropping even if only the first statement was executed.
                    getHiveHandler().dropLater(Arrays.asList(new String[]{tempTableName, newTableName}));
                }

            } else {
                //nominal and numeric modes
                return metaData;
            }
        }

    }

    @Override
    public void doWork() throws OperatorException {
        HadoopExampleSet inputHes = getInputHes();
        // The same subset selector call as at design time, applied to the real example set.
        Set<Attribute> attributeSubset = subsetSelector.getAttributeSubset(inputHes, false);

        StringBuilder selectExpression = new StringBuilder();

        if (getCompatibilityLevel().isAtMost(VERSION_VALUE_TYPES)) {
            // Old path: one string value is compared against every selected attribute, whatever
            // its type.
            String value = getParameterAsString(PARAMETER_MISSING_VALUE);
            selectExpression = new StringBuilder();
            Iterator<Attribute> attrIter = inputHes.getAttributes().allAttributes();
            boolean first = true;
            boolean skipNumericals = false;
            StringBuilder numericalsSkipped = new StringBuilder();
            // A value that does not parse as a double disables numeric comparison: "-1" gives
            // "x=-1" for numeric attributes, while "n/a" leaves them unchanged. An empty value
            // leaves skipNumericals false.
            if (value.length() > 0) {
                try {
                    Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    skipNumericals = true;
                }
            }
            while (attrIter.hasNext()) {
                Attribute attr = attrIter.next();

                selectExpression.append(first ? "" : ",");

                if (attributeSubset.contains(attr)) {
                    //selected
                    if (attr.isNominal()) {
                        // Nominal comparison uses a quoted, escaped literal, for example
                        // name='it\'s'.
                        selectExpression.append("CASE WHEN "
                                + attr.getName() + "='" + escapeHiveStringLiteral(value) + "' THEN NULL ELSE "
                                + attr.getName() + " END " + attr.getName());
                    } else if (!skipNumericals) {
                        selectExpression.append("CASE WHEN "
                                + attr.getName() + "=" + value + " THEN NULL ELSE "
                                + attr.getName() + " END " + attr.getName());
                    } else {
                        // Builds a comma-separated list of skipped attributes for a single warning
                        // after the loop.
                        if (numericalsSkipped.toString().length() > 0) {
                            numericalsSkipped.append(", ");
                        }
                        numericalsSkipped.append(attr.getName());
                        selectExpression.append(attr.getName());
                    }
                } else {
                    selectExpression.append(attr.getName());
                }
                first = false;
            }
            if (numericalsSkipped.toString().length() > 0) {
                // Numeric attributes skipped under the old path are reported only as a warning,
                // not an error.
                logWarning("Skipping the following numerical attributes, because the specified value ('" + value + "') is nominal: " + numericalsSkipped.toString());
            }
        } else {
            // Mode is read without a fallback here; an undefined mode raises from
            // getParameterAsString instead of passing through as in the metadata step.
            String mode = getParameterAsString(PARAMETER_MODE);
            String value = null;
            if (mode.equals(NOMINAL)) {
                value = getParameterAsString(PARAMETER_MISSING_VALUE_NOMINAL);
                //an unset value is treated as the empty string
                value = value == null ? "" : value;
            } else if (mode.equals(NUMERIC)) {
                // The numeric equality UDF is registered before use; its set is merged with the
                // input's UDF dependencies when the view is created.
                addRequiredUdfs(new UDFSet(GenericUDFIsEqual.class));
                // The double is rendered in Hive syntax before being inserted into the UDF call
                // template.
                value = ObsavoTools.formatHiveDouble(getParameterAsDouble(PARAMETER_MISSING_VALUE_NUMERIC));
            } else if (mode.equals(EXPRESSION)) {
                // The expression is inserted verbatim into each CASE WHEN, so it must be a valid
                // Hive boolean expression over the input columns.
                value = getParameter(PARAMETER_MISSING_VALUE_EXPRESSION);
            }

            selectExpression = new StringBuilder();
            Iterator<Attribute> attrIter = inputHes.getAttributes().allAttributes();
            boolean first = true;
            StringBuilder skippedFromSubset = new StringBuilder();
            while (attrIter.hasNext()) {
                Attribute attr = attrIter.next();

                selectExpression.append(first ? "" : ",");

                // Within the subset, an attribute is wrapped only when its type fits the mode;
                // expression mode wraps every selected attribute.
                if (attributeSubset.contains(attr)) {
                    if (mode.equals(NOMINAL) && attr.isNominal()) {
                        selectExpression.append("CASE WHEN "
                                + attr.getName() + "='" + escapeHiveStringLiteral(value) + "' THEN NULL ELSE "
                                + attr.getName() + " END " + attr.getName());
                    } else if (mode.equals(NUMERIC) && attr.isNumerical()) {
                        //numeric comparison is done by a UDF
                        String isEqualUDFCall = ObsavoUDFRepository.getTemplateString(GenericUDFIsEqual.class, attr.getName(), value);
                        selectExpression.append("CASE WHEN " + isEqualUDFCall + " THEN NULL ELSE "
                                + attr.getName() + " END " + attr.getName());
                    } else if (mode.equals(EXPRESSION)) {
                        selectExpression.append("CASE WHEN "
                                + value + " THEN NULL ELSE "
                                + attr.getName() + " END " + attr.getName());
                    } else {
                        //attribute type does not match the selected mode
                        if (skippedFromSubset.toString().length() > 0) {
                            skippedFromSubset.append(", ");
                        }
                        skippedFromSubset.append(attr.getName());
                        selectExpression.append(attr.getName());
                    }
                } else {
                    selectExpression.append(attr.getName());
                }
                first = false;
            }
            // Type mismatches in the subset are warnings, since the design-time check already
            // errors when no attribute of the mode's type is present.
            if (skippedFromSubset.toString().length() > 0) {
                logWarning("Skipping the following attributes as they do not match the selected value type ('" + mode + "'): " + skippedFromSubset.toString());
            }
        }
        String newTableName = getTempTableName();
        // The view selects from the input's table with the combined UDF dependencies of the input
        // and this operator.
        getHiveHandler().runFastScript(UDFSet.merge(inputHes.getUdfDependencies(), getRequiredUdfs()), false, "CREATE VIEW ? AS SELECT ? FROM ?", newTableName, selectExpression, HadoopExampleSet.getTableName(inputHes));
        // The result example set is built on the new view, with the input example set passed
        // along.
        createExampleSet(newTableName, inputHes, false, null, null);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Adds subset-selection parameters first, then the value parameters, each gated by
        // compatibility level and, for new modes, by the mode.
        List<ParameterType> parameters = super.getParameterTypes();

        parameters.addAll(subsetSelector.getParameterTypes());

        ParameterType type;

        type = new ParameterTypeString(PARAMETER_MISSING_VALUE, "This parameter defines the missing value", true);
        // attribute_value is mandatory at the 2.5.0 compatibility level and below, where doWork
        // reads it.
        type.registerDependencyCondition(new BelowOrEqualOperatorVersionCondition(this, VERSION_VALUE_TYPES) {{
            becomeMandatory = true;
        }});
        // Shown as a regular, non-expert parameter.
        type.setExpert(false);
        parameters.add(type);

        // Default index 0 selects numeric; the mode parameter exists only above 2.5.0.
        type = new ParameterTypeCategory(PARAMETER_MODE, "Select the value type of the missing value", VALUE_TYPES, 0, false);
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_VALUE_TYPES));
        parameters.add(type);

        type = new ParameterTypeDouble(PARAMETER_MISSING_VALUE_NUMERIC, "Defines the missing numerical value", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true);
        // Index 0 shows the numeric value only when mode is numeric.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MODE, VALUE_TYPES, true, new int[]{0}));
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_VALUE_TYPES));
        type.setExpert(false);
        parameters.add(type);

        type = new ParameterTypeString(PARAMETER_MISSING_VALUE_NOMINAL, "Defines the missing nominal value", true, false);
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_VALUE_TYPES));
        // Index 1 ties the nominal value to nominal mode.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MODE, VALUE_TYPES, false, new int[]{1}));
        parameters.add(type);

        type = new ParameterTypeHiveExpression(PARAMETER_MISSING_VALUE_EXPRESSION,
                "Defines the logical expression for the missing value", getExampleSetInputPort(), true, false);
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_VALUE_TYPES));
        // Index 2 ties the expression to expression mode.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MODE, VALUE_TYPES, true, new int[]{2}));
        parameters.add(type);

        // Defaults to true, so expression mode validates against the remote connection unless
        // switched off.
        type = new ParameterTypeBoolean(PARAMETER_AUTO_VALIDATE, "Validate the attribute expression automatically using the remote Hive connection. This is required for appropriate meta data generation during design-time.", true, true);
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_VALUE_TYPES));
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_MODE, VALUE_TYPES, true, new int[]{2}));
        parameters.add(type);

        return parameters;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again: a\b becomes a\\b, and it's becomes it\'s.
     */
    private static String escapeHiveStringLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public int getCost() {
        // Reports zero cost for this operator.
        return 0;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Declaring 2.5.0 lets older processes keep the attribute_value behaviour through their
        // compatibility level.
        return new OperatorVersion[]{VERSION_VALUE_TYPES};
    }

}
