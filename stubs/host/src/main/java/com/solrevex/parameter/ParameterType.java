// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.solrevex.MacroHandler;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.XMLException;

/**
 * A parameter's key, description, flags, default value and the conditions under which it applies.
 */
public abstract class ParameterType implements Comparable<ParameterType>, Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String description;
	private boolean expert = true;
	private boolean hidden;
	private boolean optional = true;
	private final Collection<ParameterCondition> conditions = new ArrayList<>();

	public ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	/** Reads key and description from a definition element (attributes "key", "description"). */
	public ParameterType(Element element) throws XMLException {
		if (element == null || !element.hasAttribute("key")) {
			throw new XMLException("Parameter type definition without key");
		}
		this.key = element.getAttribute("key");
		this.description = element.getAttribute("description");
		this.expert = Boolean.parseBoolean(element.getAttribute("expert"));
		this.optional = !"false".equals(element.getAttribute("optional"));
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isExpert() {
		return expert;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	/** Hidden when flagged so or when one of its conditions is not fulfilled. */
	public boolean isHidden() {
		return hidden || !conditionsFulfilled();
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * A parameter whose conditions are not all fulfilled does not apply and is optional. A fulfilled
	 * condition that becomes mandatory makes it mandatory.
	 */
	public boolean isOptional() {
		if (!conditionsFulfilled()) {
			return true;
		}
		for (ParameterCondition c : conditions) {
			if (c.becomeMandatory()) {
				return false;
			}
		}
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	/** Whether all registered conditions are fulfilled (the parameter applies). */
	public boolean conditionsFulfilled() {
		for (ParameterCondition c : conditions) {
			if (!c.dependencyMet()) {
				return false;
			}
		}
		return true;
	}

	public void registerDependencyCondition(ParameterCondition condition) {
		conditions.add(condition);
	}

	public Collection<ParameterCondition> getDependencyConditions() {
		return conditions;
	}

	public abstract Object getDefaultValue();

	public abstract void setDefaultValue(Object defaultValue);

	public abstract String getRange();

	public abstract boolean isNumerical();

	public String getDefaultValueAsString() {
		Object def = getDefaultValue();
		return def == null ? null : toString(def);
	}

	/** The string form a value of this type is stored in. */
	public String toString(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	/** Hook to transform a value as it is set; the value itself by default. */
	public String transformNewValue(String value) {
		return value;
	}

	public String transformNewValue(String value, String encryptionContext) {
		return transformNewValue(value);
	}

	/** Replaces macros %{name} by their values in the handler. */
	public String substituteMacros(String parameterValue, MacroHandler mh) throws UndefinedParameterError {
		return mh == null ? parameterValue : mh.resolveMacros(key, parameterValue);
	}

	public String substitutePredefinedMacros(String parameterValue, Operator operator) throws UndefinedParameterError {
		MacroHandler mh = operator == null || operator.getProcess() == null ? null : operator.getProcess().getMacroHandler();
		return mh == null ? parameterValue : mh.resolvePredefinedMacros(parameterValue, operator);
	}

	/** The parameter as XML element &lt;parameter key=".." value=".."/&gt;. */
	public Element getXML(String key, String value, boolean hideDefault, Document doc) {
		String def = getDefaultValueAsString();
		if (hideDefault && value != null && value.equals(def)) {
			return null;
		}
		Element element = doc.createElement("parameter");
		element.setAttribute("key", key);
		element.setAttribute("value", value == null ? (def == null ? "" : def) : value);
		return element;
	}

	public Element getXML(String key, String value, boolean hideDefault, String encryptionContext, Document doc) {
		return getXML(key, value, hideDefault, doc);
	}

	public String getXML(String indent, String key, String value, boolean hideDefault) {
		String def = getDefaultValueAsString();
		if (hideDefault && value != null && value.equals(def)) {
			return "";
		}
		String v = value == null ? (def == null ? "" : def) : value;
		return indent + "<parameter key=\"" + escape(key) + "\" value=\"" + escape(v) + "\"/>\n";
	}

	/** Writes key, description and flags to a definition element. */
	public Element getDefinitionAsXML(Document doc) {
		Element element = doc.createElement("parametertype");
		element.setAttribute("class", getClass().getName());
		element.setAttribute("key", key);
		element.setAttribute("description", description == null ? "" : description);
		element.setAttribute("expert", String.valueOf(expert));
		element.setAttribute("optional", String.valueOf(optional));
		writeDefinitionToXML(element);
		return element;
	}

	protected void writeDefinitionToXML(Element typeElement) {
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public int compareTo(ParameterType o) {
		return key.compareTo(o.key);
	}

	@Override
	public String toString() {
		return key;
	}
}
