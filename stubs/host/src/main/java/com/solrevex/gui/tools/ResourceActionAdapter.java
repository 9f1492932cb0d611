// Stand-in for the host application: a resource action that does nothing itself (used for labels of
// check boxes and buttons that act through their own state).
package com.solrevex.gui.tools;

import java.awt.event.ActionEvent;

public class ResourceActionAdapter extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public ResourceActionAdapter(String i18nKey, Object... i18nArgs) {
		super(i18nKey, i18nArgs);
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {}
}
