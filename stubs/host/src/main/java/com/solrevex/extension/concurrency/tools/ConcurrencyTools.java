// Stand-in for the host application: helpers for running copies of an operator side by side.
package com.solrevex.extension.concurrency.tools;

import com.solrevex.operator.Operator;

public final class ConcurrencyTools {

	private ConcurrencyTools() {}

	/** A copy of the operator (with its subprocesses and parameter values) for one parallel task. */
	@SuppressWarnings("unchecked")
	public static <T extends Operator> T clone(T operator) {
		return (T) operator.cloneOperator(operator.getName(), true);
	}
}
