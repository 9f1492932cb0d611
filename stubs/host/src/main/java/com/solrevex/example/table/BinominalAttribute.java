// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

/** A nominal attribute of at most two values. */
public class BinominalAttribute extends NominalAttribute {

	private static final long serialVersionUID = 1L;

	public BinominalAttribute(String name, int valueType, int blockType) {
		super(name, valueType, blockType, new BinominalMapping());
	}
}
