// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.util.Objects;

import com.solrevex.example.Attribute;
import com.solrevex.tools.Ontology;

/**
 * Base of the attributes: name, value and block type, table index. Two attributes are equal when name and value
 * type are (attributes travel between JVMs, e.g. in Spark partitions, and are compared there); the hash code only
 * uses the value type, as names change while attributes are keys of maps.
 */
public abstract class AbstractAttribute implements Attribute {

	private static final long serialVersionUID = 1L;

	private String name;
	private final int valueType;
	private final int blockType;
	private int tableIndex = -1;

	protected AbstractAttribute(String name, int valueType, int blockType) {
		this.name = name;
		this.valueType = valueType;
		this.blockType = blockType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int getValueType() {
		return valueType;
	}

	@Override
	public int getBlockType() {
		return blockType;
	}

	@Override
	public int getTableIndex() {
		return tableIndex;
	}

	@Override
	public void setTableIndex(int index) {
		this.tableIndex = index;
	}

	@Override
	public double getValue(DataRow row) {
		return row.get(tableIndex);
	}

	@Override
	public void setValue(DataRow row, double value) {
		row.set(tableIndex, value);
	}

	@Override
	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	@Override
	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL);
	}

	@Override
	public boolean isDateTime() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME);
	}

	/** A copy sharing the mapping. */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Attribute)) {
			return false;
		}
		Attribute other = (Attribute) o;
		return valueType == other.getValueType() && Objects.equals(name, other.getName());
	}

	@Override
	public int hashCode() {
		return valueType;
	}

	@Override
	public String toString() {
		return name + " (" + Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(valueType) + ")";
	}
}
