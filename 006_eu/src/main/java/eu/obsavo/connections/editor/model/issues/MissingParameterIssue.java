/*
 * ERROR-level issue whose message key is "missing", with the field name as its only argument.
 */
package eu.obsavo.connections.editor.model.issues;

/**
 * Issue specific to missing connection parameters 
 *
 */
public class MissingParameterIssue extends ConnectionFieldIssue {
	private static final String MISSING_PARAMETER_I18_KEY = "missing";

	public MissingParameterIssue(String fieldName) {
		super(Level.ERROR, MISSING_PARAMETER_I18_KEY, fieldName);
	}
}
