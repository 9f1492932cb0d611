// Stand-in for the host application: the expression function eval (evaluates an expression given as text).
package com.solrevex.tools.expression.internal.function.eval;

import com.solrevex.tools.expression.Function;
import com.solrevex.tools.expression.FunctionDescription;

public class Evaluation implements Function {

	@Override
	public String getFunctionName() {
		return "eval";
	}

	@Override
	public FunctionDescription getFunctionDescription() {
		return new FunctionDescription("eval", "process", "Evaluates the expression given as text", 1);
	}
}
