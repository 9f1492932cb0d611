package eu.obsavo.io.wizard;

import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One page of the wizard, with listeners that are told when its navigation state changes.
 */
public abstract class ObsavoWizardStep {

	/**
	 * Listeners are kept in registration order; duplicates are allowed, and removal drops only the
	 * first match.
	 */
	private List<ChangeListener> listeners = new ArrayList<>();
	private String stepKey;
	private int stepN;
	
	/**
	 * stepN gives the position of the step in the wizard; stepKey also forms its i18n key.
	 */
	public ObsavoWizardStep(int stepN, String stepKey) {
		this.stepN = stepN;
		this.stepKey = stepKey;
	}
	
	/**
	 * Returns the step number which indicates the place of this step in the wizard.
	 * @return step number
	 */
	public int getStepN() {
		return stepN;
	}
	
	/**
	 * Returns the key of the step, which is also part of its i18n key (gui.dialog.step.[step key])
	 * @return the step key
	 */
	public String getStepKey() {
		return stepKey;
	}
	
    /**
     * Example: step key "select_datasourcesystem" gives "gui.dialog.step.select_datasourcesystem",
     * to which ".title" or ".message" is appended.
     */
    private String getI18NKey() {
        return "gui.dialog.step." + stepKey;
    }

	/**
	 * Title of the wizard step in the top of the dialog (leading text)
	 * @return Title text of the dialog
	 */
    protected String getTitle() {
        return I18N.getMessage(I18N.getGUIBundle(), getI18NKey() + ".title");
    }

	/**
	 * Information text on the left side of the dialog
	 * @return Information text on the left side of the dialog
	 */
    protected String getInfoText() {
        return I18N.getMessage(I18N.getGUIBundle(), getI18NKey() + ".message");
    }


	/**
	 * @return Central component in step (in the dialog place for main component)
	 */
	abstract protected JComponent getComponent();
	
	/**
	 * Buttons in the button place under in the dialog
	 * @return Buttons which will be included in the dialog in the button place under
	 */
	protected Collection<AbstractButton> getButtons() {
		// The default list is immutable, so overrides that add buttons must return their own
		// collection.
		return Collections.emptyList();
	}
	
	/**
	 * Must be fired if the {@link #canProceed()} state changes!
	 */
	public void fireStateChanged() {
        // One event goes to all listeners in order on the calling thread. A listener that removes
        // itself during this loop causes a ConcurrentModificationException.
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener listener: listeners)
        	listener.stateChanged(e);
		
	}
	
	/**
	 * Registers a listener.
	 * @param listener The registered listener
	 */
	protected void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

	/**
	 * Unregisters a listener.
	 * @param listener The registered listener
	 */
    protected void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
    
	/**
	 * @return True if the next button should be enabled in this step.
	 */
	protected abstract boolean canProceed();

	/**
	 * @return True if the previous (back) button should be enabled in this step.
	 */
	protected abstract boolean canGoBack();

	/**
	 * @return True if this step is the last step, and the finish button should be enabled, the next button not.
	 */
	protected abstract boolean isLastStep();

	/**
	 * @return True if this step is the first step, and the previous (back) button should be disabled.
	 */
	protected abstract boolean isFirstStep();
	
	/**
	 * Determines the key of the next step in sequence. The {@link ObsavoAbstractWizard} controls the wizard.
	 * @return Returns the key of the next step; this step is the current step
	 */
	protected abstract String nextKey();
	
	/**
	 * Determines the key of the previous step (see {@link #nextKey()})
	 * @return Returns the key of the previous step; this step is the current step
	 */
	protected abstract String previousKey();
	
	/**
	 * Performs the entering actions in the step. The wizard could be in forward or backward direction, so the elements could depend on the direction.
	 * For example we could create objects in entering action in forward direction, on backward we can not destroyed them (the next and previous buttons
	 * are enabled but can be forward and backward depending on the direction!) 
	 * @param direction {@linkplain ObsavoAbstractWizard.ObsavoWizardStepDirection Forward or backward}
	 * @return True if the action was successful, otherwise false
	 */
	protected boolean performEnteringAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		// By default entering reports failure, while leaving succeeds.
		return false;
	}

	/**
	 * Performs the leaving actions in the step. The wizard could be in forward or backward direction, so the elements could depend on the direction.
	 * For example we could create objects in entering action in forward direction, on backward we can not destroyed them (the next and previous buttons
	 * are enabled but can be forward and backward depending on the direction!)
	 * @param direction {@linkplain ObsavoAbstractWizard.ObsavoWizardStepDirection Forward or backward}. In the last step, it is forward on next and finish too!
	 * @return True if the action was successful, otherwise false
	 */
	protected boolean performLeavingAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
		return true;
	}
	
	public void onDispose() {
		
	}
}
