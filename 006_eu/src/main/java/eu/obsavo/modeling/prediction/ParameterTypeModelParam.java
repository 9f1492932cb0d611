/*
 * A parameter type whose value is a string "model,<type>,<param>" naming one parameter of one
 * model type. Its two static methods convert between that string and ModelParamSelection, escaping
 * backslashes and commas so that names may contain either. The usage type decides whether learning
 * or applying parameters are offered. The default value is always null, setting a default has no
 * effect, and no type definition is written to XML.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.XMLException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class ParameterTypeModelParam extends ParameterTypeSingle {

	private static final long serialVersionUID = -3381739087521761577L;

	public static final String PARAMETER_MODEL_PARAMETER = "model_parameter";

	public static final String PARAMETER_VALUE = "parameter_value";

	public static enum ModelUsageType {
		LEARNING, APPLYING;
	};

	private ModelUsageType modelUsageType;

	public ModelUsageType getModelUsageType() {
		return modelUsageType;
	}

	public static class ModelParamSelection {

		private String modelType;
		private String parameterName;

		public ModelParamSelection() {

		}

		public ModelParamSelection(String modelType, String parameterName) {
			this.modelType = modelType;
			this.parameterName = parameterName;
		}

		public String getModelType() {
			return modelType;
		}

		public String getParameterName() {
			return parameterName;
		}

	}

	/**
	 * Built from XML, the usage type stays null.
	 */
	public ParameterTypeModelParam(Element element) throws XMLException {
		super(element);
		setOptional(false);
	}

	public ParameterTypeModelParam(String key, String description, ModelUsageType modelUsageType) {
		super(key, description);

		this.modelUsageType = modelUsageType;

		setOptional(false);
	}

	@Override
	protected void writeDefinitionToXML(Element typeElement) {
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
	}

	@Override
	public String getRange() {

		return "values";
	}

	@Override
	public boolean isNumerical() {
		return false;
	}

	private static final String ESCAPE_CHAR = "\\";
	private static final String ESCAPE_CHAR_REGEX = "\\\\";

	private static final String SEPERATOR_CHAR_REGEX = "\\,";
	private static final String SEPERATOR_CHAR = ",";

	/**
	 * For example "model,a\,b,c" splits into "model", "a\,b" and "c", giving type "a,b" and
	 * parameter "c". Any other part count returns null, and the first part is not checked.
	 */
	public static ModelParamSelection transformString2ModelParamSelection(String parameterValue) {
		// split on separators that are not escaped by the escape character
		String[] unescaped = splitUnescaped(parameterValue);

		for (int i = 0; i < unescaped.length; i++) {
			unescaped[i] = unescape(unescaped[i]);
		}

		ModelParamSelection selection = new ModelParamSelection();

		if (unescaped.length == 3) {
			selection.modelType = unescaped[1];
			selection.parameterName = unescaped[2];

			return selection;
		}

		return null;
	}

	private static String[] splitUnescaped(String value) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A backslash makes the next character literal, so an escaped comma is never treated
			// as a separator.
			if (c == ESCAPE_CHAR.charAt(0)) {
				i++;
			} else if (c == SEPERATOR_CHAR.charAt(0)) {
				parts.add(value.substring(start, i));
				start = i + 1;
			}
		}
		// The text after the last separator is always added, so an empty string yields one empty
		// part and a trailing comma yields an empty last part.
		parts.add(value.substring(start));
		return parts.toArray(new String[0]);
	}

	private static String unescape(String escapedString) {
		// This reverses the encoding in the opposite order: escaped commas are restored first,
		// then doubled backslashes are halved.
		escapedString = escapedString.replace(ESCAPE_CHAR + SEPERATOR_CHAR, SEPERATOR_CHAR);
		escapedString = escapedString.replace(ESCAPE_CHAR_REGEX, ESCAPE_CHAR);
		return escapedString;
	}

	public static String transformModelParamSelection2String(ModelParamSelection selection) {
		// Backslashes are doubled before commas are escaped, so the backslashes added for commas
		// are not doubled again. A null name becomes an empty string, so after parsing it comes
		// back as "" rather than null.
		String modelTypeStr = selection.modelType != null ? selection.modelType.replace(ESCAPE_CHAR, ESCAPE_CHAR_REGEX)
				: "";
		modelTypeStr = modelTypeStr.replace(SEPERATOR_CHAR, SEPERATOR_CHAR_REGEX);

		String paramNameStr = selection.parameterName != null
				? selection.parameterName.replace(ESCAPE_CHAR, ESCAPE_CHAR_REGEX) : "";
		paramNameStr = paramNameStr.replace(SEPERATOR_CHAR, SEPERATOR_CHAR_REGEX);

		return "model" + SEPERATOR_CHAR + modelTypeStr + SEPERATOR_CHAR + paramNameStr;
	}

}
