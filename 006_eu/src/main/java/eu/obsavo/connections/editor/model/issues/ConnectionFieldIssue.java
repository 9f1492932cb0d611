package eu.obsavo.connections.editor.model.issues;

import com.solrevex.tools.I18N;

import java.util.Comparator;

/**
 * Class to hold validation issues for a connection editor field 
 *
 */
public class ConnectionFieldIssue {
	
	/**
	 * Level of the issues. Severity is used to decide how the issues are displayed and aggregated.
	 *
	 */
	public enum Level {
		/**
		 * OVERRIDE sits below WARNING, so it sorts as the least severe level.
		 */
		OVERRIDE(-1, "override"), WARNING(1, "confirm"), ERROR(2, "error");

		/**
		 * Ascending by severity. Reverse it to get the most severe first.
		 */
		public static final Comparator<ConnectionFieldIssue.Level> SEVERITY_COMPARATOR = Comparator.comparing(Level::getSeverity);

		/**
		 * greater means more severe
		 */
		private final int severity;
		private final String key;

		Level(int severity, String key) {
			this.severity = severity;
			this.key = key;
		}

		public int getSeverity() {
			return severity;
		}

		public String getKey() {
			return key;
		}
	}

	private final String i18nKey;
	private final Object[] i18nArguments;
	private final Level level;

	public ConnectionFieldIssue(Level level, String i18nKey, Object... i18nArguments) {
		this.level = level;
		this.i18nKey = i18nKey;
		this.i18nArguments = i18nArguments;
	}
	
	public Level getLevel() {
		return level;
	}

	public String getMessage() {
		// For example, ERROR with i18nKey "missing" reads
		// "gui.dialog.error.manage_obsavo_connections.missing.message".
		return I18N.getMessage(I18N.getGUIBundle(), "gui.dialog." + level.getKey() + ".manage_obsavo_connections." + i18nKey + ".message", i18nArguments);
	}
}
