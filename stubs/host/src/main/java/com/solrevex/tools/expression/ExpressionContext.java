// Stand-in for the host application: the inputs and functions an expression parser knows.
package com.solrevex.tools.expression;

import java.util.ArrayList;
import java.util.List;

public class ExpressionContext {

	private final List<FunctionInput> functionInputs;
	private final List<FunctionDescription> functionDescriptions;

	public ExpressionContext(List<FunctionInput> functionInputs, List<FunctionDescription> functionDescriptions) {
		this.functionInputs = new ArrayList<>(functionInputs);
		this.functionDescriptions = new ArrayList<>(functionDescriptions);
	}

	/** A new list the caller may change. */
	public List<FunctionInput> getFunctionInputs() {
		return new ArrayList<>(functionInputs);
	}

	/** A new list the caller may change. */
	public List<FunctionDescription> getFunctionDescriptions() {
		return new ArrayList<>(functionDescriptions);
	}
}
