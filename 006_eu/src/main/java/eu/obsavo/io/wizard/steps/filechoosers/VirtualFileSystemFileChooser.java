/*
 * JFileChooser that browses a VirtualFileSystem through a VirtualFileSystemView and installs
 * ObsavoFileChooserUI in updateUI. It hides or disables the base look's filter field, some toolbar
 * buttons and the side panels. Traversal, parent navigation and icons are answered by the virtual
 * files, and getSelectedFilePath converts the selection into the file system's own path with
 * forward slashes.
 */
package eu.obsavo.io.wizard.steps.filechoosers;

import com.solrevex.gui.look.fc.FileChooserUI;
import com.solrevex.gui.look.fc.FileList;
import com.solrevex.gui.tools.ExtendedJToolBar;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;

public class VirtualFileSystemFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;
	private VirtualFileSystem directoryService;

	/**
	 * @return the directoryService
	 */
	public VirtualFileSystem getDirectoryService() {
		return directoryService;
	}

	@Override
	public String getTypeDescription(final File f) {
		return super.getTypeDescription(f);
	}

	public VirtualFileSystemFileChooser(final VirtualFileSystem directoryService) {
		this(new VirtualFileSystemView(directoryService), directoryService);

		this.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	}

	@Override
	public boolean isTraversable(final File f) {
		// directoryService is assigned only after the JFileChooser constructor returns, so any
		// call made during construction finds null and allows traversal.
		if (directoryService == null) {
			return true;
		}

		return directoryService.isTraversable(f);
	}

	public VirtualFileSystemFileChooser(final FileSystemView aFileSystemView,
			final VirtualFileSystem aDirectoryService) {
		// JFileChooser setup calls updateUI, so the custom UI and its components exist by the next
		// line.
		super(aFileSystemView);
		directoryService = aDirectoryService;
		// removing filter text field components from file chooser
		getComponents()[1].setVisible(false);

		// setting toolbar buttons to be disabled. Left and right buttons should only do their job
		JPanel panel = (JPanel) getComponents()[0];
		// The indexes here are positions in the base UI's component tree, so a change in that
		// layout breaks these casts and lookups.
		ExtendedJToolBar toolBar = (ExtendedJToolBar) panel.getComponents()[0];
		toolBar.getComponents()[3].setEnabled(false);
		toolBar.getComponents()[5].setEnabled(false);
		toolBar.getComponents()[7].setEnabled(false);

		// removing the recency and bookmark panel
		FileList fileList = (FileList) panel.getComponents()[1];
		JSplitPane splitPane = (JSplitPane) fileList.getComponents()[0];
		splitPane.getComponents()[0].setVisible(false);
		splitPane.getComponents()[2].setVisible(false);

		// to get the file view
		FileChooserUI ui = (FileChooserUI) getUI();
		setFileView(ui.getFileView(this));

	}

	public void addChangeListener(final ChangeListener l) {
		if (getUI() instanceof FileChooserUI) {
			((FileChooserUI) getUI()).addChangeListener(l);
		}
	}

	public void removeChangeListener(final ChangeListener l) {
		if (getUI() instanceof FileChooserUI) {
			((FileChooserUI) getUI()).removeChangeListener(l);
		}
	}

	public boolean isFileSelected() {
		if (getUI() instanceof FileChooserUI) {
			return ((FileChooserUI) getUI()).isFileSelected();
		}
		return true;
	}

	public String getSelectedFilePath() {
		File f = super.getSelectedFile();
		if (f == null) {
			return null;
		}
		String hdfsPath = directoryService.getRealPath(f);
		if (File.separatorChar != '/') {
			// Example on Windows: "\data\x" becomes "/data/x".
			hdfsPath = hdfsPath.replace(File.separatorChar, '/');
		}
		return hdfsPath;
	}

	@Override
	public void updateUI() {
		// The accept-all filter is dropped each time the UI is reinstalled.
		if (isAcceptAllFileFilterUsed()) {
			removeChoosableFileFilter(getAcceptAllFileFilter());
		}
		this.setUI(ObsavoFileChooserUI.getOne(this));
		// getOne returns the same UI object on both calls for this chooser, so the file view
		// matches the installed UI.
		this.setFileView(ObsavoFileChooserUI.getOne(this).getFileView(this));
	}

	@Override
	public void changeToParentDirectory() {
		File f = getCurrentDirectory();
		// Goes through VirtualFile.getParentFile, which asks the file system and gets null at the
		// root.
		setCurrentDirectory(f.getParentFile());
	}

	@Override
	public Icon getIcon(final File f) {
		if (f != null) {
			if (f.isDirectory()) {
				return VirtualFileSystemView.BIG_FOLDER_IMAGE;
			} else {
				return VirtualFileSystemView.BIG_FILE_IMAGE;
			}
		}
		return null;
	}

}
