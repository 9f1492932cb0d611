/*
 * Abstract wizard dialog that shows one page at a time in a CardLayout and tracks the current step
 * by key. Subclasses define the order with nextKey and previousKey, the first and last tests, and
 * the card name for each key. The previous, next and finish buttons move currentStep and call
 * showCurrent, which updates button states, picks the default button and shows the card.
 * layoutDefault creates the card panel, so it must run before addStep, showStep or any navigation.
 */
package eu.obsavo.io.wizard;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ButtonDialog;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ObsavoMultiPageDialog extends ButtonDialog implements ChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * First step shown by layoutDefault unless setCurrentStepKey changes it beforehand.
	 */
	private String currentStep = "select_datasourcesystem";
	
	private JPanel cardPanel;

	private final JButton previous = new JButton(new ResourceAction("previous") {
		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed(ActionEvent e) {
			previous();
		}
	});

	private final JButton next = new JButton(new ResourceAction("next") {
		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed(ActionEvent e) {
			next();
		}
	});

	private final JButton finish = new JButton(new ResourceAction("finish") {
		private static final long serialVersionUID = 1L;
		@Override
		public void actionPerformed(ActionEvent e) {
			finish();
		}
	});
	
	public ObsavoMultiPageDialog(Dialog owner, String key, boolean modal, Object... arguments) {
		super(key, modal, arguments);
	}

	public ObsavoMultiPageDialog(Dialog owner, String key, Object... arguments) {
		super(key, arguments);
	}

	public ObsavoMultiPageDialog(Frame owner, String key, boolean modal, Object... arguments) {
		super(key, modal, arguments);
	}

	public ObsavoMultiPageDialog(Frame owner, String key, Object... arguments) {
		super(key, arguments);
	}

	protected abstract boolean isLastStep(String stepKey);
	protected abstract boolean isFirstStep(String stepKey);
	
	protected abstract String getNameForStep(String stepKey);
	
	protected abstract String previousKey(String stepKey);
	protected void previous() {
		currentStep = previousKey(currentStep);
		showCurrent();
	}
	
	protected abstract String nextKey(String stepKey);

	protected void next() {
		currentStep = nextKey(currentStep);
		showCurrent();
	}

	/**
	 * Default allows moving on; override to disable next and finish for a step.
	 */
	protected boolean canProceed(String key) {
		return true;
	}

	protected boolean canGoBack(String key) {
		return true;
	}

	protected void layoutDefault(Map<String, Component> cards) {
		layoutDefault(cards, 8);
	}

	protected void layoutDefault(Map<String, Component> cards, int size) {
		cardPanel = new JPanel(new CardLayout());
		for (Map.Entry<String, Component> entry: cards.entrySet())
			cardPanel.add(entry.getValue(), entry.getKey());
		showCurrent();
		// Buttons appear in the order previous, next, finish, cancel.
		super.layoutDefault(cardPanel, size, new AbstractButton[] {previous, next, finish, makeCancelButton()});
	}

	public void addStep(String key, Component component) {
		// Uses the key as the card name; cardPanel is null until layoutDefault has run.
		cardPanel.add(key, component);
	}
	
	protected String getCurrentStepKey() {
		return currentStep;
	}
	
	private void showCurrent() {
		updateButtons();
		// Enter triggers finish on the last step and next on any other.
		if (isLastStep(currentStep))
			getRootPane().setDefaultButton(finish);
		else
			getRootPane().setDefaultButton(next);
		// Cards are looked up by getNameForStep, so card map keys must be those names, not the
		// step keys.
		String key = getNameForStep(getCurrentStepKey());
		CardLayout cl = (CardLayout)(cardPanel.getLayout());
		cl.show(cardPanel, key);
	}

	protected void finish() {
		this.wasConfirmed = true;
		dispose();
	}
	
	protected void showStep(String key) {
		currentStep = key;
		showCurrent();
	}
	
	private void updateButtons() {
		// Each button needs both the position test and the subclass check, e.g. finish is enabled
		// only on the last step when canProceed allows it.
		previous.setEnabled(!isFirstStep(currentStep) && canGoBack(currentStep));
		next.setEnabled(!isLastStep(currentStep) && canProceed(currentStep));
		finish.setEnabled(isLastStep(currentStep) && canProceed(currentStep));
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		// Step components can fire this after input changes so the buttons are re-evaluated.
		updateButtons();
	}

	/**
	 * Unlike showStep, this only sets the key and does not refresh buttons or cards.
	 */
	protected void setCurrentStepKey(String key) {
		this.currentStep = key;
	}
}
