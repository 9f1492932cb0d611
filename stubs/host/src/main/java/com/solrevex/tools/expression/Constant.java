// Stand-in for the host application: a named constant of expressions.
package com.solrevex.tools.expression;

public class Constant {

	private final String name;
	private final Object value;
	private final String description;

	public Constant(String name, Object value, String description) {
		this.name = name;
		this.value = value;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
