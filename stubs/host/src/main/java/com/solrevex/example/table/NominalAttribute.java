// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

/** An attribute of nominal values, stored as the indices of its mapping. */
public abstract class NominalAttribute extends AbstractAttribute {

	private static final long serialVersionUID = 1L;

	private NominalMapping mapping;

	protected NominalAttribute(String name, int valueType, int blockType, NominalMapping mapping) {
		super(name, valueType, blockType);
		this.mapping = mapping;
	}

	@Override
	public NominalMapping getMapping() {
		return mapping;
	}

	@Override
	public void setMapping(NominalMapping mapping) {
		this.mapping = mapping;
	}
}
