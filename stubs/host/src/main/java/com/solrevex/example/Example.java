// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

import java.io.Serializable;

import com.solrevex.example.table.DataRow;
import com.solrevex.tools.Ontology;

/** One example of an example set: its data row read through the set's attributes. */
public class Example implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataRow data;
	private final ExampleSet parent;

	public Example(DataRow data, ExampleSet parent) {
		this.data = data;
		this.parent = parent;
	}

	public Attributes getAttributes() {
		return parent.getAttributes();
	}

	/** The value as a number (the mapping index for nominal values), NaN if missing. */
	public double getValue(Attribute attribute) {
		return attribute.getValue(data);
	}

	public void setValue(Attribute attribute, double value) {
		attribute.setValue(data, value);
	}

	/** Sets a value given as text: nominal values are mapped (new ones added), others parsed; null is missing. */
	public void setValue(Attribute attribute, String value) {
		if (value == null) {
			setValue(attribute, Double.NaN);
		} else if (attribute.isNominal()) {
			setValue(attribute, attribute.getMapping().mapString(value));
		} else {
			setValue(attribute, Double.parseDouble(value));
		}
	}

	/** The value as text: "?" if missing, the nominal value, or the number (integers without fraction). */
	public String getValueAsString(Attribute attribute) {
		double value = getValue(attribute);
		if (Double.isNaN(value)) {
			return "?";
		} else if (attribute.isNominal()) {
			return attribute.getMapping().mapIndex((int) value);
		} else if (attribute.getValueType() == Ontology.INTEGER && !Double.isInfinite(value)) {
			return String.valueOf((long) value);
		}
		return String.valueOf(value);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		getAttributes().allAttributes().forEachRemaining(a -> result.append(result.length() == 0 ? "" : ", ")
				.append(a.getName()).append('=').append(getValueAsString(a)));
		return result.toString();
	}
}
