package eu.obsavo.operator.ports.metadata;

import com.solrevex.example.Attributes;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.learner.CapabilityProvider;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;

import eu.obsavo.operator.ports.quickfix.ObsavoChangeAttributeRoleQuickFix;

import java.util.Collections;

/**
 * The precondition of the Obsavo learners: a HadoopExampleSet whose label the learner can handle: a label unless
 * the learner works without one (a missing one offers the change-role quick fix, as ObsavoPrecondition does), of a type the learner supports (the design-time counterpart of the capability
 * check the learner makes when it runs).
 */
public class ObsavoLearnerPrecondition extends ObsavoPrecondition {

	private final CapabilityProvider capabilityProvider;

	public ObsavoLearnerPrecondition(CapabilityProvider capabilityProvider, InputPort inputPort) {
		super(inputPort);
		this.capabilityProvider = capabilityProvider;
	}

	@Override
	public void makeAdditionalChecks(ExampleSetMetaData emd) {
		if (emd.hasSpecial(Attributes.LABEL_NAME) == MetaDataInfo.NO) {
			if (!capabilityProvider.supportsCapability(OperatorCapability.NO_LABEL)) {
				createError(Severity.ERROR, Collections.singletonList(new ObsavoChangeAttributeRoleQuickFix(getInputPort(), Attributes.LABEL_NAME,
						"change_attribute_role", Attributes.LABEL_NAME)), "special_missing", Attributes.LABEL_NAME);
			}
			return;
		}
		AttributeMetaData label = emd.getSpecial(Attributes.LABEL_NAME);
		if (label == null) {
			return;
		}
		OperatorCapability needed;
		if (label.isNumerical()) {
			needed = OperatorCapability.NUMERICAL_LABEL;
		} else if (label.isBinominal()) {
			needed = OperatorCapability.BINOMINAL_LABEL;
		} else if (label.isNominal()) {
			needed = OperatorCapability.POLYNOMINAL_LABEL;
		} else {
			return;
		}
		if (!capabilityProvider.supportsCapability(needed)) {
			createError(Severity.ERROR, "learner_cannot_handle", needed.getDescription());
		}
	}
}
