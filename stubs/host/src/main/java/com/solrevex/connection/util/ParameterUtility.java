// Stand-in for the host application: helpers to build connection parameters.
package com.solrevex.connection.util;

import com.solrevex.connection.configuration.ConfigurationParameter;

public final class ParameterUtility {

	private ParameterUtility() {
	}

	public static ConfigurationParameter.Builder getCPBuilder(String name) {
		return getCPBuilder(name, false);
	}

	public static ConfigurationParameter.Builder getCPBuilder(String name, boolean encrypted) {
		return new ConfigurationParameter.Builder(name, encrypted);
	}
}
