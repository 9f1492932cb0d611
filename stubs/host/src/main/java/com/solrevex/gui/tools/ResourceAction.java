// Stand-in for the host application (not the real product): minimal, completed by the GUI part.
package com.solrevex.gui.tools;

import javax.swing.AbstractAction;

/** An action whose texts come from I18N resources. */
public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
}
