package eu.obsavo.gui;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribute names whose order matters (e.g. the partitioning columns of a Hive table). The value
 * holds the names in order, separated by '|', each with '\' masked by a '\'. Readers split at
 * every '|', unmask each entry and skip empty ones (see HiveStore), so a name holds no '|' (Hive
 * column names don't).
 */
public class ParameterTypeOrderedAttributeList extends ParameterTypeAttributes {

	private static final long serialVersionUID = 1L;

	public ParameterTypeOrderedAttributeList(String key, String description, InputPort inPort, boolean optional,
			boolean expert) {
		super(key, description, inPort, optional, expert);
	}

	/**
	 * The names of a value, in order; null or empty gives no names.
	 */
	public static List<String> transformString2List(String value) {
		List<String> names = new ArrayList<>();
		if (value != null) {
			for (String maskedName : value.split("\\|")) {
				String name = Tools.unmask('|', maskedName);
				if (!name.isEmpty()) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/**
	 * The value of the names, in their order.
	 */
	public static String transformList2String(List<String> names) {
		StringBuilder value = new StringBuilder();
		for (String name : names) {
			if (value.length() > 0) {
				value.append('|');
			}
			value.append(name.replace("\\", "\\\\"));
		}
		return value.toString();
	}
}
