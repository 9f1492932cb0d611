// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

/** A requirement on the meta data arriving at an input port, checked before running. */
public interface Precondition {

	/** Checks the meta data (null when none arrived), recording errors at the port. */
	void check(MetaData metaData);

	String getDescription();

	boolean isCompatible(MetaData input, CompatibilityLevel level);

	/** Sets the port's meta data to what satisfies this precondition. */
	void assumeSatisfied();

	MetaData getExpectedMetaData();
}
