package eu.obsavo.io.wizard;

import java.awt.Component;
import java.awt.Frame;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wizard whose pages are {@link ObsavoWizardStep}s. The card navigation of
 * {@link ObsavoMultiPageDialog} asks the current step for its neighbours and button states; the
 * card name of a step is its key. Leaving a step needs its leaving action to succeed; the entering
 * action of the next step runs after it is shown.
 */
public abstract class ObsavoAbstractWizard extends ObsavoMultiPageDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Direction of the move that leaves or enters a step. FINISH is used when leaving the last
	 * step through the finish button.
	 */
	public enum ObsavoWizardStepDirection {
		FORWARD, BACKWARD, FINISH
	}

	/** Steps by key, in the order they were added. */
	private final Map<String, ObsavoWizardStep> steps = new LinkedHashMap<>();

	public ObsavoAbstractWizard(Frame owner, String key, Object... arguments) {
		super(owner, key, arguments);
	}

	/**
	 * Adds a step before {@link #layoutDefault(int)}.
	 */
	public void addStep(ObsavoWizardStep step) {
		steps.put(step.getStepKey(), step);
		step.addChangeListener(this);
	}

	/**
	 * Adds a step after the wizard has been laid out.
	 */
	protected void addStepLater(ObsavoWizardStep step) {
		addStep(step);
		addStep(step.getStepKey(), step.getComponent());
	}

	/**
	 * Lays out all added steps and starts at the first one added: shows its header and runs its
	 * entering action.
	 */
	protected void layoutDefault(int size) {
		setCurrentStepKey(steps.keySet().iterator().next());
		Map<String, Component> cards = new LinkedHashMap<>();
		for (ObsavoWizardStep step : steps.values()) {
			cards.put(step.getStepKey(), step.getComponent());
		}
		layoutDefault(cards, size);
		updateTitle();
		updateInfoHeader();
		getCurrentWizardStep().performEnteringAction(ObsavoWizardStepDirection.FORWARD);
	}

	public ObsavoWizardStep getWizardStep(String key) {
		return steps.get(key);
	}

	public ObsavoWizardStep getCurrentWizardStep() {
		return steps.get(getCurrentStepKey());
	}

	@Override
	protected void next() {
		move(ObsavoWizardStepDirection.FORWARD);
	}

	@Override
	protected void previous() {
		move(ObsavoWizardStepDirection.BACKWARD);
	}

	/**
	 * The current step stays shown when its leaving action fails.
	 */
	private void move(ObsavoWizardStepDirection direction) {
		if (!getCurrentWizardStep().performLeavingAction(direction)) {
			return;
		}
		if (direction == ObsavoWizardStepDirection.BACKWARD) {
			super.previous();
		} else {
			super.next();
		}
		updateTitle();
		updateInfoHeader();
		getCurrentWizardStep().performEnteringAction(direction);
	}

	protected void updateTitle() {
		setTitle(getDialogTitle());
	}

	/**
	 * Shows the current step's information text in the dialog header.
	 */
	protected void updateInfoHeader() {
		if (infoTextLabel != null) {
			infoTextLabel.setText(getInfoText());
		}
	}

	@Override
	protected String getInfoText() {
		ObsavoWizardStep current = getCurrentWizardStep();
		return current != null ? current.getInfoText() : super.getInfoText();
	}

	@Override
	protected String getNameForStep(String stepKey) {
		return stepKey;
	}

	@Override
	protected boolean isFirstStep(String stepKey) {
		return steps.get(stepKey).isFirstStep();
	}

	@Override
	protected boolean isLastStep(String stepKey) {
		return steps.get(stepKey).isLastStep();
	}

	@Override
	protected String nextKey(String stepKey) {
		return steps.get(stepKey).nextKey();
	}

	@Override
	protected String previousKey(String stepKey) {
		return steps.get(stepKey).previousKey();
	}

	@Override
	protected boolean canProceed(String stepKey) {
		return steps.get(stepKey).canProceed();
	}

	@Override
	protected boolean canGoBack(String stepKey) {
		return steps.get(stepKey).canGoBack();
	}
}
