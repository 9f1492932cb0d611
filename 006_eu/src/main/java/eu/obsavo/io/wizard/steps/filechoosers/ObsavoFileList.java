/*
 * File list that takes icons from the chooser's file system view, fills its detail entries with
 * only the file name, and shows an empty pane popup menu.
 */
package eu.obsavo.io.wizard.steps.filechoosers;

import com.solrevex.gui.look.fc.FileChooserUI;
import com.solrevex.gui.look.fc.FileList;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;

public class ObsavoFileList extends FileList {

	private static final long serialVersionUID = 1L;

	public ObsavoFileList(final FileChooserUI tfcui, final JFileChooser fc) {
		super(tfcui, fc);
	}

	protected ImageIcon getSystemIcon(final File file, final String filename, final boolean isDir,
			final boolean bigIcon) throws Exception {
		return (ImageIcon) fc.getFileSystemView().getSystemIcon(file);
	}

	protected Object[] cachSystemDetails(final File file, final String filename) {
		return new Object[] { filename, filename, null, null };
	}

	@Override
	protected JPopupMenu getPanePopup() {

		JPopupMenu popup = super.getPanePopup();
		// Items the base class adds are removed, so the pane's context menu stays empty.
		popup.removeAll();
		return popup;
	}

}
