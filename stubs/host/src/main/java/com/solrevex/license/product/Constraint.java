// Stand-in for the host application: a limit a licence sets, with the value that holds without a paid licence.
package com.solrevex.license.product;

public final class Constraint {

	private final String key;
	private final String freeValue;

	public Constraint(String key, String freeValue) {
		this.key = key;
		this.freeValue = freeValue;
	}

	public String getKey() {
		return key;
	}

	public String getFreeValue() {
		return freeValue;
	}

	@Override
	public String toString() {
		return key;
	}
}
