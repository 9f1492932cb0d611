/*
 * Defines a combined parameter type that has no sub-types and no default value or range. It
 * returns null for both XML forms and for macro substitution, so in the code shown its value is
 * handled only by ProxyConnectionCellEditor. Its one piece of state is a map from Source, a
 * repository key plus a shown name, to proxy IDs that were asked for but not found in that source.
 * The editor reads and fills this map through the protected getter. The map lives as long as the
 * type object, so its entries persist across every editor built with the same type.
 */
package eu.obsavo.connections.editor.model.types.parameters;

import com.solrevex.MacroHandler;
import com.solrevex.parameter.CombinedParameterType;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.XMLException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents the connection to a proxy.
 *
 */
public class ParameterTypeProxyConnection extends CombinedParameterType {

	/**
	 * Identifies a repository by key and shown name, both required to be non-null. equals and
	 * hashCode use both fields, so a Source can serve as a HashMap key and be matched by value in
	 * a combo box.
	 */
	protected static class Source implements Serializable {
		private static final long serialVersionUID = 902045985430597883L;

		public final String key;
		public final String name;

		public Source(String key, String name) {
			Objects.requireNonNull(key);
			Objects.requireNonNull(name);

			this.key = key;
			this.name = name;
		}

		@Override
		public String toString() {
			// A JComboBox shows this text, so users see the name and never the key.
			return name;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if(!(obj instanceof Source)) {
				return false;
			}

			Source sourceObj = (Source) obj;
			// A same-key source with another name counts as different. The editor builds every
			// Source with the name equal to the key, so matching by key alone and by both fields
			// give the same result there.
			return key.equals(sourceObj.key) && name.equals(sourceObj.name);
		}

		@Override
		public int hashCode() {
			return Objects.hash(key, name);
		}

	}

	private static final long serialVersionUID = 2022895345623588412L;

	// records all proxy IDs that happen to have not been found in the source's set of proxies
	private Map<Source, Set<String>> notInSystemSourceProxyIds = new HashMap<>();

	public ParameterTypeProxyConnection(Element element) throws XMLException {
		super(element);
	}

	public ParameterTypeProxyConnection(String key, String description, boolean expert) {
		this(key, description);
		setExpert(expert);
	}

	public ParameterTypeProxyConnection(String key, String description) {
		super(key, description, new ParameterType[0]);
		setExpert(false);
	}

	@Override
	public String getRange() {
		return null;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		// no default value
	}

	@Override
	public boolean isNumerical() {
		return false;
	}

	@Override
	public Element getXML(String key, String value, boolean hideDefault, Document doc) {
		return null;
	}

	@Override
	public String getXML(String indent, String key, String value, boolean hideDefault) {
		return null;
	}

	@Override
	public String substituteMacros(String parameterValue, MacroHandler mh) throws UndefinedParameterError {
		return null;
	}

	/**
	 * Returns the collection of proxy IDs that happened to not be found in the respective source.
	 *
	 */
	protected Map<Source, Set<String>> getNotInSystemSourceProxyIds() {
		return notInSystemSourceProxyIds;
	}
}
