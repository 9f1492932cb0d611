/*
 * A category parameter that stores a new value as the name of the HandleErrorType constant that
 * HandleErrorType.fromString returns for it.
 */
package eu.obsavo.operator.parameter;

import com.solrevex.parameter.ParameterTypeCategory;

import eu.obsavo.spark.HandleErrorType;

public class HandleErrorParameter extends ParameterTypeCategory {

	public HandleErrorParameter(String key, String description, String[] categories, int defaultValue, boolean expert) {
		super(key, description, categories, defaultValue);
		setExpert(expert);
	}

	@Override
	public String transformNewValue(String value, String encryptionContext) {
		// The text is rewritten before the parent stores it, so different spellings accepted by
		// fromString all end up stored as the same constant name.
		HandleErrorType handleErrorType = HandleErrorType.fromString(value);
		return super.transformNewValue(handleErrorType.name(), encryptionContext);
	}

}
