// Stand-in for the host application: the host's file chooser look. The chooser holds one panel with, in this
// order, a tool bar (label, directory combo, separator, up, separator, home, separator, new folder), the file
// list and the bottom row (file name, filter, approve and cancel buttons). Change listeners hear selection
// changes.
package com.solrevex.gui.look.fc;

import com.solrevex.gui.tools.ExtendedJToolBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class FileChooserUI extends BasicFileChooserUI {

	protected FileList fileList;

	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
	private JComboBox<File> directoryCombo;
	private JTextField fileNameField;
	private JComboBox<FileFilter> filterCombo;
	private JButton approveButton;

	/** The directory combo's own model: the current directory and its parents. */
	private static final class DirectoryModel extends DefaultComboBoxModel<File> {

		private static final long serialVersionUID = 1L;
	}

	public FileChooserUI(JFileChooser fileChooser) {
		super(fileChooser);
	}

	@Override
	public void installComponents(JFileChooser fc) {
		fc.setLayout(new BorderLayout());
		ExtendedJToolBar toolBar = new ExtendedJToolBar();
		directoryCombo = new JComboBox<>(new DirectoryModel());
		directoryCombo.addActionListener(e -> {
			Object selected = directoryCombo.getSelectedItem();
			if (directoryCombo.getModel() instanceof DirectoryModel && selected instanceof File && !selected.equals(fc.getCurrentDirectory())) {
				fc.setCurrentDirectory((File) selected);
			}
		});
		toolBar.add(new JLabel("Look in: "));
		toolBar.add(directoryCombo);
		toolBar.addSeparator();
		toolBar.add(toolButton(getChangeToParentDirectoryAction(), "Up"));
		toolBar.addSeparator();
		toolBar.add(toolButton(getGoHomeAction(), "Home"));
		toolBar.addSeparator();
		toolBar.add(toolButton(getNewFolderAction(), "New Folder"));

		fileList = new FileList(this, fc);
		fc.addPropertyChangeListener(fileList);

		fileNameField = new JTextField(30);
		filterCombo = new JComboBox<>();
		filterCombo.setRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, value instanceof FileFilter ? ((FileFilter) value).getDescription() : value,
						index, selected, focus);
			}
		});
		filtersChanged(fc);
		filterCombo.addActionListener(e -> {
			if (filterCombo.getSelectedItem() != null && filterCombo.getSelectedItem() != fc.getFileFilter()) {
				fc.setFileFilter((FileFilter) filterCombo.getSelectedItem());
			}
		});
		approveButton = new JButton(getApproveSelectionAction());
		approveButton.setText(getApproveButtonText(fc));
		JButton cancelButton = new JButton(getCancelSelectionAction());
		cancelButton.setText(cancelButtonText);
		JPanel names = new JPanel(new BorderLayout(6, 6));
		names.add(fileNameField, BorderLayout.NORTH);
		names.add(filterCombo, BorderLayout.SOUTH);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(approveButton);
		buttons.add(cancelButton);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(names, BorderLayout.CENTER);
		bottom.add(buttons, BorderLayout.SOUTH);

		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.add(toolBar, BorderLayout.NORTH);
		panel.add(fileList, BorderLayout.CENTER);
		panel.add(bottom, BorderLayout.SOUTH);
		fc.add(panel, BorderLayout.CENTER);
		directoryChanged(fc.getCurrentDirectory());
	}

	private static JButton toolButton(javax.swing.Action action, String text) {
		JButton button = new JButton(action);
		button.setText(text);
		return button;
	}

	@Override
	public void uninstallComponents(JFileChooser fc) {
		if (fileList != null) {
			fc.removePropertyChangeListener(fileList);
		}
		fc.removeAll();
	}

	@Override
	public PropertyChangeListener createPropertyChangeListener(JFileChooser fc) {
		PropertyChangeListener basic = super.createPropertyChangeListener(fc);
		return e -> {
			if (basic != null) {
				basic.propertyChange(e);
			}
			switch (e.getPropertyName()) {
				case JFileChooser.DIRECTORY_CHANGED_PROPERTY -> directoryChanged((File) e.getNewValue());
				case JFileChooser.CHOOSABLE_FILE_FILTER_CHANGED_PROPERTY, JFileChooser.FILE_FILTER_CHANGED_PROPERTY -> filtersChanged(fc);
				case JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, JFileChooser.SELECTED_FILES_CHANGED_PROPERTY -> selectionChanged(fc);
				case JFileChooser.APPROVE_BUTTON_TEXT_CHANGED_PROPERTY, JFileChooser.DIALOG_TYPE_CHANGED_PROPERTY -> {
					if (approveButton != null) {
						approveButton.setText(getApproveButtonText(fc));
					}
				}
				default -> { }
			}
		};
	}

	private void filtersChanged(JFileChooser fc) {
		if (filterCombo != null) {
			filterCombo.setModel(new DefaultComboBoxModel<>(fc.getChoosableFileFilters()));
			filterCombo.setSelectedItem(fc.getFileFilter());
		}
	}

	private void directoryChanged(File directory) {
		if (directory == null || directoryCombo == null || !(directoryCombo.getModel() instanceof DirectoryModel)) {
			return;
		}
		DirectoryModel model = (DirectoryModel) directoryCombo.getModel();
		model.removeAllElements();
		for (File d = directory; d != null; d = d.getParentFile()) {
			model.addElement(d);
		}
		model.setSelectedItem(directory);
	}

	private void selectionChanged(JFileChooser fc) {
		if (fileNameField != null) {
			File[] files = fc.getSelectedFiles();
			StringBuilder names = new StringBuilder();
			if (fc.isMultiSelectionEnabled() && files.length > 1) {
				for (File f : files) {
					names.append(names.length() > 0 ? " " : "").append('"').append(f.getName()).append('"');
				}
			} else if (fc.getSelectedFile() != null) {
				names.append(fc.getSelectedFile().getName());
			}
			fileNameField.setText(names.toString());
		}
		ChangeEvent event = new ChangeEvent(this);
		changeListeners.forEach(l -> l.stateChanged(event));
	}

	@Override
	public String getFileName() {
		return fileNameField == null ? null : fileNameField.getText();
	}

	@Override
	public void setFileName(String fileName) {
		if (fileNameField != null) {
			fileNameField.setText(fileName);
		}
	}

	public JButton getApproveButton() {
		return approveButton;
	}

	public boolean isFileSelected() {
		JFileChooser fc = getFileChooser();
		return fc.getSelectedFile() != null || fc.getSelectedFiles().length > 0;
	}

	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}
}
