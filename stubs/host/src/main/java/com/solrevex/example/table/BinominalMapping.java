// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solrevex.example.AttributeTypeException;

/** A nominal mapping of at most two values: the negative one at index 0, the positive one at index 1. */
public class BinominalMapping implements NominalMapping {

	private static final long serialVersionUID = 1L;

	public static final int NEGATIVE_INDEX = 0;
	public static final int POSITIVE_INDEX = 1;

	private String[] values = new String[2];

	@Override
	public int getIndex(String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int mapString(String value) {
		if (value == null) {
			return -1;
		}
		int index = getIndex(value);
		if (index >= 0) {
			return index;
		}
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				values[i] = value;
				return i;
			}
		}
		throw new AttributeTypeException("Cannot map another value to a binominal attribute: " + value + " (values "
				+ values[0] + ", " + values[1] + ")");
	}

	@Override
	public String mapIndex(int index) {
		if (index < 0 || index >= values.length || values[index] == null) {
			throw new AttributeTypeException("Cannot map index of binominal attribute to nominal value: index " + index
					+ " is out of bounds");
		}
		return values[index];
	}

	@Override
	public void setMapping(String value, int index) {
		if (index < 0 || index >= values.length) {
			throw new AttributeTypeException("A binominal mapping has only the indices 0 and 1, not " + index);
		}
		values[index] = value;
	}

	@Override
	public String getNegativeString() {
		return values[NEGATIVE_INDEX];
	}

	@Override
	public String getPositiveString() {
		return values[POSITIVE_INDEX];
	}

	@Override
	public List<String> getValues() {
		return new ArrayList<>(Arrays.asList(values).subList(0, size()));
	}

	@Override
	public int size() {
		return values[1] != null ? 2 : values[0] != null ? 1 : 0;
	}

	@Override
	public BinominalMapping clone() {
		BinominalMapping clone = new BinominalMapping();
		clone.values = values.clone();
		return clone;
	}

	/** Equal to a binominal mapping of the same values at the same indices. */
	@Override
	public boolean equals(Object other) {
		return other instanceof BinominalMapping && Arrays.equals(values, ((BinominalMapping) other).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return getValues().toString();
	}
}
