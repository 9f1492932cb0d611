// Stand-in for the host application: shows the file or folder of a repository entry on disk in the desktop's file browser.
package com.solrevex.repository.gui.actions;

import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.versioned.NewFilesystemRepository;
import com.solrevex.tools.LogService;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

public class OpenInFileBrowserAction extends AbstractRepositoryAction<Entry> {

	private static final long serialVersionUID = 1L;

	public OpenInFileBrowserAction(RepositoryTree tree) {
		super(tree, Entry.class, false, "open_in_filebrowser");
	}

	@Override
	public void actionPerformed(Entry entry) {
		try {
			if (entry.getLocation().getRepository() instanceof NewFilesystemRepository) {
				File file = ((NewFilesystemRepository) entry.getLocation().getRepository()).getRealPath(entry).toFile();
				Desktop.getDesktop().open(file.isDirectory() ? file : file.getParentFile());
			}
		} catch (RepositoryException | IOException | UnsupportedOperationException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot open " + entry.getLocation() + " in the file browser", e);
		}
	}
}
