// Stand-in for the host application: the state the main window's operator actions work on.
package com.solrevex.gui.actions;

import com.solrevex.operator.Operator;

import java.util.ArrayList;
import java.util.List;

public class Actions {

	private final List<Operator> selectedOperators = new ArrayList<>();

	/** The selected operators (the list itself; changes apply). */
	public List<Operator> getSelectedOperators() {
		return selectedOperators;
	}
}
