package eu.obsavo.connections;

import eu.obsavo.connections.editor.event.FilterUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One row of an advanced settings table of a connection: a key, its value and whether the setting
 * is in effect.
 */
public class KeyValueEnableElement {

	public String key;
	public String value;
	public boolean enabled;

	public KeyValueEnableElement() {
	}

	public KeyValueEnableElement(String key, String value, boolean enabled) {
		this.key = key;
		this.value = value;
		this.enabled = enabled;
	}

	/** Whether the editor's text filter matches this row ("key=value"). */
	public boolean isFiltered(FilterUtils.FilterParameter filterParameter) {
		return filterParameter.textMatch(key + "=" + (value == null ? "" : value));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof KeyValueEnableElement)) {
			return false;
		}
		KeyValueEnableElement other = (KeyValueEnableElement) o;
		return enabled == other.enabled && Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value, enabled);
	}

	@Override
	public String toString() {
		return key + "=" + value + (enabled ? "" : " (disabled)");
	}

	/**
	 * The settings of one table keyed by their key, in the order they were added. A key holds one
	 * element; adding another element with the same key replaces it (putIfAbsent keeps it).
	 */
	public static class KVEEMap extends LinkedHashMap<String, KeyValueEnableElement> {

		private static final long serialVersionUID = 1L;

		public KVEEMap() {
		}

		public KVEEMap(List<KeyValueEnableElement> elements) {
			putAll(elements);
		}

		public void add(KeyValueEnableElement element) {
			put(element.key, element);
		}

		public KeyValueEnableElement putIfAbsent(KeyValueEnableElement element) {
			return putIfAbsent(element.key, element);
		}

		public void putAll(List<KeyValueEnableElement> elements) {
			elements.forEach(this::add);
		}

		/** The value of an enabled setting, else null. */
		public String getEnabledValueOrNull(String key) {
			KeyValueEnableElement element = get(key);
			return element != null && element.enabled ? element.value : null;
		}

		/** The value in effect for the key (enabled settings only), else null. */
		public String getValue(String key) {
			return getEnabledValueOrNull(key);
		}

		public boolean containsKeyAndEnabled(String key) {
			KeyValueEnableElement element = get(key);
			return element != null && element.enabled;
		}

		/** Whether the key is enabled with a non-empty value. */
		public boolean hasValue(String key) {
			String value = getEnabledValueOrNull(key);
			return value != null && !value.isEmpty();
		}

		/** The enabled settings as a new, modifiable key-value map in insertion order. */
		public Map<String, String> getEnabledKeyValueMap() {
			Map<String, String> result = new LinkedHashMap<>();
			values().stream().filter(e -> e.enabled).forEach(e -> result.put(e.key, e.value));
			return result;
		}
	}
}
