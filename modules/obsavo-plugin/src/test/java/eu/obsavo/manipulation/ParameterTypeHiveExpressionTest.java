/*
 * Adds an operator with a filter expression and a plain expression to a new process, defines a
 * process macro, and checks what reading each parameter returns.
 */
package eu.obsavo.manipulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.Process;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.OperatorService;

import eu.obsavo.EmptyOperator;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Hive expressions of the program's operators get the process's macros and the operator's
 * predefined macros replaced when read; a filter expression is mandatory.
 */
class ParameterTypeHiveExpressionTest {

	/**
	 * Extends the base operator's parameters with the two Hive expression types; the second test
	 * reads the second one as null when it is unset.
	 */
	public static class FilterOperator extends EmptyOperator {
		public FilterOperator(OperatorDescription description) {
			super(description);
		}

		@Override
		public List<ParameterType> getParameterTypes() {
			List<ParameterType> types = super.getParameterTypes();
			types.add(new ParameterTypeHiveFilterExpression("condition", "The filter condition."));
			types.add(new ParameterTypeHiveExpression("expression", "A new column.", null, true));
			return types;
		}
	}

	@Test
	void expressionsResolveMacrosOfTheProcess() throws Exception {
		Process process = new Process();
		FilterOperator operator = OperatorService.createOperator(FilterOperator.class);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		process.getMacroHandler().addMacro("min_age", "30");

		// %{min_age} comes from the process's macro handler and %{n} becomes the operator's name,
		// while the undefined macro is kept as written.
		operator.setParameter("condition", "age > %{min_age} AND source = '%{n}' AND x = '%{undefined}'");
		assertEquals("age > 30 AND source = '" + operator.getName() + "' AND x = '%{undefined}'", operator.getParameter("condition"));
		operator.setParameter("expression", "concat(%{min_age}, '-')");
		assertEquals("concat(30, '-')", operator.getParameter("expression"));
	}

	@Test
	void filterExpressionIsMandatoryAndAPlainExpressionOptional() throws Exception {
		// This operator is never added to a process or given values, so the unset filter throws
		// while the unset plain expression reads as null.
		FilterOperator operator = OperatorService.createOperator(FilterOperator.class);
		assertThrows(UndefinedParameterError.class, () -> operator.getParameter("condition"));
		assertEquals(null, operator.getParameter("expression"));
	}
}
