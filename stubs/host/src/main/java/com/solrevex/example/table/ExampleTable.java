// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.io.Serializable;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

/** The data under example sets: attributes (by table index) and rows. */
public interface ExampleTable extends Serializable {

	/** Number of rows. */
	int size();

	DataRow getDataRow(int index);

	DataRowReader getDataRowReader();

	/** The attributes, position = table index (null where a column was removed). */
	Attribute[] getAttributes();

	int getAttributeCount();

	/** Adds a column for the attribute and gives the attribute its table index, which is returned. */
	int addAttribute(Attribute attribute);

	/** An example set of all attributes of this table, all regular. */
	ExampleSet createExampleSet();

	/** An example set of all attributes of this table with the given special roles (null = regular). */
	ExampleSet createExampleSet(Map<Attribute, String> specialAttributes);
}
