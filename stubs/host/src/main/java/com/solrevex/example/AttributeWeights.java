// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.AbstractIOObject;

/** A weight per attribute name. */
public class AttributeWeights extends AbstractIOObject {

	private static final long serialVersionUID = 1L;

	private final Map<String, Double> weights = new LinkedHashMap<>();

	public void setWeight(String attributeName, double weight) {
		weights.put(attributeName, weight);
	}

	/** The weight of an attribute, NaN if it has none. */
	public double getWeight(String attributeName) {
		Double weight = weights.get(attributeName);
		return weight == null ? Double.NaN : weight;
	}

	@Override
	public String getName() {
		return "AttributeWeights";
	}

	@Override
	public String toString() {
		return "AttributeWeights " + weights;
	}
}
