// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowReader;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.internal.ColumnarExampleTable;

/**
 * Builds an in-memory example set. The set gets copies of the given attributes (sharing their mappings) as table
 * columns 0..n-1, so row value i belongs to attribute i; the caller's attributes keep their table indices. Roles
 * and lookups by the caller's attributes still work, as copies equal their originals.
 */
public class ExampleSetBuilder {

	private final List<Attribute> attributes = new ArrayList<>();
	private final List<DataRow> rows = new ArrayList<>();
	private final Map<Attribute, String> roles = new HashMap<>();
	private DataRowReader reader;

	ExampleSetBuilder(List<Attribute> attributes) {
		for (Attribute attribute : attributes) {
			this.attributes.add((Attribute) attribute.clone());
		}
	}

	/** Adds a row, value i for attribute i. */
	public ExampleSetBuilder addRow(double[] row) {
		rows.add(new DoubleArrayDataRow(row.clone()));
		return this;
	}

	public ExampleSetBuilder addDataRow(DataRow row) {
		rows.add(row);
		return this;
	}

	/** Rows read (after those added) when the set is built. */
	public ExampleSetBuilder withDataRowReader(DataRowReader reader) {
		this.reader = reader;
		return this;
	}

	/** The special role of attributes (null = regular). */
	public ExampleSetBuilder withRoles(Map<Attribute, String> roles) {
		this.roles.putAll(roles);
		return this;
	}

	public ExampleSet build() {
		ColumnarExampleTable table = new ColumnarExampleTable(attributes);
		rows.forEach(table::addDataRow);
		if (reader != null) {
			reader.forEachRemaining(table::addDataRow);
		}
		return table.createExampleSet(roles);
	}
}
