package eu.obsavo.modeling.performance;

import com.solrevex.operator.performance.SimpleCriterion;
import com.solrevex.operator.performance.StrictRelativeError;

import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFIsEqual;
import eu.obsavo.datahandler.hive.udf.GenericUDFLeast;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;

/**
 * Strict relative error per row is abs(label - predicted) divided by the smaller of the two absolute values. For
 * example, label 4 and predicted 2 give 2/2 = 1.
 */
public class HiveStrictRelativeError extends HiveSimpleCriterion {

	private static final String LEAST_UDF_CALL =
			ObsavoUDFRepository.getTemplateString(GenericUDFLeast.class, "abs(label)", "abs(predicted_label)");
	private static final String IS_EQUAL_UDF_CALL =
			ObsavoUDFRepository.getTemplateString(GenericUDFIsEqual.class, "abs(label-predicted_label)", "0");

	@Override
	public String getSumFormula(boolean useWeights) {
		// Exact matches count as 0.0, which also avoids 0/0 when both values are zero.
		return "sum(if(" + IS_EQUAL_UDF_CALL + ",0.0,abs(label-predicted_label)" + (useWeights ? "*weight" : "")
				+ "/" + LEAST_UDF_CALL + "))";
	}

	@Override
	public String getSquaresSumFormula(boolean useWeights) {
		return "sum(if(" + IS_EQUAL_UDF_CALL + ",0.0,pow(abs(label-predicted_label)" + (useWeights ? "*weight" : "")
				+ "/" + LEAST_UDF_CALL + ",2)))";
	}

	@Override
	public String getNullFormula() {
		return "label IS NULL OR predicted_label IS NULL";
	}

	@Override
	public Class<? extends SimpleCriterion> getSimpleCriterionClass() {
		return StrictRelativeError.class;
	}

	@Override
	public UDFSet requiredUDFs() {
		return new UDFSet(GenericUDFLeast.class, GenericUDFIsEqual.class);
	}
}
