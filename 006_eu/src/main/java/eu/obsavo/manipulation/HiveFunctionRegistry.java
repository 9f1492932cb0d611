/*
 * Holds a fixed, sorted list of Hive function descriptions, filled once by the static block. The
 * list is exposed to the host's expression editors as one parser module in the Hive group.
 * getAllExpressionParserModules wraps each description as a host Function. getParser builds an
 * expression parser from a context plus optional extra inputs and functions.
 */
package eu.obsavo.manipulation;

import com.solrevex.tools.expression.Constant;
import com.solrevex.tools.expression.ExpressionContext;
import com.solrevex.tools.expression.ExpressionParser;
import com.solrevex.tools.expression.ExpressionParserModule;
import com.solrevex.tools.expression.Function;
import com.solrevex.tools.expression.FunctionDescription;
import com.solrevex.tools.expression.FunctionInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Hive functions the expression editors offer, as expression parser modules of the host.
 */
public class HiveFunctionRegistry {

	public static final String HIVE_FUNCTION_GROUP = "Hive";

	/**
	 * Only the static block fills this list, and it sorts the list once, after the last entry is
	 * added.
	 */
	private static final List<HiveFunctionDescription> FUNCTIONS = new ArrayList<>();

	static {
		// Each entry gives the insertion template, the function name, a description, the signature
		// and an argument count. A second count gives an allowed range instead, so round takes one
		// or two arguments and rand takes none or one.
		add("abs(#$)", "abs", "Absolute value", "abs(double a)", 1);
		add("round(#$)", "round", "Rounded value, to d decimal places when d is given", "round(double a[, int d])", 1, 2);
		add("floor(#$)", "floor", "Largest integer not greater than a", "floor(double a)", 1);
		add("ceil(#$)", "ceil", "Smallest integer not smaller than a", "ceil(double a)", 1);
		add("sqrt(#$)", "sqrt", "Square root", "sqrt(double a)", 1);
		add("pow(#$, )", "pow", "a to the power p", "pow(double a, double p)", 2);
		add("exp(#$)", "exp", "e to the power a", "exp(double a)", 1);
		add("ln(#$)", "ln", "Natural logarithm", "ln(double a)", 1);
		add("rand()$", "rand", "Random number between 0 and 1", "rand([int seed])", 0, 1);
		// UNLIMITED_NUMBER_OF_ARGUMENTS is used where the signature lists arguments without end,
		// as for concat and coalesce.
		add("concat(#$)", "concat", "The strings joined", "concat(string a, string b...)",
				HiveFunctionDescription.UNLIMITED_NUMBER_OF_ARGUMENTS);
		add("substr(#$, )", "substr", "Substring from start, of length len when given", "substr(string a, int start[, int len])", 2, 3);
		add("length(#$)", "length", "Length of the string", "length(string a)", 1);
		add("upper(#$)", "upper", "The string in upper case", "upper(string a)", 1);
		add("lower(#$)", "lower", "The string in lower case", "lower(string a)", 1);
		add("trim(#$)", "trim", "The string without leading and trailing spaces", "trim(string a)", 1);
		add("regexp_replace(#$, , )", "regexp_replace", "Each match of the pattern replaced",
				"regexp_replace(string a, string pattern, string replacement)", 3);
		add("coalesce(#$)", "coalesce", "The first argument that is not NULL", "coalesce(v1, v2, ...)",
				HiveFunctionDescription.UNLIMITED_NUMBER_OF_ARGUMENTS);
		add("if(#$, , )", "if", "The second argument when the condition holds, else the third",
				"if(boolean condition, t, f)", 3);
		add("to_date(#$)", "to_date", "The date part of a timestamp string", "to_date(string timestamp)", 1);
		add("year(#$)", "year", "The year of a date", "year(string date)", 1);
		add("month(#$)", "month", "The month of a date", "month(string date)", 1);
		add("day(#$)", "day", "The day of a date", "day(string date)", 1);
		add("datediff(#$, )", "datediff", "Days from the second date to the first", "datediff(string enddate, string startdate)", 2);
		add("date_add(#$, )", "date_add", "The date plus the given days", "date_add(string date, int days)", 2);
		// Sorted by HiveFunctionDescription's natural order once every entry has been added.
		Collections.sort(FUNCTIONS);
	}

	private static void add(String function, String name, String description, String signature, int arguments) {
		FUNCTIONS.add(new HiveFunctionDescription(function, name, description, signature, arguments));
	}

	private static void add(String function, String name, String description, String signature, int min, int max) {
		FUNCTIONS.add(new HiveFunctionDescription(function, name, description, signature, min, max, null));
	}

	/** One module: the Hive functions, without constants. */
	public static List<ExpressionParserModule> getAllExpressionParserModules() {
		final List<Function> functions = new ArrayList<>();
		for (final HiveFunctionDescription hive : FUNCTIONS) {
			// The host description carries only the maximum argument count, so round's range of 1
			// to 2 shows as 2.
			final FunctionDescription description = new FunctionDescription(hive.getName(), HIVE_FUNCTION_GROUP,
					hive.getDescription(), hive.getMaxNumberOfArguments());
			functions.add(new Function() {

				@Override
				public String getFunctionName() {
					return hive.getName();
				}

				@Override
				public FunctionDescription getFunctionDescription() {
					return description;
				}
			});
		}
		// Each call builds new Function wrappers and a new module, but all of them wrap the same
		// shared descriptions.
		return Collections.singletonList(new ExpressionParserModule() {

			@Override
			public String getKey() {
				return HIVE_FUNCTION_GROUP;
			}

			@Override
			public List<Constant> getConstants() {
				return Collections.emptyList();
			}

			@Override
			public List<Function> getFunctions() {
				return functions;
			}
		});
	}

	/**
	 * A parser that knows the context's inputs and functions and, where given, further inputs (for example the
	 * attributes of a table) and functions.
	 */
	public static ExpressionParser getParser(List<FunctionInput> moreInputs, ExpressionContext context,
			List<FunctionDescription> moreFunctions) {
		// The extra inputs and functions are appended to the lists the context returns, and a new
		// context is then built from those lists. A null extra list adds nothing.
		List<FunctionInput> inputs = context.getFunctionInputs();
		if (moreInputs != null) {
			inputs.addAll(moreInputs);
		}
		List<FunctionDescription> functions = context.getFunctionDescriptions();
		if (moreFunctions != null) {
			functions.addAll(moreFunctions);
		}
		return new ExpressionParser(new ExpressionContext(inputs, functions));
	}
}
