// Stand-in for the host application: an action whose texts come from the GUI bundle
// ("gui.action.<key>.label/.tip/.icon/.mne", else the key); actionPerformed logs and calls loggedActionPerformed.
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final String key;
	/** Conditions (index → required value) under which the host enables the action; kept, not evaluated here. */
	private final int[] conditions = new int[16];

	public ResourceAction(String i18nKey, Object... i18nArgs) {
		this(false, i18nKey, i18nArgs);
	}

	public ResourceAction(boolean smallIcon, String i18nKey, Object... i18nArgs) {
		this.key = i18nKey;
		String label = text(i18nKey, "label", i18nArgs);
		putValue(NAME, label != null ? label : i18nKey);
		putValue(ACTION_COMMAND_KEY, i18nKey);
		String tip = text(i18nKey, "tip", i18nArgs);
		if (tip != null) {
			putValue(SHORT_DESCRIPTION, tip);
		}
		String icon = text(i18nKey, "icon");
		if (icon != null) {
			putValue(SMALL_ICON, SwingTools.createIcon((smallIcon ? "16/" : "24/") + icon));
		}
		String mnemonic = text(i18nKey, "mne");
		if (mnemonic != null && !mnemonic.isEmpty()) {
			putValue(MNEMONIC_KEY, (int) Character.toUpperCase(mnemonic.charAt(0)));
		}
	}

	private static String text(String key, String suffix, Object... args) {
		return I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.action." + key + "." + suffix, args);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		LogService.getRoot().fine("Action: " + key);
		loggedActionPerformed(e);
	}

	/** The action's work (subclasses that override actionPerformed instead need not override this). */
	public void loggedActionPerformed(ActionEvent e) {}

	public String getKey() {
		return key;
	}

	public void setCondition(int index, int value) {
		conditions[index] = value;
	}
}
