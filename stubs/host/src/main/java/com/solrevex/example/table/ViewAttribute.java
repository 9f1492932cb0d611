// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

/** An attribute reading its values and mapping through another attribute, under its own name. */
public class ViewAttribute extends AbstractAttribute {

	private static final long serialVersionUID = 1L;

	private final Attribute parent;

	public ViewAttribute(Attribute parent, String name) {
		super(name, parent.getValueType(), parent.getBlockType());
		this.parent = parent;
	}

	@Override
	public double getValue(DataRow row) {
		return parent.getValue(row);
	}

	@Override
	public void setValue(DataRow row, double value) {
		parent.setValue(row, value);
	}

	@Override
	public int getTableIndex() {
		return parent.getTableIndex();
	}

	@Override
	public NominalMapping getMapping() {
		return parent.getMapping();
	}

	@Override
	public void setMapping(NominalMapping mapping) {
		parent.setMapping(mapping);
	}
}
