// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

import com.solrevex.tools.XMLException;

/** A parameter type made of several sub types; its value joins theirs with '.'. */
public class CombinedParameterType extends ParameterType {

	private static final long serialVersionUID = 1L;

	private final List<ParameterType> types;

	public CombinedParameterType(String key, String description, ParameterType... types) {
		super(key, description);
		this.types = Arrays.asList(types);
	}

	public CombinedParameterType(Element element) throws XMLException {
		super(element);
		this.types = List.of();
	}

	public List<ParameterType> getTypes() {
		return types;
	}

	@Override
	public Object getDefaultValue() {
		StringBuilder b = new StringBuilder();
		for (ParameterType t : types) {
			if (b.length() > 0) {
				b.append('.');
			}
			b.append(t.getDefaultValueAsString());
		}
		return types.isEmpty() ? null : b.toString();
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
	}

	@Override
	public String getRange() {
		return "combination";
	}

	@Override
	public boolean isNumerical() {
		return false;
	}
}
