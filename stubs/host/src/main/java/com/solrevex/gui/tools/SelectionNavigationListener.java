// Stand-in for the host application: told when the user navigates with the keys in a filter field.
package com.solrevex.gui.tools;

public interface SelectionNavigationListener {

	void up();

	void down();

	void left();

	void right();

	void selected();
}
