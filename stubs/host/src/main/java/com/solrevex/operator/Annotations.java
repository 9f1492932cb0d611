// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.LinkedHashMap;

/** Key/value annotations of an IOObject. */
public class Annotations extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public void setAnnotation(String key, String value) {
		put(key, value);
	}

	public String getAnnotation(String key) {
		return get(key);
	}

	public void addAll(Annotations other) {
		if (other != null) {
			putAll(other);
		}
	}
}
