// Stand-in for the host application: an expression parser, given by what it knows (its context).
package com.solrevex.tools.expression;

public class ExpressionParser {

	private final ExpressionContext context;

	public ExpressionParser(ExpressionContext context) {
		this.context = context;
	}

	public ExpressionContext getExpressionContext() {
		return context;
	}
}
