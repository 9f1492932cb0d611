// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

/** A value an operator exposes while running (for logging). */
public abstract class Value {

	private final String key;
	private final String description;

	public Value(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public abstract Object getValue();
}
