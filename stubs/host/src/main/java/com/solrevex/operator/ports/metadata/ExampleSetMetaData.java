// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.Ontology;

/** What is known of an example set: its attributes (with how complete that list is) and size. */
public class ExampleSetMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private Map<String, AttributeMetaData> attributes = new LinkedHashMap<>();
	private SetRelation attributeSetRelation = SetRelation.EQUAL;
	private MDInteger numberOfExamples = new MDInteger();

	public ExampleSetMetaData() {
		super(ExampleSet.class);
	}

	public ExampleSetMetaData(ExampleSet exampleSet) {
		this();
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			AttributeMetaData amd = new AttributeMetaData(role.getAttribute());
			amd.setRole(role.getSpecialName());
			addAttribute(amd);
		}
		numberOfExamples = new MDInteger(exampleSet.size());
	}

	public ExampleSetMetaData(List<AttributeMetaData> attributeMetaData) {
		this();
		addAllAttributes(attributeMetaData);
	}

	public void addAttribute(AttributeMetaData amd) {
		attributes.put(amd.getName(), amd);
	}

	public void addAllAttributes(Collection<AttributeMetaData> amds) {
		for (AttributeMetaData amd : amds) {
			addAttribute(amd);
		}
	}

	public void removeAttribute(AttributeMetaData amd) {
		attributes.remove(amd.getName());
	}

	public Collection<AttributeMetaData> getAllAttributes() {
		return new ArrayList<>(attributes.values());
	}

	public AttributeMetaData getAttributeByName(String name) {
		return attributes.get(name);
	}

	public AttributeMetaData getAttributeByRole(String role) {
		for (AttributeMetaData amd : attributes.values()) {
			if (role.equals(amd.getRole())) {
				return amd;
			}
		}
		return null;
	}

	public AttributeMetaData getSpecial(String role) {
		return getAttributeByRole(role);
	}

	/** The attribute with the label role, or null. */
	public AttributeMetaData getLabelMetaData() {
		return getAttributeByRole("label");
	}

	/** YES when present, NO when absent from a complete list, UNKNOWN otherwise. */
	public MetaDataInfo containsAttributeName(String name) {
		if (attributes.containsKey(name)) {
			return MetaDataInfo.YES;
		}
		return attributeSetRelation == SetRelation.EQUAL || attributeSetRelation == SetRelation.SUPERSET ? MetaDataInfo.NO
				: MetaDataInfo.UNKNOWN;
	}

	public MetaDataInfo hasSpecial(String role) {
		if (getAttributeByRole(role) != null) {
			return MetaDataInfo.YES;
		}
		return attributeSetRelation == SetRelation.EQUAL || attributeSetRelation == SetRelation.SUPERSET ? MetaDataInfo.NO
				: MetaDataInfo.UNKNOWN;
	}

	/** Names of the attributes whose value type is the given one or below it. */
	public Collection<String> getAttributeNamesByType(int type) {
		List<String> names = new ArrayList<>();
		for (AttributeMetaData amd : attributes.values()) {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(amd.getValueType(), type)) {
				names.add(amd.getName());
			}
		}
		return names;
	}

	public SetRelation getAttributeSetRelation() {
		return attributeSetRelation;
	}

	public void mergeSetRelation(SetRelation relation) {
		attributeSetRelation = attributeSetRelation.merge(relation);
	}

	public void attributesAreKnown() {
		attributeSetRelation = SetRelation.EQUAL;
	}

	public MDInteger getNumberOfExamples() {
		return numberOfExamples;
	}

	public void setNumberOfExamples(int n) {
		numberOfExamples = new MDInteger(n);
	}

	public void setNumberOfExamples(MDInteger n) {
		numberOfExamples = n;
	}

	public void numberOfExamplesIsUnkown() {
		numberOfExamples = new MDInteger();
	}

	@Override
	public ExampleSetMetaData clone() {
		ExampleSetMetaData clone = (ExampleSetMetaData) super.clone();
		clone.attributes = new LinkedHashMap<>();
		for (AttributeMetaData amd : attributes.values()) {
			clone.attributes.put(amd.getName(), amd.clone());
		}
		clone.numberOfExamples = numberOfExamples.copy();
		return clone;
	}

	@Override
	public String getDescription() {
		return "ExampleSet (" + numberOfExamples + " examples, " + attributes.size() + " attributes"
				+ (attributeSetRelation == SetRelation.EQUAL ? "" : ", " + attributeSetRelation) + ")";
	}
}
