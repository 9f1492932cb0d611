// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

import java.io.Serializable;

import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.NominalMapping;

/** A column: name, value type (an Ontology value type), its index in the example table and, if nominal, its mapping. */
public interface Attribute extends Serializable, Cloneable {

	String getName();

	void setName(String name);

	int getValueType();

	int getBlockType();

	/** The column of this attribute in its example table, -1 if not in a table. */
	int getTableIndex();

	void setTableIndex(int index);

	/** The value of this attribute in a row, NaN if missing. */
	double getValue(DataRow row);

	void setValue(DataRow row, double value);

	/** The mapping of nominal values to indices; numerical attributes have none. */
	NominalMapping getMapping();

	void setMapping(NominalMapping mapping);

	boolean isNominal();

	boolean isNumerical();

	boolean isDateTime();

	Object clone();
}
