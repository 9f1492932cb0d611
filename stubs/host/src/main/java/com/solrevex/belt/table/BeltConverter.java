// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.belt.table;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.internal.ColumnarExampleTable;
import com.solrevex.tools.Ontology;

/** Converts tables to example sets. */
public final class BeltConverter {

	private BeltConverter() {
	}

	/** A new in-memory example set with the table's data; text columns become polynominal attributes. */
	public static ExampleSet convertSequentially(IOTable ioTable) {
		Table table = ioTable.getTable();
		List<Attribute> attributes = new ArrayList<>();
		for (String label : table.labels()) {
			attributes.add(AttributeFactory.createAttribute(label, Ontology.POLYNOMINAL));
		}
		ColumnarExampleTable exampleTable = new ColumnarExampleTable(attributes);
		for (int row = 0; row < table.height(); row++) {
			double[] data = new double[attributes.size()];
			for (int column = 0; column < data.length; column++) {
				Object value = table.get(row, column);
				data[column] = value == null ? Double.NaN : attributes.get(column).getMapping().mapString(value.toString());
			}
			exampleTable.addDataRow(new DoubleArrayDataRow(data));
		}
		ExampleSet exampleSet = exampleTable.createExampleSet();
		exampleSet.getAnnotations().addAll(ioTable.getAnnotations());
		return exampleSet;
	}
}
