// Stand-in for the host application: lets the user pick a repository location.
package com.solrevex.repository.gui;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;

import javax.swing.JOptionPane;

public final class RepositoryLocationChooser {

	private RepositoryLocationChooser() {
	}

	/**
	 * Offers the absolute locations of all entries the filter accepts (folders only where folders
	 * are allowed; a folder is searched only if the filter accepts it) and returns the chosen one,
	 * null on cancel. The current value is selected first. The location to resolve against and the
	 * naming flags do not matter for a choice from existing entries.
	 */
	public static String selectLocation(RepositoryLocation resolveRelativeTo, String initialValue, Component parent,
			boolean allowEntries, boolean allowFolders, boolean allowAbsoluteEntries, boolean enforceValidRepositoryEntryName,
			boolean onlyWriteableRepositories, Predicate<Entry> filter, String i18nKey) {
		List<String> choices = new ArrayList<>();
		for (Repository repository : RepositoryManager.getInstance(null).getRepositories()) {
			collect(repository, filter, allowEntries, allowFolders, choices);
		}
		String title = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.dialog." + i18nKey + ".title");
		Object selected = JOptionPane.showInputDialog(parent, null, title != null ? title : i18nKey, JOptionPane.PLAIN_MESSAGE, null,
				choices.toArray(), choices.stream().filter(c -> c.equals(initialValue) || c.endsWith("/" + initialValue)).findFirst()
						.orElse(choices.isEmpty() ? null : choices.get(0)));
		return (String) selected;
	}

	private static void collect(Folder folder, Predicate<Entry> filter, boolean allowEntries, boolean allowFolders, List<String> choices) {
		if (filter != null && !filter.test(folder)) {
			return;
		}
		if (allowFolders) {
			choices.add(folder.getLocation().getAbsoluteLocation());
		}
		try {
			for (Folder subfolder : folder.getSubfolders()) {
				collect(subfolder, filter, allowEntries, allowFolders, choices);
			}
			if (allowEntries) {
				for (DataEntry entry : folder.getDataEntries()) {
					if (filter == null || filter.test(entry)) {
						choices.add(entry.getLocation().getAbsoluteLocation());
					}
				}
			}
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot read " + folder.getLocation(), e);
		}
	}
}
