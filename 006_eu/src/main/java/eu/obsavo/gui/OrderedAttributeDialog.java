package eu.obsavo.gui;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Picks attribute names and their order: the available names on the left, the chosen ones in
 * order on the right, with buttons to move names between the lists and up or down.
 */
public class OrderedAttributeDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final String typeKey;
	private final String typeDescription;

	private final DefaultListModel<String> availableModel = new DefaultListModel<>();
	private final DefaultListModel<String> selectedModel = new DefaultListModel<>();
	private final JList<String> availableList = new JList<>(availableModel);
	private final JList<String> selectedList = new JList<>(selectedModel);

	/**
	 * @param keepUnknownNames whether chosen names missing from the available ones stay chosen
	 *            (when the available names may be incomplete, e.g. from meta data)
	 */
	public OrderedAttributeDialog(String typeKey, String typeDescription, List<String> availableNames,
			List<String> selectedNames, boolean keepUnknownNames) {
		super("ordered_attributes", true, new Object[0]);
		this.typeKey = typeKey;
		this.typeDescription = typeDescription;
		List<String> selected = initialSelection(availableNames, selectedNames, keepUnknownNames);
		for (String name : availableNames) {
			if (!selected.contains(name)) {
				availableModel.addElement(name);
			}
		}
		selected.forEach(selectedModel::addElement);

		JPanel moveButtons = new JPanel(new GridLayout(4, 1, 6, 6));
		moveButtons.add(new JButton(new ResourceAction(true, "ordered_attributes.add") {
			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				move(availableList, availableModel, selectedModel);
			}
		}));
		moveButtons.add(new JButton(new ResourceAction(true, "ordered_attributes.remove") {
			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				move(selectedList, selectedModel, availableModel);
			}
		}));
		moveButtons.add(new JButton(new ResourceAction(true, "ordered_attributes.up") {
			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				shift(-1);
			}
		}));
		moveButtons.add(new JButton(new ResourceAction(true, "ordered_attributes.down") {
			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				shift(1);
			}
		}));
		JPanel buttonColumn = new JPanel(new BorderLayout());
		buttonColumn.add(moveButtons, BorderLayout.NORTH);

		JPanel center = new JPanel(new BorderLayout(6, 6));
		center.add(new ExtendedJScrollPane(availableList), BorderLayout.WEST);
		center.add(buttonColumn, BorderLayout.CENTER);
		center.add(new ExtendedJScrollPane(selectedList), BorderLayout.EAST);
		layoutDefault(center, 1, makeOkButton(), makeCancelButton());
	}

	/**
	 * The chosen names to start from, in their order, without repeats; names missing from the
	 * available ones only if they are kept.
	 */
	static List<String> initialSelection(List<String> availableNames, List<String> selectedNames,
			boolean keepUnknownNames) {
		List<String> selected = new ArrayList<>();
		for (String name : selectedNames) {
			if (!selected.contains(name) && (keepUnknownNames || availableNames.contains(name))) {
				selected.add(name);
			}
		}
		return selected;
	}

	/** Moves the names selected in the list from one model to the end of the other. */
	private static void move(JList<String> list, DefaultListModel<String> from, DefaultListModel<String> to) {
		for (String name : list.getSelectedValuesList()) {
			from.removeElement(name);
			to.addElement(name);
		}
	}

	/** Moves the chosen name selected by one place up (-1) or down (1). */
	private void shift(int offset) {
		int index = selectedList.getSelectedIndex();
		int target = index + offset;
		if (index < 0 || target < 0 || target >= selectedModel.size()) {
			return;
		}
		String name = selectedModel.remove(index);
		selectedModel.add(target, name);
		selectedList.setSelectedIndex(target);
	}

	public List<String> getSelectedAttributeNames() {
		return Collections.list(selectedModel.elements());
	}

	public boolean isOk() {
		return wasConfirmed();
	}

	@Override
	protected String getInfoText() {
		return "<html>" + I18N.getMessage(I18N.getGUIBundle(), getKey() + ".title") + ": <b>"
				+ typeKey.replace("_", " ") + "</b><br/>" + typeDescription + "</html>";
	}
}
