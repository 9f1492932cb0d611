/*
 * Adds noise, and optionally new random attributes, to a Hive-backed example set by building a
 * NoiseModel and applying it through a model applier. modifyExampleSetOutputMetaData predicts the
 * result: random REAL attributes are appended, and INTEGER attributes that will receive nonzero
 * noise turn REAL. At run time doWork builds a small in-memory example set holding only the
 * selected attributes, their roles and, for a numerical label, its minimum and maximum computed by
 * Hive. The model is delivered on every successful run, but the data is transformed only when the
 * example set output is connected.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.preprocessing.NoiseModel;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.math.container.Range;

import eu.obsavo.UnsupportedByImpala;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.modeling.ModelAppliers;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;
import eu.obsavo.operator.ports.quickfix.ObsavoChangeAttributeRoleQuickFix;
import eu.obsavo.tools.ObsavoStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@UnsupportedByImpala(action="Add Noise operator")
public class HiveAddNoise extends AbstractPreprocessing {

	public static final String PARAMETER_RANDOM_ATTRIBUTES = "random_attributes";
	public static final String PARAMETER_LABEL_NOISE = "label_noise";
	public static final String PARAMETER_DEFAULT_ATTRIBUTE_NOISE = "default_attribute_noise";
	public static final String PARAMETER_ADDITIONAL_NOISE = "additional_noise";
	public static final String PARAMETER_NOISE = "noise";
	public static final String PARAMETER_ATTRIBUTE = "attribute";
	public static final String PARAMETER_OFFSET = "offset";
	public static final String PARAMETER_LINEAR_FACTOR = "linear_factor";

	/**
	 * Default for label_noise; the metadata check compares against it to decide whether a missing
	 * label deserves a warning.
	 */
	private static final Double LABEL_NOISE_DEFAULT_VALUE = 0.05;

	public HiveAddNoise(OperatorDescription description) {
		super(description);

		// Checks that each attribute named in the first column of the additional_noise list exists
		// in the input.
		getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(getExampleSetInputPort(), AttributeSetPrecondition.getAttributesByParameterListEntry(this, PARAMETER_ADDITIONAL_NOISE, 0)));
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData esmd) {

		try {
			AttributeMetaData label = esmd.getLabelMetaData();
			// Warns about a missing label only when label_noise differs from its default, offering
			// a quick fix that sets the label role.
			if (label == null && getParameterAsDouble(PARAMETER_LABEL_NOISE) != LABEL_NOISE_DEFAULT_VALUE) {
				addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING,
						getExampleSetInputPort(),
						Collections.singletonList(new ObsavoChangeAttributeRoleQuickFix(
						getExampleSetInputPort(), "label", "change_attribute_role", "label")),
						"special_missing", new Object[] { "label" }
						));
			}

			// Names follow the same scheme as doWork: 3 random attributes give random, random1,
			// random2. Each gets an unbounded REAL range.
			int numberOfRandomAttributes = getParameterAsInt(PARAMETER_RANDOM_ATTRIBUTES);
			for (int i = 0; i < numberOfRandomAttributes; i++) {
				AttributeMetaData amd = new AttributeMetaData("random" + (i == 0 ? "" : ""+i), Ontology.REAL);
				amd.setValueRange(new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY), SetRelation.SUBSET);
				esmd.addAttribute(amd);
			}

			// The random attributes are already in esmd here, so the selector sees them along with
			// the input attributes.
			HadoopExampleSetMetaData subsetmd = new HadoopExampleSetMetaData(attributeSelector.getMetaDataSubset(esmd, true));

			List<String> additionalValueSpecified = new ArrayList<String>();
			// Each list entry is {attribute name, noise}. An attribute that exists in the input
			// but was filtered out is an error, unless the subset's set relation is SUPERSET.
			for (String[] s : getParameterList(PARAMETER_ADDITIONAL_NOISE)) {
				String attributeName = s[0];
				if (!attributeName.isEmpty()) {
					if (subsetmd.containsAttributeName(attributeName) != MetaDataInfo.YES) {
						if (esmd.containsAttributeName(attributeName) == MetaDataInfo.YES && subsetmd.getAttributeSetRelation() != SetRelation.SUPERSET) {
							addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "missing_in_filtered", new Object[] {attributeName}));
						}
					}
				}
				AttributeMetaData a = subsetmd.getAttributeByName(attributeName);
				// Special attributes such as the label are not recorded here and are handled by
				// the rules in the next loop.
				if (a != null && !esmd.getAttributeByName(a.getName()).isSpecial()) {
					additionalValueSpecified.add(attributeName);
					// An integer attribute becomes REAL when its own noise is nonzero.
					if (Double.valueOf(s[1]) != 0) {
						if (a.getValueType() == Ontology.INTEGER) {
							esmd.getAttributeByName(a.getName()).setType(Ontology.REAL);
						}
					}
				}
			}

			// Attributes without their own list entry take label_noise if they are the label and
			// default_attribute_noise otherwise; e.g. an INTEGER attribute with
			// default_attribute_noise 0.1 becomes REAL, while with 0 it stays INTEGER.
			for (AttributeMetaData a : subsetmd.getAllAttributes()) {
				if (!additionalValueSpecified.contains(a.getName())) {
					if (label != null && a.getName().equals(label.getName())) {
						if (getParameterAsDouble(PARAMETER_LABEL_NOISE) != 0 && a.getValueType() == Ontology.INTEGER) {
							esmd.getAttributeByName(a.getName()).setType(Ontology.REAL);
						}
					} else {
						if (getParameterAsDouble(PARAMETER_DEFAULT_ATTRIBUTE_NOISE) != 0 && a.getValueType() == Ontology.INTEGER) {
							esmd.getAttributeByName(a.getName()).setType(Ontology.REAL);
						}
					}
				}
			}

		} catch (UndefinedParameterError e) {
		}

		return esmd;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeInt(PARAMETER_RANDOM_ATTRIBUTES,
				"Adds this number of random attributes.", 0, Integer.MAX_VALUE, 0);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeDouble(PARAMETER_LABEL_NOISE, "Add this percentage of a numerical label range as a normal distributed noise or probability for a nominal label change.", 0, Double.POSITIVE_INFINITY, LABEL_NOISE_DEFAULT_VALUE);
		type.setExpert(false);
		types.add(type);
		types.add(new ParameterTypeDouble(PARAMETER_DEFAULT_ATTRIBUTE_NOISE,
				"The standard deviation of the default attribute noise.", 0, Double.POSITIVE_INFINITY, 0));

		// getParameterList returns these rows as {attribute, noise} string pairs, which the
		// metadata pass parses with Double.valueOf.
		types.add(new ParameterTypeList(
				PARAMETER_ADDITIONAL_NOISE,
				"List of noises for each attribute.",
				new ParameterTypeAttribute(
						PARAMETER_ATTRIBUTE,
						"To this attribute noise is added.",
						getExampleSetInputPort()),
						new ParameterTypeDouble(
								PARAMETER_NOISE,
								"The strength of gaussian noise, which is added to this attribute.",
								0,
								Double.POSITIVE_INFINITY,
								0.05)));

		type = new ParameterTypeDouble(PARAMETER_OFFSET,
			"Offset added to the values of each random attribute",
			Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0);
		types.add(type);
		type = new ParameterTypeDouble(PARAMETER_LINEAR_FACTOR,
			"Linear factor multiplicated with the values of each random attribute",
			0, Double.POSITIVE_INFINITY, 1);
		types.add(type);

		// Adds the generator parameters that RandomGenerator.getRandomGenerator reads in doWork.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();

		// Must match the names produced in the metadata pass so downstream metadata agrees with
		// the created columns.
		String[] attributeNames = new String[getParameterAsInt(PARAMETER_RANDOM_ATTRIBUTES)];
		for (int i = 0; i < getParameterAsInt(PARAMETER_RANDOM_ATTRIBUTES); i++) {
			attributeNames[i] = "random" + (i == 0 ? "" : ""+i);
		}

		List<Attribute> attrs = new ArrayList<>();
		// Only the selected attributes enter the model's example set.
		HadoopExampleSet attributeSubset = (HadoopExampleSet) attributeSelector.getSubset(inputHes, true);
		Iterator<Attribute> it = attributeSubset.getAttributes().allAttributes();
		while (it.hasNext()) {
			attrs.add(it.next());
		}
		Attribute label = attributeSubset.getAttributes().getLabel();

		//create a new ExampleSet for the NoiseModel
		ExampleSetBuilder exampleSetBuilder = ExampleSets.from(attrs);
		// With no label no row is added, so fakeEs has zero rows.
		if (label != null) {
			if (label.isNumerical() && getParameterAsDouble(PARAMETER_LABEL_NOISE) != 0) {
				List<Attribute> labelL = new ArrayList<Attribute>();
				labelL.add(label);
				//get statistics
				Map<ObsavoStatistics, double[]> stat = getHiveHandler().getNumericalStatistics(
						inputHes.getUdfDependencies(),
						this,
						labelL,
						HadoopExampleSet.getTableName(inputHes),
						new ObsavoStatistics[]{ObsavoStatistics.MINIMUM, ObsavoStatistics.MAXIMUM});
				double labDMIN[] = stat.get(ObsavoStatistics.MINIMUM);
				double labDMAX[] = stat.get(ObsavoStatistics.MAXIMUM);
				// Two rows put the label's min and max in its column and NaN elsewhere; e.g. Hive
				// min 2 and max 10 make the recalculated label statistics span 2 to 10.
				double[] rowMin = new double[attrs.size()];
				double[] rowMax = new double[attrs.size()];
				for (int i = 0; i<attrs.size(); i++) {
					if (attrs.get(i).getName().equals(label.getName())) {
						rowMin[i] = labDMIN[0];
						rowMax[i] = labDMAX[0];
					} else {
						rowMin[i] = Double.NaN;
						rowMax[i] = Double.NaN;
					}
				}
				exampleSetBuilder.addRow(rowMin);
				exampleSetBuilder.addRow(rowMax);
			} else {
				// A nominal label, or zero label noise, gets one all-NaN row instead of real
				// statistics.
				double[] d = new double[attrs.size()];
				for (int i = 0; i<attrs.size(); i++) {
					d[i] = Double.NaN;
				}
				exampleSetBuilder.addRow(d);
			}
		}
		ExampleSet fakeEs = exampleSetBuilder.build();
		// Roles are copied from the subset so fakeEs marks the same label and special attributes.
		Iterator<AttributeRole> itr = attributeSubset.getAttributes().allAttributeRoles();
		while (itr.hasNext()) {
			AttributeRole actRole = itr.next();
			Attribute a = actRole.getAttribute();
			String specName = actRole.getSpecialName();
			fakeEs.getAttributes().setSpecialAttribute(a, specName);
		}
		// Statistics are recomputed after the rows and roles are in place so they reflect the min
		// and max rows.
		fakeEs.recalculateAllAttributeStatistics();

		NoiseModel model = new NoiseModel(fakeEs,
				RandomGenerator.getRandomGenerator(this),
				getParameterList(PARAMETER_ADDITIONAL_NOISE),
				getParameterAsDouble(PARAMETER_DEFAULT_ATTRIBUTE_NOISE),
				getParameterAsDouble(PARAMETER_LABEL_NOISE),
				getParameterAsDouble(PARAMETER_OFFSET),
				getParameterAsDouble(PARAMETER_LINEAR_FACTOR),
				attributeNames
				);

		modelOutput.deliver(model);

		// When the data output is unconnected, the apply step is skipped and the input passes
		// unchanged to the original output.
		if (getExampleSetOutputPort().isConnected()) {
			HadoopExampleSet clonedHes = (HadoopExampleSet) inputHes.clone();
			// apply returns the name of the table it creates, which createExampleSet turns into
			// the output with inputHes as the source.
			String newTableName = ModelAppliers.getModelApplier(model).apply(this, model, clonedHes, new HashMap<>());
			createExampleSet(newTableName, inputHes, false, null, null);
		} else {
			getOriginalExampleSetOutputPort().deliver(inputHes);
		}
	}

	@Override
	public int getCost() {
		return 1;
	}

	@Override
	protected int[] getFilterValueTypes() {
		return new int[0];
	}

	@Override
	protected Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return NoiseModel.class;
	}
}
