package eu.obsavo.operator.ports.quickfix;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorVersion;

import eu.obsavo.ObsavoVersion;
import eu.obsavo.operator.OperatorMap;

public class ReplaceWithSparkApplyModelQuickFix extends ReplaceOperatorQuickFix {

	public ReplaceWithSparkApplyModelQuickFix(Operator source) {
		super(source, "replace_spark_apply_model_operator");
	}

	@Override
	public Class<? extends Operator> getTarget() {
		// The replacement class is looked up through OperatorMap from the source operator.
		return OperatorMap.getObsavoOperatorFor(getSource());
	}

	@Override
	public void apply() {
		super.apply();
		// This runs after super.apply(), so the replacement is done before the compatibility level
		// is set to the running Obsavo version.
		getSource().setCompatibilityLevel(new OperatorVersion(ObsavoVersion.getObsavoVersion()));
	}
}
