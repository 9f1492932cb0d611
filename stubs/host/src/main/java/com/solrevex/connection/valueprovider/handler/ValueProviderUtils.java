// Stand-in for the host application: helpers for value providers.
package com.solrevex.connection.valueprovider.handler;

public final class ValueProviderUtils {

	public static final String PLACEHOLDER_PREFIX = "%{";
	public static final String PLACEHOLDER_SUFFIX = "}";

	private ValueProviderUtils() {
	}

	/**
	 * The placeholder for a parameter's full key "group.key": in a parameter's value it is replaced by
	 * that parameter's (injected) value when the values are injected.
	 */
	public static String wrapIntoPlaceholder(String fullKey) {
		return PLACEHOLDER_PREFIX + fullKey + PLACEHOLDER_SUFFIX;
	}
}
