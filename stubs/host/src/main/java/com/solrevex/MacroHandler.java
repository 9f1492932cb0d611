// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.solrevex.operator.Operator;

/**
 * The macros of a process. In parameter values %{name} is replaced by the macro's value; the
 * predefined %{n} (operator name), %{process_name} and %{t} (time) are replaced as well.
 */
public class MacroHandler {

	private static final Pattern MACRO = Pattern.compile("%\\{([^}]*)\\}");

	private final Process process;
	private final Map<String, String> macros = new LinkedHashMap<>();

	public MacroHandler(Process process) {
		this.process = process;
	}

	public synchronized void addMacro(String name, String value) {
		if (name != null && !name.isEmpty()) {
			macros.put(name, value);
		}
	}

	public synchronized void removeMacro(String name) {
		macros.remove(name);
	}

	public synchronized String getMacro(String name) {
		return macros.get(name);
	}

	public synchronized Iterator<String> getDefinedMacroNames() {
		return new LinkedHashMap<>(macros).keySet().iterator();
	}

	public synchronized void clear() {
		macros.clear();
	}

	/** Replaces %{name} by defined macros; undefined ones stay as they are. */
	public String resolveMacros(String parameterKey, String value) {
		return replace(value, name -> getMacro(name));
	}

	/** Replaces the predefined macros of the operator. */
	public String resolvePredefinedMacros(String value, Operator operator) {
		return replace(value, name -> {
			switch (name) {
			case "n":
			case "operator_name":
				return operator.getName();
			case "process_name":
				return process == null ? null : process.getRootOperator().getName();
			case "t":
				return new java.text.SimpleDateFormat("yyyy_MM_dd-a_KK_mm_ss").format(new java.util.Date());
			default:
				return null;
			}
		});
	}

	private static String replace(String value, java.util.function.Function<String, String> lookup) {
		if (value == null || value.indexOf("%{") < 0) {
			return value;
		}
		Matcher m = MACRO.matcher(value);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String replacement = lookup.apply(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(replacement == null ? m.group() : replacement));
		}
		m.appendTail(result);
		return result.toString();
	}
}
