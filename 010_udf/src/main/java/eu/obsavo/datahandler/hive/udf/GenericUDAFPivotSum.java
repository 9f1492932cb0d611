/*
 * Resolves the SUM variant of the pivot-collect aggregate: argument types are validated by the
 * shared pivot resolver, string-typed values are rejected, and any other accepted type is handed
 * on with SUM to obtain the evaluator. The rejection is needed because the string evaluator's init
 * has no SUM branch, so its output inspector would never be set.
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

/**
 * UDAF that generates a pivot table using sum
 */
@SuppressWarnings("unused")
@Description(name = "pivot_collect_sum",
		value = "_FUNC_(index, aggregation_attribute) - This UDAF returns a map with {index;aggregated_value} key-value pairs "
				+ "for the Pivot table operator. The aggregation function is SUM.")
public class GenericUDAFPivotSum extends AbstractGenericUDAFResolver implements ObsavoUDF{

	static final Log LOG = LogFactory.getLog(GenericUDAFPivotAvg.class.getName());

	@Override
	public GenericUDAFEvaluator getEvaluator(TypeInfo[] parameters) throws SemanticException {
		// The shared checks run first, so the cast below only sees types that have passed them; a
		// non-primitive second argument would otherwise fail the cast with a ClassCastException.
		GenericUDAFPivotResolver.checkTypes(parameters);
		if(((PrimitiveTypeInfo) parameters[1]).getPrimitiveCategory() == PrimitiveObjectInspector.PrimitiveCategory.STRING){
			// Argument index 1 marks the value column, the second argument, as the offending one,
			// so the error points at that argument rather than the index.
			throw new UDFArgumentTypeException(1, "Sum function is undefined for String input type.");
		}else{
			return GenericUDAFPivotResolver.returnEvaluator(parameters, PivotingData.AggregationFunction.SUM);
		}
	}

	public static String getName() {
		return UDFUtils.getLocalName(GenericUDAFPivotSum.class);
	}
}
