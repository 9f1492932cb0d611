/*
 * Stacks two or more Hive-backed example sets row-wise into one view with UNION ALL, requiring
 * every input to carry the same attribute names with the same value types. At design time a
 * metadata rule checks the inputs, reports mismatches on the offending port and delivers the first
 * input's metadata. At run time doWork repeats the check, builds the union from the first input's
 * attribute list and gathers the UDF dependencies of all inputs. It then merges the binominal
 * mappings of matching attributes for the output set.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoNominalTools;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HiveUnion extends ObsavoOperator {
	HadoopExampleSetMetaData inputMetaData = null;

	/**
	 * Grows the input ports as sets are connected; start() in the constructor activates it.
	 */
	private final InputPortExtender inputExtender = new InputPortExtender("example set", (Ports) getInputPorts(), new ExampleSetMetaData(), 2);
	private final OutputPort outputPort = getOutputPorts().createPort("example set output");

	public HiveUnion(OperatorDescription description) {
		super(description);
		this.inputExtender.start();

		// The output metadata is the first input's metadata; mismatches are added as errors on
		// input ports but do not stop delivery.
		getTransformer().addRule(new MDTransformationRule() {

			@Override
			public void transformMD() {
				List<HadoopExampleSetMetaData> hesMDList = getHesMDFromInputPort(inputExtender);
				// With no input metadata, the output receives null metadata.
				if (hesMDList == null || hesMDList.size() < 1) {
					outputPort.deliverMD(null);
					return;
				}

				checkMetaData(hesMDList, inputExtender.getManagedPorts());

				for (HadoopExampleSetMetaData md : hesMDList) {
					md.addToHistory(outputPort);
				}
				outputPort.deliverMD(hesMDList.get(0));

			}
		});
	}

	/**
	 * Compares each later input with the first by name and value type on a copy of the first
	 * input's map, removing each matched name. An unknown name, a type difference or a leftover
	 * name marks the port at the same index and ends the check after that one error. Example:
	 * first {a:real, b:nominal}, second {a:real}: b is left over, so port 1 reports b.
	 */
	private void checkMetaData(List<HadoopExampleSetMetaData> inputHesMDList, List<InputPort> inputPorts) {
		if (inputHesMDList == null || inputHesMDList.isEmpty() || inputHesMDList.size() == 1) {
			return;
		}

		HadoopExampleSetMetaData mdFirst = inputHesMDList.get(0);
		Map<String, Integer> attrTypeMap = new HashMap<>();
		for (AttributeMetaData attr : mdFirst.getAllAttributes()) {
			attrTypeMap.put(attr.getName(), attr.getValueType());
		}

		for (int i = 1; i < inputHesMDList.size(); i++) {
			Map<String, Integer> attrTypeMapClone = new HashMap<>(attrTypeMap);
			for (AttributeMetaData attr : inputHesMDList.get(i).getAllAttributes()) {
				Integer attrType = attrTypeMapClone.get(attr.getName());
				if (attrType == null || attrType != attr.getValueType()) {
					inputPorts.get(i).addError(
							new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputPorts.get(i), "union_match", attr.getName()));
					return;
				} else {
					attrTypeMapClone.remove(attr.getName());

				}
			}

			if (!attrTypeMapClone.isEmpty()) {
				Iterator<String> attrNameIter = attrTypeMapClone.keySet().iterator();
				inputPorts.get(i).addError(
						new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputPorts.get(i), "union_match", attrNameIter.next()));
				return;
			}
		}
	}

	/**
	 * Run-time counterpart of the metadata check; it throws user error 1018 naming the first
	 * mismatching attribute instead of marking a port, and zero or one input needs no check.
	 */
	private void checkMetaData(List<HadoopExampleSet> inputHesList) throws UserError {
		if (inputHesList == null || inputHesList.isEmpty() || inputHesList.size() == 1) {
			return;
		}

		HadoopExampleSet hesFirst = inputHesList.get(0);
		Map<String, Integer> attrTypeMap = new HashMap<>();
		Iterator<Attribute> attrIter = hesFirst.attributes.allAttributes();
		while (attrIter.hasNext()) {
			Attribute attr = attrIter.next();
			attrTypeMap.put(attr.getName(), attr.getValueType());
		}

		for (int i = 1; i < inputHesList.size(); i++) {
			Map<String, Integer> attrTypeMapClone = new HashMap<>(attrTypeMap);
			attrIter = inputHesList.get(i).attributes.allAttributes();
			while (attrIter.hasNext()) {
				Attribute attr = attrIter.next();
				Integer attrType = attrTypeMapClone.get(attr.getName());
				if (attrType == null || attrType != attr.getValueType()) {
					throw new UserError(this, 1018, attr.getName());
				} else {
					attrTypeMapClone.remove(attr.getName());

				}
			}

			if (!attrTypeMapClone.isEmpty()) {
				Iterator<String> attrNameIter = attrTypeMapClone.keySet().iterator();
				throw new UserError(this, 1018, attrNameIter.next());
			}
		}

	}

	@Override
	public void doWork() throws OperatorException {
		List<HadoopExampleSet> inputHes = getHesFromInputPort(inputExtender);
		// Without inputs the method returns before creating anything.
		if (inputHes == null || inputHes.isEmpty()) {
			return;
		}

		checkMetaData(inputHes);
		// Every SELECT uses the first input's attribute list, so the columns of all inputs line up
		// by name and order. With tables t1 and t2 the script reads CREATE VIEW ? AS SELECT * FROM
		// (SELECT <list> FROM t1 UNION ALL SELECT <list> FROM t2) t.
		String attrList = ObsavoTools.getAttributeList(inputHes.get(0).attributes);
		String script = "SELECT " + attrList + " FROM " + HadoopExampleSet.getTableName(inputHes.get(0));
		for (int i = 1; i < inputHes.size(); i++) {
			script += " UNION ALL SELECT " + attrList + " FROM " + HadoopExampleSet.getTableName(inputHes.get(i));
		}
		script = "CREATE VIEW ? AS SELECT * FROM (" + script + ") t";
		String newTableName = getTempTableName();

		// The view reads every input table, so it carries the UDF dependencies of all of them.
		UDFSet udfDependencies = new UDFSet();
		for (HadoopExampleSet hes : inputHes) {
			udfDependencies.addAll(hes.getUdfDependencies());
		}

		getHiveHandler().runFastScript(udfDependencies, false, script, newTableName);

		// Binominal mappings of the inputs are merged
		Map<String, NominalMapping> newMappings = new HashMap<>();
		Iterator<Attribute> attrIter = inputHes.get(0).getAttributes().allAttributes();
		while (attrIter.hasNext()) {
			Attribute a = attrIter.next();
			// The cast of the other inputs' mappings to BinominalMapping relies on checkMetaData
			// having required the same value type under each name.
			if (a.getValueType() == Ontology.BINOMINAL) {
				List<BinominalMapping> maps = new ArrayList<>();
				for (int i = 1; i < inputHes.size(); i++) {
					Attribute matchingA = inputHes.get(i).getAttributes().get(a.getName());
					maps.add((BinominalMapping) matchingA.getMapping());
				}

				newMappings.put(
						a.getName(),
						ObsavoNominalTools.mergeBinominalMappings((BinominalMapping) a.getMapping(),
								maps.toArray(new BinominalMapping[0])));
			}
		}

		// The first input is the template for the output set; all inputs are handed over together
		// with the merged mappings and the combined UDF dependencies.
		createExampleSet(outputPort, newTableName, inputHes.get(0), false, null, null, null, udfDependencies, newMappings,
				inputHes.toArray(new HadoopExampleSet[0]));
	}

	@Override
	public int getCost() {
		return 1;
	}

}
