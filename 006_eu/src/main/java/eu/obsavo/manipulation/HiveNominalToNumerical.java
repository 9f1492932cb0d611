package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.preprocessing.filter.NominalToNumericModel;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.modeling.HiveNominalToNumericalModelApplier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dummy codes the selected nominal attributes: each becomes one 0/1 attribute per value found in
 * Hive. It delivers the nominal to numeric model and applies it in one view.
 */
public class HiveNominalToNumerical extends AbstractPreprocessing {

	/** The number of attributes whose distinct values one query reads. */
	private static final int DISTINCT_BATCH_SIZE = 50;

	public HiveNominalToNumerical(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		List<String> names = new ArrayList<>();
		for (Attribute attribute : attributeSelector.getAttributeSubset(inputHes, false)) {
			names.add(attribute.getName());
		}
		Map<String, List<String>> codedValues = new LinkedHashMap<>();
		if (!names.isEmpty()) {
			Map<String, List<String>> distinct = getHiveHandler().getDistinctRows(inputHes.getUdfDependencies(), this,
					HadoopExampleSet.getTableName(inputHes), names, DISTINCT_BATCH_SIZE);
			for (String name : names) {
				List<String> values = new ArrayList<>(distinct.get(name));
				// a missing value gets no column: all of its columns are 0
				values.remove(null);
				codedValues.put(name, values);
			}
		}
		NominalToNumericModel model = new NominalToNumericModel(inputHes, codedValues);
		String newTableName = new HiveNominalToNumericalModelApplier().apply(this, model, inputHes, HiveHandler.NO_PARAMS);
		createExampleSet(newTableName, inputHes, false, null, null);
		modelOutput.deliver(model);
	}

	@Override
	protected int[] getFilterValueTypes() {
		return new int[]{Ontology.NOMINAL};
	}

	@Override
	protected Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return NominalToNumericModel.class;
	}

	@Override
	public int getCost() {
		return 1;
	}
}
