/*
 * Resolves the MAX variant of the pivot-collect aggregate by validating the argument types through
 * the shared pivot resolver and asking it for an evaluator configured with MAX. Both long and
 * string evaluators define a MAX branch, so string input is accepted here.
 */
package eu.obsavo.datahandler.hive.udf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.udf.generic.AbstractGenericUDAFResolver;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDAFEvaluator;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/**
 * UDAF that generates a pivot table using max
 */
@SuppressWarnings("unused")
@Description(name = "pivot_collect_max",
		value = "_FUNC_(index, aggregation_attribute) - This UDAF returns a map with {index;aggregated_value} key-value pairs "
				+ "for the Pivot table operator. The aggregation function is MAX.")
public class GenericUDAFPivotMax extends AbstractGenericUDAFResolver implements ObsavoUDF{

	static final Log LOG = LogFactory.getLog(GenericUDAFPivotMax.class.getName());

	@Override
	public GenericUDAFEvaluator getEvaluator(TypeInfo[] parameters) throws SemanticException {
		// Validation must precede evaluator creation; the resolver's checks are the only guard
		// this class applies to the argument types.
		GenericUDAFPivotResolver.checkTypes(parameters);
		return GenericUDAFPivotResolver.returnEvaluator(parameters, PivotingData.AggregationFunction.MAX);
	}

	public static String getName() {
		return UDFUtils.getLocalName(GenericUDAFPivotMax.class);
	}
}
