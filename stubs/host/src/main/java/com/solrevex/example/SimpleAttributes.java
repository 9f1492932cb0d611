// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/** Attributes kept as an ordered list of roles. */
public class SimpleAttributes implements Attributes {

	private static final long serialVersionUID = 1L;

	private List<AttributeRole> roles = new ArrayList<>();

	@Override
	public Iterator<AttributeRole> allAttributeRoles() {
		return roles.iterator();
	}

	@Override
	public Iterator<AttributeRole> regularAttributes() {
		return roles.stream().filter(r -> !r.isSpecial()).collect(Collectors.toList()).iterator();
	}

	@Override
	public Iterator<AttributeRole> specialAttributes() {
		return roles.stream().filter(AttributeRole::isSpecial).collect(Collectors.toList()).iterator();
	}

	@Override
	public Iterator<Attribute> allAttributes() {
		return roles.stream().map(AttributeRole::getAttribute).collect(Collectors.toList()).iterator();
	}

	@Override
	public Iterator<Attribute> iterator() {
		return roles.stream().filter(r -> !r.isSpecial()).map(AttributeRole::getAttribute).collect(Collectors.toList())
				.iterator();
	}

	@Override
	public void add(AttributeRole role) {
		roles.add(role);
	}

	@Override
	public void addRegular(Attribute attribute) {
		roles.add(new AttributeRole(attribute));
	}

	@Override
	public void clearRegular() {
		roles.removeIf(r -> !r.isSpecial());
	}

	@Override
	public boolean contains(Attribute attribute) {
		return getRole(attribute) != null;
	}

	@Override
	public void replace(Attribute first, Attribute second) {
		AttributeRole old = getRole(first);
		if (old == null) {
			throw new IllegalArgumentException("Attribute " + first.getName() + " is not in the attributes");
		}
		AttributeRole role = new AttributeRole(second);
		role.setSpecial(old.getSpecialName());
		roles.set(roles.indexOf(old), role);
	}

	@Override
	public Attribute get(String name) {
		return get(name, true);
	}

	@Override
	public Attribute get(String name, boolean caseSensitive) {
		AttributeRole role = findRoleByName(name, caseSensitive);
		return role == null ? null : role.getAttribute();
	}

	@Override
	public AttributeRole getRole(Attribute attribute) {
		for (AttributeRole role : roles) {
			if (role.getAttribute() == attribute) {
				return role;
			}
		}
		for (AttributeRole role : roles) {
			if (role.getAttribute().equals(attribute)) {
				return role;
			}
		}
		return null;
	}

	@Override
	public AttributeRole getRole(String name) {
		return findRoleByName(name);
	}

	@Override
	public AttributeRole findRoleByName(String name) {
		return findRoleByName(name, true);
	}

	@Override
	public AttributeRole findRoleByName(String name, boolean caseSensitive) {
		if (name == null) {
			return null;
		}
		for (AttributeRole role : roles) {
			String n = role.getAttribute().getName();
			if (caseSensitive ? name.equals(n) : name.equalsIgnoreCase(n)) {
				return role;
			}
		}
		return null;
	}

	@Override
	public AttributeRole findRoleBySpecialName(String specialName) {
		for (AttributeRole role : roles) {
			if (role.isSpecial() && role.getSpecialName().equals(specialName)) {
				return role;
			}
		}
		return null;
	}

	@Override
	public Attribute getSpecial(String specialName) {
		AttributeRole role = findRoleBySpecialName(specialName);
		return role == null ? null : role.getAttribute();
	}

	@Override
	public void setSpecialAttribute(Attribute attribute, String specialName) {
		if (specialName != null) {
			AttributeRole holder = findRoleBySpecialName(specialName);
			if (holder != null && holder.getAttribute() != attribute) {
				roles.remove(holder);
			}
		}
		if (attribute == null) {
			return;
		}
		AttributeRole role = getRole(attribute);
		if (role == null) {
			role = new AttributeRole(attribute);
			roles.add(role);
		}
		role.setSpecial(specialName);
	}

	@Override
	public int size() {
		return (int) roles.stream().filter(r -> !r.isSpecial()).count();
	}

	@Override
	public int specialSize() {
		return (int) roles.stream().filter(AttributeRole::isSpecial).count();
	}

	/** A copy with copied attributes (same names, types, table indices and mappings) and the same roles. */
	@Override
	public SimpleAttributes clone() {
		SimpleAttributes clone = new SimpleAttributes();
		for (AttributeRole role : roles) {
			AttributeRole copy = new AttributeRole((Attribute) role.getAttribute().clone());
			copy.setSpecial(role.getSpecialName());
			clone.roles.add(copy);
		}
		return clone;
	}

	@Override
	public String toString() {
		return roles.toString();
	}
}
