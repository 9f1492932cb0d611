/*
 * Customises the base FileChooserUI for the virtual file chooser. It swaps in ObsavoFileList,
 * trims the chooser panel to the toolbar, the list and the bottom component, and replaces the
 * directory combo box model with one built from the virtual file system's path to the current
 * directory. A wrapping property change listener lets the base UI react first. Then, on each
 * directory change, it refreshes the list, rebuilds the combo box and updates the new-folder and
 * parent actions.
 */
package eu.obsavo.io.wizard.steps.filechoosers;

import com.solrevex.gui.look.fc.FileChooserUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

public class ObsavoFileChooserUI extends FileChooserUI {

	/**
	 * The UI of the chooser last passed to getOne; another chooser gets a new instance.
	 */
	private static ObsavoFileChooserUI onlyInstance = null;

	/**
	 * A different chooser replaces the remembered instance, so only the most recent chooser's UI
	 * is reused.
	 */
	public static ObsavoFileChooserUI getOne(final JFileChooser fc) {
		if (onlyInstance == null || onlyInstance.getFileChooser() != fc) {
			onlyInstance = new ObsavoFileChooserUI(fc);
		}
		return onlyInstance;
	}

	/**
	 * Create a new instance with the given {@link JFileChooser}.
	 *
	 * @param filechooser
	 */
	public ObsavoFileChooserUI(final JFileChooser filechooser) {
		super(filechooser);
	}

	/**
	 * Holds the chain of directories from the root to the current directory, rebuilt on every
	 * change rather than appended to.
	 */
	private class DirectoryComboBoxModel extends AbstractListModel<File> implements ComboBoxModel<File> {

		private static final long serialVersionUID = 1L;
		private Vector<File> directories = new Vector<File>();
		private VirtualFileSystemFileChooser directoryServiceFileChooser = null;
		private int[] depths = null;
		private File selectedDirectory = null;
		/**
		 * These initialisers run when the model is created, so the UI must already be bound to its
		 * chooser.
		 */
		private JFileChooser chooser = getFileChooser();
		private FileSystemView fileSystemView = chooser.getFileSystemView();

		public DirectoryComboBoxModel(final VirtualFileSystemFileChooser directoryServiceFileChooser) {
			this.directoryServiceFileChooser = directoryServiceFileChooser;
			File dir = getFileChooser().getCurrentDirectory();
			if (dir != null) {
				addItem(dir);
			}
		}

		private void addItem(final File directory) {
			if (directory == null) {
				return;
			}

			// Example: for "/RootDir/data/x" the list becomes root, "/RootDir/data",
			// "/RootDir/data/x", and the last is selected; for the root, getFullPathToDir gives
			// null and only the root remains.
			directories.clear();
			directories.add(fileSystemView.getRoots()[0]);
			if (directoryServiceFileChooser != null && directoryServiceFileChooser.getDirectoryService() != null) {
				File[] pathToDir = directoryServiceFileChooser.getDirectoryService().getFullPathToDir(directory);
				if (pathToDir != null) {
					for (File f : pathToDir) {
						directories.add(f);
					}
				}
			}
			calculateDepths();
			setSelectedItem(directories.lastElement());
		}

		private void calculateDepths() {
			depths = new int[directories.size()];
			// Depth equals position because the list is a single chain from the root.
			for (int i = 0; i < depths.length; i++) {
				depths[i] = i;
			}
		}

		@Override
		public void setSelectedItem(final Object selectedDirectory) {
			this.selectedDirectory = (File) selectedDirectory;
			// Index -1 in a contents-changed event is the Swing combo box convention for a
			// selection change.
			fireContentsChanged(this, -1, -1);
		}

		@Override
		public Object getSelectedItem() {
			return selectedDirectory;
		}

		@Override
		public int getSize() {
			return directories.size();
		}

		@Override
		public File getElementAt(final int index) {
			return directories.elementAt(index);
		}

	}

	private DirectoryComboBoxModel directoryComboBoxModel = null;

	@Override
	public void installComponents(final JFileChooser fc) {
		super.installComponents(fc);

		VirtualFileSystemFileChooser directoryServiceFileChooser = null;
		if (fc instanceof VirtualFileSystemFileChooser) {
			VirtualFileSystemFileChooser dsfc = (VirtualFileSystemFileChooser) fc;
			directoryServiceFileChooser = dsfc;
		}

		// Components are found by position, so this relies on the base UI's layout: panel 0, its
		// toolbar at 0, and the combo box at toolbar child 1.
		JPanel outerPanel = (JPanel) fc.getComponents()[0];

		JToolBar toolBar = (JToolBar) outerPanel.getComponents()[0];
		JComboBox<File> combo = (JComboBox<File>) toolBar.getComponents()[1];
		directoryComboBoxModel = new DirectoryComboBoxModel(directoryServiceFileChooser);
		combo.setModel(directoryComboBoxModel);

		// The old list is detached first so that only one list listens for chooser property
		// changes.
		if (fileList != null) {
			fc.removePropertyChangeListener(fileList);
		}
		fileList = new ObsavoFileList(this, fc);
		fc.addPropertyChangeListener(fileList);
		fileList.add(getAccessoryPanel(), BorderLayout.AFTER_LINE_ENDS);
		JComponent accessory = fc.getAccessory();
		if (accessory != null) {
			getAccessoryPanel().add(accessory);
		}

		// reducing contents in file chooser panel to toolbar, file list and bottom component
		JPanel panel = (JPanel) fc.getComponents()[0];
		// Children 0 and 2 are captured before removeAll; child 1 is dropped, and the new list
		// takes the centre.
		Component c1 = panel.getComponents()[0];
		Component c2 = panel.getComponents()[2];

		panel.removeAll();

		panel.add(c1, BorderLayout.NORTH);
		panel.add(fileList, BorderLayout.CENTER);
		panel.add(c2, BorderLayout.SOUTH);

	}

	private void doDirectoryChanged(final PropertyChangeEvent e) {
		JFileChooser fc = getFileChooser();
		FileSystemView fsv = fc.getFileSystemView();

		clearIconCache();
		File currentDirectory = fc.getCurrentDirectory();
		fileList.updatePath(currentDirectory);

		if (currentDirectory != null) {
			directoryComboBoxModel.addItem(currentDirectory);
			// For a VirtualFile this is always enabled, since its canWrite returns true.
			getNewFolderAction().setEnabled(currentDirectory.canWrite());
			getChangeToParentDirectoryAction().setEnabled(!fsv.isRoot(currentDirectory));
		}

	}

	@Override
	public PropertyChangeListener createPropertyChangeListener(final JFileChooser fc) {
		final PropertyChangeListener superListener = super.createPropertyChangeListener(fc);
		return new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent e) {
				// The base listener runs first, so its own directory handling is done before the
				// list and combo box are refreshed here.
				superListener.propertyChange(e);
				String propertyName = e.getPropertyName();
				if (propertyName.equals(JFileChooser.DIRECTORY_CHANGED_PROPERTY)) {
					doDirectoryChanged(e);
				}
			}
		};
	}

	public void goBack() {
	}

}
