// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.set;

import com.solrevex.example.Attributes;
import com.solrevex.example.table.ExampleTable;

/** An example set of all rows of a table, through the given attributes. */
public class SimpleExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleTable table;
	private final Attributes attributes;

	public SimpleExampleSet(ExampleTable table, Attributes attributes) {
		this.table = table;
		this.attributes = attributes;
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public ExampleTable getExampleTable() {
		return table;
	}
}
