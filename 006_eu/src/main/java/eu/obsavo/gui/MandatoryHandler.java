package eu.obsavo.gui;

import javax.swing.JComponent;

/**
 * Receives mandatory-state changes of dependent components and runs their mandatory checks.
 */
public interface MandatoryHandler {
	public void fireChildMandatory(JComponent jc, boolean dir);
	public boolean performMandatoryChecks(JComponent c);
}
