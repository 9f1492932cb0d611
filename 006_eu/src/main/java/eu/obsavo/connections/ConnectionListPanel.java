/*
 * Keeps a single-selection Swing list in step with the dialog model. Model list events rebuild the
 * list, and selection events reselect it. A selection made by the user is passed to the action
 * handler, and the list is then reset to whatever selection the model holds afterwards. The
 * updatingFromModel flag is set around every programmatic change, so the list's own selection
 * events are not sent back to the handler. List updates run on the event dispatch thread, directly
 * when already there and queued otherwise.
 */
package eu.obsavo.connections;

import com.solrevex.gui.tools.ExtendedJScrollPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.TreeSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The list of connections of the {@link ObsavoConnectionDialog}, with the new and delete buttons.
 * It shows the model's entries (in the model's order) and its selection; a selection made by the
 * user goes to the action handler, which may ask to save the displayed entry first and sets the
 * model's selection.
 */
public class ConnectionListPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ObsavoConnectionDialogModel model;
	private final ObsavoConnectionActionHandler actionHandler;

	private final DefaultListModel<ObsavoConnectionEntry> listModel = new DefaultListModel<>();
	private final JList<ObsavoConnectionEntry> list = new JList<>(listModel);

	/** Set while the list follows the model, so those changes are not taken as the user's. */
	private boolean updatingFromModel = false;

	public ConnectionListPanel(ObsavoConnectionDialog dialog, ObsavoConnectionDialogModel model,
			ObsavoConnectionActionHandler actionHandler) {
		super(new BorderLayout());
		this.model = model;
		this.actionHandler = actionHandler;

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Each row's text comes from the action handler. Only a selected row can be marked as
		// changed, so with single selection at most one row carries the mark.
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> jList, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				ObsavoConnectionEntry entry = (ObsavoConnectionEntry) value;
				// The selected entry is marked when the displayed copy has unsaved changes.
				boolean changed = isSelected && actionHandler.isSelectedEntryChanged();
				return super.getListCellRendererComponent(jList, actionHandler.getListItemText(entry, changed), index,
						isSelected, cellHasFocus);
			}
		});
		// Adjusting events are ignored, and so are events caused by showModelEntries or
		// showModelSelection. The others pass the chosen indices to the handler, sorted and
		// without duplicates in the TreeSet.
		list.addListSelectionListener(e -> {
			if (e.getValueIsAdjusting() || updatingFromModel) {
				return;
			}
			TreeSet<Integer> selected = new TreeSet<>();
			for (int index : list.getSelectedIndices()) {
				selected.add(index);
			}
			actionHandler.selectionChanged(selected);
			actionHandler.selectionChangesDone();
			// The handler decides the model's selection, so the list is reset to it afterwards. If
			// the model still selects the old entry, the user's click is undone here.
			showModelSelection();
		});

		model.addListChangeListener(new ObsavoConnectionDialogModel.EntryListChangeAdapter() {
			@Override
			void entryAdded(ObsavoConnectionEntry entry) {
				showModelEntries();
			}

			@Override
			void entryRemoved(ObsavoConnectionEntry entry) {
				showModelEntries();
			}
		});
		model.addSelectionChangeListeners(new ObsavoConnectionDialogModel.SelectionChangeAdapter() {
			@Override
			void selectionAdded(int index) {
				showModelSelection();
			}

			@Override
			void selectionRemoved(int index) {
				showModelSelection();
			}
		});
		model.addDisplayedEntryChangeListener(new ObsavoConnectionDialogModel.DisplayedEntryChangeAdapter() {
			@Override
			void entryChanged(ObsavoConnectionEntry from, ObsavoConnectionEntry to) {
				// Queued so the renderer asks the handler again whether the selected entry has
				// unsaved changes, and redraws its mark.
				SwingUtilities.invokeLater(list::repaint);
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(new JButton(actionHandler.NEW_CONNECTION_ACTION));
		buttons.add(new JButton(actionHandler.DELETE_CONNECTION_ACTION));
		JLabel title = new JLabel(" Connections");
		add(title, BorderLayout.NORTH);
		add(new ExtendedJScrollPane(list), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Fills the list with the entries the model already holds, since the listeners react only
		// to later changes.
		showModelEntries();
	}

	private void showModelEntries() {
		// Clearing the list model also drops the list's selection, which is why the model's
		// selection is applied again afterwards. The finally block resets the flag even if reading
		// the entries throws.
		runOnEdt(() -> {
			updatingFromModel = true;
			try {
				listModel.clear();
				model.getEntries().forEach(listModel::addElement);
			} finally {
				updatingFromModel = false;
			}
			showModelSelection();
		});
	}

	/**
	 * Skips model indices past the end of the list. For example, index 3 is ignored when the list
	 * holds three entries (0 to 2).
	 */
	private void showModelSelection() {
		runOnEdt(() -> {
			updatingFromModel = true;
			try {
				list.clearSelection();
				for (int index : model.getSelectedIndices()) {
					if (index < listModel.size()) {
						list.addSelectionInterval(index, index);
					}
				}
			} finally {
				updatingFromModel = false;
			}
		});
	}

	/**
	 * On the event dispatch thread the update runs at once, so the flag is set and cleared around
	 * it synchronously. From any other thread it is queued and runs later.
	 */
	private static void runOnEdt(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
}
