// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import com.solrevex.example.Attribute;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.math.container.Range;

/** What is known of an attribute: name, role, value type, values or range, missing values. */
public class AttributeMetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String role;
	private int type;
	private MDInteger numberOfMissingValues = new MDInteger(0);
	private Set<String> valueSet = new TreeSet<>();
	private SetRelation valueSetRelation = SetRelation.UNKNOWN;
	private Range valueRange;
	private SetRelation valueRangeRelation = SetRelation.UNKNOWN;

	public AttributeMetaData(String name, int type) {
		this(name, type, null);
	}

	public AttributeMetaData(String name, int type, String role) {
		this.name = name;
		this.type = type;
		this.role = role;
	}

	public AttributeMetaData(Attribute attribute) {
		this(attribute.getName(), attribute.getValueType());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setRegular() {
		this.role = null;
	}

	public boolean isSpecial() {
		return role != null;
	}

	public int getValueType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValueTypeName() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(type);
	}

	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NOMINAL);
	}

	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NUMERICAL);
	}

	public boolean isBinominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.BINOMINAL);
	}

	public MDInteger getNumberOfMissingValues() {
		return numberOfMissingValues;
	}

	public void setNumberOfMissingValues(MDInteger numberOfMissingValues) {
		this.numberOfMissingValues = numberOfMissingValues;
	}

	public Set<String> getValueSet() {
		return valueSet;
	}

	public void setValueSet(Set<String> valueSet, SetRelation relation) {
		this.valueSet = new TreeSet<>(valueSet);
		this.valueSetRelation = relation;
	}

	public SetRelation getValueSetRelation() {
		return valueSetRelation;
	}

	public void setValueSetRelation(SetRelation relation) {
		this.valueSetRelation = relation;
	}

	public Range getValueRange() {
		return valueRange;
	}

	public SetRelation getValueRangeRelation() {
		return valueRangeRelation;
	}

	public void setValueRange(Range range, SetRelation relation) {
		this.valueRange = range;
		this.valueRangeRelation = relation;
	}

	public AttributeMetaData copy() {
		return clone();
	}

	@Override
	public AttributeMetaData clone() {
		try {
			AttributeMetaData clone = (AttributeMetaData) super.clone();
			clone.valueSet = new TreeSet<>(valueSet);
			clone.numberOfMissingValues = numberOfMissingValues.copy();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return (role == null ? "" : "<" + role + "> ") + name + " (" + getValueTypeName() + ")";
	}
}
