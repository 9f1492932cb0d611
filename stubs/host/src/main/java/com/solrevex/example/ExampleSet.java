// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.ResultObject;

/** A table of examples (rows) over attributes (columns), a view on an example table. */
public interface ExampleSet extends ResultObject, Iterable<Example> {

	Attributes getAttributes();

	ExampleTable getExampleTable();

	/** Number of examples. */
	int size();

	/** Recomputes the statistics of all attributes after the data changed. */
	void recalculateAllAttributeStatistics();
}
