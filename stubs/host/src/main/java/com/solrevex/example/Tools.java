// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

/** Checks on and helpers for example sets. */
public class Tools {

	private Tools() {
	}

	/** Whether a regular attribute is of the value type or below it. */
	public static boolean containsValueType(ExampleSet exampleSet, int valueType) {
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), valueType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a new column to the example set's table and to its attributes with the special role of the same name;
	 * its values are missing until set.
	 */
	public static Attribute createSpecialAttribute(ExampleSet exampleSet, String name, int valueType) {
		Attribute attribute = AttributeFactory.createAttribute(name, valueType);
		exampleSet.getExampleTable().addAttribute(attribute);
		exampleSet.getAttributes().setSpecialAttribute(attribute, name);
		return attribute;
	}

	/** Fails unless the example set has a label. */
	public static void isLabelled(ExampleSet exampleSet) throws UserError {
		if (exampleSet.getAttributes().getLabel() == null) {
			throw new UserError(null, "example_set.no_label");
		}
	}

	/** Fails if the example set has no examples. */
	public static void isNonEmpty(ExampleSet exampleSet) throws UserError {
		if (exampleSet.size() == 0) {
			throw new UserError(null, "example_set.empty");
		}
	}
}
