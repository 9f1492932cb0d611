package eu.obsavo.connections.editor.model.types.parameters;

import com.solrevex.MacroHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
* The {@link ParameterTypeDisplayOnly} is a type of {@link ParameterType} that
* has no functional value. It merely displays a non-editable text field with the
* default value given.
*
 */
public class ParameterTypeDisplayOnly extends ParameterType {

	/**
	 * Starts empty, so a type whose default was never set shows an empty field.
	 */
	private String displayValue = "";
	private static final long serialVersionUID = -3420614178736077063L;

	public ParameterTypeDisplayOnly(String key, String description) {
		super(key, description);
	}

	@Override
	public Element getXML(String key, String value, boolean hideDefault,
			Document doc) {
		// No XML is produced for this type; the string form below returns null as well.
		return null;
	}

	@Override
	public String getRange() {
		return null;
	}

	@Override
	public Object getDefaultValue() {
		return displayValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		// Any object is stored as its string form, so a null default becomes the text "null".
		displayValue = String.valueOf(defaultValue);
	}

	@Override
	public boolean isNumerical() {
		return false;
	}

	@Override
	public String getXML(String indent, String key, String value,
			boolean hideDefault) {
		return null;
	}

	@Override
	public String substituteMacros(String parameterValue, MacroHandler mh)
			throws UndefinedParameterError {
		// Always returns null, whatever value or macros are given.
		return null;
	}
}
