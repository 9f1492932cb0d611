// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

/** A value of text. */
public abstract class ValueString extends Value {

	public ValueString(String key, String description) {
		super(key, description);
	}

	public abstract String getStringValue();

	@Override
	public Object getValue() {
		return getStringValue();
	}
}
