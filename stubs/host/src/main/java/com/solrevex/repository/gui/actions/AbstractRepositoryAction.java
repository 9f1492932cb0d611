// Stand-in for the host application: a context menu action of the repository tree, run on each selected entry of
// its type; its label is the GUI text "gui.action.<key>.label" (else the key).
package com.solrevex.repository.gui.actions;

import com.solrevex.repository.Entry;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class AbstractRepositoryAction<T extends Entry> extends AbstractAction {

	private static final long serialVersionUID = 1L;

	protected final RepositoryTree tree;
	private final Class<T> requiredSelectionType;
	private final boolean needsWriteAccess;

	public AbstractRepositoryAction(RepositoryTree tree, Class<T> requiredSelectionType, boolean needsWriteAccess, String i18nKey) {
		String label = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action." + i18nKey + ".label");
		putValue(NAME, label != null ? label : i18nKey);
		this.tree = tree;
		this.requiredSelectionType = requiredSelectionType;
		this.needsWriteAccess = needsWriteAccess;
	}

	/** Whether the action changes the entries (all repositories here are writeable). */
	public boolean needsWriteAccess() {
		return needsWriteAccess;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (Entry entry : tree.getSelectedEntries()) {
			if (requiredSelectionType.isInstance(entry)) {
				actionPerformed(requiredSelectionType.cast(entry));
			}
		}
	}

	public abstract void actionPerformed(T entry);
}
