/*
 * Wizard step that shows one text message, set through setMessage, in a label, with both back and
 * forward navigation turned off. Its next key depends on the wizard's data source: external
 * sources lead to the external CSV parsing step and all others to the import parsing step.
 */
package eu.obsavo.io.wizard.steps;

import eu.obsavo.io.wizard.ObsavoAbstractWizard;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;
import eu.obsavo.io.wizard.ObsavoWizardStep;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class MessageStep extends ObsavoWizardStep {
	public static final int STEP_N = 1;
	public static final String STEP_KEY = "show_message";
	protected final JLabel message = new JLabel();

	ObsavoImportCSVConfigurationWizard parent = null;


	public MessageStep(ObsavoImportCSVConfigurationWizard parent) {
		super(STEP_N, STEP_KEY);
		this.parent = parent;
	}

	@Override
	protected boolean canGoBack() {
		return false;
	}

	@Override
	protected boolean canProceed() {
		return false;
	}

	@Override
	protected JComponent getComponent() {
		return message;
	}

	@Override
	protected boolean performLeavingAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		return true;
	}

	@Override
	protected boolean performEnteringAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		return true;
	}

	public void setMessage(String message) {
		this.message.setText(message);
	}

	@Override
	protected boolean isLastStep() {
		return false;
	}

	@Override
	protected boolean isFirstStep() {
		return false;
	}

	@Override
	protected String previousKey() {
		return null;
	}

	@Override
	protected String nextKey() {
		return parent.dataSource.isExternal() ? "csv_parsing_external" : "csv_parsing_import";
	}

}
