/*
 * Discretizes the selected attributes from Hive's histogram_numeric results, computed for all of
 * them in one query. provideRanges builds a name record per attribute and runs the histogram
 * query. It feeds each attribute's JSON result into the shared HistogramSql object by position. It
 * then creates a temporary view holding the histogram values and asks HistogramSql for the ranges.
 * The view name is kept in a field that getDiscretizationTable returns, so that method has a table
 * only after provideRanges has run.
 */
package eu.obsavo.operator.discretization;

import com.google.common.collect.Sets;
import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import eu.obsavo.RequiredHiveVersion;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.discretization.common.AttributeRangeStruct;
import eu.obsavo.operator.discretization.common.HistogramSql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Discretizes attributes based on the result of Hive's histogram_numeric function.
 */


@RequiredHiveVersion(function = "histogram_numeric", version = "0.11")
public class HistogramDiscretization extends Discretization {

	public static final String PARAMETER_NUMBER_OF_BINS = "number_of_bins";
	public static final String PARAMETER_HISTOGRAM_VALUE_POSTFIX = "histogram_value_postfix";

	private static final String DEFAULT_HISTOGRAMVALUE_POSTFIX = "_hv";

	public HistogramDiscretization(OperatorDescription description) {
		super(description);
	}

	/**
	 * The bin count goes to the front of the inherited parameter list, and the histogram-value
	 * postfix goes to its end.
	 */
	@Override
	public void addAdditionalParameters(List<ParameterType> types) {
		types.add(0,
				new ParameterTypeInt(PARAMETER_NUMBER_OF_BINS, "Number of bins to divide result set into", BIN_COUNT_MIN_VALUE, BIN_COUNT_MAX_VALUE, DEFAULT_BIN_COUNT, false));

    types.add(new ParameterTypeString(PARAMETER_HISTOGRAM_VALUE_POSTFIX, "Ending to add to attribute for holding the developed histogram value", DEFAULT_HISTOGRAMVALUE_POSTFIX));
    
	}
	
	/**
	 * Output columns get both the inherited bin postfix and the histogram-value postfix;
	 * getPostfixKeys names the parameter behind the second.
	 */
	@Override
	protected String[] postFixLabels() throws UndefinedParameterError {
	  return new String[] {this.getPostfix(), this.getParameterHistogramValuePostfix()};
	}
	
	@Override
	protected Set<String> getPostfixKeys() {
	  return Sets.newHashSet(PARAMETER_HISTOGRAM_VALUE_POSTFIX);
	}	

	private String getParameterHistogramValuePostfix() throws UndefinedParameterError {
      return getParameterAsString(PARAMETER_HISTOGRAM_VALUE_POSTFIX);
    }
	
	/**
	 * Each record pairs an attribute with its histogram-value column name, built from the
	 * attribute name, the configured postfix and the input port's metadata, and starts with bounds
	 * from negative to positive infinity.
	 */
	private List<HistogramSql.AttributeNames> generateNames(List<Attribute> attrList) throws UndefinedParameterError {
	
		String hiveHistogramFormat = getParameterAsString(PARAMETER_HISTOGRAM_VALUE_POSTFIX);
		List<HistogramSql.AttributeNames> attrNames = new ArrayList<HistogramSql.AttributeNames>();
		for (Attribute attr : attrList) {
		  attrNames.add(new HistogramSql.AttributeNames(attr, generateOutputBin(attr.getName(), hiveHistogramFormat, getHesMDFromInputPort(getExampleSetInputPort())), Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY));
		}
		return attrNames;
	}
	
	/**
	 * Holds the temporary view name set in provideRanges; it is null until then.
	 */
	private String discretizateTableName;

	@Override
	public List<AttributeRangeStruct> provideRanges() throws OperatorException {
		long bins = getParameterAsLong(PARAMETER_NUMBER_OF_BINS);
		
		final HadoopExampleSet hadoopExampleSet = getInputHes();

		String tableName = HadoopExampleSet.getTableName(hadoopExampleSet);
		
		List<Attribute> attributes = this.getDiscretizationAttributes();

		// The stop checks between steps let a cancelled run end before each further Hive query or
		// view creation.
		checkForStop();
		
		List<HistogramSql.AttributeNames> attrList = this.generateNames(attributes);
		
		HistogramSql histogramSql = new HistogramSql(attrList);
		
		String sql = histogramSql.histogramSql(tableName, bins);
		
		checkForStop();

		String histogramResult = null;
		int column = -1;
		
		try(ResultSetCloser rsc = new ResultSetCloser(getHiveHandler().runQueryKillable(hadoopExampleSet.getUdfDependencies(), null, this, sql))) {
			ResultSet resultSet = rsc.getResultSet();
			
			// The query yields one row in which column i + 1 holds the JSON histogram for entry i
			// of attrList, so the names and the query's select list must keep the same order.
			resultSet.next();

			for(int i = 0; i < attrList.size(); i++) {
			    
			    int position = i;
			    
				column = position + 1;
				String histogramJsonResult = resultSet.getString(column);
				
				LogService.getRoot().log(Level.FINEST, () -> String.format("For attribute %s received histogram result of %s", attrList.get(position).getAttribute().getName(), histogramJsonResult));
                
				histogramSql.applyHistogramFor(position, histogramJsonResult);
			}
			
			checkForStop();
			
		} catch(Exception ex) {
			throw new OperatorException(String.format("Error with developing ranges based on Hive Histogram, attrList [%s], sql [%s], number of bins [%s], on histogram result [%s], column[%s] ", attrList, sql, bins, histogramResult, column), ex);
		}
		
		// The view built from the applied histograms is the table that is later discretized, so
		// its name is stored before the script creates it.
		String histogramValueViewName = getTempTableName();
		this.discretizateTableName = histogramValueViewName;
		String sqlHistogramApplyView = histogramSql.generateAppliedHistogramValuesSqlView(histogramValueViewName, tableName);
		
		checkForStop();
		
		getHiveHandler().runFastScript(hadoopExampleSet.getUdfDependencies(),false, sqlHistogramApplyView);
		
		checkForStop();
		
		return histogramSql.generateAttributeRangeStructs(this);
	}
	
	@Override
	protected String getDiscretizationTable() throws OperatorException {
		return this.discretizateTableName;
			
	}
    
}
