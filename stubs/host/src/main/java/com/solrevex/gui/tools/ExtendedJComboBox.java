// Stand-in for the host application: the host's combo box (the program names only its class).
package com.solrevex.gui.tools;

import javax.swing.JComboBox;

public class ExtendedJComboBox<E> extends JComboBox<E> {

	private static final long serialVersionUID = 1L;
}
