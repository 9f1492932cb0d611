// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

import java.io.Serializable;

/** An attribute with its role: regular (no special name) or special (e.g. "label"). */
public class AttributeRole implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Attribute attribute;
	private String specialName;

	public AttributeRole(Attribute attribute) {
		this.attribute = attribute;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public String getSpecialName() {
		return specialName;
	}

	/** Sets the special name; null makes the role regular. */
	public void setSpecial(String specialName) {
		this.specialName = specialName;
	}

	public boolean isSpecial() {
		return specialName != null;
	}

	@Override
	public String toString() {
		return (isSpecial() ? specialName : "regular") + ": " + attribute.getName();
	}
}
