// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;

/** An integer known exactly, as bound (at least / at most) or not at all. */
public class MDInteger implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Relation {
		EQUAL, AT_LEAST, AT_MOST, UNKNOWN
	}

	private Integer value;
	private Relation relation;

	public MDInteger() {
		this.value = 0;
		this.relation = Relation.UNKNOWN;
	}

	public MDInteger(int value) {
		this.value = value;
		this.relation = Relation.EQUAL;
	}

	public Integer getValue() {
		return value;
	}

	public Integer getNumber() {
		return value;
	}

	public Relation getRelation() {
		return relation;
	}

	public boolean isKnown() {
		return relation == Relation.EQUAL;
	}

	public void setUnkown() {
		relation = Relation.UNKNOWN;
	}

	public void increaseByUnknownAmount() {
		relation = relation == Relation.EQUAL || relation == Relation.AT_LEAST ? Relation.AT_LEAST : Relation.UNKNOWN;
	}

	public void reduceByUnknownAmount() {
		relation = relation == Relation.EQUAL || relation == Relation.AT_MOST ? Relation.AT_MOST : Relation.UNKNOWN;
	}

	public MDInteger copy() {
		MDInteger copy = new MDInteger();
		copy.value = value;
		copy.relation = relation;
		return copy;
	}

	@Override
	public String toString() {
		switch (relation) {
		case EQUAL:
			return String.valueOf(value);
		case AT_LEAST:
			return "&ge; " + value;
		case AT_MOST:
			return "&le; " + value;
		default:
			return "?";
		}
	}
}
