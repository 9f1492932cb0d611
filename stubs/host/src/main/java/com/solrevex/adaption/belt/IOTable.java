// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.Table;
import com.solrevex.operator.AbstractIOObject;

/** A table passed between operators. */
public class IOTable extends AbstractIOObject {

	private static final long serialVersionUID = 1L;

	private final Table table;

	public IOTable(Table table) {
		this.table = table;
	}

	public Table getTable() {
		return table;
	}

	@Override
	public String getName() {
		return "Data Table";
	}

	@Override
	public String toString() {
		return "IOTable " + table;
	}
}
