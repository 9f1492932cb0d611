/*
 * Trains and updates a naive Bayes model from a Hive table by running aggregate SQL queries and
 * folding their results into a skeleton that mirrors the fields of SimpleDistributionModel.
 * learn() and the static update() both fill a skeleton and pass it to updateModel. updateModel
 * gets per-class sums for numerical attributes in one GROUP BY query, then per-class value counts
 * for nominal attributes, either one query per attribute or in groups that a single multi-insert
 * scan writes to temporary tables. updateDistributionProperties then turns the accumulated weights
 * into log priors, log value probabilities and Gaussian parameters, and builds the model from the
 * skeleton's field map.
 */
package eu.obsavo.modeling.prediction;

import com.solrevex.example.Attribute;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.example.table.PolynominalMapping;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.learner.bayes.SimpleDistributionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GeneratePredictionModelTransformationRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;

import eu.obsavo.ObsavoNominalTools;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.UnsupportedByImpala;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDAFSumCollect;
import eu.obsavo.datahandler.hive.udf.GenericUDFEscapeChars;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.hive.HiveStaticUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Learner whose statistics come from Hive queries, not from reading examples in memory. The same
 * accumulation code serves first training and incremental update, told apart by whether the
 * skeleton carries a training header.
 */
@UnsupportedByImpala(action = "training a prediction model")
public class HiveNaiveBayesLearner extends ObsavoAbstractLearner<SimpleDistributionModel> {

	/**
	 * Values above 1 switch nominal statistics to a multi-insert mode with one GROUP BY per
	 * attribute. At 1 that mode is off, and the value also serves as the lower bound for the group
	 * size used in step counting.
	 */
	private static int MULTI_GROUP_BY_PARAM = 1;
	
	/**
	 * Key of the training parameter; it travels as a string in the parameter map given to
	 * updateModel.
	 */
	public static final String PARAMETER_NOMINAL_GROUP_SIZE = "nominal_group_size";
	
	public static final int PARAMETER_NOMINAL_GROUP_SIZE_DEFAULT = 100;
	
	/**
	 * Upper bound on distinct values per attribute within one class; exceeding it raises UserError
	 * 1219.
	 */
	private static final int MAX_NUMBER_OF_ATTRIBUTE_VALUES = 1000;
	
	/**
	 * One row per (label, attribute value) pair with its weight; a null attribute value forms its
	 * own group and becomes the unknown count.
	 */
	private static final String QUERY_TEMPLATE_NOMINAL_DISTRIBUTION = 
		"SELECT <attribute> AS attr, <label> AS label, <count_expression> AS cnt FROM <source_object> GROUP BY <label>, <attribute>";

	private static final String QUERY_TEMPLATE_NOMINAL_DISTRIBUTION_MULTI_START = 
		"FROM <source_object> ";

	private static final String QUERY_TEMPLATE_NOMINAL_DISTRIBUTION_MULTI_PART = 
		"INSERT OVERWRITE TABLE <aux_table> SELECT <attribute> AS attr, <label> AS label, <count_expression> AS cnt GROUP BY <label>, <attribute> ";
	
	/**
	 * Inner query groups by label and builds, per attribute column c, a value-to-weight map s<c>
	 * and a null weight s<c>n; the outer query splits each map into key and value arrays for the
	 * INSERT parts.
	 */
	private static final String QUERY_TEMPLATE_NOMINAL_DISTRIBUTION_COLLECT_START = 
		"FROM (SELECT <label> <key_value_lists> FROM (SELECT <label> <sum_collects> FROM <source_object> GROUP BY <label>) t) t ";

	/**
	 * One INSERT per grouped attribute, writing its key array, value array and null weight into
	 * that attribute's own temp table.
	 */
	private static final String QUERY_TEMPLATE_NOMINAL_DISTRIBUTION_COLLECT_PART = 
		"INSERT OVERWRITE TABLE <aux_table> SELECT <label>, k<c>, v<c>, s<c>n ";
	
	private static final String EXPRESSION_TEMPLATE_KEY_VALUE_LIST = 
		", map_keys(s<c>) k<c>, map_values(s<c>) v<c>, s<c>n";

	/**
	 * The <weight_zero> literal keeps the null-weight SUM the same type as the weights, bigint for
	 * counts or double for weights.
	 */
	private static final String EXPRESSION_TEMPLATE_SUM_COLLECT = 
		", " + ObsavoUDFRepository.getTemplateString(GenericUDAFSumCollect.class, "<attribute>", "<weight>") +
		" s<c>, sum(if(<attribute> IS NULL,<weight>,<weight_zero>)) s<c>n"; 
	
	/**
	 * One row per label with the count plus three statistics columns for each numerical attribute,
	 * in attribute order.
	 */
	private static final String QUERY_TEMPLATE_NUMERICAL_DISTRIBUTION = 
		"SELECT <label> AS label, <count_expression> AS cnt, <attribute_statistics> FROM <source_object> GROUP BY <label>"; 

	/**
	 * Per attribute: sum, sum of squares and number of nulls; the null count is later subtracted
	 * from the class weight so the mean uses only known values.
	 */
	private static final String EXPRESSION_TEMPLATE_NUMERICAL_STATISTICS = 
		" SUM(<attribute>) sum_<id>, SUM(<attribute>*<attribute>) sum2_<id>, SUM(CASE WHEN <attribute> IS NULL THEN 1 ELSE 0 END) sum_m_<id> ";

	private static final String EXPRESSION_TEMPLATE_WEIGHTED_NUMERICAL_STATISTICS = 
		" SUM(<weight>*<attribute>) sum_<id>, SUM(<weight>*<attribute>*<attribute>) sum2_<id>, SUM(CASE WHEN <attribute> IS NULL THEN <weight> ELSE 0.0 END) sum_m_<id> ";
	
	/**
	 * Key used in the per-value count maps for null attribute values; their weight is stored in
	 * the last slot after all real values.
	 */
	private static final int UNKNOWN_ATTRIBUTE_VALUE = -1;
	
	/**
	 * Name given to the extra last entry of each nominal attribute's value list.
	 */
	private static final String UNKNOWN_VALUE_NAME = "unknown";
	
	public HiveNaiveBayesLearner(OperatorDescription description) {
		super(description);
	}

	/**
	 * Container for the model properties.
	 * Follows the exact structure of {@link SimpleDistributionModel}.
	 */
	public static class HiveSimpleDistributionModelSkeleton {
		
		public int numberOfClasses;
		
		public int numberOfAttributes;
		
		public boolean[] nominal;
		
		public String className;
		
		public String[] classValues;
		
		public String[] attributeNames;
		
		/**
		 * For nominal attributes the mapping values followed by the unknown entry, so its length
		 * is one more than the mapping size.
		 */
		public String[][] attributeValues;
		
		public double totalWeight;
		
		public double[] classWeights;
		
		/**
		 * Nominal attributes: per-class weight of each value plus the unknown slot. Numerical
		 * attributes: per-class weighted sum, sum of squares and missing weight.
		 */
		public double[][][] weightSums;
		
		public double[] priors;

		/**
		 * Nominal attributes: log probability per value slot. Numerical attributes: mean, standard
		 * deviation and log(sd times sqrt(2 pi)).
		 */
		public double[][][] distributionProperties;
		
		// Parameters
		public boolean laplaceCorrectionEnabled;
		
		// Training info
		public boolean modelRecentlyUpdated;
		/**
		 * Null marks a first training; a skeleton built from an existing model is expected to
		 * carry it, making updateModel extend the stored sums.
		 */
		public HeaderExampleSet trainingHeader = null;
		
		/**
		 * Keys are the field names of SimpleDistributionModel, used to set the model's fields by
		 * name; trainingHeader is not put in the map.
		 */
		public Map<String, Object> fieldToValueMap() {
			Map<String, Object> map = new HashMap<>();
			map.put("numberOfClasses", numberOfClasses);
			map.put("numberOfAttributes", numberOfAttributes);
			map.put("nominal", nominal);
			map.put("className", className);
			map.put("classValues", classValues);
			map.put("attributeNames", attributeNames);
			map.put("attributeValues", attributeValues);
			map.put("totalWeight", totalWeight);
			map.put("classWeights", classWeights);
			map.put("weightSums", weightSums);
			map.put("priors", priors);
			map.put("distributionProperties", distributionProperties);
			map.put("laplaceCorrectionEnabled", laplaceCorrectionEnabled);
			map.put("modelRecentlyUpdated", modelRecentlyUpdated);
			return map;
		}
		
		/**
		 * Writes a comma-separated text form: class count, attribute count, Laplace flag, then the
		 * nominal flags appended to that flag without delimiters, then for each nominal attribute
		 * its value count and quoted values, then all priors and all distribution properties.
		 */
		public String serializedModel() {
			StringBuilder strb = new StringBuilder();
			String delim = ",";
			
			strb.append(numberOfClasses).append(delim).append(numberOfAttributes).append(delim).append(laplaceCorrectionEnabled ? "t" : "f");
			
			for (int i = 0; i < nominal.length; i++) {
				strb.append(nominal[i] ? "t" : "f");
			}
			
			for (int i = 0; i < attributeValues.length; i++) {
				if (nominal[i]) {
					strb.append(attributeValues[i].length).append(delim);
					for (int j = 0; j < attributeValues[i].length; j++) {
						// Backslashes are doubled before quotes are escaped, so a value a"b is
						// written as "a\"b" and the escape added for the quote is not doubled
						// again.
						strb.append("\"" + attributeValues[i][j].replace("\\", "\\\\").replace("\"", "\\\"") + "\"").append(delim);
					}
				}
			}
			
			for (int i = 0; i < priors.length; i++) {
				strb.append(priors[i]).append(delim);
			}
			
			for (int i = 0; i < distributionProperties.length; i++) {
				for (int j = 0; j < distributionProperties[i].length; j++) {
					for (int k = 0; k < distributionProperties[i][j].length; k++) {
						strb.append(distributionProperties[i][j][k]).append(delim);
					}
				}
			}
			
			// Each appended number or value ends with a delimiter; dropping the last character
			// removes the trailing one.
			return strb.substring(0, strb.length() - 1);
		}
		
	}
	
	@Override
	public SimpleDistributionModel learn(HadoopExampleSet hes) throws OperatorException {
		
		HiveSimpleDistributionModelSkeleton result = new HiveSimpleDistributionModelSkeleton();
		// -1 makes the class-count check in updateModel always pass on first training, so
		// numerical weight sums get allocated.
		result.numberOfClasses = -1; // will be initialized later
		result.numberOfAttributes = hes.getAttributes().size();
		result.nominal = new boolean[result.numberOfAttributes];
		result.className = hes.getAttributes().getLabel().getName(); // not
		// canonical
		result.classValues = null; // will be initialized later
		result.attributeNames = new String[result.numberOfAttributes];
		result.attributeValues = new String[result.numberOfAttributes][];
		result.totalWeight = 0.0;
		result.classWeights = null; // will be initialized later
		result.weightSums = new double[result.numberOfAttributes][][];
		result.priors = null;
		result.distributionProperties = new double[result.numberOfAttributes][][];
		result.laplaceCorrectionEnabled = getParameterAsBoolean("laplace_correction");
		result.modelRecentlyUpdated = false;
		
		// Parameters go through a string map so the static update path, which has no operator
		// parameters of this class, can share updateModel.
		Map<String, String> modelTrainingParams = new HashMap<>();
		modelTrainingParams.put(PARAMETER_NOMINAL_GROUP_SIZE, String.valueOf(getParameterAsInt(PARAMETER_NOMINAL_GROUP_SIZE)));
		return updateModel(this, null, result, hes, modelTrainingParams);
	}

	/**
	 * Incremental training: the existing model's fields are copied into a skeleton and the new
	 * rows' counts and sums are added to them.
	 */
	public static SimpleDistributionModel update(ObsavoOperator op, SimpleDistributionModel model, HadoopExampleSet hes, 
			Map<String, String> modelTrainingParamValues) throws OperatorException {
		// trainingHeader being set here is what makes updateModel treat this as an update instead
		// of a new training.
		HiveSimpleDistributionModelSkeleton result = (HiveSimpleDistributionModelSkeleton) 
				ObsavoTools.constructSkeletonFromModel(new HiveSimpleDistributionModelSkeleton(), model);
		
		// canonicalizing attribute names
		result.className = HiveStaticUtils.getCanonicalAttributeName(result.className);
		// Stored names are canonicalized because they are put into the Hive queries as column
		// names.
		for (int i = 0; i < result.attributeNames.length; i++) {
			result.attributeNames[i] = HiveStaticUtils.getCanonicalAttributeName(result.attributeNames[i]);
		}
		
		return updateModel(op, model, result, hes, modelTrainingParamValues);
	}
	
	/**
	 * Runs all queries, adds their results into the skeleton and builds the model. Numerical
	 * statistics are gathered first so the class weights come from that query when it runs;
	 * otherwise they come from the first nominal attribute's result.
	 */
	private static SimpleDistributionModel updateModel(ObsavoOperator op, PredictionModel inputModel, HiveSimpleDistributionModelSkeleton result, 
			HadoopExampleSet inputHes, Map<String, String> modelTrainingParamValues) throws OperatorException {
		// Works on a clone of the input example set, so materialization and the label mapping
		// reset below act on the clone.
		HadoopExampleSet hes = (HadoopExampleSet) inputHes.clone();
		
		// A missing parameter keeps the default of 100; a non-integer value also falls back to it
		// with a warning.
		int nominalGroupSize = PARAMETER_NOMINAL_GROUP_SIZE_DEFAULT;
		{
			String nominalGroupSizeStr = modelTrainingParamValues.get(PARAMETER_NOMINAL_GROUP_SIZE);
			if (nominalGroupSizeStr != null) {
				try {
					nominalGroupSize = Integer.parseInt(nominalGroupSizeStr);
				} catch (NumberFormatException e) {
					nominalGroupSize = PARAMETER_NOMINAL_GROUP_SIZE_DEFAULT;
					op.logWarning("Non-integer value specified for parameter " + PARAMETER_NOMINAL_GROUP_SIZE + " (" + modelTrainingParamValues.get(PARAMETER_NOMINAL_GROUP_SIZE) + "). Using default value: " + nominalGroupSize);
				}
			}
		}
		
		boolean newLearning = (result.trainingHeader == null);

		// The weight column name is used as given in all templates; null means every row counts 1.
		String weight = (hes.getAttributes().getWeight() == null ? null : hes.getAttributes().getWeight().getName());
		
		// Preparing query templates

		String nominalQueryTemplate = new String(QUERY_TEMPLATE_NOMINAL_DISTRIBUTION).
				replace("<source_object>", hes.getHiveExampleTable().getTableName()).
				replace("<label>", result.className).
				replace("<count_expression>", (weight == null ? "COUNT(*)" : "SUM(<weight>)")).
				replace("<weight>", (weight == null ? "" : weight));
		
		String nominalMultiGroupByQueryTemplate = new String(QUERY_TEMPLATE_NOMINAL_DISTRIBUTION_MULTI_START).
				replace("<source_object>", hes.getHiveExampleTable().getTableName());
		
		String nominalSumCollectQueryTemplate = new String(QUERY_TEMPLATE_NOMINAL_DISTRIBUTION_COLLECT_START).
				replace("<source_object>", hes.getHiveExampleTable().getTableName()).replaceAll("<label>", result.className);
		
		String numericalQueryTemplate = new String(QUERY_TEMPLATE_NUMERICAL_DISTRIBUTION).
				replace("<source_object>", hes.getHiveExampleTable().getTableName()).
				replace("<label>", result.className).
				replace("<count_expression>", (weight == null ? "COUNT(*)" : "SUM(<weight>)")).
				replace("<weight>", (weight == null ? "" : weight));
		
		// On update the class mapping starts as a clone of the training label mapping, so classes
		// keep the indexes used in the stored arrays; new training starts empty.
		NominalMapping classValueMap = (result.trainingHeader == null ? new PolynominalMapping() : 
			ObsavoNominalTools.cloneNominalMapping(result.trainingHeader.getAttributes().getLabel()).getMapping());
		// attrIndex is reset and reused by several loops below; classIndex counts distinct class
		// values seen while class counts are still being collected.
		int attrIndex = 0, classIndex = 0;
		Map<String, Double> classCount = new HashMap<>();
		// Becomes true after the first result set is read; later attributes must not add to class
		// counts again, as each attribute would count every row once more.
		boolean classCountReady = false;
		
		// for calculation of numerical attribute statistics (e.g.: mean and standard deviation)
		StringBuilder numericalAttrStatisticsExpression = new StringBuilder();
		boolean hadNumericalAttr = false;
		
		// nominal attr count
		int numberOfNominals = 0;
		// Records names and types only on new training; on update the stored flags decide which
		// attributes are numerical.
		for (Attribute attr : hes.getAttributes()) {
			if (newLearning) {
				result.attributeNames[attrIndex] = attr.getName();
				result.nominal[attrIndex] = attr.isNominal();
			}
			if (!result.nominal[attrIndex]) {
				// The attribute index is used as alias suffix, so columns stay unique even when
				// nominal attributes lie between numerical ones.
				numericalAttrStatisticsExpression.append((hadNumericalAttr ? "," : "") + (weight == null ? EXPRESSION_TEMPLATE_NUMERICAL_STATISTICS : EXPRESSION_TEMPLATE_WEIGHTED_NUMERICAL_STATISTICS)
						.replaceAll("<attribute>", HiveStaticUtils.getCanonicalAttributeName(attr.getName())).
						replaceAll("<id>", String.valueOf(attrIndex)).
						replaceAll("<weight>", (weight == null ? "" : weight)));
				hadNumericalAttr = true;
			} else {
				numberOfNominals++;
			}
			attrIndex++;
		}
		
		// Example: 250 nominals, group size 100 and one numerical attribute give 1 + ceil(250 /
		// 100) = 4 steps, and a progress total of 4 * 5 + 2 = 22.
		int groupSize = Math.max(MULTI_GROUP_BY_PARAM, nominalGroupSize); 
		int requiredSteps = (hadNumericalAttr ? 1 : 0) + (int) Math.ceil((double) numberOfNominals / groupSize);
		int currentStep = 1;
		int currentSubstep = 1;
		
		int nominalsLeft = numberOfNominals;
		
		op.getProgress().setTotal(requiredSteps * 5 + 2);
		op.getProgress().step();
		
		// materializing the source table when more than one attribute has to be processed
		if ((hadNumericalAttr ? 1 : 0) + numberOfNominals > 1) {
			op.checkForStop();
			hes.materialize(op);
		}

		// calculating numerical attribute statistics
		if (hadNumericalAttr) {
			String numericalQuery = new String(numericalQueryTemplate).replaceAll("<attribute_statistics>", numericalAttrStatisticsExpression.toString());
			
			op.logNote("Calculating statistics for numerical attributes (Step " + (currentStep++) + " of " + requiredSteps + ")");
			ResultSet numericalRes = null;
			try {
				// Columns: label, weight, then for each numerical attribute sum, sum of squares
				// and missing weight.
				numericalRes = op.getHiveHandler().
						runQueryKillable(hes.getUdfDependencies(), null, op, numericalQuery);
				Map<String, Map<Integer, double[]>> weightSumsParams = new HashMap<>();
				
				while (numericalRes.next()) {
					final String classValue = numericalRes.getString(1);
					// Rows with a null label are ignored and count toward no class.
					if (classValue != null) {
						final double cnt = numericalRes.getDouble(2);
						int queryColumnIndex = 0;
						final Map<Integer, double[]> weightSumsParamsForAttr = new HashMap<>();
						for (attrIndex = 0; attrIndex < hes.getAttributes().size(); attrIndex++) {
							if (!result.nominal[attrIndex]) {
								// The q-th numerical attribute occupies columns 3 + 3q to 5 + 3q,
								// e.g. the second one (q = 1) reads columns 6, 7 and 8.
								final double sum = numericalRes.getDouble(3 + 3 * queryColumnIndex);
								final double sum2 = numericalRes.getDouble(4 + 3 * queryColumnIndex);
								final double sumM = numericalRes.getDouble(5 + 3 * queryColumnIndex);
								final double[] weightSumsParam = new double[3];
								weightSumsParam[0] = sum;
								weightSumsParam[1] = sum2;
								weightSumsParam[2] = sumM;
								weightSumsParamsForAttr.put(attrIndex, weightSumsParam);
								queryColumnIndex++;
							}
						}
						weightSumsParams.put(classValue, weightSumsParamsForAttr);
						classCount.put(classValue, cnt);
						classValueMap.mapString(classValue);
						classIndex++;
					}
				}
				
				classCountReady = true;
				attrIndex = 0;
				
				// On update, a count above the stored number of classes is rejected; on new
				// training numerical sums are allocated with one row per class found.
				if (classIndex > result.numberOfClasses) {
					if (!newLearning) {
						throw new OperatorException("Error during model update: Found more class values than previous training set had.");
					}
					for (attrIndex = 0; attrIndex < hes.getAttributes().size(); attrIndex++) {
						if (!result.nominal[attrIndex] && result.weightSums[attrIndex] == null) {
							result.weightSums[attrIndex] = new double[classIndex][3];
						}
					}
				}
				
				// Adds instead of assigns, so on update the new rows' sums are added to the stored
				// ones under the class index given by the mapping.
				for (Map.Entry<String, Map<Integer, double[]>> weightSumsEntry : weightSumsParams.entrySet()) {
					for (Map.Entry<Integer, double[]> entry : weightSumsEntry.getValue().entrySet()) {
						result.weightSums[entry.getKey()][classValueMap.mapString(weightSumsEntry.getKey())][0] += entry.getValue()[0];
						result.weightSums[entry.getKey()][classValueMap.mapString(weightSumsEntry.getKey())][1] += entry.getValue()[1];
						result.weightSums[entry.getKey()][classValueMap.mapString(weightSumsEntry.getKey())][2] += entry.getValue()[2];
					}
				}
			
			} catch (SQLException e) {
				// On failure the connection is force-closed before rethrowing; the finally block
				// closes the result set in every case.
				JdbcConnectionTools.forceCloseResAndConnection(numericalRes);
				throw new OperatorException("Error during calculating statistics for numerical attributes: ", e);
			} finally {
				JdbcConnectionTools.closeRes(numericalRes);
			}
			op.getProgress().step(5);
		}
		
		// In sum+collect mode index c of this array is the temp table for the c-th attribute of a
		// group, so its size is the group size.
		String[] auxTable = null;
		final boolean NOMINAL_MULTI_GROUPBY_MODE = MULTI_GROUP_BY_PARAM > 1;
		if (NOMINAL_MULTI_GROUPBY_MODE) {
			auxTable = new String[MULTI_GROUP_BY_PARAM];
		} else if (nominalGroupSize > 1) {
			auxTable = new String[nominalGroupSize];
		}
		
		// Creating temp tables for multi-groupby mode
		if (NOMINAL_MULTI_GROUPBY_MODE && numberOfNominals > 1) {
			for (int i = 0; i < Math.min(MULTI_GROUP_BY_PARAM, numberOfNominals); i++) {
				auxTable[i] = op.getTempTableName();
				op.getHiveHandler().runFastScript(null, false, "CREATE TABLE ? (attr string, label string, cnt bigint) ?", auxTable[i], ObsavoTools.getStoredAs(op.getHadoopContext().getConnectionEntry()));
			}
		}
		
		// Creating temp tables for sum+collect mode
		if (nominalGroupSize > 1 && numberOfNominals > 1) {
			op.addRequiredUdfs(new UDFSet(GenericUDAFSumCollect.class, GenericUDFEscapeChars.class));
			for (int i = 0; i < Math.min(nominalGroupSize, numberOfNominals); i++) {
				auxTable[i] = op.getTempTableName();
				// Value array and null column types follow the count type: bigint for plain
				// counts, double for weighted sums.
				op.getHiveHandler().runFastScript(null, false, "CREATE TABLE ? (label string, skeys array<string>, svalues array<" + (weight == null ? "bigint" : "double") + ">, snull " + (weight == null ? "bigint" : "double") + ") ?", auxTable[i], ObsavoTools.getStoredAs(op.getHadoopContext().getConnectionEntry()));
			}
		}
		
		// calculating nominal attribute statistics
		Map<Attribute, List<String>> nominalQueries = new LinkedHashMap<>(numberOfNominals);
		int added = 0;
		String nominalMultiGroupQuery = "";
		String nominalSumCollectQuery = "";
		String nominalSumCollectList = "";
		int simpleLastQueryAttrIndex = -1;
		Attribute firstAdded = null;
		attrIndex = 0;
		for (Attribute attr : hes.getAttributes()) {
			if (result.nominal[attrIndex]) {
				final List<String> nominalQueryList = new ArrayList<>();
				// Simple per-attribute query when grouping is off, or when a nominal would start a
				// group and is the last one left.
				if ((MULTI_GROUP_BY_PARAM <= 1 && nominalGroupSize <= 1) || (added == 0 && nominalsLeft <= 1)) {
					String nominalQuery = new String(nominalQueryTemplate).
							replaceAll("<attribute>", HiveStaticUtils.getCanonicalAttributeName(attr.getName())).
							replaceAll("<label>", result.className).
							replace("<count_expression>", (weight == null ? "COUNT(*)" : "SUM(<weight>)")).
							replace("<weight>", (weight == null ? "" : weight));
					
					nominalQueryList.add(nominalQuery);
					// Marks the attribute that took the simple query in grouped mode, so the
					// reader below parses its rows in the simple layout.
					simpleLastQueryAttrIndex = attrIndex;
				} else if (MULTI_GROUP_BY_PARAM > 1) {
					// multi-groupby mode
					if (added == 0) {
						nominalMultiGroupQuery = new String(nominalMultiGroupByQueryTemplate);
						firstAdded = attr;
					} else {
						nominalQueryList.add("SELECT * FROM " + auxTable[added]);
					}
					nominalMultiGroupQuery +=
						new String(QUERY_TEMPLATE_NOMINAL_DISTRIBUTION_MULTI_PART).replace("<aux_table>", auxTable[added]).
							replaceAll("<attribute>", HiveStaticUtils.getCanonicalAttributeName(attr.getName())).
							replaceAll("<label>", result.className).
							replace("<count_expression>", (weight == null ? "COUNT(*)" : "SUM(<weight>)")).
							replace("<weight>", (weight == null ? "" : weight));
					if (++added >= MULTI_GROUP_BY_PARAM || nominalsLeft <= 1) {
						nominalQueries.get(firstAdded).add(nominalMultiGroupQuery);
						nominalQueries.get(firstAdded).add("SELECT * FROM " + auxTable[0]);
						added = 0;
					}
				} else {
					// sum+collect mode
					if (added == 0) {
						nominalSumCollectQuery = new String(nominalSumCollectQueryTemplate);
						nominalSumCollectList = "";
						firstAdded = attr;
					} else {
						// Later attributes of a group only read their temp table; the script that
						// fills it is attached to the group's first attribute.
						nominalQueryList.add("SELECT * FROM " + auxTable[added]);
					}
					nominalSumCollectQuery +=
						new String(QUERY_TEMPLATE_NOMINAL_DISTRIBUTION_COLLECT_PART).replace("<aux_table>", auxTable[added]).
							replace("<label>", result.className).replaceAll("<c>", String.valueOf(added));
					// Values are escaped and cast to string before collecting, so the key array
					// can later be split even if values contain commas; without a weight each row
					// counts as CAST(1 AS BIGINT).
					nominalSumCollectList +=
						new String(EXPRESSION_TEMPLATE_SUM_COLLECT).replaceAll("<attribute>", "CAST(" + ObsavoUDFRepository.getTemplateString(GenericUDFEscapeChars.class, HiveStaticUtils.getCanonicalAttributeName(attr.getName())) + " AS STRING)").
							replaceAll("<weight>", (weight == null ? "CAST(1 AS BIGINT)" : weight)).replace("<weight_zero>", (weight == null ? "0" : "0.0")).replaceAll("<c>", String.valueOf(added));
					// Closes the group when full or at the last nominal: the key/value list gets
					// one entry per collected column and the script plus a read of table 0 go to
					// the group's first attribute.
					if (++added >= nominalGroupSize || nominalsLeft <= 1) {
						String nominalKeyValueList = "";
						for (int i = 0; i < added; i++) {
							nominalKeyValueList +=
								new String(EXPRESSION_TEMPLATE_KEY_VALUE_LIST).replaceAll("<c>", String.valueOf(i));
						}
						nominalSumCollectQuery = 
							nominalSumCollectQuery.replace("<key_value_lists>", nominalKeyValueList).
								replace("<sum_collects>", nominalSumCollectList);
						nominalQueries.get(firstAdded).add(nominalSumCollectQuery);
						nominalQueries.get(firstAdded).add("SELECT * FROM " + auxTable[0]);
						added = 0;
					}
				}
				// The first attribute's list is put here before its group closes; the close later
				// appends to that same list.
				nominalQueries.put(attr, nominalQueryList);
				nominalsLeft--;
			}
			attrIndex++;
		}
		
		attrIndex = 0;
		// Iterates in the same order as the query building, so a group's first attribute runs the
		// script that fills the temp tables before the others read them.
		for (Attribute attr : hes.getAttributes()) {
			if (result.nominal[attrIndex]) {
				// New values seen in the results get the next free index in this mapping.
				NominalMapping mapping = ObsavoNominalTools.cloneNominalMapping(attr).getMapping();

				if (currentSubstep == 1) {
					op.logNote("Calculating statistics for nominal attributes (Step " + currentStep + " of " + requiredSteps + ")");
				}
				for (int i = 0; i < nominalQueries.get(attr).size() - 1; i++) {
					op.getHiveHandler().runScriptKillable(
							UDFSet.merge(hes.getUdfDependencies(), op.getRequiredUdfs()), 
							null, op, nominalQueries.get(attr).get(i));
				}
				final String nominalQuery = nominalQueries.get(attr).get(nominalQueries.get(attr).size() - 1); 
				ResultSet nominalRes = null;
				Map<Integer, Map<Integer, Double>> counts = new HashMap<>();
				final boolean onlyMostFrequentNominals = false;
				try {
					Map <String, Integer> attributeValueCountForClass = new HashMap<>();
					nominalRes = op.getHiveHandler().
							runQueryKillable(simpleLastQueryAttrIndex == attrIndex ? hes.getUdfDependencies() : null, null, op, nominalQuery);
					if (nominalGroupSize > 1 && simpleLastQueryAttrIndex != attrIndex) {
						// sum+collect mode
						while (nominalRes.next()) {
							final String classValue = nominalRes.getString(1);
							final String keysList = nominalRes.getString(2);
							final String valuesList = nominalRes.getString(3);
							final double unknownAttrCount = nominalRes.getDouble(4);
							// An empty array means the class has no non-null values for this
							// attribute; only its null weight, if any, is used.
							if (!keysList.equals("[]")) {
								final String key[] = ObsavoTools.splitEscapedStringArray(keysList.substring(1, keysList.length() - 1));
								// Values are plain numbers, so a comma split suffices; the -1
								// limit keeps trailing empty fields so the length check sees them.
								final String value[] = valuesList.substring(1, valuesList.length() - 1).split(",", -1);
								if (key.length != value.length) {
									op.logError("Internal error [classValue = " + classValue + "; keysList = " + (keysList.length() > 100 ? (keysList.substring(0, 100) + "..") : keysList) + 
											"; key size = " + key.length + "; valuesList = " + (valuesList.length() > 100 ? (valuesList.substring(0, 100) + "..") : valuesList) +
											"; value size = " + value.length + "]");
									throw new OperatorException("Internal error: could not split key and value lists into the same number of values (JDBC error)");
								}
								if (key.length > MAX_NUMBER_OF_ATTRIBUTE_VALUES) {
									throw new UserError(op, 1219, attr.getName(), "at least " + key.length);
								}
								for (int i = 0; i < key.length; i++) {
									int attrValue = mapping.mapString(key[i]);
									double count;
									try {
										count = Double.parseDouble(value[i]);
									} catch (NumberFormatException e) {
										throw new OperatorException("Internal error: could not recognize double value from value list (JDBC error): " + value[i], e);
									}
									// While no class totals exist yet, the first attribute's
									// counts are summed per class; every row has exactly one value
									// or null per attribute, so the sums are the class weights.
									if (!classCountReady) {
										if (!classCount.containsKey(classValue)) {
											classCount.put(classValue, count);
											classValueMap.mapString(classValue);
											classIndex++;
										} else {
											classCount.put(classValue, classCount.get(classValue) + count);
										}
									}
									Map<Integer, Double> countPerClass = counts.get(attrValue);
									if (countPerClass == null) {
										counts.put(attrValue, new HashMap<>());
									}
									counts.get(attrValue).put(classValueMap.mapString(classValue), count);
								}
							}
							// handling unknown values
							if (unknownAttrCount != 0.0) {
								int attrValue = UNKNOWN_ATTRIBUTE_VALUE;
								double count = unknownAttrCount;
								if (!classCountReady) {
									if (!classCount.containsKey(classValue)) {
										classCount.put(classValue, count);
										classValueMap.mapString(classValue);
										classIndex++;
									} else {
										classCount.put(classValue, classCount.get(classValue) + count);
									}
								}
								Map<Integer, Double> countPerClass = counts.get(attrValue);
								if (countPerClass == null) {
									counts.put(attrValue, new HashMap<>());
								}
								counts.get(attrValue).put(classValueMap.mapString(classValue), count);
							}
						}
					} else {
						// simple count mode
						while (nominalRes.next()) {
							String classValue = nominalRes.getString(2);
							double count = nominalRes.getDouble(3);
							if (attributeValueCountForClass.get(classValue) == null) {
								attributeValueCountForClass.put(classValue, 1);
							} else {
								attributeValueCountForClass.put(classValue, attributeValueCountForClass.get(classValue) + 1);
							}
							// A class with more than 1000 distinct values of the attribute is
							// rejected.
							if (attributeValueCountForClass.get(classValue) > MAX_NUMBER_OF_ATTRIBUTE_VALUES) {
								throw new UserError(op, 1219, attr.getName(), ">" + MAX_NUMBER_OF_ATTRIBUTE_VALUES);
							}
							String attrValueStr = nominalRes.getString(1);
							
							int attrValue;
							// wasNull refers to the getString(1) call just above, so a null
							// attribute value becomes the unknown key.
							if (!nominalRes.wasNull()) {
								attrValue = mapping.mapString(attrValueStr);
							} else {
								attrValue = UNKNOWN_ATTRIBUTE_VALUE;
							}
							if (!classCountReady) {
								if (!classCount.containsKey(classValue)) {
									classCount.put(classValue, count);
									classValueMap.mapString(classValue);
									classIndex++;
								} else {
									classCount.put(classValue, classCount.get(classValue) + count);
								}
							}
							Map<Integer, Double> countPerClass = counts.get(attrValue);
							if (countPerClass == null) {
								counts.put(attrValue, new HashMap<>());
							}
							counts.get(attrValue).put(classValueMap.mapString(classValue), count);
						}
					}
					classCountReady = true;
					
				} catch (SQLException e) {
					JdbcConnectionTools.forceCloseResAndConnection(nominalRes);
					throw new OperatorException("Error during calculating statistics for attribute " + attr.getName() + ": ", e);
				} finally {
					JdbcConnectionTools.closeRes(nominalRes); 
				}
				
				// creating weightSums structure
				if (newLearning || result.attributeValues[attrIndex].length - 1 < mapping.size()) {
					result.attributeValues[attrIndex] = new String[mapping.size() + 1];
					for (int i = 0; i < mapping.size(); i++) {
						result.attributeValues[attrIndex][i] = mapping.mapIndex(i);
					}
					// handling unknown values:
					result.attributeValues[attrIndex][mapping.size()] = UNKNOWN_VALUE_NAME;
					if (newLearning) {
						// classIndex is final here because class counting stops after the first
						// result set.
						result.weightSums[attrIndex] = new double[classIndex][mapping.size() + 1];
					} else {
						// Keeps old counts at their indexes and moves the unknown weight to the
						// new last slot, e.g. [5, 3, 1] with three values becomes [5, 3, 0, 1].
						for (int i = 0; i < result.numberOfClasses; i++) {
							double[] newWeightSums = new double[mapping.size() + 1];
							newWeightSums[newWeightSums.length - 1] = 
									result.weightSums[attrIndex][i][result.weightSums[attrIndex][i].length - 1];
							for (int j = 0; j < result.weightSums[attrIndex][i].length - 1; j++) {
								newWeightSums[j] = result.weightSums[attrIndex][i][j];
							}
							result.weightSums[attrIndex][i] = newWeightSums;
						}
					}
				}
				// filling weightSums structure (on update for every class of the model: the new rows
				// may hold only some of them, at any index)
				for (int i = 0; i < classValueMap.size(); i++) {
					for (int j = 0; j < mapping.size(); j++) {
						Map<Integer, Double> countPerClass = counts.get(j);
						Double count;
						if (countPerClass == null) {
							if (newLearning && !onlyMostFrequentNominals) {
								// On new learning each value in the mapping is expected to have
								// counts from the query. Since onlyMostFrequentNominals is false, a
								// value without counts raises an internal error. On update the
								// mapping is the training header's: a value the new rows don't hold
								// adds nothing.
								throw new OperatorException("Internal error: could not find mapping for attr int value: " + j);
							}
							count = 0.0;
						} else {
							count = countPerClass.get(i);
						}
						if (count == null) {
							count = 0.0;
						}
						
						// Adds to stored weights, so on update the new rows add to the model's
						// counts.
						result.weightSums[attrIndex][i][j] += count;
					}
					double valueForMissingValues;
					if (counts.get(UNKNOWN_ATTRIBUTE_VALUE) == null || counts.get(UNKNOWN_ATTRIBUTE_VALUE).get(i) == null) {
						valueForMissingValues = 0.0;
					} else {
						valueForMissingValues = counts.get(UNKNOWN_ATTRIBUTE_VALUE).get(i);
					}
					result.weightSums[attrIndex][i][mapping.size()] += valueForMissingValues;
				}
				
				nominalsLeft--;
				// Progress and step number advance once per group of nominalGroupSize nominal
				// attributes.
				if (++currentSubstep > nominalGroupSize) {
					currentSubstep = 1;
					currentStep++;
					op.getProgress().step(5);
				}
			}
			attrIndex++;
		}
		
		// classValues is ordered by mapping index, so it lines up with every class dimension of
		// the arrays.
		if (newLearning) {
			result.numberOfClasses = classIndex;
			result.classValues = new String[result.numberOfClasses];
			for (String classValue : classValueMap.getValues()) {
				result.classValues[classValueMap.mapString(classValue)] = classValue;
			}
		}
		
		// extending weightSums to the final number of classes
		if (newLearning && !hadNumericalAttr) {
			for (int i = 0; i < result.numberOfAttributes; i++) {
				if (result.weightSums[i].length < result.numberOfClasses) {
					double[][] weightSumsForAttribute = new double[result.numberOfClasses][];
					System.arraycopy(result.weightSums[i], 0, weightSumsForAttribute, 0, result.weightSums[i].length); 
					for (int j = result.weightSums[i].length; j < weightSumsForAttribute.length; j++) {
						weightSumsForAttribute[j] = new double[result.attributeValues[i].length];
					}
					result.weightSums[i] = weightSumsForAttribute;
				} else {
					break;
				}
			}
		}
		
		// On update the stored priors and class weights are kept and added to below.
		if (newLearning) {
			result.priors = new double[result.numberOfClasses];
			result.classWeights = new double[result.numberOfClasses];
		}
		for (int i = 0; i < result.numberOfAttributes; i++) {
			if (newLearning) {
				result.distributionProperties[i] = new double[result.numberOfClasses][];
			}
			for (int j = 0; j < result.numberOfClasses; j++) {
				if (result.nominal[i]) {
					// On update nominal arrays are reallocated only when the value list grew;
					// numerical ones keep their size of three.
					if (newLearning || result.distributionProperties[i][j].length < result.attributeValues[i].length) {
						result.distributionProperties[i][j] = new double[result.attributeValues[i].length];
					}
				} else {
					if (newLearning) {
						result.distributionProperties[i][j] = new double[3];
					}
				}
			}
		}
		
		// The label mapping is cleared and refilled in class-index order, so the example set's
		// label indexes match classValues.
		NominalMapping classMapping = 
				ObsavoNominalTools.clearNominalMapping(hes.getAttributes().getLabel()).getMapping();
		
		for (int i = 0; i < result.numberOfClasses; i++) {
			classMapping.mapString(result.classValues[i]);
			// A class the new rows of an update don't hold adds nothing.
			result.classWeights[i] += classCount.getOrDefault(result.classValues[i], 0.0);
			// Total weight is the sum of the class weights added in this run.
			result.totalWeight += classCount.getOrDefault(result.classValues[i], 0.0);
		}
				
		return updateDistributionProperties(inputModel, result, hes);
	}
	
	/**
	 * Recomputes every derived value from the accumulated weights, so after an update all
	 * probabilities reflect old and new rows together.
	 */
	private static SimpleDistributionModel updateDistributionProperties(PredictionModel inputModel, HiveSimpleDistributionModelSkeleton result, HadoopExampleSet hes) {
		double f;
		// Laplace smoothing adds 1/totalWeight to each count; without it Double.MIN_VALUE only
		// keeps the log of a zero count finite.
		if (result.laplaceCorrectionEnabled) {
			f = 1.0 / result.totalWeight;
		} else {
			f = Double.MIN_VALUE;
		}

		final double logFactorCoefficient = Math.sqrt(2 * Math.PI);

		for (int i = 0; i < result.numberOfClasses; i++) {
			// Log prior, e.g. class weight 4 of total 10 gives log(0.4).
			result.priors[i] = Math.log(result.classWeights[i] / result.totalWeight);
		}
		for (int i = 0; i < result.numberOfAttributes; i++) {
			if (result.nominal[i]) {
				for (int j = 0; j < result.numberOfClasses; j++) {
					for (int k = 0; k < result.weightSums[i][j].length; k++) {
						// Example: total 10 (f = 0.1), class weight 4, three slots, value count 0
						// gives log(0.1 / 4.3), about log(0.023).
						result.distributionProperties[i][j][k] = Math
								.log((result.weightSums[i][j][k] + f)
										/ (result.classWeights[j] + f
												* result.weightSums[i][j].length));
					}
				}
			} else {
				for (int j = 0; j < result.numberOfClasses; j++) {
					// Only rows with a known value count, so the missing weight is subtracted from
					// the class weight.
					final double classWeight = result.classWeights[j] - result.weightSums[i][j][2];
					// mean
					result.distributionProperties[i][j][0] = result.weightSums[i][j][0] / classWeight;
					
					// standard deviation 
					double standardDeviationSquared = 
							(result.weightSums[i][j][1] - result.weightSums[i][j][0] * result.weightSums[i][j][0] / classWeight)
							/ (classWeight - 1);
					// Floor of 0.001; a weight of 1 gives 0/0 = NaN, which fails the > 0 test and
					// keeps the floor.
					double standardDeviation = 0.001;
					if (standardDeviationSquared > 0.0) {
						standardDeviation = Math.sqrt(standardDeviationSquared); 
						if (Double.isNaN(standardDeviation) || standardDeviation <= 0.001) {
							standardDeviation = 0.001;
						}
					}
					result.distributionProperties[i][j][1] = standardDeviation;
					
					// Log of the Gaussian normalizing factor, e.g. sd 1 gives log(2.5066), about
					// 0.919.
					result.distributionProperties[i][j][2] =
							Math.log(result.distributionProperties[i][j][1] * logFactorCoefficient);
				}
			}
		}
		
		// Builds a new model or fills the given one from the skeleton's field map and the example
		// set.
		return (SimpleDistributionModel) ObsavoTools.constructModelAndDeclareFields(SimpleDistributionModel.class, inputModel, hes, result.fieldToValueMap());
	}
	
	@Override
	public boolean canCalculateWeights() {
		return false;
	}
	
	@Override
	public Class<SimpleDistributionModel> getModelClass() {
		return SimpleDistributionModel.class;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		// Laplace correction defaults to on and is marked as an expert parameter.
		ParameterType type = new ParameterTypeBoolean("laplace_correction",
				"Use Laplace correction to prevent high influence of zero probabilities.", true, false);
		type.setExpert(true);
		types.add(type);
		
		types.addAll(getLearningParameterTypes());
		return types;
	}
	
	/**
	 * Static so that code building training parameters for update can use the same definitions
	 * without an operator instance.
	 */
	public static List<ParameterType> getLearningParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		
		// performance
		ParameterType type = new ParameterTypeInt(PARAMETER_NOMINAL_GROUP_SIZE,
				"This parameter affects only the performance, not the output. Statistics for a group of nominal attributes are " +
				"calculated together in a single scan. This is the number of nominal attributes in each group. Increase it for " +
				"faster learning (fewer scans), decrease if nodes run out of memory (more scans).",
				1,
				Integer.MAX_VALUE,
				PARAMETER_NOMINAL_GROUP_SIZE_DEFAULT,
				true);
		types.add(type);
		
		return types;
	}
	
	@Override
	public boolean supportsCapability(OperatorCapability capability) {
		switch (capability) {
		case POLYNOMINAL_ATTRIBUTES:
		case BINOMINAL_ATTRIBUTES:
		case NUMERICAL_ATTRIBUTES:
		case POLYNOMINAL_LABEL:
		case BINOMINAL_LABEL:
		case WEIGHTED_EXAMPLES:
		case UPDATABLE:
		case MISSING_VALUES:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	protected MDTransformationRule createModelOutputMetaRule(InputPort exampleSetInput, OutputPort modelOutput, Class<? extends SimpleDistributionModel> modelClass) {
		return new GeneratePredictionModelTransformationRule(exampleSetInput, modelOutput, modelClass);
	}
	
	@Override
	protected boolean keepOriginalExampleSet() {
		return true;
	}
	
	@Override
	protected String getModelOutputPortName() {
		return "model";
	}
}
