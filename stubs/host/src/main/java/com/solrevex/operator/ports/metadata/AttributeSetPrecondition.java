// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.ProcessSetupError.Severity;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;

/** Expects example set meta data containing the attributes the providers name. */
public class AttributeSetPrecondition extends AbstractPrecondition {

	/** Names attributes an input must contain (e.g. read from parameters). */
	public interface AttributeNameProvider {

		String[] getRequiredAttributeNames();
	}

	private final AttributeNameProvider[] providers;

	public AttributeSetPrecondition(InputPort inputPort, AttributeNameProvider... providers) {
		super(inputPort);
		this.providers = providers;
	}

	/** The non-empty values of the given parameters. */
	public static AttributeNameProvider getAttributesByParameter(ParameterHandler handler, String... parameterKeys) {
		return () -> {
			List<String> names = new ArrayList<>();
			for (String key : parameterKeys) {
				try {
					String value = handler.getParameterAsString(key);
					if (value != null && !value.isEmpty()) {
						names.add(value);
					}
				} catch (UndefinedParameterError e) {
					// not set: nothing required
				}
			}
			return names.toArray(new String[0]);
		};
	}

	/** The entry-th column of each row of a list parameter. */
	public static AttributeNameProvider getAttributesByParameterListEntry(ParameterHandler handler, String parameterListKey, int entry) {
		return () -> {
			List<String> names = new ArrayList<>();
			try {
				for (String[] row : ParameterTypeList.transformString2List(handler.getParameter(parameterListKey))) {
					if (entry < row.length && !row[entry].isEmpty()) {
						names.add(row[entry]);
					}
				}
			} catch (UndefinedParameterError e) {
				// not set: nothing required
			}
			return names.toArray(new String[0]);
		};
	}

	@Override
	public void check(MetaData metaData) {
		if (!(metaData instanceof ExampleSetMetaData)) {
			return;
		}
		ExampleSetMetaData esmd = (ExampleSetMetaData) metaData;
		for (AttributeNameProvider provider : providers) {
			for (String name : provider.getRequiredAttributeNames()) {
				MetaDataInfo contained = esmd.containsAttributeName(name);
				if (contained == MetaDataInfo.NO) {
					createError(Severity.ERROR, "missing_attribute", name);
				} else if (contained == MetaDataInfo.UNKNOWN) {
					createError(Severity.WARNING, "missing_attribute", name);
				}
			}
		}
	}

	@Override
	public String getDescription() {
		return "<em>expects:</em> ExampleSet";
	}

	@Override
	public boolean isCompatible(MetaData input, CompatibilityLevel level) {
		return input instanceof ExampleSetMetaData;
	}

	@Override
	public MetaData getExpectedMetaData() {
		return new ExampleSetMetaData();
	}
}
