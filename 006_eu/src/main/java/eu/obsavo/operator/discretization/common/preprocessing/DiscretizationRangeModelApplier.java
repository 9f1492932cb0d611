/*
 * Turns a discretization model's sorted cut points and labels into one Hive SQL statement that
 * adds a bin column for each model attribute found in the source data. generateApplyStatements
 * walks the model's ranges per attribute and chains each upper bound into the next range's lower
 * bound. It pairs every range with its quoted label inside a MyRangeStruct and hands the list to
 * Discretization.generateSql with custom labels. Bin column names are kept unique against the
 * source attribute names by generateOutputBin. Metadata passes through unchanged, the cost is
 * fixed at 1 and no UDF set is reported.
 */
package eu.obsavo.operator.discretization.common.preprocessing;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.tools.container.Tupel;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.modeling.HiveModelApplier;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;
import eu.obsavo.operator.discretization.Discretization;
import eu.obsavo.operator.discretization.common.AttributeRangeStruct;
import eu.obsavo.operator.discretization.common.Range;
import eu.obsavo.operator.discretization.common.RangeLabel;
import eu.obsavo.operator.discretization.common.RangesSQLFormatter;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * DiscretizationRangeModelApplier works with DiscretizationModels. This class generates the corresponding Hive SQL
 * query.
 */
public class DiscretizationRangeModelApplier extends HiveModelApplier {
    public DiscretizationRangeModelApplier() {
        super(ModelMetaData.class, DiscretizationModel.class);
    }

    @Override
    public int getCost(ParameterTypeModelParam.ModelUsageType modelUsageType) {
        return 1;
    }

    @Override
    public HadoopExampleSetMetaData modifyMetaData(MetaData modelMetaData, HadoopExampleSetMetaData hadoopExampleSetMetaData) {
        return hadoopExampleSetMetaData;
    }

    @Override
    public List<String> generateApplyStatements(ObsavoOperator op, Model model, HadoopExampleSet sourceObject, String resultObject, Map<String, String> modelApplyParamValues) throws OperatorException {
        // The constructor registers DiscretizationModel as the accepted model class, so the model
        // passed in is expected to be of that type.
        DiscretizationModel dm = (DiscretizationModel) model;
        String tableName = HadoopExampleSet.getTableName(sourceObject);
        String viewName = resultObject;

        List<AttributeRangeStruct> attrSqlRangeStruct = new ArrayList<>();
        Map<String, SortedSet<Tupel<Double, String>>> ranges = dm.getRanges();

        // generate the range structure for the SQL generator
        for (Map.Entry<String, SortedSet<Tupel<Double, String>>> key : ranges.entrySet()) {
            // Model attributes missing from the source example set give null here and are skipped,
            // so they get no bin column.
            Attribute attr = sourceObject.getAttributes().get(key.getKey(), false);
            if (attr != null) {

                // Generate the ranges from the Discretization model
                Double low = Double.NEGATIVE_INFINITY;
                // Range indexes start at 1 and rise by one per cut point in the sorted set's
                // order.
                int index = 1;
                List<Range> sqlRanges = new ArrayList<>();
                Map<Range, String> rangeLabel = new HashMap<>();
                // Each tuple's first value is the upper bound of a range whose lower bound is the
                // previous upper bound. For example, (10,"a") and (20,"b") give range 1 from
                // -infinity to 10 labelled 'a' and range 2 from 10 to 20 labelled 'b'.
                for (Tupel<Double, String> tupel : key.getValue()) {
                    Double high = tupel.getFirst();
                    // The label is wrapped in single quotes so it appears in the generated SQL as
                    // a string literal.
                    String label = String.format("'%s'", tupel.getSecond());
                    Range r = new Range(index++, low, high, true);
                    sqlRanges.add(r);
                    rangeLabel.put(r, label);
                    low = high;
                }
                // Uses the attribute name plus "_bin", with a numeric suffix when that name is
                // already taken in the source set.
                attrSqlRangeStruct.add(new MyRangeStruct(attr, generateOutputBin(attr.getName(), "_bin", sourceObject), sqlRanges, rangeLabel));
            }
        }
        // All attributes share one generated statement, so a single-element list is returned.
        String sql = Discretization.generateSql(viewName, tableName, attrSqlRangeStruct, RangeLabel.TYPE.CUSTOM);

        return Arrays.asList(sql);
    }


    /**
     * Tries name_bin, then name_bin_1, name_bin_2 and so on until the source metadata no longer
     * reports the name as present. For example, "age" with an existing "age_bin" gives
     * "age_bin_1". The metadata is rebuilt on every check, and a null set skips the check.
     */
    protected static String generateOutputBin(String attrName, String postfix, HadoopExampleSet hes) throws OperatorException {
        String attrBinName = generateOutputBin(attrName, postfix, 0);
        if (hes != null) {
            int count = 1;
            while (hes.buildHadoopExampleSetMetaData().containsAttributeName(attrBinName) == MetaDataInfo.YES) {
                attrBinName = generateOutputBin(attrName, postfix, count);
                count++;
            }

        }
        return attrBinName;
    }

    /**
     * A count of 0 adds no suffix, and any positive count is appended after an underscore.
     */
    private static String generateOutputBin(String attrName, String postfix, int count) {
        String attrBinName = String.format("%s%s", attrName, postfix);
        if (count > 0) {
            attrBinName = String.format("%s_%s", attrBinName, count);
        }
        return attrBinName;
    }

    /**
     * A simple extension of the {@link AttributeRangeStruct}. This class enables the specification of custom label for
     * a range.
     */
    public static class MyRangeStruct extends AttributeRangeStruct {
        /**
         * Maps each range built in generateApplyStatements to its already quoted label.
         */
        private final Map<Range, String> rangeLabels;

        public MyRangeStruct(Attribute attr, String output, List<Range> ranges, Map<Range, String> rangeLabels) {
            super(null, attr, output, ranges);
            this.rangeLabels = rangeLabels;
        }

        @Override
        public RangesSQLFormatter generateRangeSQLFormatter(RangeLabel.TYPE type) {
            // The label type argument is ignored; the custom labeler is always used.
            Range[] rangesArray = getRanges().toArray(new Range[getRanges().size()]);
            RangeLabel.DiscretizationLabel labeler = generateLabeler();
            return new RangesSQLFormatter(getAttribute().getName(), ouputAttribute(), labeler, rangesArray);
        }

        private RangeLabel.DiscretizationLabel generateLabeler() {
            // Combines the custom label map with a LongLabel built from the highest range index.
            return new RangeLabel.CustomLabel(rangeLabels, new RangeLabel.LongLabel(Range.findMaxIndex(getRanges())));
        }

        @Override
        public String labelForRange(Range r, RangeLabel.TYPE type) {
            // A new labeler is built on every call rather than kept in a field.
            RangeLabel.DiscretizationLabel labeler = generateLabeler();
            return labeler.generateLabel(r);
        }
    }

    @Override
    public UDFSet requiredUDFs() {
        return null;
    }
}
