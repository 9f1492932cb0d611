// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table.internal;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AbstractExampleTable;
import com.solrevex.example.table.DataRow;

/** The in-memory example table; this stand-in keeps the rows as they are added. */
public class ColumnarExampleTable extends AbstractExampleTable {

	private static final long serialVersionUID = 1L;

	private final List<DataRow> rows = new ArrayList<>();

	public ColumnarExampleTable(List<Attribute> attributes) {
		super(attributes);
	}

	public void addDataRow(DataRow row) {
		rows.add(row);
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public DataRow getDataRow(int index) {
		return rows.get(index);
	}
}
