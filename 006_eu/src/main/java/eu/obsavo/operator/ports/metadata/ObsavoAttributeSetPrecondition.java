package eu.obsavo.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;

/**
 * Expects the attributes the providers name. On HadoopExampleSet meta data the names are compared as Hive compares
 * column names, ignoring case.
 */
public class ObsavoAttributeSetPrecondition extends AttributeSetPrecondition {

	private final AttributeNameProvider[] providers;

	public ObsavoAttributeSetPrecondition(InputPort inputPort, AttributeNameProvider... providers) {
		super(inputPort, providers);
		this.providers = providers;
	}

	@Override
	public void check(MetaData metaData) {
		if (!(metaData instanceof HadoopExampleSetMetaData)) {
			super.check(metaData);
			return;
		}
		HadoopExampleSetMetaData hesmd = (HadoopExampleSetMetaData) metaData;
		for (AttributeNameProvider provider : providers) {
			for (String name : provider.getRequiredAttributeNames()) {
				boolean found = false;
				for (AttributeMetaData amd : hesmd.getAllAttributes()) {
					if (amd.getName().equalsIgnoreCase(name)) {
						found = true;
						break;
					}
				}
				if (!found) {
					// Attributes may be missing from meta data that is not known completely.
					boolean known = hesmd.getAttributeSetRelation() == SetRelation.EQUAL
							|| hesmd.getAttributeSetRelation() == SetRelation.SUBSET;
					createError(known ? Severity.ERROR : Severity.WARNING, "missing_attribute", name);
				}
			}
		}
	}
}
