// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.learner;

import com.solrevex.operator.OperatorCapability;

/** Tells which kinds of data a learner can handle. */
public interface CapabilityProvider {

	boolean supportsCapability(OperatorCapability capability);
}
