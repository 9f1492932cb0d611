// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.belt.table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Context;

/** Builds a table of a fixed height column by column. */
public final class TableBuilder {

	private final int height;
	private final List<String> labels = new ArrayList<>();
	private final List<ColumnType<?>> types = new ArrayList<>();
	private final List<Object[]> columns = new ArrayList<>();

	TableBuilder(int height) {
		this.height = height;
	}

	/** Adds a text column whose value in row i is filler.apply(i). */
	public TableBuilder addText(String label, IntFunction<String> filler) {
		if (labels.contains(label)) {
			throw new IllegalArgumentException("Duplicate column label: " + label);
		}
		String[] values = new String[height];
		for (int i = 0; i < height; i++) {
			values[i] = filler.apply(i);
		}
		labels.add(label);
		types.add(ColumnType.TEXT);
		columns.add(values);
		return this;
	}

	public Table build(Context context) {
		return new Table(height, labels, types, columns);
	}
}
