/*
 * WARNING-level issue for advanced settings that are absent or disabled. It carries the elements
 * to add, a tag, and a dialog key with its arguments. It names no table rows, so
 * KeyValueEnabledTableModel keeps it in its own list apart from row-bound issues.
 */
package eu.obsavo.connections.editor.model.issues;

import eu.obsavo.connections.KeyValueEnableElement;

import java.util.List;

public class MissingAdvancedParameterIssue extends ConnectionFieldIssue {

	private final List<KeyValueEnableElement> missingOrDisabledSettings;
	private final String advancedParametersTag;
	private final String dialogKey;
	private final Object[] dialogArguments;

	/**
	 * Always WARNING. For example, i18nKey "hive3_missing" gives the dialog key
	 * "manage_obsavo_connections.hive3_missing".
	 */
	public MissingAdvancedParameterIssue(String advancedParametersTag, List<KeyValueEnableElement> missingOrDisabledSettings, String i18nKey, Object... i18nArguments) {
		super(Level.WARNING, i18nKey, i18nArguments);
		// Unlike getMessage, the dialog key has no "gui.dialog.<level>." prefix.
		this.dialogKey = "manage_obsavo_connections." + i18nKey;
		this.dialogArguments = i18nArguments;
		this.advancedParametersTag = advancedParametersTag;
		// The list is stored as passed, and getProperties returns the same list.
		this.missingOrDisabledSettings = missingOrDisabledSettings;
	}
	
	public List<KeyValueEnableElement> getProperties() {
		return this.missingOrDisabledSettings;
	}

	public String getTag() {
		return advancedParametersTag;
	}

	public String getDialogKey() {
		return dialogKey;
	}

	public Object[] getDialogArguments() {
		return dialogArguments;
	}
}
