/*
 * Normalizes the chosen numerical attributes in three steps. One Hive query fetches the average,
 * maximum, minimum and standard deviation for all of them, and each attribute then gets a {factor,
 * summand} pair. The resulting normalization model is applied in a single view and delivered. When
 * no attribute is selected, no statistics are read and the model holds no transformations.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.preprocessing.normalization.NormalizationModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.modeling.HiveNormalizationModelApplier;
import eu.obsavo.tools.ObsavoStatistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Normalizes the selected numerical attributes linearly, by a z-transformation (mean 0, standard
 * deviation 1) or into the range [min, max], from their statistics in Hive. It delivers the
 * normalization model and applies it in one view.
 */
public class HiveNormalize extends AbstractPreprocessing {

	public static final String PARAMETER_NORMALIZE_METHOD = "normalize method";
	public static final String PARAMETER_MIN = "min";
	public static final String PARAMETER_MAX = "max";
	public static final String[] METHODS = {"Z-transformation", "range transformation"};

	public HiveNormalize(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = getInputHes();
		List<Attribute> attributes = new ArrayList<>(attributeSelector.getAttributeSubset(inputHes, false));
		Map<String, double[]> transformations = new LinkedHashMap<>();
		if (!attributes.isEmpty()) {
			// Each statistic comes back as an array indexed like attributes, so position i belongs
			// to attributes.get(i).
			Map<ObsavoStatistics, double[]> stats = getHiveHandler().getNumericalStatistics(inputHes.getUdfDependencies(), this,
					attributes, HadoopExampleSet.getTableName(inputHes),
					new ObsavoStatistics[]{ObsavoStatistics.AVERAGE, ObsavoStatistics.MAXIMUM, ObsavoStatistics.MINIMUM, ObsavoStatistics.STDDEV});
			// Category index 1 is the range transformation; 0, the default, is the
			// z-transformation.
			boolean range = getParameterAsInt(PARAMETER_NORMALIZE_METHOD) == 1;
			// min and max are read either way but are used only by the range transformation.
			double min = getParameterAsDouble(PARAMETER_MIN);
			double max = getParameterAsDouble(PARAMETER_MAX);
			for (int i = 0; i < attributes.size(); i++) {
				transformations.put(attributes.get(i).getName(), range
						? getRangeTransformation(stats.get(ObsavoStatistics.MINIMUM)[i], stats.get(ObsavoStatistics.MAXIMUM)[i], min, max)
						: getZTransformation(stats.get(ObsavoStatistics.AVERAGE)[i], stats.get(ObsavoStatistics.STDDEV)[i]));
			}
		}
		NormalizationModel model = new NormalizationModel(inputHes, transformations);
		String newTableName = new HiveNormalizationModelApplier().apply(this, model, inputHes, HiveHandler.NO_PARAMS);
		createExampleSet(newTableName, inputHes, false, null, null);
		modelOutput.deliver(model);
	}

	/** {factor, summand} that map mean to 0 and one standard deviation to 1; a constant attribute becomes 0. */
	static double[] getZTransformation(double mean, double stdDev) {
		// A zero or NaN standard deviation would break the division, so both factor and summand
		// are 0 and every value becomes 0.
		if (Double.isNaN(stdDev) || stdDev == 0) {
			return new double[]{0, 0};
		}
		// Example: mean 10 and stdDev 2 give {0.5, -5}, so the value 14 maps to 14 * 0.5 - 5 = 2.
		return new double[]{1 / stdDev, -mean / stdDev};
	}

	/** {factor, summand} that map [minimum, maximum] onto [min, max]; a constant attribute becomes min. */
	static double[] getRangeTransformation(double minimum, double maximum, double min, double max) {
		// A NaN minimum or a zero-width range gives factor 0, so every value maps to min.
		if (Double.isNaN(minimum) || maximum == minimum) {
			return new double[]{0, min};
		}
		double factor = (max - min) / (maximum - minimum);
		// Example: minimum 10 and maximum 20 mapped onto [0, 1] give factor 0.1 and summand -1, so
		// the value 15 maps to 0.5.
		return new double[]{factor, min - minimum * factor};
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_NORMALIZE_METHOD, "The normalization method.", METHODS, 0));
		types.add(new ParameterTypeDouble(PARAMETER_MIN, "The minimum of the range transformation.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0));
		types.add(new ParameterTypeDouble(PARAMETER_MAX, "The maximum of the range transformation.", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0));
		return types;
	}

	@Override
	protected int[] getFilterValueTypes() {
		return new int[]{Ontology.NUMERICAL};
	}

	@Override
	protected Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return NormalizationModel.class;
	}

	@Override
	public int getCost() {
		return 1;
	}
}
