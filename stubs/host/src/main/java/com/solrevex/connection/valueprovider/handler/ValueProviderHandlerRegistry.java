// Stand-in for the host application: the value provider handlers by type, and the injection of a connection's
// parameter values.
package com.solrevex.connection.valueprovider.handler;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.operator.Operator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ValueProviderHandlerRegistry {

	private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

	private final Map<String, ValueProviderHandler> handlers = new ConcurrentHashMap<>();

	private ValueProviderHandlerRegistry() {
	}

	public static ValueProviderHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public void registerHandler(ValueProviderHandler handler) {
		handlers.put(handler.getType(), handler);
	}

	/**
	 * The values of all parameters of the connection by full key "group.key": written-in values as
	 * they are, injected ones from their value provider's handler (null if the provider or its handler
	 * is missing or has no value). Then each placeholder (ValueProviderUtils) in a value is replaced by
	 * the value of the parameter it names (nothing for null). Values are held in clear text here, so
	 * the decrypt flag changes nothing.
	 */
	public Map<String, String> injectValues(ConnectionInformation connection, Operator operator, boolean decrypt) {
		ConnectionConfiguration configuration = connection.getConfiguration();
		Map<String, String> values = new LinkedHashMap<>();
		Map<String, Set<String>> keysByInjector = new HashMap<>();
		for (Map.Entry<String, List<ConfigurationParameter>> group : configuration.getKeyMap().entrySet()) {
			for (ConfigurationParameter parameter : group.getValue()) {
				String fullKey = group.getKey() + "." + parameter.getName();
				values.put(fullKey, parameter.isInjected() ? null : parameter.getValue());
				if (parameter.isInjected()) {
					keysByInjector.computeIfAbsent(parameter.getInjectorName(), k -> new LinkedHashSet<>()).add(fullKey);
				}
			}
		}
		for (ValueProvider provider : configuration.getValueProviders()) {
			Set<String> keys = keysByInjector.get(provider.getName());
			ValueProviderHandler handler = handlers.get(provider.getType());
			if (keys != null && handler != null) {
				Map<String, String> injected = handler.injectValues(provider, keys, operator, connection);
				keys.forEach(key -> values.put(key, injected.get(key)));
			}
		}
		Map<String, String> resolved = new LinkedHashMap<>();
		values.forEach((key, value) -> resolved.put(key, replacePlaceholders(value, values)));
		return resolved;
	}

	private static String replacePlaceholders(String value, Map<String, String> values) {
		if (value == null || !value.contains(ValueProviderUtils.PLACEHOLDER_PREFIX)) {
			return value;
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String placeholder = ValueProviderUtils.wrapIntoPlaceholder(entry.getKey());
			value = value.replace(placeholder, entry.getValue() == null ? "" : entry.getValue());
		}
		return value;
	}
}
