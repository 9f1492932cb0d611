// Stand-in for the host application: something an expression can refer to (a constant, an attribute, a
// macro). Equal when category, source and name are equal.
package com.solrevex.tools.expression;

import java.util.Objects;

public class FunctionInput {

	public enum Category {
		CONSTANT, DYNAMIC, SCOPE
	}

	private final Category category;
	private final String source;
	private final String name;

	public FunctionInput(Category category, String source, String name) {
		this.category = category;
		this.source = source;
		this.name = name;
	}

	public Category getCategory() {
		return category;
	}

	public String getSource() {
		return source;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FunctionInput)) {
			return false;
		}
		FunctionInput other = (FunctionInput) o;
		return category == other.category && Objects.equals(source, other.source) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(category, source, name);
	}

	@Override
	public String toString() {
		return name;
	}
}
