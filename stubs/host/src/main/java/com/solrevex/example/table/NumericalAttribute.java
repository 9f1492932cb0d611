// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

/** An attribute of numbers (numeric, integer, real); it has no nominal mapping. */
public class NumericalAttribute extends AbstractAttribute {

	private static final long serialVersionUID = 1L;

	public NumericalAttribute(String name, int valueType, int blockType) {
		super(name, valueType, blockType);
	}

	@Override
	public NominalMapping getMapping() {
		throw new UnsupportedOperationException("The numerical attribute " + getName() + " has no nominal mapping");
	}

	@Override
	public void setMapping(NominalMapping mapping) {
		throw new UnsupportedOperationException("The numerical attribute " + getName() + " has no nominal mapping");
	}
}
