// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

/** A nominal attribute of any number of values. */
public class PolynominalAttribute extends NominalAttribute {

	private static final long serialVersionUID = 1L;

	public PolynominalAttribute(String name, int valueType, int blockType) {
		super(name, valueType, blockType, new PolynominalMapping());
	}
}
