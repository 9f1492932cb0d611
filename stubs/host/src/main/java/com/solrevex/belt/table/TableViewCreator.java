// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.belt.table;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.example.ExampleSet;

import java.io.Serializable;

/** Makes example set views of tables. Serializable: the Spark loop job ships it to the executors. */
public final class TableViewCreator implements Serializable {

	public static final TableViewCreator INSTANCE = new TableViewCreator();

	private TableViewCreator() {
	}

	/**
	 * An example set of the table's data that can be written to; this stand-in copies the data, so writes never
	 * reach the table (with or without the unused-view flag).
	 */
	public ExampleSet convertOnWriteView(IOTable table, boolean throwIfUnused) {
		return BeltConverter.convertSequentially(table);
	}
}
