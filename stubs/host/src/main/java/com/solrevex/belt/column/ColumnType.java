// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.belt.column;

import java.io.Serializable;

/** The type of a table column, by the Java type of its values. */
public final class ColumnType<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Free text. */
	public static final ColumnType<String> TEXT = new ColumnType<>("text", String.class);

	private final String name;
	private final Class<T> elementType;

	private ColumnType(String name, Class<T> elementType) {
		this.name = name;
		this.elementType = elementType;
	}

	public Class<T> getElementType() {
		return elementType;
	}

	@Override
	public String toString() {
		return name;
	}
}
