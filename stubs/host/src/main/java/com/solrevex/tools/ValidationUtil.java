// Stand-in for the host application: checks of configuration values.
package com.solrevex.tools;

import com.solrevex.connection.configuration.ConfigurationParameter;

public final class ValidationUtil {

	private ValidationUtil() {}

	/** A parameter has a value when it is injected or its value is not blank. */
	public static boolean isValueSet(ConfigurationParameter parameter) {
		return parameter != null && (parameter.isInjected() || parameter.getValue() != null && !parameter.getValue().trim().isEmpty());
	}
}
