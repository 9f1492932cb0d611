/*
 * Checks that a model parameter selection survives conversion to its stored string and back, both
 * directly and through an operator's parameter store. The operator declares the parameter with a
 * default value, yet reading it before anything is stored must still raise
 * UndefinedParameterError. Strings with too few or too many fields come back as null instead of
 * throwing.
 */
package eu.obsavo.modeling.prediction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.OperatorService;

import eu.obsavo.EmptyOperator;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam.ModelParamSelection;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A model parameter selection is stored as one string, "model,<type>,<parameter>", with commas and
 * backslashes in the fields escaped, and read back field by field; the parameter has no default.
 */
class ParameterTypeModelParamTest {

	public static class ApplierOperator extends EmptyOperator {
		public ApplierOperator(OperatorDescription description) {
			super(description);
		}

		@Override
		public List<ParameterType> getParameterTypes() {
			List<ParameterType> types = super.getParameterTypes();
			ParameterTypeModelParam type = new ParameterTypeModelParam(ParameterTypeModelParam.PARAMETER_MODEL_PARAMETER, "The model parameter.",
					ParameterTypeModelParam.ModelUsageType.APPLYING);
			// Set, yet the first test expects getParameter to throw while nothing is stored, so
			// this value is never returned as a default.
			type.setDefaultValue("model,ignored,default");
			types.add(type);
			return types;
		}
	}

	@Test
	void selectionStoredOnAnOperatorReadsBack() throws Exception {
		ApplierOperator operator = OperatorService.createOperator(ApplierOperator.class);
		// Nothing stored yet, so the lookup must fail rather than fall back to the value declared
		// in getParameterTypes.
		assertThrows(UndefinedParameterError.class, () -> operator.getParameter(ParameterTypeModelParam.PARAMETER_MODEL_PARAMETER));

		// Each field holds a character that the format escapes: a comma in the type and a
		// backslash in the name. The round trip therefore also checks unescaping.
		operator.setParameter(ParameterTypeModelParam.PARAMETER_MODEL_PARAMETER,
				ParameterTypeModelParam.transformModelParamSelection2String(new ModelParamSelection("Linear, ridge", "C:\\path")));
		ModelParamSelection read = ParameterTypeModelParam
				.transformString2ModelParamSelection(operator.getParameter(ParameterTypeModelParam.PARAMETER_MODEL_PARAMETER));
		assertEquals("Linear, ridge", read.getModelType());
		assertEquals("C:\\path", read.getParameterName());
	}

	@Test
	void escapingAndMalformedValues() {
		// Worked example: A,B is stored as A\,B and x\y as x\\y. The Java literals double each
		// backslash again.
		assertEquals("model,A\\,B,x\\\\y", ParameterTypeModelParam.transformModelParamSelection2String(new ModelParamSelection("A,B", "x\\y")));
		// A selection built without arguments yields two empty fields after the prefix.
		assertEquals("model,,", ParameterTypeModelParam.transformModelParamSelection2String(new ModelParamSelection()));
		// A trailing comma still counts as a third field and is read back as an empty name, not
		// null.
		ModelParamSelection emptyName = ParameterTypeModelParam.transformString2ModelParamSelection("model,X,");
		assertEquals("X", emptyName.getModelType());
		assertEquals("", emptyName.getParameterName());
		// Two fields or four are rejected with null rather than an exception. Only the prefix plus
		// exactly two fields is accepted.
		assertNull(ParameterTypeModelParam.transformString2ModelParamSelection("model,X"));
		assertNull(ParameterTypeModelParam.transformString2ModelParamSelection("model,X,y,z"));
	}
}
