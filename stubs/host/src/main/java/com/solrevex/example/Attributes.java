// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

import java.io.Serializable;
import java.util.Iterator;

/**
 * The regular and special attributes of an example set, in order. Iterating yields the regular attributes;
 * {@link #allAttributes()} yields regular and special ones.
 */
public interface Attributes extends Iterable<Attribute>, Serializable, Cloneable {

	String ID_NAME = "id";
	String LABEL_NAME = "label";
	String PREDICTION_NAME = "prediction";
	String CONFIDENCE_NAME = "confidence";
	String WEIGHT_NAME = "weight";
	String ATTRIBUTE_NAME = "attribute";

	/** All attributes, regular and special, with their roles. */
	Iterator<AttributeRole> allAttributeRoles();

	Iterator<AttributeRole> regularAttributes();

	Iterator<AttributeRole> specialAttributes();

	Iterator<Attribute> allAttributes();

	void add(AttributeRole role);

	void addRegular(Attribute attribute);

	void clearRegular();

	boolean contains(Attribute attribute);

	/** Replaces an attribute by another one, keeping its role. */
	void replace(Attribute first, Attribute second);

	/** The attribute (regular or special) of this name, null if none. */
	Attribute get(String name);

	Attribute get(String name, boolean caseSensitive);

	AttributeRole getRole(Attribute attribute);

	/** The role of the attribute of this name, null if none. */
	AttributeRole getRole(String name);

	AttributeRole findRoleByName(String name);

	AttributeRole findRoleByName(String name, boolean caseSensitive);

	AttributeRole findRoleBySpecialName(String specialName);

	/** The attribute of this special role, null if none. */
	Attribute getSpecial(String specialName);

	/**
	 * Gives the attribute the special role (adding it if absent); an attribute holding that role before is
	 * removed. A null name makes the attribute regular.
	 */
	void setSpecialAttribute(Attribute attribute, String specialName);

	default Attribute getId() {
		return getSpecial(ID_NAME);
	}

	default Attribute getLabel() {
		return getSpecial(LABEL_NAME);
	}

	default Attribute getPredictedLabel() {
		return getSpecial(PREDICTION_NAME);
	}

	default Attribute getWeight() {
		return getSpecial(WEIGHT_NAME);
	}

	/** Number of regular attributes. */
	int size();

	int specialSize();

	default int allSize() {
		return size() + specialSize();
	}

	Object clone();
}
