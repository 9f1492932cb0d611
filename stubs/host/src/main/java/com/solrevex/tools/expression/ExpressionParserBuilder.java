// Stand-in for the host application: builds an expression parser from modules. The host's standard module
// (the type constants and eval) is always included.
package com.solrevex.tools.expression;

import com.solrevex.tools.expression.internal.ConstantResolver;
import com.solrevex.tools.expression.internal.function.eval.TypeConstants;

import java.util.ArrayList;
import java.util.List;

public class ExpressionParserBuilder {

	private final List<ExpressionParserModule> modules = new ArrayList<>();

	public ExpressionParserBuilder() {
		modules.add(TypeConstants.INSTANCE);
	}

	public ExpressionParserBuilder withModules(List<? extends ExpressionParserModule> moreModules) {
		modules.addAll(moreModules);
		return this;
	}

	public ExpressionParser build() {
		List<FunctionInput> inputs = new ArrayList<>();
		List<FunctionDescription> functions = new ArrayList<>();
		for (ExpressionParserModule module : modules) {
			inputs.addAll(new ConstantResolver(module.getKey(), module.getConstants()).getAllVariables());
			for (Function function : module.getFunctions()) {
				functions.add(function.getFunctionDescription());
			}
		}
		return new ExpressionParser(new ExpressionContext(inputs, functions));
	}
}
