// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.AttributeTypeException;

/** A nominal mapping of any number of values. */
public class PolynominalMapping implements NominalMapping {

	private static final long serialVersionUID = 1L;

	private ArrayList<String> values = new ArrayList<>();
	private HashMap<String, Integer> indices = new HashMap<>();

	public PolynominalMapping() {
	}

	/** A mapping of the given index to value pairs. */
	public PolynominalMapping(Map<Integer, String> map) {
		map.forEach((index, value) -> setMapping(value, index));
	}

	@Override
	public int getIndex(String value) {
		Integer index = indices.get(value);
		return index == null ? -1 : index;
	}

	@Override
	public int mapString(String value) {
		if (value == null) {
			return -1;
		}
		int index = getIndex(value);
		if (index < 0) {
			index = values.size();
			setMapping(value, index);
		}
		return index;
	}

	@Override
	public String mapIndex(int index) {
		if (index < 0 || index >= values.size() || values.get(index) == null) {
			throw new AttributeTypeException("Cannot map index of nominal attribute to nominal value: index " + index
					+ " is out of bounds");
		}
		return values.get(index);
	}

	@Override
	public void setMapping(String value, int index) {
		while (values.size() <= index) {
			values.add(null);
		}
		String old = values.set(index, value);
		if (old != null) {
			indices.remove(old);
		}
		indices.put(value, index);
	}

	@Override
	public String getNegativeString() {
		return values.size() > BinominalMapping.NEGATIVE_INDEX ? values.get(BinominalMapping.NEGATIVE_INDEX) : null;
	}

	@Override
	public String getPositiveString() {
		return values.size() > BinominalMapping.POSITIVE_INDEX ? values.get(BinominalMapping.POSITIVE_INDEX) : null;
	}

	@Override
	public List<String> getValues() {
		return new ArrayList<>(values);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public PolynominalMapping clone() {
		PolynominalMapping clone = new PolynominalMapping();
		clone.values = new ArrayList<>(values);
		clone.indices = new HashMap<>(indices);
		return clone;
	}

	/** Equal to a polynominal mapping of the same values at the same indices. */
	@Override
	public boolean equals(Object other) {
		return other instanceof PolynominalMapping && values.equals(((PolynominalMapping) other).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
