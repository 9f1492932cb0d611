// Stand-in for the host application: what an expression function is called, does and takes. Equal when
// name and group are equal.
package com.solrevex.tools.expression;

import java.util.Objects;

public class FunctionDescription {

	private final String functionName;
	private final String group;
	private final String description;
	private final int numberOfArguments;

	public FunctionDescription(String functionName, String group, String description, int numberOfArguments) {
		this.functionName = functionName;
		this.group = group;
		this.description = description;
		this.numberOfArguments = numberOfArguments;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getGroup() {
		return group;
	}

	public String getDescription() {
		return description;
	}

	public int getNumberOfArguments() {
		return numberOfArguments;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FunctionDescription && functionName.equals(((FunctionDescription) o).functionName)
				&& Objects.equals(group, ((FunctionDescription) o).group);
	}

	@Override
	public int hashCode() {
		return Objects.hash(functionName, group);
	}

	@Override
	public String toString() {
		return functionName;
	}
}
