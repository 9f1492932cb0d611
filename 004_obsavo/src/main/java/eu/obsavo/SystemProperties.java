/*
 * Static helpers that read JVM system properties, with a default used when the key is unset. Some
 * variants narrow the raw string to an allowed set, an enum constant or a boolean.
 */
package eu.obsavo;

import java.util.Set;

public class SystemProperties {

	public static String getString(String key) {
		return getString(key, null);
	}

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static String getString(String key, Set<String> values, String defaultValue) {
		String v = getString(key, defaultValue);
		// Gives null whenever the value, including a default that was used, is not in the set. A
		// null set also gives null.
		return (values != null && values.contains(v) ? v : null);
	}

	public static <E extends Enum<E>> E getEnum(String key, E defaultValue) {
		String v = System.getProperty(key, null);
		// The default's class picks the enum type, so the default must be non-null once the
		// property is set. Names are matched exactly, and an unknown name makes Enum.valueOf throw
		// IllegalArgumentException.
		return (v == null ? defaultValue : Enum.valueOf(defaultValue.getDeclaringClass(), v));
	}

	public static Boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static Boolean getBoolean(String key, boolean defaultValue) {
		// Any set value other than "true", in any letter case, reads as false, such as "yes" or
		// "1".
		return Boolean.valueOf(System.getProperty(key, Boolean.toString(defaultValue)));
	}
}
