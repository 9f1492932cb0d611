// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

/** An attribute of dates and times, stored as milliseconds since the epoch. */
public class DateAttribute extends NumericalAttribute {

	private static final long serialVersionUID = 1L;

	public DateAttribute(String name, int valueType, int blockType) {
		super(name, valueType, blockType);
	}
}
