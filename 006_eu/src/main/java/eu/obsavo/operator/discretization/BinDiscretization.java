/*
 * Splits each selected numeric attribute into a fixed number of bins between a lower and an upper
 * bound. The bounds come either from the min/max parameters, shared by every attribute, or from
 * MINIMUM and MAXIMUM statistics computed in one Hive query over the input table. Each attribute
 * and its bounds are held in an AttributeStats, and developRange turns that into an
 * AttributeRangeStruct with a generated output column name and the ranges from generateRanges. The
 * base class's doWork calls provideRanges and turns the returned structs into the SQL view.
 */
package eu.obsavo.operator.discretization;

import com.google.common.base.MoreObjects;
import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.LogService;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.discretization.common.AttributeRangeStruct;
import eu.obsavo.operator.discretization.common.DiscretizationAlgorithms;
import eu.obsavo.tools.ObsavoStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.time.StopWatch;

public class BinDiscretization extends Discretization {

	public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";
	public static final String PARAMETER_DEFINE_BOUNDARIES = "define_boundaries";
	public static final String PARAMETER_DEFINE_MIN_BOUNDARY = "min_boundary";
	public static final String PARAMETER_DEFINE_MAX_BOUNDARY = "max_boundary";


	public BinDiscretization(OperatorDescription description) {
		super(description);
	}

	@Override
	public void addAdditionalParameters(List<ParameterType> types) {
		// Inserted at index 0 so the bin count comes before the inherited parameters; the range is
		// 2 to Integer.MAX_VALUE, with 5 as the default.
		types.add(0, new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS,
					"Number of bins to divide result set into",
					BIN_COUNT_MIN_VALUE,
					BIN_COUNT_MAX_VALUE,
					DEFAULT_BIN_COUNT,
					false));
		types.add(new ParameterTypeBoolean(PARAMETER_DEFINE_BOUNDARIES, "define bounaries", false, true));

		// Shared by both boundary parameters, so min and max are shown only while
		// define_boundaries is true.
		ParameterCondition pc = new BooleanParameterCondition(this.getParameterHandler(), PARAMETER_DEFINE_BOUNDARIES, true, true);

		ParameterType minPt = new ParameterTypeDouble(PARAMETER_DEFINE_MIN_BOUNDARY, "min value", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		minPt.registerDependencyCondition(pc);
		types.add(minPt);

		ParameterType maxPt = new ParameterTypeDouble(PARAMETER_DEFINE_MAX_BOUNDARY, "max value", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		maxPt.registerDependencyCondition(pc);
		types.add(maxPt);
	}

	@Override
	public List<AttributeRangeStruct> provideRanges()
			throws OperatorException {
		List<AttributeRangeStruct> ranges = new ArrayList<>();
		// Read as a long and passed unchanged to generateRanges for every attribute.
		long numberOfBins = getParameterAsLong(PARAMETER_NUMBER_OF_BINS);
		List<Attribute> inputAttribute = getDiscretizationAttributes();
		LogService.getRoot().log(Level.FINEST, () -> String.format("BinDiscretization - # of bins [%s] - Attribute to bin on = [%s]", numberOfBins, inputAttribute));

		StopWatch totalTime = new StopWatch();
		totalTime.start();

		// If any of these is null the method returns an empty list, and doWork then only logs a
		// warning and produces no output.
		if (inputAttribute != null && getObsavoNest() != null && getHiveHandler() != null) {
			StopWatch stopwatch = new StopWatch();
			stopwatch.start();

			HadoopExampleSet hadoopExampleSet = getInputHes();
			String tableName = HadoopExampleSet.getTableName(hadoopExampleSet);
			List<AttributeStats> attrStats = new ArrayList<>();
			if (getParameterAsBoolean(PARAMETER_DEFINE_BOUNDARIES)) {
				double min = getParameterAsDouble(PARAMETER_DEFINE_MIN_BOUNDARY);
				double max = getParameterAsDouble(PARAMETER_DEFINE_MAX_BOUNDARY);
				// Equal bounds pass this check; only min > max is rejected, e.g. min 10 and max 5.
				if (min > max) {
					throw new OperatorException(String.format("Invalid input: Min value (%s) is greater than Max Value (%s)", min, max));
				}
				// With user bounds every attribute gets the same interval, whatever its actual
				// values are.
				inputAttribute.forEach(attribute -> attrStats.add(new AttributeStats(attribute, min, max)));
			} else {
				// The arrays in the returned map follow the order of inputAttribute, so index i of
				// the MINIMUM and MAXIMUM arrays belongs to inputAttribute.get(i).
				Map<ObsavoStatistics, double[]> stat = getHiveHandler().getNumericalStatistics(hadoopExampleSet.getUdfDependencies(), this, inputAttribute, tableName, new ObsavoStatistics[]{
						ObsavoStatistics.MINIMUM,
						ObsavoStatistics.MAXIMUM});
				// Placed right after the statistics query so a stop request is honoured before any
				// ranges are built.
				checkForStop();
				for (int i = 0; i < inputAttribute.size(); i++) {
					double min = stat.get(ObsavoStatistics.MINIMUM)[i];
					double max = stat.get(ObsavoStatistics.MAXIMUM)[i];
					attrStats.add(new AttributeStats(inputAttribute.get(i), min, max));
				}
			}
			stopwatch.stop();

			LogService.getRoot().log(Level.FINEST, () -> String.format("Got (attrStats) = (%s) -- took %s", attrStats, stopwatch));

			for (AttributeStats attr : attrStats) {
				ranges.add(developRange(attr, numberOfBins));
			}
		}
		totalTime.stop();
		LogService.getRoot().log(Level.FINEST, () -> String.format("Total Time to develop ranges -- %s", totalTime));
		return ranges;
	}

	/**
	 * The output column name is checked against the input port's meta data, so a clash gets a
	 * numeric suffix, e.g. age_bin_1 when age_bin already exists.
	 */
	private AttributeRangeStruct developRange(AttributeStats attrStat, long numberOfBins) throws UndefinedParameterError {
		return new AttributeRangeStruct(this,
				attrStat.attribute,
				Discretization.generateOutputBin(attrStat.attribute, this),
				DiscretizationAlgorithms.generateRanges(attrStat.min, attrStat.max, numberOfBins));
	}

	/**
	 * Pairs an attribute with the bounds used for its bins; toString exists only for the FINEST
	 * log line above.
	 */
	private static class AttributeStats {
		final Attribute attribute;
		final double min;
		final double max;

		public AttributeStats(Attribute attribute, double min, double max) {
			this.attribute = attribute;
			this.min = min;
			this.max = max;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("attribute", attribute)
					.add("min", min)
					.add("max", max)
					.toString();
		}
	}
}
