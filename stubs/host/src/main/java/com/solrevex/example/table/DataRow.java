// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.io.Serializable;

import com.solrevex.example.Attribute;

/** One row of an example table: a number per table index (nominal values as mapping indices, NaN if missing). */
public abstract class DataRow implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The value at a table index, NaN if the row has none there. */
	protected abstract double get(int index);

	protected abstract void set(int index, double value);

	/** The kind of row, one of the DataRowFactory types. */
	public abstract int getType();

	public double get(Attribute attribute) {
		return attribute.getValue(this);
	}

	public void set(Attribute attribute, double value) {
		attribute.setValue(this, value);
	}
}
