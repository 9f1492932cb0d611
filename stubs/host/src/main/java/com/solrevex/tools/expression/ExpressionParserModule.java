// Stand-in for the host application: a set of constants and functions an expression parser offers.
package com.solrevex.tools.expression;

import java.util.List;

public interface ExpressionParserModule {

	String getKey();

	List<Constant> getConstants();

	List<Function> getFunctions();
}
