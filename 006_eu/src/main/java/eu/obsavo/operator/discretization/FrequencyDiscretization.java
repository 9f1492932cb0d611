/*
 * Turns each selected attribute into bins that hold roughly equal numbers of non-null values,
 * using two Hive queries per attribute. provideRanges sends every attribute through createRange.
 * createRange counts the attribute's non-null rows and derives the bin count, either the fixed
 * parameter or the rounded square root of that count. It then streams per-value counts in
 * ascending value order into DiscretizationAlgorithms.createFrequencyBins. The class annotation
 * asks Hive 3 to keep ORDER BY in subqueries and to allow ORDER BY without LIMIT.
 */
package eu.obsavo.operator.discretization;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import eu.obsavo.RequiredHiveAdvancedParameter;
import eu.obsavo.RequiredHiveAdvancedParameters;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.operator.discretization.common.AttributeRangeStruct;
import eu.obsavo.operator.discretization.common.DiscretizationAlgorithms;
import eu.obsavo.operator.discretization.common.Range;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Implements unsupervised discretization by equal frequency.
 *
 * <p>
 * This algorithm groups the sorted values into bins that contain a specified number of values, i.e. the frequencies of the bins
 * are equal.
 * </p>
 *
 */

@RequiredHiveAdvancedParameters({ @RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3 ,advancedParameter = "hive.remove.orderby.in.subquery", advancedParameterValue = "false"),
	@RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3 ,advancedParameter = "hive.strict.checks.no.partition.filter", advancedParameterValue = "false"),
	@RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3 ,advancedParameter = "hive.strict.checks.orderby.no.limit", advancedParameterValue = "false")})
public class FrequencyDiscretization extends Discretization { 
	
	
	
	
	
	public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";
	public static final String PARAMETER_SQRT_OF_BINS = "use_sqrt_for_bins_size";

	public FrequencyDiscretization(OperatorDescription description) {
		super(description);
	}

	// Puts the sqrt flag first and the bin count second in the inherited list; the count is tied
	// to the flag being false, the only case in which provideRanges reads it.
	@Override
	public void addAdditionalParameters(List<ParameterType> types) {
		types.add(
				0,
				
			new ParameterTypeBoolean(PARAMETER_SQRT_OF_BINS, "use sqrt of examples ", true));
		
		ParameterType numberOfBins = 
				new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS, "Number of bins to divide result set into",  BIN_COUNT_MIN_VALUE, BIN_COUNT_MAX_VALUE, DEFAULT_BIN_COUNT, false);
		
		numberOfBins.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_SQRT_OF_BINS, true, false));
		
		types.add(1, numberOfBins);
	}

	@Override
	public List<AttributeRangeStruct> provideRanges() throws OperatorException {
		StopWatch totalTime = new StopWatch();
		totalTime.start();
		
		// -1 means "derive from the data": createRange replaces it per attribute, so attributes
		// with different non-null counts can get different bin counts.
		long numberOfBins = -1;
		if(!getParameterAsBoolean(PARAMETER_SQRT_OF_BINS)) {
			numberOfBins =  getParameterAsLong(PARAMETER_NUMBER_OF_BINS);
		}

		
		List<Attribute> attrList = getDiscretizationAttributes();
		// build up list from calculation
		
		long numberOfBinsForCal = numberOfBins;
		
		List<AttributeRangeStruct> retList;
		try {
			// The effectively final copy is needed by the lambda; createRange reports failures as
			// IllegalStateException, and they are wrapped back into OperatorException here.
			retList = attrList.stream().map(attr  -> createRange(attr, numberOfBinsForCal)).collect(Collectors.toList());
		} catch(Exception ex) {
			throw new OperatorException("Something went wrong with developing ranges", ex);
		}
		totalTime.stop();
		LogService.getRoot().log(Level.FINEST, () -> String.format("Time to develop ranges %s", totalTime));
		return retList;
		
	}
	
	private AttributeRangeStruct createRange(Attribute attr, long numberOfBins) {
		try {
			final HadoopExampleSet hadoopExampleSet = getInputHes();
			String outputAttr = generateOutputBin(attr, this);

			String tableName = HadoopExampleSet.getTableName(hadoopExampleSet);
			String inputAttribute = attr.getName();

			double totalSize = -1;

			// Counts only non-null values, the same rows the grouping query later reads, so the
			// bin size matches the rows being binned.
			String sqlCount = String.format("SELECT count(1) FROM %1$s WHERE %2$s IS NOT NULL", tableName, inputAttribute);
			
			int sqlCountColumn = 1;

			try (ResultSetCloser rsc = new ResultSetCloser(
					getHiveHandler().runQueryKillable(hadoopExampleSet.getUdfDependencies(), null, this, sqlCount))) {
				ResultSet resultSet = rsc.getResultSet();
				// Exactly one row is expected; none or more than one becomes an SQLException,
				// reported as a UserError with the query text.
				if (!resultSet.next()) {
					throw new SQLException(String.format("Received no result from query [%s], this is not good", sqlCount));
				} else {
					if (totalSize == -1) {
						totalSize = resultSet.getLong(sqlCountColumn);
					}

					if (numberOfBins == -1) {
						numberOfBins = java.lang.Math.round(java.lang.Math.sqrt(totalSize));
					}

				}
				if (resultSet.next()) {
					throw new SQLException(String.format("Recevied more then one result from query [%s], this is not good", sqlCount));
				}
			} catch (SQLException ex) {
				int hiveQLErrorId = 1010;
				throw new UserError(this, ex, hiveQLErrorId, new Object[] { sqlCount });
			}

			// totalSize is a double, so this is floating division: 1000 non-null rows under the
			// square-root rule give round(31.62) = 32 bins and 31.25 examples per bin.
			double examplesPerBin = totalSize / numberOfBins;
			// Written as !(x > 0) so that NaN is rejected too: with no non-null values the
			// square-root rule gives 0 bins and 0.0 / 0 is NaN; a fixed bin count gives 0.
			if (!(examplesPerBin > 0)) {
				throw new OperatorException(String.format("Examples per Bin is a non-positive number something is wrong [%s]", examplesPerBin));
			}

			// Count of each distinct value, in ascending value order
			  String sql = String.format("SELECT count(1), %1$s FROM %2$s WHERE %1$s IS NOT NULL GROUP BY %1$s ORDER BY %1$s", inputAttribute, tableName);


			int countColumn = 1;
			int valueColumn = 2;
			try (ResultSetCloser rsc = new ResultSetCloser(
					getHiveHandler().runQueryKillable(hadoopExampleSet.getUdfDependencies(), null, this, sql))) {

				ResultSet resultSet = rsc.getResultSet();

				// Count is in column 1 and value in column 2, one row per distinct value; the
				// ascending ORDER BY is the order in which values are grouped into bins.
				List<Range> ranges = DiscretizationAlgorithms.createFrequencyBins(numberOfBins, examplesPerBin, resultSet, countColumn, valueColumn);
				try {
					// The row count is only logged, so a failure to read it is logged and ignored.
					int rowCount = resultSet.getRow();
					LogService.getRoot().log(Level.FINEST, () -> String.format("Creating Frequency Bins iteratored over %s of rows", rowCount));
				} catch (SQLException sqlEx) {
					LogService.getRoot().log(Level.FINEST, "Error getting row count but not a big issue", sqlEx);
				}

				return new AttributeRangeStruct(this, attr, outputAttr, ranges);
			} catch (SQLException exception) {
				throw new OperatorException("Error with creating ranges", exception);
			}
		} catch (OperatorException ex) {
			throw new IllegalStateException("Error with developing ranges", ex);
		}

	}
		
}
