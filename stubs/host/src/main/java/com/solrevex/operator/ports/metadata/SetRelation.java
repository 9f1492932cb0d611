// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

/** How a known set relates to the real one: equal, subset or superset of it, or unknown. */
public enum SetRelation {
	UNKNOWN, SUBSET, SUPERSET, EQUAL;

	/** The relation of a set combined from sets with both relations. */
	public SetRelation merge(SetRelation other) {
		if (this == EQUAL) {
			return other;
		}
		if (other == EQUAL || other == this) {
			return this;
		}
		return UNKNOWN;
	}
}
