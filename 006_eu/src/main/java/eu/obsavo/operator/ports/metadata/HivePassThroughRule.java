package eu.obsavo.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.InputMissingMetaDataError;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

import eu.obsavo.ObsavoOperator;

/**
 * Passes the meta data of an input port to an output port, converting between ExampleSet and HadoopExampleSet meta
 * data.
 */
public class HivePassThroughRule implements MDTransformationRule {
	private final OutputPort outputPort;
	private final InputPort inputPort;
	/**
	 * Stored as the inverse of the constructor's mandatory flag.
	 */
	private final boolean optional;

	// if true, HadoopExampleSetMetaData input is converted to ExampleSetMetaData, other ExampleSetMetaData is kept
	// if false, ExampleSetMetaData input is cast to HadoopExampleSetMetaData
	private final boolean hesToEs;

	/**
	 * hesToEs defaults to false, so ExampleSet meta data is delivered as HadoopExampleSet meta
	 * data.
	 */
	public HivePassThroughRule(InputPort inputPort, OutputPort outputPort, boolean mandatory) {
		this(inputPort, outputPort, mandatory, false);
	}

	public HivePassThroughRule(InputPort inputPort, OutputPort outputPort, boolean mandatory, boolean hesToEs) {
		this.outputPort = outputPort;
		this.inputPort = inputPort;
		this.optional = !mandatory;
		this.hesToEs = hesToEs;
	}

	@Override
	public final void transformMD() {
		MetaData modified = inputPort.getMetaData();
		MetaData toDeliver = null;

		// An error is reported only when the input is mandatory. toDeliver stays null and is still
		// delivered, so the output holds no meta data.
		if (modified == null) { // null or unknown
			if (!optional) {
				inputPort.addError(new InputMissingMetaDataError(inputPort, null, null));
			}
		} else if (modified instanceof ExampleSetMetaData) {
			ExampleSetMetaData esmd = (ExampleSetMetaData) modified;

			if (hesToEs) {
				if (modified instanceof HadoopExampleSetMetaData) {
					esmd = ObsavoOperator.transformHesMDToEsMD((HadoopExampleSetMetaData) modified);
				}// otherwise leave esmd as is
			} else {
				esmd = ObsavoOperator.castToHesMD(modified);
			}

			// History is recorded on the converted meta data, before the subclass hook sees it.
			esmd.addToHistory(outputPort);

			// The hook is chosen by the resulting type. With hesToEs, plain ExampleSet meta data
			// stays as it is and goes to modifyEsMD.
			if (esmd instanceof HadoopExampleSetMetaData) {
				toDeliver = modifyHesMD((HadoopExampleSetMetaData) esmd);
			} else {
				toDeliver = modifyEsMD(esmd);
			}
		} else { // not hive related
			// Other meta data is forwarded unchanged, with no history entry and no hook call.
			toDeliver = modified;
		}

		outputPort.deliverMD(toDeliver);
	}

	/**
	 * This can be overridden to transform the MetaData.
	 * 
	 * @param unmodifiedMetaData
	 *            the original MetaData
	 * @return the transformed MetaData
	 */
	protected HadoopExampleSetMetaData modifyHesMD(HadoopExampleSetMetaData unmodifiedMetaData) {
		return unmodifiedMetaData;
	}

	protected ExampleSetMetaData modifyEsMD(ExampleSetMetaData unmodifiedMetaData) {
		return unmodifiedMetaData;
	}
}
