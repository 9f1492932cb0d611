/*
 * Builds a HiveQL SELECT that samples a Hadoop example set by keeping rows whose RAND() value is
 * at most a limit, and the operator wraps that query in a CREATE VIEW that becomes the output
 * example set. The limit is one global probability, or, when balancing, a CASE on the label that
 * gives each listed class its own probability. Absolute sample sizes are first turned into
 * probabilities by a count query over the input table, grouped by label when balancing. The
 * parameter list and query builder are static so other operators can reuse them. Those operators
 * must declare the parameters from getSampleParameterTypes, because buildSampleQuery reads the
 * same keys from the operator it is given.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;

import eu.obsavo.KillableOperation;
import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link Operator} for sampling the {@link HadoopExampleSet} using Hive
 * commands.
 * 
 */
public class HiveSample extends ObsavoAbstractManipulation {

	// ------- "sample" parameters -------

	public static final String PARAMETER_SAMPLE = "sample";
	/**
	 * The array positions match SAMPLE_ABSOLUTE (0) and SAMPLE_PROBABILITY (1), which is the
	 * integer that getParameterAsInt returns for this category.
	 */
	public static final String[] SAMPLE_MODES = { "absolute", "probability" };
	public static final int SAMPLE_ABSOLUTE = 0;
	public static final int SAMPLE_PROBABILITY = 1;

	public static final String PARAMETER_BALANCE_DATA = "balance_data";
	public static final String PARAMETER_SAMPLE_SIZE = "sample_size";
	public static final String PARAMETER_SAMPLE_PROBABILITY = "sample_probability";
	public static final String PARAMETER_SAMPLE_SIZE_LIST = "sample_size_per_class";
	public static final String PARAMETER_SAMPLE_PROBABILITY_LIST = "sample_probability_per_class";
	public static final String PARAMETER_CASE_SENSITIVE = "case_sensitive";

	// ------- Generated HQL Command -------

	public static final String SAMPLE_QUERY = "SELECT * FROM <table_name>";
	/**
	 * <random_limit> becomes either a plain number or a CASE expression; buildSampleQuery appends
	 * this clause only when the global probability is below 1.0.
	 */
	public static final String SAMPLE_QUERY_WHERE = " WHERE RAND() <= <random_limit>";

	public HiveSample(OperatorDescription description) {
		super(description);
	}

	/** Sample section parameter type list for other operators */
	public static List<ParameterType> getSampleParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new ArrayList<>();
		ParameterType type;
		type = new ParameterTypeCategory(PARAMETER_SAMPLE, "Determines how the amount of data is specified.",
				SAMPLE_MODES, SAMPLE_ABSOLUTE);
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_BALANCE_DATA,
				"If you need to sample differently for examples of a certain class, you might check this.", false,
				true);
		types.add(type);

		type = new ParameterTypeLong(PARAMETER_SAMPLE_SIZE,
				"The estimated number of examples which should be sampled. A sample probabilty for each example is calculated based on this value.",
				1, Long.MAX_VALUE, 50000);
		// Tied to absolute mode and to balance_data being false; the per-class lists below carry
		// the opposite balance condition.
		type.registerDependencyCondition(
				new EqualTypeCondition(handler, PARAMETER_SAMPLE, SAMPLE_MODES, true, SAMPLE_ABSOLUTE));
		type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_BALANCE_DATA, true, false));
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeDouble(PARAMETER_SAMPLE_PROBABILITY, "The sample probability for each example.", 0.0d,
				1.0d, 0.05d);
		type.registerDependencyCondition(
				new EqualTypeCondition(handler, PARAMETER_SAMPLE, SAMPLE_MODES, true, SAMPLE_PROBABILITY));
		type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_BALANCE_DATA, true, false));
		type.setExpert(false);
		types.add(type);

		// Entries reach buildSampleQuery as String pairs {class, value}, and pair[1] is parsed
		// there again, so malformed numbers surface as UserError 211.
		type = new ParameterTypeList(PARAMETER_SAMPLE_SIZE_LIST, "The estimated sample size per class.",
				new ParameterTypeString("class", "The class name this sample size applies to."),
				new ParameterTypeLong("size", "The estimated number of sampled examples of this class.", 1,
						Long.MAX_VALUE));
		type.registerDependencyCondition(
				new EqualTypeCondition(handler, PARAMETER_SAMPLE, SAMPLE_MODES, true, SAMPLE_ABSOLUTE));
		type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_BALANCE_DATA, true, true));
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeList(PARAMETER_SAMPLE_PROBABILITY_LIST, "The fraction per class.",
				new ParameterTypeString("class", "The class name this sample size applies to."),
				new ParameterTypeDouble("probability",
						"The probability of examples of this class to belong to the sample.", 0.0d, 1.0d));
		type.registerDependencyCondition(
				new EqualTypeCondition(handler, PARAMETER_SAMPLE, SAMPLE_MODES, true, SAMPLE_PROBABILITY));
		type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_BALANCE_DATA, true, true));
		type.setExpert(false);
		types.add(type);

		// Only read in the balanced path; it decides both how counts are grouped and whether the
		// CASE compares UPPER() values.
		type = new ParameterTypeBoolean(PARAMETER_CASE_SENSITIVE,
				"Indicates whether the specified class names should be considered case sensitive or not.", true, true);
		type.registerDependencyCondition(new BooleanParameterCondition(handler, PARAMETER_BALANCE_DATA, true, true));
		types.add(type);
		return types;
	}

	/**
	 * Same query without collecting the row count.
	 */
	public static String buildSampleQuery(Operator op, HadoopExampleSet inputHes) throws OperatorException {
		return buildSampleQuery(op, inputHes, null);
	}

	/**
	 * Key for the optional statistics map; CountAll receives the total row count, and it is filled
	 * only in absolute mode, since only that mode counts rows.
	 */
	public enum SampleStatistics {
		CountAll;
	}

	/**
	 * Validates the balancing inputs, counts rows when sizes are absolute, turns sizes into
	 * probabilities, and then assembles the SELECT, with or without a WHERE RAND() clause.
	 */
	public static String buildSampleQuery(Operator op, HadoopExampleSet inputHes,
			EnumMap<SampleStatistics, Long> statistics) throws OperatorException {
		ObsavoNest nest = ObsavoOperator.checkObsavoNest(op);
		KillableOperation kOp = KillableOperationWrapper.create(op);
		boolean balanceData = op.getParameterAsBoolean(PARAMETER_BALANCE_DATA);
		boolean caseSensitive = op.getParameterAsBoolean(PARAMETER_CASE_SENSITIVE);
		boolean absoluteSampleSize = (op.getParameterAsInt(PARAMETER_SAMPLE) == SAMPLE_ABSOLUTE);
		// The -1 sentinel stays in both balanced modes, so the check near the end (below 1.0)
		// always appends the WHERE clause that holds the CASE.
		double globalProbability = -1;
		Attribute label = null;
		List<String[]> probabilityPerClass = null;
		Map<String, Long> sampleSizePerClass = null;
		if (balanceData) {
			label = inputHes.getAttributes().getLabel();
			if (label == null) {
				// No label defined!
				throw new UserError(op, 105);
			}
			if (!label.isNominal()) {
				// HiveSample does not support balanced[...] with non-nominal
				// label.
				throw new UserError(op, 101, op.getName(), label.getName());
			}
			if (absoluteSampleSize) {
				// absolute sampling:
				// collect sample size per class from parameters
				List<String[]> sampleSizePerClassParam = op.getParameterList(PARAMETER_SAMPLE_SIZE_LIST);
				if (sampleSizePerClassParam.isEmpty()) {
					throw new UserError(op, 217, PARAMETER_SAMPLE_SIZE_LIST, op.getName(), "");
				}
				sampleSizePerClass = new HashMap<>();
				for (String[] pair : sampleSizePerClassParam) {
					try {
						// Keys are stored as typed, and a repeated class name overwrites the
						// earlier size; case folding for lookup happens only after counting.
						sampleSizePerClass.put(pair[0], Long.parseLong(pair[1]));
					} catch (NumberFormatException e) {
						throw new UserError(op, 211, "size", pair[1]);
					}
				}
			} else {
				// relative sampling:
				// collect sample probability per class from parameters
				probabilityPerClass = op.getParameterList(PARAMETER_SAMPLE_PROBABILITY_LIST);
				if (probabilityPerClass.isEmpty()) {
					throw new UserError(op, 217, PARAMETER_SAMPLE_PROBABILITY_LIST, op.getName());
				}
				// Each probability is checked and rewritten in place in the parameter list as a
				// Hive-formatted number, ready to paste into the CASE.
				for (String[] pair : probabilityPerClass) {
					try {
						double d = Double.parseDouble(pair[1]);
						pair[1] = ObsavoTools.formatHiveDouble(d);
					} catch (NumberFormatException e) {
						throw new UserError(op, 211, "probability", pair[1]);
					}
				}
			}
		}

		// get row count
		if (absoluteSampleSize) {
			op.logNote("Counting rows for absolute size sampling...");
			long cntAll = 0;
			long cnt;
			Map<String, Long> classCount = null;

			String query;
			if (balanceData) {
				String labelName = label.getName();
				// The table name is passed with the query to take the place of ?; each result row
				// is one label value and its row count.
				query = "SELECT " + labelName + ", COUNT(*) cnt FROM ? GROUP BY " + labelName;
				classCount = new HashMap<String, Long>();
			} else {
				query = "SELECT COUNT(*) cnt FROM ?";
			}
			ResultSet rs = null;
			try {
				rs = nest.getHiveHandler().runQueryKillable(inputHes.getUdfDependencies(), null, kOp, query,
						HadoopExampleSet.getTableName(inputHes));
				while (rs.next()) {
					if (balanceData) {
						String classValue = rs.getString(1);
						cnt = rs.getLong(2);
						// the group of missing label values has a null class value
						classCount.merge(caseSensitive || classValue == null ? classValue : classValue.toUpperCase(),
								cnt, Long::sum);
					} else {
						cnt = rs.getLong(1);
					}
					cntAll += cnt;
				}
				op.logNote("Number of rows: " + ObsavoTools.formatOutputInteger(cntAll));
			} catch (SQLException e) {
				// The connection is force-closed on failure; the finally block still runs closeRes
				// on the same result set.
				JdbcConnectionTools.forceCloseResAndConnection(rs);
				throw new OperatorException("Error during calculating data set statistics: ", e);
			} finally {
				JdbcConnectionTools.closeRes(rs);
			}

			if (statistics != null) {
				statistics.put(SampleStatistics.CountAll, cntAll);
			}

			if (balanceData) {
				probabilityPerClass = new ArrayList<String[]>();
				double prob;
				Long count;
				for (Map.Entry<String, Long> entry : sampleSizePerClass.entrySet()) {
					// Looks up the user's class name in the same case form used when counting, so
					// with case sensitivity off "yes" finds the YES count.
					count = classCount.get(caseSensitive ? entry.getKey() : entry.getKey().toUpperCase());
					if (count == null) {
						// If the specified class is not found in the input data set the
						// specified sample size ignored.
						op.logWarning("Class '" + entry.getKey()
								+ "' does not exist in the data set. The specified sample size for this class will be ignored.");
					} else {
						// Example: 100 requested out of 400 rows gives 0.25; requesting 500 out of
						// 400 falls to the else branch, which uses 1.0 and logs a warning.
						if (entry.getValue() <= count) {
							prob = entry.getValue().doubleValue() / count.longValue();
						} else {
							// If the data set does not contain the specified sample size of a
							// class probability is set to 1.0 and a warning is shown
							prob = 1.0d;
							op.logWarning("Input ExampleSet does not contain the specified number ("
									+ entry.getValue() + ") of rows (only " + count + ") for the class: '"
									+ entry.getKey() + "'.");
						}
						// Classes missing from the data add no WHEN branch, so their rows, if any,
						// are dropped by the ELSE.
						probabilityPerClass.add(new String[] { entry.getKey(), ObsavoTools.formatHiveDouble(prob) });
					}
				}
				// Every listed class was missing, so no CASE could be built.
				if (probabilityPerClass.isEmpty()) {
					// If the data set does not contain any of the classes specified in the
					// parameters there is no valid probability rate vector.
					throw new UserError(op, 217, PARAMETER_SAMPLE_SIZE_LIST, op.getName());
				}
			} else {
				long globalSampleSize = op.getParameterAsLong(PARAMETER_SAMPLE_SIZE);
				// If the data set does not contain the specified sample
				// size probability is set to 1.0 and a warning is shown
				if (globalSampleSize <= cntAll) {
					// Example: 50000 of 200000 rows gives 0.25. An empty table (cntAll 0) always
					// takes the else branch because sizes are at least 1, so there is no division
					// by zero.
					globalProbability = globalSampleSize / (double) cntAll;
				} else {
					globalProbability = 1.0d;
					op.logWarning(
							"Input ExampleSet does not contain the specified number (" + globalSampleSize
									+ ") of rows (only " + cntAll + ").");
				}
			}
		} else {
			if (!balanceData) {
				// Unbalanced probability mode uses the parameter directly; balanced probability
				// mode already has its per-class list.
				globalProbability = op.getParameterAsDouble(HiveSample.PARAMETER_SAMPLE_PROBABILITY);
			}
		}

		// build sample HQL query
		StringBuilder rndLimit = new StringBuilder();
		if (balanceData) {
			if (probabilityPerClass == null || probabilityPerClass.isEmpty()) {
				// ExampleSet does not contain any of the specified classes.
			} else {
				// SELECT ...
				// FROM <table>
				// WHERE RAND() <= CASE <label>
				// WHEN '<class>' THEN <probability>
				// ELSE -1.0 END
				rndLimit
						.append("CASE " + (caseSensitive ? label.getName() : "UPPER(" + label.getName() + ")"));
				for (String[] pair : probabilityPerClass) {
					String classLiteral = toHiveStringLiteral(pair[0]);
					// Example: class it's with 0.25, case-insensitive, gives WHEN UPPER('it\'s')
					// THEN 0.25.
					rndLimit.append(" WHEN " + (caseSensitive ? classLiteral : "UPPER(" + classLiteral + ")")
							+ " THEN " + pair[1]);
				}
				// RAND() is never negative, so rows whose label matches no WHEN branch (including
				// a null label) are never sampled.
				rndLimit.append(" ELSE -1.0 END");
			}
		} else {
			rndLimit.append(ObsavoTools.formatHiveDouble(globalProbability));
		}

		String query = SAMPLE_QUERY.replace("<table_name>", HadoopExampleSet.getTableName(inputHes));
		// A probability of 1.0 or more, such as when more rows are requested than exist, leaves
		// out the WHERE clause and selects the whole table.
		if (globalProbability < 1.0d) {
			query += SAMPLE_QUERY_WHERE;
			query = query.replace("<random_limit>", rndLimit);
		}
		return query;
	}

	/** Quotes the value as a HiveQL string literal, escaping backslashes and single quotes. */
	private static String toHiveStringLiteral(String value) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again; a'b becomes 'a\'b'.
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	// ------- get parameters -------

	@Override
	public List<ParameterType> getParameterTypes() {
		// The sample parameters follow the inherited ones in the list.
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(getSampleParameterTypes(this));
		return types;
	}

	// ------- Operator do work -------

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		String newViewName = getTempTableName();
		// In absolute mode this runs the count query against Hive before the view is created; the
		// ? in the script takes the new temporary view name.
		String script = "CREATE VIEW ? AS " + buildSampleQuery(this, inputHes);

		getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newViewName);
		createExampleSet(newViewName, inputHes, false, null, null);
	}

	@Override
	public int getCost() {
		return 1;
	}
}
