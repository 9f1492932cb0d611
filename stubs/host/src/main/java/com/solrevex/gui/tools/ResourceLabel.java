// Stand-in for the host application: a label with the text "gui.label.<key>.label" (else the key).
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;

import javax.swing.JLabel;

public class ResourceLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	public ResourceLabel(String i18nKey, Object... i18nArgs) {
		String text = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.label." + i18nKey + ".label", i18nArgs);
		setText(text != null ? text : i18nKey);
		String tip = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.label." + i18nKey + ".tip", i18nArgs);
		if (tip != null) {
			setToolTipText(tip);
		}
	}
}
