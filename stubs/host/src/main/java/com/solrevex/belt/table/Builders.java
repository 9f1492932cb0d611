// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.belt.table;

/** Entry to building tables. */
public final class Builders {

	private Builders() {
	}

	public static TableBuilder newTableBuilder(int height) {
		return new TableBuilder(height);
	}
}
