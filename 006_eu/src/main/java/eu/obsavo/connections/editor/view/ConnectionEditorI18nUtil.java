/*
 * Resolves localized label and tooltip texts for connection-editor fields by appending a type key
 * and a suffix to a fixed key prefix.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.tools.I18N;

public class ConnectionEditorI18nUtil {

    public static String getI18nLabel(String typeKey) {
        return getI18nForField(typeKey, ".label");
    }

    public static String getI18nTooltip(String typeKey) {
        return getI18nForField(typeKey, ".tooltip");
    }

    private static String getI18nForField(String typeKey, String postfix) {
        // For example, typeKey "nothing_found" with ".label" gives
        // "gui.dialog.connection_settings.nothing_found.label".
        String prop = "gui.dialog.connection_settings." + typeKey + postfix;
        String message = I18N.getMessage(I18N.getGUIBundle(), prop);
        return message;
    }
}
