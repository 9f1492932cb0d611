/*
 * Iterating operator chain that adds the Obsavo nest usage check to its setup checks and builds
 * its outer output ports and inner sources as Obsavo output port collections.
 */
package eu.obsavo.operator.meta;

import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.meta.IteratingOperatorChain;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.operator.ports.ObsavoOutputPortsImpl;

@LicenseLevel(productId = "obsavo", precedence = 2000000, i18nKey = "obsavo_op")
public class ObsavoIteratingChain extends IteratingOperatorChain {

	public ObsavoIteratingChain(OperatorDescription description) {
		super(description);
	}

	/**
	 * Adds the Obsavo nest usage check to the inherited checks.
	 */
	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// Runs only after all inherited checks have completed.
		ObsavoOperator.checkNestUsage(this);
	}

	/**
	 * Outer output ports and inner sources are built as ObsavoOutputPortsImpl.
	 */
	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}

	protected OutputPorts createInnerSources(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}
}
