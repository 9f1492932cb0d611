/*
 * Builds a Hive view that pivots the input table, so that each distinct value of the index
 * attribute becomes its own column holding the chosen aggregate of the aggregation attribute, one
 * row per combination of the optional group-by attributes. The static tables map user-facing
 * function names to SQL names and list which input Hive type each function accepts and the type it
 * returns; both the metadata pass and doWork check this through getResultType. At design time
 * modifyExampleSetOutputMetaData predicts the group-by columns plus one aggregate column. At run
 * time doWork reads the distinct index values, picks a pivot UDAF, and nests a grouped query that
 * collects one map per group inside an outer SELECT that reads one map entry per index value.
 */
package eu.obsavo.manipulation;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.ObsavoTools;
import eu.obsavo.UnsupportedByImpala;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDAFPivotAvg;
import eu.obsavo.datahandler.hive.udf.GenericUDAFPivotCount;
import eu.obsavo.datahandler.hive.udf.GenericUDAFPivotMax;
import eu.obsavo.datahandler.hive.udf.GenericUDAFPivotMin;
import eu.obsavo.datahandler.hive.udf.GenericUDAFPivotSum;
import eu.obsavo.datahandler.hive.udf.PivotingData;
import eu.obsavo.datahandler.hive.udf.ObsavoUDF;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;
import eu.obsavo.tools.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates a {@link HadoopExampleSet} where attributes specified by the
 * {@link #PARAMETER_AGGREGATION_ATTRIBUTE} parameter are grouped by the
 * values of {@link #PARAMETER_INDEX_ATTRIBUTE} attribute with an
 * aggregate function specified by the {@link #PARAMETER_AGGREGATION_FUNCTION}
 * parameter.
 */
@UnsupportedByImpala(action = "the pivot table operator")
public class HivePivotTable extends ObsavoAbstractManipulation {

    /**
     * User-facing function names in the map's insertion order, filled by the static block and
     * offered as the categories of the aggregation function parameter.
     */
    private static final String[] AGGREGATEFUNCTIONS;
    /**
     * A LinkedHashMap keeps insertion order, so AGGREGATEFUNCTIONS[4] is "sum", the parameter
     * default.
     */
    private static final Map<String,String> AGGREGATEFUNCTIONS_SQL = new LinkedHashMap<String, String>();
    /**
     * Rows of {SQL function, input Hive type, result Hive type}; any pair not listed is rejected,
     * for example SUM or AVG on STRING.
     */
    private static List<String[]> AGGREGATECASTS = new ArrayList<String[]>();

    /** Parameter for the index attribute. */
    public static final String PARAMETER_INDEX_ATTRIBUTE = "index_attribute";

    /** Parameter for the aggregation attribute. */
    public static final String PARAMETER_AGGREGATION_ATTRIBUTE = "aggregation_attribute";

    /** Parameter for the aggregation function. */
    public static final String PARAMETER_AGGREGATION_FUNCTION = "aggregation_function";

    /** Parameter for group by attribute. */
    public static final String PARAMETER_GROUP_BY_ATTRIBUTES = "group_attributes";

    /**
     * Caps the number of distinct index values, and so the number of pivoted columns; doWork
     * raises user error 1305 when the cap is exceeded.
     */
    public static final String PARAMETER_MAX_DISTINCT_INDEXES = "max_unique_indexes";

    /** Operator versions up to this one truncate the result of AVG on BIGINT attributes. */
    public static final OperatorVersion VERSION_TRUNCATE_RESULT = new OperatorVersion(2, 7, 1);

    static {
        AGGREGATEFUNCTIONS_SQL.put("minimum", "MIN");
        AGGREGATEFUNCTIONS_SQL.put("maximum", "MAX");
        AGGREGATEFUNCTIONS_SQL.put("count", "COUNT");
        AGGREGATEFUNCTIONS_SQL.put("average", "AVG");
        AGGREGATEFUNCTIONS_SQL.put("sum", "SUM");
        AGGREGATEFUNCTIONS = new String[AGGREGATEFUNCTIONS_SQL.size()];
        int i = 0;
        // Copies the keys in insertion order, giving minimum, maximum, count, average, sum.
        for (String key : AGGREGATEFUNCTIONS_SQL.keySet()) {
            AGGREGATEFUNCTIONS[i++] = key;
        }

        // For example, COUNT on STRING yields BIGINT and AVG on BIGINT yields DOUBLE.
        AGGREGATECASTS.add(new String[]{"MIN","BIGINT","BIGINT"});
        AGGREGATECASTS.add(new String[]{"MIN","DOUBLE","DOUBLE"});
        AGGREGATECASTS.add(new String[]{"MIN","STRING","STRING"});
        AGGREGATECASTS.add(new String[]{"MAX","BIGINT","BIGINT"});
        AGGREGATECASTS.add(new String[]{"MAX","DOUBLE","DOUBLE"});
        AGGREGATECASTS.add(new String[]{"MAX","STRING","STRING"});
        AGGREGATECASTS.add(new String[]{"COUNT","BIGINT","BIGINT"});
        AGGREGATECASTS.add(new String[]{"COUNT","DOUBLE","BIGINT"});
        AGGREGATECASTS.add(new String[]{"COUNT","STRING","BIGINT"});
        AGGREGATECASTS.add(new String[]{"AVG","BIGINT","DOUBLE"});
        AGGREGATECASTS.add(new String[]{"AVG","DOUBLE","DOUBLE"});
        AGGREGATECASTS.add(new String[]{"SUM","BIGINT","BIGINT"});
        AGGREGATECASTS.add(new String[]{"SUM","DOUBLE","DOUBLE"});
    }

    /**
     * Linear scan over AGGREGATECASTS that returns the third column of the first matching row,
     * e.g. ("AVG","BIGINT") gives "DOUBLE"; it returns null when no row matches, which includes a
     * null function or type.
     */
    private static String getResultType(String aggregateFunction, String originalType){
        for (int i=0; i<AGGREGATECASTS.size(); i++){
            if (AGGREGATECASTS.get(i)[0].equals(aggregateFunction) && AGGREGATECASTS.get(i)[1].equals(originalType))
                return AGGREGATECASTS.get(i)[2];
        }
        return null;
    }

    /**
     * The constructor of the operator.
     */
    public HivePivotTable(OperatorDescription description) {
        super(description);
        // Both preconditions require the attribute named by the parameter to exist in the input
        // metadata, so the metadata pass itself does not report a missing index or aggregation
        // attribute.
        this.getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(this.getExampleSetInputPort(),
                AttributeSetPrecondition.getAttributesByParameter(this, new String[]{PARAMETER_INDEX_ATTRIBUTE})));
        this.getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(this.getExampleSetInputPort(),
                AttributeSetPrecondition.getAttributesByParameter(this, new String[]{PARAMETER_AGGREGATION_ATTRIBUTE})));
    }

    @Override
    public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(final HadoopExampleSetMetaData esmd) {
        try {
            String paramGroupBy = getParameterAsString(PARAMETER_GROUP_BY_ATTRIBUTES);
            String paramAggregate = getParameterAsString(PARAMETER_AGGREGATION_ATTRIBUTE);

            // Keys are upper-cased so that parameter names match attributes regardless of case.
            Map<String,String> attrTypes = new HashMap<String, String>();
            for (AttributeMetaData amd : esmd.getAllAttributes()) {
                attrTypes.put(amd.getName().toUpperCase(), HiveHandler.convertSolreVexAttributeToHiveAttribute(amd.getValueType()));
            }
            // A group-by name that is not found is reported as an error only when the set relation
            // is EQUAL or SUBSET; under any other relation it is skipped without an error.
            boolean addMissingError = esmd.getAttributeSetRelation() == SetRelation.EQUAL || esmd.getAttributeSetRelation() == SetRelation.SUBSET;

            Map<String,String> newAttrs = new HashMap<String, String>();

            if (paramGroupBy != null && paramGroupBy.length() > 0) {
                // Normalizes the list: pipes become commas, runs of commas collapse, and one
                // trailing and one leading comma are dropped, e.g. "a|b||c|" becomes "a,b,c".
                paramGroupBy = paramGroupBy.trim().replace("|", ",").replaceAll(",+", ",").replaceFirst(",$", "").replaceFirst("^,", "");
                String[] groupbyedAttrs = paramGroupBy.split(",");
                for (int i=0; i<groupbyedAttrs.length; i++) {
                    if (!attrTypes.containsKey(groupbyedAttrs[i].toUpperCase())) {
                        if (addMissingError) {
                            addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(), Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_GROUP_BY_ATTRIBUTES)), "missing_attribute", groupbyedAttrs[i]));
                        }
                    } else {
                        // Stores the name as typed, with the type looked up case-insensitively.
                        newAttrs.put(groupbyedAttrs[i], attrTypes.get(groupbyedAttrs[i].toUpperCase()));
                    }
                }
            }

            List<String> groupbyAttrList = new ArrayList<String>();
            // newAttrs is a HashMap, so the order here is unspecified; the list only serves to
            // keep the aggregate alias from colliding with a group-by name.
            groupbyAttrList.addAll(newAttrs.keySet());

            // An unknown function key gives a null SQL name, and getResultType then finds no
            // match.
            String aggFunc = AGGREGATEFUNCTIONS_SQL.get(getParameterAsString(PARAMETER_AGGREGATION_FUNCTION));
            String originalType = attrTypes.get(paramAggregate.toUpperCase());
            String resType = getResultType(aggFunc, originalType);
            // The error is raised only when the attribute's type is known and the pair is not
            // allowed; a missing attribute adds no column here.
            if (originalType != null && resType == null) {
                addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(), Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_AGGREGATION_ATTRIBUTE)), "aggregate_combination_forbidden", aggFunc, paramAggregate));
            } else if (resType != null) {
                // The single predicted aggregate column is named from the aggregation attribute
                // plus "_", made unique against the group-by names.
                newAttrs.put(CommonUtils.newUniqueAlias(paramAggregate + "_", groupbyAttrList), resType);
            }

            HadoopExampleSetMetaData retEsmd = new HadoopExampleSetMetaData();
            ObsavoTools.copyGenerationHistory(retEsmd, esmd);
            // The output relation is merged with SUPERSET, so the predicted columns are not
            // treated as a complete list.
            retEsmd.mergeSetRelation(SetRelation.SUPERSET);
            for (Map.Entry<String, String> newAttr : newAttrs.entrySet()) {
                // When a predicted name matches an input attribute, that attribute's role carries
                // over; otherwise the attribute gets no role argument.
                if (esmd.containsAttributeName(newAttr.getKey()) == MetaDataInfo.YES) {
                    AttributeMetaData amd = new AttributeMetaData(newAttr.getKey(),
                            HiveHandler.convertHiveAttributeToSolreVexAttribute(newAttr.getValue()),
                            esmd.getAttributeByName(newAttr.getKey()).getRole());
                    // The missing-value count of aggregated output cannot be taken from the input,
                    // so it is marked unknown.
                    MDInteger missingValues = new MDInteger();
                    missingValues.setUnkown();
                    amd.setNumberOfMissingValues(missingValues);
                    retEsmd.addAttribute(amd);
                } else {
                    AttributeMetaData amd = new AttributeMetaData(newAttr.getKey(),
                            HiveHandler.convertHiveAttributeToSolreVexAttribute(newAttr.getValue()));
                    MDInteger missingValues = new MDInteger();
                    missingValues.setUnkown();
                    amd.setNumberOfMissingValues(missingValues);
                    retEsmd.addAttribute(amd);
                }
            }
            return retEsmd;
        } catch (UndefinedParameterError e) {
            // An undefined parameter yields null metadata instead of an exception.
            return null;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeAttribute(PARAMETER_INDEX_ATTRIBUTE,
                "Attribute which differentiates examples inside a group.",
                getExampleSetInputPort(), false, false));

        types.add(new ParameterTypeAttribute(PARAMETER_AGGREGATION_ATTRIBUTE,
                "Specifies the attribute which should be aggregated.",
                getExampleSetInputPort(), false, false));

        // The categories come from AGGREGATEFUNCTIONS, and index 4 makes "sum" the default.
        ParameterType type = new ParameterTypeStringCategory(
                PARAMETER_AGGREGATION_FUNCTION,
                "The type of the used aggregation function.",
                AGGREGATEFUNCTIONS, AGGREGATEFUNCTIONS[4], false);
        type.setExpert(false);
        types.add(type);

        types.add(new ParameterTypeAttributes(PARAMETER_GROUP_BY_ATTRIBUTES,
                "Attributes that group the examples which form one example after pivoting.",
                getExampleSetInputPort(), true, false));

        // Range 0 to Integer.MAX_VALUE with default 10000; with 0, any input that has at least one
        // distinct index value fails.
        types.add(new ParameterTypeInt(
                PARAMETER_MAX_DISTINCT_INDEXES,
                "The maximum number of distinct indexes that the operator should process.",
                0, Integer.MAX_VALUE, 10000, true));

        return types;
    }

    @Override
    public void doWork() throws OperatorException {
        String paramAggAttribute = getParameterAsString(PARAMETER_AGGREGATION_ATTRIBUTE);
        String paramAggFunc = getParameterAsString(PARAMETER_AGGREGATION_FUNCTION);
        String aggFunc = AGGREGATEFUNCTIONS_SQL.get(paramAggFunc);
        String paramGroupBy = getParameterAsString(PARAMETER_GROUP_BY_ATTRIBUTES);
        String paramIndex = getParameterAsString(PARAMETER_INDEX_ATTRIBUTE);
        int maxDistinctIndexes = getParameterAsInt(PARAMETER_MAX_DISTINCT_INDEXES);
        boolean floorNeeded = false;

        HadoopExampleSet inputHes = getInputHes();

        // Same upper-cased name-to-Hive-type map as in the metadata pass.
        Map<String, String> attrTypes = new HashMap<String, String>();

        Iterator<Attribute> attrIter = inputHes.getAttributes().allAttributes();
        while (attrIter.hasNext()) {
            Attribute attr = attrIter.next();
            attrTypes.put(attr.getName().toUpperCase(), HiveHandler.convertSolreVexAttributeToHiveAttribute(attr.getValueType()));
        }

        List<String> groupByAttributeNameList = new ArrayList<String>();
        if (paramGroupBy != null && paramGroupBy.length() > 0) {
            // Same normalization as the metadata pass; the names are kept as typed and placed
            // directly into the SQL.
            paramGroupBy = paramGroupBy.trim().replace("|", ",").replaceAll(",+", ",").replaceFirst(",$", "").replaceFirst("^,", "");
            String[] groupbyedAttrs = paramGroupBy.split(",");
            groupByAttributeNameList.addAll(Arrays.asList(groupbyedAttrs));
            for (int i=0; i<groupbyedAttrs.length; i++) {
                if (!attrTypes.containsKey(groupbyedAttrs[i].toUpperCase())) {
                    // Unlike the metadata pass, a missing group-by attribute stops the run with
                    // user error 160.
                    throw new UserError(this, 160, groupbyedAttrs[i]);
                }
            }
        }

        if (!attrTypes.containsKey(paramIndex.toUpperCase())) {
           throw new UserError(this, 160, paramIndex);
        }

        String originalType = attrTypes.get(paramAggAttribute.toUpperCase());
        if (originalType == null) {
            throw new UserError(this, 160, paramAggAttribute);
        }
        // A null result means the function cannot apply to this type, e.g. SUM on STRING, and the
        // run stops with user error 1004.
        String resType = getResultType(aggFunc, originalType);
        if (resType == null) {
            throw new UserError(this, 1004, aggFunc.toUpperCase(), originalType.toUpperCase());
        }

        String inputTableName = HadoopExampleSet.getTableName(inputHes);
        // One query fetches the distinct index values, and each value becomes one output column;
        // the cap is checked before any view is created.
        List<String> distinctIndexValues = getHiveHandler().getDistinctRows(inputHes.getUdfDependencies(), this, inputTableName, paramIndex);
        if (distinctIndexValues.size() > maxDistinctIndexes) {
            throw new UserError(this, 1305, paramIndex, distinctIndexValues.size());
        }

        Class<? extends ObsavoUDF> pivot_collect_udaf = null;
        // aggFunc is non-null here, because a null name would have left resType null and stopped
        // the run above.
        PivotingData.AggregationFunction aggregationFunction = PivotingData.AggregationFunction.valueOf(aggFunc.toUpperCase());
        switch (aggregationFunction) {
            case AVG:
                // Under a compatibility level at or below 2.7.1, averages of BIGINT input are
                // wrapped in FLOOR to reproduce the earlier truncated result, e.g. the average of
                // 1 and 2 gives 1 instead of 1.5.
                if (getCompatibilityLevel().isAtMost(VERSION_TRUNCATE_RESULT) && originalType.equalsIgnoreCase("BIGINT")) {
                    floorNeeded = true;
                }
                pivot_collect_udaf = GenericUDAFPivotAvg.class;
                break;
            case COUNT:
                pivot_collect_udaf = GenericUDAFPivotCount.class;
                break;
            case MAX:
                pivot_collect_udaf = GenericUDAFPivotMax.class;
                break;
            case MIN:
                pivot_collect_udaf = GenericUDAFPivotMin.class;
                break;
            case SUM:
                pivot_collect_udaf = GenericUDAFPivotSum.class;
                break;
            // Reached only for an enum constant other than the five handled above.
            default:
                throw new OperatorException("Unknown aggregation function: " + aggFunc);
        }
        // Registers the chosen UDAF so that it is included in the UDF set merged for the script
        // run.
        addRequiredUdfs(new UDFSet(pivot_collect_udaf));
        // The three "?" placeholders are matched, in order, with the view name, the aliased
        // selections and the inner query passed to runScriptKillable.
        String createView = "CREATE VIEW ? AS ";
        String script = "SELECT ? FROM ? t";

        String newTableName = getTempTableName();

        // Output names are the group-by names first, then one per index value, e.g. attribute
        // "price" with value "red" gives the canonical form of "price_red", made unique against
        // every name before it.
        List<String> newColumnNames = new ArrayList<>();
        newColumnNames.addAll(groupByAttributeNameList);
        for (String s : distinctIndexValues) {
            newColumnNames.add(CommonUtils.newUniqueAlias(HiveStaticUtils.getCanonicalAttributeName(paramAggAttribute + "_" + s), newColumnNames));
        }

        // Selections must line up index for index with newColumnNames;
        // createSelectionsWithAliasesClause checks that the sizes match.
        List<String> selections = new ArrayList<>(groupByAttributeNameList);

        // An effectively final copy, so that the lambda below can capture it.
        final boolean floorNeededFinal = floorNeeded;
        // For COUNT, a group with no entry for an index value reads 0 instead of NULL.
        boolean replaceNullsWihZeros = aggregationFunction == PivotingData.AggregationFunction.COUNT;

        // Lists.transform returns a lazy view, but addAll evaluates it once, producing one map
        // lookup per distinct index value.
        selections.addAll(Lists.transform(distinctIndexValues, indexValue -> createGetValueFromIntermediateMapSelection(
                "t.b", indexValue, floorNeededFinal, replaceNullsWihZeros))
        );
        String selectionsWithAliases = createSelectionsWithAliasesClause(selections, newColumnNames);

        // The inner query selects the group-by columns and the UDAF result aliased b; with no
        // group-by attributes it has no GROUP BY, so the whole table collapses into one row.
        String innerSelect = "(SELECT ";
        for (String s : groupByAttributeNameList) {
            innerSelect += s + ", ";
        }
        // The UDAF call template is filled with the index attribute and then the aggregation
        // attribute.
        String pivotCollectUDAFCall = ObsavoUDFRepository.getTemplateString(pivot_collect_udaf, paramIndex, paramAggAttribute);
        innerSelect += pivotCollectUDAFCall + " b FROM " + inputTableName;
        // j emits " GROUP BY " before the first name and ", " between names, e.g. g1 and g2 give "
        // GROUP BY g1, g2".
        int j = 1;
        for (String s : groupByAttributeNameList) {
            if (j == 1) {
                innerSelect += " GROUP BY ";
            }
            innerSelect += s;
            if (j < groupByAttributeNameList.size()) {
                innerSelect += ", ";
            }
            j++;
        }
        innerSelect += ")";

        // Merges the input's UDF dependencies with this operator's own, so that the pivot UDAF and
        // any UDFs the input view uses are all available.
        getHiveHandler().runScriptKillable(UDFSet.merge(inputHes.getUdfDependencies(), getRequiredUdfs()), null, this,
                createView + script, newTableName, selectionsWithAliases, innerSelect);

        createExampleSet(newTableName, inputHes, false, null, null);
    }


    /**
     * Builds a lookup into the map column, e.g. t.b["red"], wrapped in NVL(..., 0) for COUNT and
     * in FLOOR(...) for truncated averages; COUNT and AVG are never chosen together, so at most
     * one wrapper applies.
     */
    private String createGetValueFromIntermediateMapSelection(String mapAttributeName, String key, boolean floorNeeded, boolean replaceNullsWihZeros) {
        // the key is a data value, so it is escaped to stay a single string literal
        String escapedKey = key == null ? null : key.replace("\\", "\\\\").replace("\"", "\\\"");
        String expression = mapAttributeName + "[\"" + escapedKey + "\"]";
        if (replaceNullsWihZeros) {
            expression = "NVL(" + expression + ", 0)";
        }
        if (floorNeeded) {
            expression = "FLOOR(" + expression + ")";
        }
        return expression;
    }

    private String createSelectionsWithAliasesClause(List<String> selectedColumns, List<String> aliases) {
        // Throws IllegalArgumentException when the counts differ, because a misaligned column
        // would receive the wrong alias.
        Preconditions.checkArgument(selectedColumns.size() == aliases.size(), "Size of selection and alias list must match");
        List<String> selectionsWithAliases = new ArrayList<>();
        for (int i = 0; i < selectedColumns.size(); i++) {
            // Produces "expr AS alias" pairs joined by ", ".
            selectionsWithAliases.add(selectedColumns.get(i) + " AS " + aliases.get(i));
        }
        return Joiner.on(", ").join(selectionsWithAliases);
    }

    @Override
    protected void performAdditionalChecks() {
        // Only delegates and adds no checks of its own.
        super.performAdditionalChecks();
    }

    @Override
    public int getCost() {
        return 1;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Declaring VERSION_TRUNCATE_RESULT lets the compatibility level decide whether doWork
        // applies the FLOOR wrapper.
        return new OperatorVersion[]{VERSION_TRUNCATE_RESULT};
    }
}
