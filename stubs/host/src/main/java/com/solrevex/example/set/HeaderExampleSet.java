// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.set;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.table.internal.ColumnarExampleTable;

/** The attributes and roles of an example set without its examples (e.g. the training header of a model). */
public class HeaderExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final Attributes attributes;
	private final ExampleTable table;

	public HeaderExampleSet(ExampleSet exampleSet) {
		this.attributes = (Attributes) exampleSet.getAttributes().clone();
		List<Attribute> columns = new ArrayList<>();
		attributes.allAttributes().forEachRemaining(columns::add);
		this.table = new ColumnarExampleTable(columns);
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
