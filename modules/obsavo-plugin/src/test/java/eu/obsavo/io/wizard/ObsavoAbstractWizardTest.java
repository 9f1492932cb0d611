/*
 * Drives a small wizard of stub steps through next and previous, then checks both the current step
 * and the log of entering and leaving calls the steps record. Each Step gets its neighbours from
 * keys passed to its constructor, so the order of navigation comes from those keys and not from
 * the order the steps are added. The static events list is shared by every step, and the test
 * clears it before it starts.
 */
package eu.obsavo.io.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The import wizard moves through its steps as the steps say: it starts at the first step added,
 * next and back follow the current step's keys, a step whose leaving action fails stays shown, and
 * each step is told the direction it is left and entered in. (Needs a display, e.g. Xvfb: the
 * wizard is a dialog; skipped when headless.)
 */
class ObsavoAbstractWizardTest {

	/**
	 * Shared by all Step instances and kept between tests because it is static, so the test clears
	 * it first and compares only its own calls.
	 */
	private static final List<String> events = new ArrayList<>();

	private static class Step extends ObsavoWizardStep {
		private final String next;
		private final String previous;
		/**
		 * The test toggles this to make leaving the step fail; the default true lets navigation go
		 * on.
		 */
		boolean leaveOk = true;

		Step(int n, String key, String previous, String next) {
			super(n, key);
			this.previous = previous;
			this.next = next;
		}

		@Override
		protected JComponent getComponent() {
			return new JLabel(getStepKey());
		}

		@Override
		protected boolean canProceed() {
			return true;
		}

		@Override
		protected boolean canGoBack() {
			return true;
		}

		/**
		 * A null key ends the chain: no next key makes the last step, and no previous key makes
		 * the first.
		 */
		@Override
		protected boolean isLastStep() {
			return next == null;
		}

		@Override
		protected boolean isFirstStep() {
			return previous == null;
		}

		@Override
		protected String nextKey() {
			return next;
		}

		@Override
		protected String previousKey() {
			return previous;
		}

		@Override
		protected boolean performEnteringAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
			events.add("enter " + getStepKey() + " " + direction);
			return true;
		}

		/**
		 * The attempt is logged before leaveOk is returned, so a refused leave still shows in
		 * events.
		 */
		@Override
		protected boolean performLeavingAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {
			events.add("leave " + getStepKey() + " " + direction);
			return leaveOk;
		}
	}

	private static class Wizard extends ObsavoAbstractWizard {
		private static final long serialVersionUID = 1L;

		Wizard(Step... steps) {
			super(null, "test_wizard");
			for (Step step : steps) {
				addStep(step);
			}
			layoutDefault(1);
		}
	}

	@Test
	void followsTheStepsKeysAndStaysWhenLeavingFails() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		events.clear();
		Step source = new Step(1, "source", null, "parse");
		Step parse = new Step(2, "parse", "source", "output");
		// No other step's keys name this step, so it must never be entered, and the expected
		// events contain no line for it.
		Step unused = new Step(9, "unused", null, null);
		Step output = new Step(3, "output", "parse", null);
		Wizard wizard = new Wizard(source, parse, unused, output);
		try {
			assertEquals("source", wizard.getCurrentStepKey());
			wizard.next();
			// With leaving refused, the next call logs a second "leave parse FORWARD" but no
			// enter, and the current key stays parse.
			parse.leaveOk = false;
			wizard.next();
			assertEquals("parse", wizard.getCurrentStepKey());
			parse.leaveOk = true;
			wizard.next();
			assertEquals("output", wizard.getCurrentStepKey());
			assertTrue(wizard.getCurrentWizardStep().isLastStep());
			wizard.previous();
			assertEquals("parse", wizard.getCurrentStepKey());
			assertEquals(List.of("enter source FORWARD", "leave source FORWARD", "enter parse FORWARD",
					"leave parse FORWARD", "leave parse FORWARD", "enter output FORWARD", "leave output BACKWARD",
					"enter parse BACKWARD"), events);
		} finally {
			// The dialog is disposed even when an assertion fails.
			wizard.dispose();
		}
	}
}
