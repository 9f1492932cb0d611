/*
 * Checks HandleErrorParameter on an operator and on its own. The tests expect transformNewValue to
 * turn the name or the label of a HandleErrorType constant, in any case, into the constant's name.
 * Anything else becomes FAST_FAIL. getParameterAsInt then yields the ordinal used to index
 * HandleErrorType.values().
 */
package eu.obsavo.operator.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.OperatorService;

import eu.obsavo.EmptyOperator;
import eu.obsavo.spark.HandleErrorType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The error handling choice of the loop operators is stored as the HandleErrorType constant name,
 * whatever spelling was entered, so reading it back as a category index finds the constant.
 */
class HandleErrorParameterTest {

	public static class LoopingOperator extends EmptyOperator {
		public LoopingOperator(OperatorDescription description) {
			super(description);
		}

		@Override
		public List<ParameterType> getParameterTypes() {
			List<ParameterType> types = super.getParameterTypes();
			// The default is given as the FAST_FAIL ordinal, so the operator starts on fast fail
			// before anything is set.
			types.add(new HandleErrorParameter("handle_error", "What to do when an error occurs.", HandleErrorType.getHandleErrorList(),
					HandleErrorType.FAST_FAIL.ordinal(), false));
			return types;
		}
	}

	@Test
	void enteredLabelIsStoredAsConstantAndReadBackByIndex() throws Exception {
		LoopingOperator operator = OperatorService.createOperator(LoopingOperator.class);
		// Nothing is set, so the int read indexes values() at the default.
		assertEquals(HandleErrorType.FAST_FAIL, HandleErrorType.values()[operator.getParameterAsInt("handle_error")]);

		// The label with spaces is entered, not the constant name.
		operator.setParameter("handle_error", "Ignore the error");
		// The stored text is the constant name, not the entered label.
		assertEquals("IGNORE_ERROR", operator.getParameterAsString("handle_error"));
		assertEquals(HandleErrorType.IGNORE_ERROR, HandleErrorType.values()[operator.getParameterAsInt("handle_error")]);
	}

	@Test
	void everySpellingEndsAsAConstantName() {
		HandleErrorParameter type = new HandleErrorParameter("handle_error", "", HandleErrorType.getHandleErrorList(), 0, true);
		// The second argument is null in every call here, so the result depends only on the
		// entered value.
		assertEquals("IGNORE_ERROR", type.transformNewValue("IGNORE_ERROR", null));
		// Case is ignored: the mixed-case label still maps to the constant.
		assertEquals("IGNORE_ERROR", type.transformNewValue("ignore THE error", null));
		assertEquals("FAST_FAIL", type.transformNewValue("Fast fail", null));
		// unknown, blank or missing values fall back to failing fast
		assertEquals("FAST_FAIL", type.transformNewValue("retry", null));
		// A blank string counts as unknown.
		assertEquals("FAST_FAIL", type.transformNewValue(" ", null));
		// Null is accepted and maps to FAST_FAIL instead of throwing.
		assertEquals("FAST_FAIL", type.transformNewValue(null, null));
	}
}
