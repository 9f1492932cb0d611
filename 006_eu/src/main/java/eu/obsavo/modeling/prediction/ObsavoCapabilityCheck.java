/*
 * Compares the capabilities a learner declares with the attribute value types and the label of an
 * example set, raising a UserError for the first unsupported case. Attribute types are checked
 * first, then the label. With onlyWarn the error is logged instead of thrown, and since evaluation
 * stops at the first failing check, only one message is logged and later checks are skipped.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.Attribute;
import com.solrevex.example.Tools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;

public class ObsavoCapabilityCheck {

	private CapabilityProvider capabilityProvider;
	/**
	 * When true, failures are logged as warnings and learning continues.
	 */
	private boolean onlyWarn;

	public ObsavoCapabilityCheck(CapabilityProvider provider, boolean onlyWarn) {
		this.capabilityProvider = provider;
		this.onlyWarn = onlyWarn;
	}

	public void checkLearnerCapabilities(Operator learningOperator, HadoopExampleSet exampleSet)
			throws OperatorException {
		try {
			if (Tools.containsValueType(exampleSet, Ontology.NOMINAL)) {
				// When binominal attributes are present only binominal support is checked here;
				// polynominal support is checked only when no binominal type is found.
				if (Tools.containsValueType(exampleSet, Ontology.BINOMINAL)) {

					if (!capabilityProvider.supportsCapability(OperatorCapability.BINOMINAL_ATTRIBUTES)) {
						throw new UserError(learningOperator, 501, new Object[] { learningOperator.getName(),
								OperatorCapability.BINOMINAL_ATTRIBUTES.getDescription() });
					}
				} else {
					if (!capabilityProvider.supportsCapability(OperatorCapability.POLYNOMINAL_ATTRIBUTES)) {
						throw new UserError(learningOperator, 501, new Object[] { learningOperator.getName(),
								OperatorCapability.POLYNOMINAL_ATTRIBUTES.getDescription() });
					}
				}
			}
			if (Tools.containsValueType(exampleSet, Ontology.NUMERICAL)) {
				if (!capabilityProvider.supportsCapability(OperatorCapability.NUMERICAL_ATTRIBUTES)) {
					throw new UserError(learningOperator, 501, new Object[] { learningOperator.getName(),
							OperatorCapability.NUMERICAL_ATTRIBUTES.getDescription() });
				}
			}

			Attribute labelAttribute = exampleSet.getAttributes().getLabel();
			if (labelAttribute != null) {
				if (labelAttribute.isNominal()) {
					// The label case is chosen by mapping size: one value needs ONE_CLASS_LABEL
					// (error 502), two need BINOMINAL_LABEL, and more need POLYNOMINAL_LABEL
					// unless the label's own type is binominal.
					if (labelAttribute.getMapping().size() == 1) {
						if (!capabilityProvider.supportsCapability(OperatorCapability.ONE_CLASS_LABEL)) {
							throw new UserError(learningOperator, 502, new Object[] { learningOperator.getName() });
						}
					} else if (labelAttribute.getMapping().size() == 2) {
						if (!capabilityProvider.supportsCapability(OperatorCapability.BINOMINAL_LABEL)) {
							throw new UserError(learningOperator, 501, new Object[] { learningOperator.getName(),
									OperatorCapability.BINOMINAL_LABEL.getDescription() });
						}
					} else if (labelAttribute.getValueType() != Ontology.BINOMINAL
							&& !capabilityProvider.supportsCapability(OperatorCapability.POLYNOMINAL_LABEL)) {// Should not
																												// check for
																												// binominal
																												// labels
						throw new UserError(learningOperator, 501, new Object[] { learningOperator.getName(),
								OperatorCapability.POLYNOMINAL_LABEL.getDescription() });
					}
				} else if (labelAttribute.isNumerical()) {
					// A label that is neither nominal nor numerical passes without any check.
					if (!capabilityProvider.supportsCapability(OperatorCapability.NUMERICAL_LABEL)) {
						throw new UserError(learningOperator, 501, new Object[] { learningOperator.getName(),
								OperatorCapability.NUMERICAL_LABEL.getDescription() });
					}
				}
			}

			else if (!capabilityProvider.supportsCapability(OperatorCapability.NO_LABEL)) {
				// Reached only when the example set has no label at all.
				throw new UserError(learningOperator, 501, new Object[] { learningOperator.getName(),
						OperatorCapability.NO_LABEL.getDescription() });
			}

		} catch (UserError e) {
			if (!onlyWarn) {
				throw e;
			} else {
				learningOperator.logWarning(e.getMessage());
			}
		}
	}

}
