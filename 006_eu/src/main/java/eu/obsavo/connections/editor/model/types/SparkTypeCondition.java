/*
 * True when the controlling parameter's value, read as text, names a Spark version other than
 * DUMMY_VERSION or NONE. An undefined parameter throws IllegalArgumentException naming that
 * parameter instead of returning false.
 */
package eu.obsavo.connections.editor.model.types;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

import eu.obsavo.spark.SparkVersion;

@SuppressWarnings("serial")
public class SparkTypeCondition extends ParameterCondition {

	public SparkTypeCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory) {
		super(parameterHandler, conditionParameter, becomeMandatory);
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			return isValidVersion(parameterHandler, conditionParameter);
		} catch (UndefinedParameterError upe) {
			throw new IllegalArgumentException(String.format("Parameter '%s' is undefined in the parameterHandler", conditionParameter));
		}
	}

	private boolean isValidVersion(ParameterHandler parameterHandler, final String xmlTag) throws UndefinedParameterError {
		// Converts the stored value to text before SparkVersion.getFromName looks it up by name.
		final String value = String.valueOf(parameterHandler.getParameter(xmlTag));
		final SparkVersion sparkVersion = SparkVersion.getFromName(value);
		return sparkVersion != SparkVersion.DUMMY_VERSION && sparkVersion != SparkVersion.NONE;
	}



}
