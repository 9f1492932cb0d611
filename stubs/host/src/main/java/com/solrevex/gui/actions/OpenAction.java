// Stand-in for the host application: opens a repository entry (a connection in its editor).
package com.solrevex.gui.actions;

import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.gui.actions.EditConnectionAction;
import com.solrevex.tools.LogService;

public final class OpenAction {

	private OpenAction() {}

	public static void open(DataEntry entry, boolean showProgress) {
		if (entry instanceof ConnectionEntry) {
			EditConnectionAction.editConnection((ConnectionEntry) entry, true);
		} else {
			LogService.getRoot().warning("Cannot open " + entry.getName() + ": only connections can be opened here");
		}
	}
}
