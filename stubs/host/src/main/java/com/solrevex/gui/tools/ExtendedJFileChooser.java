// Stand-in for the host application: a file chooser in the host's look (FileChooserUI) that tells change listeners
// when the selected file changes.
package com.solrevex.gui.tools;

import com.solrevex.gui.look.fc.FileChooserUI;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExtendedJFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	public ExtendedJFileChooser(File currentDirectory) {
		super(currentDirectory);
		addPropertyChangeListener(e -> {
			if (SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName()) || SELECTED_FILES_CHANGED_PROPERTY.equals(e.getPropertyName())) {
				ChangeEvent event = new ChangeEvent(this);
				for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
					l.stateChanged(event);
				}
			}
		});
	}

	@Override
	public void updateUI() {
		setUI(new FileChooserUI(this));
	}

	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}

	public boolean isFileSelected() {
		return getSelectedFile() != null || getSelectedFiles().length > 0;
	}
}
