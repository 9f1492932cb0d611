// Stand-in for the host application: reads the values of connection parameters from one type of value provider.
package com.solrevex.connection.valueprovider.handler;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.operator.Operator;

import java.util.Map;
import java.util.Set;

public interface ValueProviderHandler {

	/** The value provider type this handler reads. */
	String getType();

	/**
	 * The values of the parameters (full keys "group.key") that the provider injects into the
	 * connection; keys it has no value for may be left out. The operator may be null.
	 */
	Map<String, String> injectValues(ValueProvider provider, Set<String> fullKeys, Operator operator, ConnectionInformation connection);
}
