// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.util.Arrays;

import com.solrevex.example.Attribute;

/** Creates data rows, also from text values. This stand-in backs every row type with an array of doubles, so the type is not kept. */
public class DataRowFactory {

	public static final int TYPE_DOUBLE_ARRAY = 0;

	private final char decimalPointCharacter;

	public DataRowFactory(int type, char decimalPointCharacter) {
		this.decimalPointCharacter = decimalPointCharacter;
	}

	/** A row of the given size with all values missing. */
	public DataRow create(int size) {
		double[] data = new double[size];
		Arrays.fill(data, Double.NaN);
		return new DoubleArrayDataRow(data);
	}

	/**
	 * A row from text values, value i for attribute i: nominal values are mapped (adding new ones to the mapping),
	 * other values parsed as numbers; null, empty and "?" are missing.
	 */
	public DataRow create(String[] strings, Attribute[] attributes) {
		double[] data = new double[attributes.length];
		for (int i = 0; i < attributes.length; i++) {
			String value = i < strings.length ? strings[i] : null;
			if (value == null || value.isEmpty() || "?".equals(value)) {
				data[i] = Double.NaN;
			} else if (attributes[i].isNominal()) {
				data[i] = attributes[i].getMapping().mapString(value);
			} else {
				data[i] = Double.parseDouble(value.trim().replace(decimalPointCharacter, '.'));
			}
		}
		return new DoubleArrayDataRow(data);
	}
}
