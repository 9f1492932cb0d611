// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.preprocessing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.internal.ColumnarExampleTable;

/** Copies example sets into a new in-memory table. */
public class MaterializeDataInMemory {

	private MaterializeDataInMemory() {
	}

	/**
	 * A new example set holding the examples' values in a table of its own, with copies of the attributes (sharing
	 * their mappings) in the order of the set and with their roles; annotations are copied. This stand-in has one
	 * row type, so the type is not used.
	 */
	public static ExampleSet materializeExampleSet(ExampleSet exampleSet, int dataRowType) {
		List<Attribute> sources = new ArrayList<>();
		List<Attribute> copies = new ArrayList<>();
		Map<Attribute, String> roles = new HashMap<>();
		for (Iterator<AttributeRole> it = exampleSet.getAttributes().allAttributeRoles(); it.hasNext();) {
			AttributeRole role = it.next();
			Attribute copy = (Attribute) role.getAttribute().clone();
			sources.add(role.getAttribute());
			copies.add(copy);
			roles.put(copy, role.getSpecialName());
		}
		ColumnarExampleTable table = new ColumnarExampleTable(copies);
		for (Example example : exampleSet) {
			double[] data = new double[sources.size()];
			for (int i = 0; i < data.length; i++) {
				data[i] = example.getValue(sources.get(i));
			}
			table.addDataRow(new DoubleArrayDataRow(data));
		}
		ExampleSet result = table.createExampleSet(roles);
		result.getAnnotations().addAll(exampleSet.getAnnotations());
		return result;
	}
}
