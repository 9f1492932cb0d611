// Stand-in for the host application: the module with the value type constants (and eval) of expressions.
package com.solrevex.tools.expression.internal.function.eval;

import com.solrevex.tools.expression.Constant;
import com.solrevex.tools.expression.ExpressionParserModule;
import com.solrevex.tools.expression.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum TypeConstants implements ExpressionParserModule {

	INSTANCE;

	private static final String[] TYPES = { "nominal", "binominal", "polynominal", "text", "numeric", "integer", "real", "date_time",
			"date", "time" };

	@Override
	public String getKey() {
		return "core.type_constants";
	}

	@Override
	public List<Constant> getConstants() {
		List<Constant> constants = new ArrayList<>();
		for (String type : TYPES) {
			constants.add(new Constant("TYPE_" + type.toUpperCase(), type, "The value type " + type));
		}
		return constants;
	}

	@Override
	public List<Function> getFunctions() {
		return Collections.singletonList(new Evaluation());
	}
}
