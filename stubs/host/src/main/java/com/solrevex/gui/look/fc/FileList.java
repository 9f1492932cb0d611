// Stand-in for the host application: the file list of the host's file chooser: a split pane of recent
// directories (left) and the files of the current directory (right). A click selects, a double click opens a
// directory or approves a file.
package com.solrevex.gui.look.fc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

public class FileList extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	protected final FileChooserUI ui;
	protected final JFileChooser fc;

	private final DefaultListModel<File> files = new DefaultListModel<>();
	private final DefaultListModel<File> recent = new DefaultListModel<>();
	private final JList<File> fileView = new JList<>(files);

	public FileList(FileChooserUI ui, JFileChooser fc) {
		super(new BorderLayout());
		this.ui = ui;
		this.fc = fc;
		DefaultListCellRenderer renderer = new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean focus) {
				super.getListCellRendererComponent(list, value, index, isSelected, focus);
				File file = (File) value;
				setText(fc.getName(file));
				setIcon(fc.getIcon(file));
				return this;
			}
		};
		fileView.setCellRenderer(renderer);
		fileView.setSelectionMode(fc.isMultiSelectionEnabled() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		fileView.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				select(fileView.getSelectedValuesList());
			}
		});
		fileView.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				File file = fileView.getSelectedValue();
				if (e.getClickCount() == 2 && file != null) {
					if (fc.isTraversable(file)) {
						fc.setCurrentDirectory(file);
					} else {
						fc.approveSelection();
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					getPanePopup().show(fileView, e.getX(), e.getY());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				mousePressed(e);
			}
		});
		JList<File> recentView = new JList<>(recent);
		recentView.setCellRenderer(renderer);
		recentView.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && recentView.getSelectedValue() != null) {
				fc.setCurrentDirectory(recentView.getSelectedValue());
			}
		});
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(recentView), new JScrollPane(fileView)), BorderLayout.CENTER);
		updatePath(fc.getCurrentDirectory());
	}

	private void select(List<File> selected) {
		List<File> chosen = selected.stream().filter(f -> fc.isDirectorySelectionEnabled() || !fc.isTraversable(f)).toList();
		if (fc.isMultiSelectionEnabled()) {
			fc.setSelectedFiles(chosen.toArray(new File[0]));
		} else {
			fc.setSelectedFile(chosen.isEmpty() ? null : chosen.get(0));
		}
	}

	/** Shows the (filtered) files of the directory, directories first. */
	public void updatePath(File directory) {
		files.clear();
		if (directory == null) {
			return;
		}
		File[] content = fc.getFileSystemView().getFiles(directory, fc.isFileHidingEnabled());
		Arrays.stream(content).filter(fc::accept)
				.sorted(Comparator.comparing((File f) -> !fc.isTraversable(f)).thenComparing(f -> fc.getName(f), String.CASE_INSENSITIVE_ORDER))
				.forEach(files::addElement);
		recent.removeElement(directory);
		recent.add(0, directory);
		if (recent.size() > 10) {
			recent.remove(10);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		switch (e.getPropertyName()) {
			case JFileChooser.DIRECTORY_CHANGED_PROPERTY, JFileChooser.FILE_FILTER_CHANGED_PROPERTY,
					JFileChooser.FILE_HIDING_CHANGED_PROPERTY, JFileChooser.FILE_SELECTION_MODE_CHANGED_PROPERTY -> updatePath(fc.getCurrentDirectory());
			case JFileChooser.MULTI_SELECTION_ENABLED_CHANGED_PROPERTY -> fileView.setSelectionMode(
					fc.isMultiSelectionEnabled() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
			default -> { }
		}
	}

	/** The context menu of the file view. */
	protected JPopupMenu getPanePopup() {
		JPopupMenu popup = new JPopupMenu();
		popup.add("Refresh").addActionListener(e -> updatePath(fc.getCurrentDirectory()));
		popup.add(ui.getNewFolderAction());
		return popup;
	}
}
