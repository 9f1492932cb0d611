// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.tools.Ontology;

/** Creates the attribute class fitting a value type. */
public class AttributeFactory {

	/** The block type of attributes created without one (a single value per attribute). */
	private static final int SINGLE_VALUE = 1;

	private AttributeFactory() {
	}

	public static Attribute createAttribute(String name, int valueType) {
		return createAttribute(name, valueType, SINGLE_VALUE);
	}

	public static Attribute createAttribute(String name, int valueType, int blockType) {
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.BINOMINAL)) {
			return new BinominalAttribute(name, valueType, blockType);
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL)) {
			return new PolynominalAttribute(name, valueType, blockType);
		} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
			return new DateAttribute(name, valueType, blockType);
		} else if (valueType >= 0 && valueType < Ontology.VALUE_TYPE_NAMES.length) {
			return new NumericalAttribute(name, valueType, blockType);
		}
		throw new IllegalArgumentException("Unknown value type " + valueType + " of attribute " + name);
	}
}
