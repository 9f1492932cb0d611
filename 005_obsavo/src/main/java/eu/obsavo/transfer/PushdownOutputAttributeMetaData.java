package eu.obsavo.transfer;

import java.io.Serializable;
import java.util.List;

/**
 * One attribute of the example set a pushdown process delivers: name, role, value type and, for a
 * binominal attribute, its negative and positive value. The client rebuilds the output table's
 * meta data from these.
 */
public class PushdownOutputAttributeMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String attributeName;
	private String role;
	private int type;
	private List<String> nominalMapping;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<String> getNominalMapping() {
		return nominalMapping;
	}

	public void setNominalMapping(List<String> nominalMapping) {
		this.nominalMapping = nominalMapping;
	}
}
