// Stand-in for the host application: a text field whose text filters something; filter listeners hear every
// change, navigation listeners the arrow and enter keys.
package com.solrevex.gui.tools;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FilterTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	private final List<FilterListener> filterListeners = new CopyOnWriteArrayList<>();
	private final List<SelectionNavigationListener> navigationListeners = new CopyOnWriteArrayList<>();

	public FilterTextField(int columns) {
		super(columns);
		getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				fireValueChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fireValueChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				fireValueChanged();
			}
		});
		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				for (SelectionNavigationListener l : navigationListeners) {
					switch (e.getKeyCode()) {
						case KeyEvent.VK_UP -> l.up();
						case KeyEvent.VK_DOWN -> l.down();
						case KeyEvent.VK_LEFT -> l.left();
						case KeyEvent.VK_RIGHT -> l.right();
						case KeyEvent.VK_ENTER -> l.selected();
						default -> { }
					}
				}
			}
		});
	}

	private void fireValueChanged() {
		String value = getText();
		for (FilterListener l : filterListeners) {
			l.valueChanged(value);
		}
	}

	public void addFilterListener(FilterListener listener) {
		filterListeners.add(listener);
	}

	public void addSelectionNavigationListener(SelectionNavigationListener listener) {
		navigationListeners.add(listener);
	}

	public void clearFilter() {
		setText("");
	}
}
