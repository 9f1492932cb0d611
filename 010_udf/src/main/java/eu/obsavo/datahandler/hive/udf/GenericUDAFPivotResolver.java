package eu.obsavo.datahandler.hive.udf;

import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentTypeException;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * The argument check and the evaluator choice shared by the pivot_collect_* resolvers. Their
 * arguments are (index, aggregation_attribute): a primitive index and a numeric or string
 * aggregation attribute.
 */
public final class GenericUDAFPivotResolver {

    private GenericUDAFPivotResolver() {
    }

    /**
     * Checks the (index, aggregation_attribute) arguments.
     *
     * @throws UDFArgumentLengthException if there are not exactly two arguments
     * @throws UDFArgumentTypeException if the index is not primitive, or the aggregation attribute
     * is neither numeric nor a string
     */
    public static void checkTypes(TypeInfo[] parameters) throws SemanticException {
        if (parameters.length != 2) {
            throw new UDFArgumentLengthException("Exactly two arguments are expected: index and aggregation attribute.");
        }
        if (parameters[0].getCategory() != ObjectInspector.Category.PRIMITIVE) {
            throw new UDFArgumentTypeException(0, "Only primitive type arguments are accepted as index but "
                    + parameters[0].getTypeName() + " was passed.");
        }
        if (parameters[1].getCategory() != ObjectInspector.Category.PRIMITIVE || getParamType(parameters[1]) == null) {
            throw new UDFArgumentTypeException(1, "Only numeric or string type arguments are accepted as aggregation attribute but "
                    + parameters[1].getTypeName() + " was passed.");
        }
    }

    /**
     * The evaluator for the type of the aggregation attribute (checked by {@link #checkTypes}):
     * integer types are aggregated as long, floating point and decimal types as double, string
     * types as string.
     */
    public static GenericUDAFEvaluator returnEvaluator(TypeInfo[] parameters, PivotingData.AggregationFunction aggregationFunction) {
        switch (getParamType(parameters[1])) {
            case LONG:
                return new GenericUDAFPivotCollectLong(aggregationFunction);
            case DOUBLE:
                return new GenericUDAFPivotCollectDouble(aggregationFunction);
            default:
                return new GenericUDAFPivotCollectString(aggregationFunction);
        }
    }

    private static PivotingData.ParamType getParamType(TypeInfo typeInfo) {
        switch (((PrimitiveTypeInfo) typeInfo).getPrimitiveCategory()) {
            case BYTE:
            case SHORT:
            case INT:
            case LONG:
                return PivotingData.ParamType.LONG;
            case FLOAT:
            case DOUBLE:
            case DECIMAL:
                return PivotingData.ParamType.DOUBLE;
            case STRING:
                return PivotingData.ParamType.STRING;
            default:
                return null;
        }
    }
}
