// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObjectCollection;

/** Meta data of a collection: that of its elements. */
public class CollectionMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private MetaData elementMetaData;

	public CollectionMetaData(MetaData elementMetaData) {
		super(IOObjectCollection.class);
		this.elementMetaData = elementMetaData;
	}

	public MetaData getElementMetaData() {
		return elementMetaData;
	}

	@Override
	public CollectionMetaData clone() {
		CollectionMetaData clone = (CollectionMetaData) super.clone();
		clone.elementMetaData = elementMetaData == null ? null : elementMetaData.clone();
		return clone;
	}

	@Override
	public String getDescription() {
		return "Collection of " + (elementMetaData == null ? "?" : elementMetaData.getDescription());
	}
}
