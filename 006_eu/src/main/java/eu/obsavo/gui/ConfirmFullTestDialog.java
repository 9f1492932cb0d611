package eu.obsavo.gui;

import com.solrevex.gui.tools.dialogs.ButtonDialog;

import eu.obsavo.connections.service.test.ObsavoTestType;

import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Asks before a full (integration) test. The customizable tests of the given set are offered as
 * check boxes; on OK the unchecked ones are removed from the set, which the caller then runs. The
 * other tests of the set always run.
 */
public class ConfirmFullTestDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final EnumSet<ObsavoTestType> tests;

	private final Map<ObsavoTestType, JCheckBox> checkBoxes = new EnumMap<>(ObsavoTestType.class);

	public ConfirmFullTestDialog(EnumSet<ObsavoTestType> tests) {
		super("confirm_full_test", true);
		this.tests = tests;
		JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
		for (ObsavoTestType test : tests) {
			if (ObsavoTestType.getCustomizableIntegrationTests().contains(test)) {
				JCheckBox checkBox = new JCheckBox(test.getName(), true);
				checkBoxes.put(test, checkBox);
				panel.add(checkBox);
			}
		}
		layoutDefault(panel, makeOkButton("confirm_full_test.run"), makeCancelButton());
	}

	@Override
	protected void ok() {
		for (Map.Entry<ObsavoTestType, JCheckBox> entry : checkBoxes.entrySet()) {
			if (!entry.getValue().isSelected()) {
				tests.remove(entry.getKey());
			}
		}
		super.ok();
	}
}
