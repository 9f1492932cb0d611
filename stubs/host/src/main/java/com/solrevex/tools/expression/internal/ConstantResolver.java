// Stand-in for the host application: offers the constants of a module as expression inputs.
package com.solrevex.tools.expression.internal;

import com.solrevex.tools.expression.Constant;
import com.solrevex.tools.expression.FunctionInput;

import java.util.ArrayList;
import java.util.List;

public class ConstantResolver {

	private final String source;
	private final List<Constant> constants;

	public ConstantResolver(String source, List<Constant> constants) {
		this.source = source;
		this.constants = new ArrayList<>(constants);
	}

	public List<FunctionInput> getAllVariables() {
		List<FunctionInput> inputs = new ArrayList<>();
		for (Constant constant : constants) {
			inputs.add(new FunctionInput(FunctionInput.Category.CONSTANT, source, constant.getName()));
		}
		return inputs;
	}
}
