/*
 * Builds a Hive view that groups the input by the group-by attributes and computes each listed
 * aggregate, then wraps that view as the output example set. The input itself is passed on
 * unchanged on the original port. The meta data side follows doWork: group-by attributes first,
 * then one attribute per valid aggregation. Both sides name an aggregate by the same canonical
 * "function(attribute)" form, so the predicted columns and the real ones agree. Functions are
 * looked up by position in two parallel arrays, so an offered name and the Hive function at the
 * same index must stay aligned.
 */
package eu.obsavo.manipulation;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.gui.ParameterTypeOrderedAttributeList;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Groups the examples by the group-by attributes and computes one aggregate per aggregation
 * attribute and function, named "function(attribute)" in its canonical form; through a Hive view
 * with GROUP BY.
 */
public class HiveAggregate extends ObsavoAbstractManipulation {

	public static final String PARAMETER_AGGREGATION_ATTRIBUTES = "aggregation_attributes";
	public static final String PARAMETER_GROUP_BY_ATTRIBUTES = "group_by_attributes";

	/** The functions offered and the Hive functions they run as. */
	public static final String[] FUNCTIONS = {"sum", "count", "average", "minimum", "maximum", "variance", "standard_deviation"};
	/**
	 * Index-aligned with FUNCTIONS: entry i is what FUNCTIONS[i] runs as, so average runs as avg
	 * and standard_deviation as stddev_samp. Both arrays must keep the same length and order.
	 */
	private static final String[] HIVE_FUNCTIONS = {"sum", "count", "avg", "min", "max", "variance", "stddev_samp"};

	public HiveAggregate(OperatorDescription description) {
		super(description);
	}

	/** The index of an offered function, given by name or index; -1 for none. */
	private static int getFunctionIndex(String function) {
		// The category parameter may hold the function's name or its index as digits, and the name
		// is tried first. For example "average" gives 2 and "3" gives 3 (minimum), while "9" and
		// "median" give -1.
		int index = Arrays.asList(FUNCTIONS).indexOf(function);
		if (index < 0 && function.matches("\\d+")) {
			index = Integer.parseInt(function);
		}
		return index < HIVE_FUNCTIONS.length ? index : -1;
	}

	private List<String> getGroupBy() throws UndefinedParameterError {
		// When the parameter is not set there is no grouping, and the result is an empty list
		// rather than an error.
		return isParameterSet(PARAMETER_GROUP_BY_ATTRIBUTES)
				? ParameterTypeOrderedAttributeList.transformString2List(getParameterAsString(PARAMETER_GROUP_BY_ATTRIBUTES))
				: new ArrayList<>();
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData metaData) {
		// Starts from empty meta data, because the view holds only the group-by and aggregate
		// columns and none of the other input attributes.
		HadoopExampleSetMetaData result = new HadoopExampleSetMetaData();
		try {
			for (String name : getGroupBy()) {
				// A group-by name the meta data doesn't know is left out here; doWork rejects it
				// with error 160 instead.
				if (metaData.getAttributeByName(name) != null) {
					result.addAttribute(metaData.getAttributeByName(name).copy());
				}
			}
			for (String[] aggregation : getParameterList(PARAMETER_AGGREGATION_ATTRIBUTES)) {
				int index = getFunctionIndex(aggregation[1]);
				// An unknown function is skipped in the meta data, but doWork treats it as error
				// 904.
				if (index < 0) {
					continue;
				}
				String function = FUNCTIONS[index];
				// count yields an integer attribute; every other function yields a real one.
				result.addAttribute(new AttributeMetaData(HiveStaticUtils.getCanonicalAttributeName(function + "(" + aggregation[0] + ")"),
						function.equals("count") ? Ontology.INTEGER : Ontology.REAL));
			}
		} catch (UndefinedParameterError e) {
			// While a parameter is undefined, the input meta data is passed on unchanged.
			return metaData;
		}
		return result;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		List<String> groupBy = getGroupBy();
		List<String> columns = new ArrayList<>();
		for (String name : groupBy) {
			// Each group-by name must be an attribute of the input, or the operator fails with
			// error 160.
			if (inputHes.getAttributes().get(name) == null) {
				throw new UserError(this, 160, name);
			}
			columns.add(name);
		}
		for (String[] aggregation : getParameterList(PARAMETER_AGGREGATION_ATTRIBUTES)) {
			if (inputHes.getAttributes().get(aggregation[0]) == null) {
				throw new UserError(this, 160, aggregation[0]);
			}
			int index = getFunctionIndex(aggregation[1]);
			if (index < 0) {
				throw new UserError(this, 904, aggregation[1]);
			}
			String function = FUNCTIONS[index];
			// For the aggregation {"age", "average"} this adds avg(age) AS the canonical form of
			// average(age), which is the name the meta data predicts.
			columns.add(HIVE_FUNCTIONS[index] + "(" + aggregation[0] + ") AS " + HiveStaticUtils.getCanonicalAttributeName(function + "(" + aggregation[0] + ")"));
		}
		String newTableName = getTempTableName();
		// Without group-by attributes the GROUP BY clause is left out, and Hive aggregates all
		// rows into a single row.
		String script = "CREATE VIEW ? AS SELECT ? FROM ?" + (groupBy.isEmpty() ? "" : " GROUP BY ?");
		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script,
				newTableName, String.join(", ", columns), HadoopExampleSet.getTableName(inputHes), String.join(", ", groupBy));
		// The output's attributes come from the view itself, not from the input.
		createExampleSet(getExampleSetOutputPort(), newTableName, null, false, null, getExampleSetInputPort(),
				null, inputHes.getUdfDependencies(), null, inputHes);
		// The unchanged input is delivered next to the aggregated output.
		getOriginalExampleSetOutputPort().deliver(inputHes);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_AGGREGATION_ATTRIBUTES, "The attributes to aggregate and the function of each.",
				new ParameterTypeAttribute("aggregation_attribute", "The attribute to aggregate.", getExampleSetInputPort()),
				new ParameterTypeCategory("aggregation_functions", "The aggregation function.", FUNCTIONS, 0)));
		types.add(new ParameterTypeAttributes(PARAMETER_GROUP_BY_ATTRIBUTES, "The attributes to group by.", getExampleSetInputPort(), true, false));
		return types;
	}

	@Override
	public int getCost() {
		return 1;
	}
}
