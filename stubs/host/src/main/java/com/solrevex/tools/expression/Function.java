// Stand-in for the host application: a function of expressions.
package com.solrevex.tools.expression;

public interface Function {

	String getFunctionName();

	FunctionDescription getFunctionDescription();
}
