// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.visualization.dependencies;

import java.util.Arrays;

import com.solrevex.operator.AbstractIOObject;

/** A named square matrix of numbers over the same row and column names; a symmetrical one mirrors each set value. */
public class NumericalMatrix extends AbstractIOObject {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object[] columnNames;
	private final boolean symmetrical;
	private final double[][] values;

	/** A matrix with all values missing. */
	public NumericalMatrix(String name, Object[] columnNames, boolean symmetrical) {
		this.name = name;
		this.columnNames = columnNames.clone();
		this.symmetrical = symmetrical;
		this.values = new double[columnNames.length][columnNames.length];
		for (double[] row : values) {
			Arrays.fill(row, Double.NaN);
		}
	}

	public int getNumberOfRows() {
		return values.length;
	}

	public double getValue(int row, int column) {
		return values[row][column];
	}

	public void setValue(int row, int column, double value) {
		values[row][column] = value;
		if (symmetrical) {
			values[column][row] = value;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " " + Arrays.toString(columnNames) + " " + Arrays.deepToString(values);
	}
}
