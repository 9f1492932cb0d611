// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.belt.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solrevex.belt.column.ColumnType;

/** An immutable table of labelled, typed columns (this stand-in holds text columns). */
public final class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int height;
	private final List<String> labels;
	private final List<ColumnType<?>> types;
	private final List<Object[]> columns;

	Table(int height, List<String> labels, List<ColumnType<?>> types, List<Object[]> columns) {
		this.height = height;
		this.labels = new ArrayList<>(labels);
		this.types = new ArrayList<>(types);
		this.columns = new ArrayList<>(columns);
	}

	/** Number of rows. */
	public int height() {
		return height;
	}

	/** Number of columns. */
	public int width() {
		return labels.size();
	}

	public List<String> labels() {
		return Collections.unmodifiableList(labels);
	}

	public ColumnType<?> type(int column) {
		return types.get(column);
	}

	public Object get(int row, int column) {
		return columns.get(column)[row];
	}

	@Override
	public String toString() {
		return "Table (" + height + "x" + width() + ") " + labels;
	}
}
