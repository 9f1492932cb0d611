// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.set.SimpleExampleSet;

/** Base of the example tables: the attribute columns and the example sets made of them. */
public abstract class AbstractExampleTable implements ExampleTable {

	private static final long serialVersionUID = 1L;

	private final List<Attribute> attributes = new ArrayList<>();

	/** A table with these attributes as columns 0..n-1. */
	protected AbstractExampleTable(List<Attribute> columns) {
		columns.forEach(this::addAttribute);
	}

	@Override
	public Attribute[] getAttributes() {
		return attributes.toArray(new Attribute[0]);
	}

	@Override
	public int getAttributeCount() {
		return attributes.size();
	}

	@Override
	public int addAttribute(Attribute attribute) {
		attributes.add(attribute);
		if (attribute != null) {
			attribute.setTableIndex(attributes.size() - 1);
		}
		return attributes.size() - 1;
	}

	@Override
	public ExampleSet createExampleSet() {
		return createExampleSet(Collections.emptyMap());
	}

	@Override
	public ExampleSet createExampleSet(Map<Attribute, String> specialAttributes) {
		Attributes setAttributes = new SimpleAttributes();
		for (Attribute attribute : attributes) {
			if (attribute != null) {
				AttributeRole role = new AttributeRole(attribute);
				role.setSpecial(specialAttributes == null ? null : specialAttributes.get(attribute));
				setAttributes.add(role);
			}
		}
		return new SimpleExampleSet(this, setAttributes);
	}

	@Override
	public DataRowReader getDataRowReader() {
		return new DataRowReader() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < size();
			}

			@Override
			public DataRow next() {
				return getDataRow(next++);
			}
		};
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (" + size() + " rows, " + attributes.size() + " columns)";
	}
}
