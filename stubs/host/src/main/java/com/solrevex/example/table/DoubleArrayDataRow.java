// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.util.Arrays;

/** A data row backed by an array of doubles; it grows when a value is set beyond its end. */
public class DoubleArrayDataRow extends DataRow {

	private static final long serialVersionUID = 1L;

	private double[] data;

	public DoubleArrayDataRow(double[] data) {
		this.data = data;
	}

	@Override
	protected double get(int index) {
		return index >= 0 && index < data.length ? data[index] : Double.NaN;
	}

	@Override
	protected void set(int index, double value) {
		if (index >= data.length) {
			int oldLength = data.length;
			data = Arrays.copyOf(data, index + 1);
			Arrays.fill(data, oldLength, data.length, Double.NaN);
		}
		data[index] = value;
	}

	@Override
	public int getType() {
		return DataRowFactory.TYPE_DOUBLE_ARRAY;
	}

	@Override
	public String toString() {
		return Arrays.toString(data);
	}
}
