// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.util.Iterator;

/** A data row reader over an iterator of rows. */
public class ListDataRowReader implements DataRowReader {

	private final Iterator<DataRow> rows;

	public ListDataRowReader(Iterator<DataRow> rows) {
		this.rows = rows;
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public DataRow next() {
		return rows.next();
	}
}
