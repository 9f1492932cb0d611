/*
 * Resolves pivot_collect_avg. It validates the index and value arguments through
 * GenericUDAFPivotResolver.checkTypes, rejects a STRING value column, and returns the shared pivot
 * evaluator set to the AVG aggregation.
 */
package eu.obsavo.datahandler.hive.udf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

@Description(name = "pivot_collect_avg", value = "_FUNC_(index, aggregation_attribute)"
        + " - This UDAF returns a map with {index;aggregated_value} key-value pairs for the Pivot table operator. "
        + "The aggregation function is AVG.")
public class GenericUDAFPivotAvg extends AbstractGenericUDAFResolver implements ObsavoUDF {
    static final Log LOG = LogFactory.getLog(GenericUDAFPivotAvg.class.getName());

    @Override
    public GenericUDAFEvaluator getEvaluator(final TypeInfo[] parameters) throws SemanticException {
        GenericUDAFPivotResolver.checkTypes(parameters);
        // The value argument, at position 1, is refused when it is a STRING; the cast throws
        // ClassCastException if that argument's type info is not primitive.
        if (((PrimitiveTypeInfo) parameters[1]).getPrimitiveCategory() == PrimitiveObjectInspector.PrimitiveCategory.STRING) {
            throw new UDFArgumentTypeException(1, "Avg function is undefined for String input type.");
        }
        // All pivot aggregates go through returnEvaluator; this resolver adds only the STRING
        // check and the choice of AVG.
        return GenericUDAFPivotResolver.returnEvaluator(parameters, PivotingData.AggregationFunction.AVG);
    }

    public static String getName() {
        return UDFUtils.getLocalName(GenericUDAFPivotAvg.class);
    }
}
