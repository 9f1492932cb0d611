// Stand-in for the host application: the host's shared borders.
package com.solrevex.gui.look.borders;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class Borders {

	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();

	private Borders() {}
}
