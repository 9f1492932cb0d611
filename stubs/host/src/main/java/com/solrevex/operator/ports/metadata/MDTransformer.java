// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.LogService;

/** The rules of an operator, applied in the order added. */
public class MDTransformer {

	private final List<MDTransformationRule> rules = new LinkedList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	/** Passes the input's meta data (mandatory input) unchanged to the output. */
	public void addPassThroughRule(InputPort input, OutputPort output) {
		addRule(new PassThroughRule(input, output, false));
	}

	public void addGenerationRule(OutputPort output, Class<? extends com.solrevex.operator.IOObject> cls) {
		addRule(new GenerateNewMDRule(output, cls));
	}

	public List<MDTransformationRule> getRules() {
		return rules;
	}

	public void clearRules() {
		rules.clear();
	}

	/**
	 * Applies the rules. Meta data only foretell the data: a rule that fails is logged, the other rules
	 * still apply and the process still runs.
	 */
	public void transformMetaData() {
		for (MDTransformationRule rule : rules) {
			try {
				rule.transformMD();
			} catch (RuntimeException e) {
				LogService.getRoot().log(Level.WARNING, "Meta data rule failed: " + e, e);
			}
		}
	}
}
