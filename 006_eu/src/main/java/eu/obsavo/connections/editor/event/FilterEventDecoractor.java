/*
 * Wires a filter text field to the connection editor. While the field has focus, a Swing timer
 * reapplies its trimmed text as a filter every half second, but only when the text differs from
 * the last applied one. Losing focus stops the timer and applies the filter once, at once. Each
 * application asks the controller for the tab to show and then updates the dialog with that tab
 * and a filter parameter for the same text. A separate action clears the field and applies an
 * empty filter.
 */
package eu.obsavo.connections.editor.event;

import com.solrevex.gui.tools.ResourceAction;

import eu.obsavo.connections.editor.ConnectionEditorController;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;
import eu.obsavo.connections.editor.view.ConnectionEditorDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.Timer;

public abstract class FilterEventDecoractor {

	/**
	 * In milliseconds. The Swing Timer uses it as both the initial delay and the interval between
	 * repeats, so the field is polled rather than filtered on each keystroke.
	 */
	private static final int FILTER_TIMER_DELAY = 500;

	/**
	 * Makes the {@code filterTextField} apply its text as filter periodically while it has the focus, and once more
	 * when it loses the focus.
	 *
	 * @param filterTextField
	 * @param controller
	 * @param connectionEditorDialog
	 */
	public static void addFilterEventAction(JTextField filterTextField, ConnectionEditorController controller,
			ConnectionEditorDialog connectionEditorDialog) {

		filterTextField.addFocusListener(new FilterEventFocusListener(
				new FilterTextFieldAction(filterTextField, controller, connectionEditorDialog)));
	}

	/**
	 * Two parameters are built from the same text and model, one for the controller and one for
	 * the dialog. An empty text gives a parameter whose validToCompare is false, so its textMatch
	 * accepts any item.
	 */
	private final static void applyFilter(String filterText, ConnectionEditorController controller,
			ConnectionEditorDialog connectionEditorDialog) {
		ConnectionEditorTabModel model = controller.applyFilter(FilterUtils.createFilterParameter(filterText,controller.getModel()));
		connectionEditorDialog.updateOnFilter(FilterUtils.createFilterParameter(filterText, controller.getModel()), model);
	}

	public static class FilterTextFieldAction implements ActionListener {

		private final JTextField filterTextField;

		private final ConnectionEditorController controller;

		private final ConnectionEditorDialog connectionEditorDialog;

		/**
		 * The last applied trimmed text. It starts empty, so an empty field is not applied on the
		 * first tick.
		 */
		private String previousText = "";

		public FilterTextFieldAction(JTextField filterTextField, ConnectionEditorController controller,
				ConnectionEditorDialog connectionEditorDialog) {
			this.filterTextField = filterTextField;
			this.controller = controller;
			this.connectionEditorDialog = connectionEditorDialog;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String currentText = filterTextField.getText().trim();
			// Unchanged text skips the work, so idle ticks do not refilter. For example, typing
			// "hive " after "hive" changes nothing, since both trim to "hive".
			if (!currentText.equals(previousText)) {
				applyFilter(currentText);
			}
		}

		private void applyFilter(String filtertext) {
			// Recorded before filtering, so the next tick compares against this text.
			previousText = filtertext;
			FilterEventDecoractor.applyFilter(filtertext, this.controller, this.connectionEditorDialog);
		}
	}

	/**
	 * {@link ResourceAction} clearing the current filter and refreshing the dialog.
	 *
	 *
	 */
	public static class ClearFilterAction extends ResourceAction {

		/**
		 * {@serial}
		 */
		private static final long serialVersionUID = 1L;

		private final JTextField filterInputField;

		private final ConnectionEditorController controller;

		private final ConnectionEditorDialog connectionEditorDialog;

		public ClearFilterAction(final JTextField filterInputField,  ConnectionEditorController controller, ConnectionEditorDialog connectionEditorDialog) {
			super(true, "settings.filter_delete");
			this.filterInputField = filterInputField;
			this.connectionEditorDialog = connectionEditorDialog;
			this.controller = controller;

		}

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			// The field is emptied first, so it agrees with the empty filter applied next.
			filterInputField.setText("");
			FilterEventDecoractor.applyFilter("", controller, connectionEditorDialog);

		}
	}

	public static class FilterEventFocusListener implements FocusListener {

		private final Timer timer;

		public FilterEventFocusListener(ActionListener ac) {
			// Timer executing the ActionListener ac after FILTER_TIMER_DELAY milliseconds is exceeded
			this.timer = new Timer(FILTER_TIMER_DELAY, ac);
		}

		@Override
		public void focusGained(FocusEvent e) {
			timer.start();
		}

		@Override
		public void focusLost(FocusEvent e) {
			// When focus lost no waiting for delay time is needed
			timer.stop();

			// A synthetic event with the timer as its source. It is handed straight to every
			// listener of the timer, here the text field action, so the filter applies without
			// waiting for the delay.
			ActionEvent a = new ActionEvent(timer, 0, timer.getActionCommand(), System.currentTimeMillis(), 0);

			Arrays.stream(timer.getActionListeners()).forEach(al -> {
				al.actionPerformed(a);
			});

		}

	}

}
