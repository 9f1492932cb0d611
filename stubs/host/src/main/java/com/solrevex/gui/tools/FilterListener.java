// Stand-in for the host application: told when the text of a filter field changes.
package com.solrevex.gui.tools;

public interface FilterListener {

	void valueChanged(String value);
}
