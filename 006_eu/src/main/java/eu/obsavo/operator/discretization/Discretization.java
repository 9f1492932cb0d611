/*
 * Base for operators that bin numeric attributes of a Hive-backed example set, with subclasses
 * supplying the bin ranges through provideRanges. doWork checks the input, gets the ranges, builds
 * a single view statement from one RangesSQLFormatter per attribute, records the view in the
 * nest's temporary tables, runs it and wraps the view as the output example set. If the model port
 * is connected, it also delivers a DiscretizationModel built from the same ranges. The meta data
 * path mirrors this by adding one binned attribute per selected attribute and postfix. Parameters
 * cover the attribute subset, the postfix, the label style, and a custom index-to-label list used
 * only when the label style is custom.
 */
package eu.obsavo.operator.discretization;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.preprocessing.discretization.DiscretizationModel;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Tupel;

import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.manipulation.AbstractPreprocessing;
import eu.obsavo.operator.ObsavoAttributeSubsetSelector;
import eu.obsavo.operator.discretization.common.AttributeRangeStruct;
import eu.obsavo.operator.discretization.common.Range;
import eu.obsavo.operator.discretization.common.RangeLabel;
import eu.obsavo.operator.discretization.common.RangesSQLFormatter;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;

import java.sql.ResultSet;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.StopWatch;

public abstract class Discretization extends AbstractPreprocessing {

	private static final String OUTPUT_ATTRIBUTE_POSTFIX = "output_attribute_postfix";
	private static final String BINNING_RANGE_LABEL = "range_name_type";
	private static final String CUSTOM_BINNING_NAME_DEFAULT = "custom_range_name_default";
	private static final String CUSTOM_BINNING_NAME_MATRIX = "custom_range_name_matrix";
	protected static final String DEFAULT_OUTPUT_POSTFIX = "_bin";
	protected static final Integer BIN_COUNT_MIN_VALUE = 2;
	protected static final Integer DEFAULT_BIN_COUNT = 5;
	protected static final Integer BIN_COUNT_MAX_VALUE = Integer.MAX_VALUE;
	/**
	 * Limited to numerical attributes; it supplies both the subset parameters and the attributes
	 * to bin.
	 */
	protected final ObsavoAttributeSubsetSelector attributeSubsetSelector;
	protected static final String SQL_VALID_CHARS = "[a-zA-Z_0-9]";


	protected Discretization(OperatorDescription description) {
		super(description);
		// Adds an input check on the example set port.
		getExampleSetInputPort().addPrecondition(new ObsavoPrecondition(getExampleSetInputPort()));
		attributeSubsetSelector = new ObsavoAttributeSubsetSelector(getParameterHandler(), getExampleSetInputPort(), Ontology.NUMERICAL);
	}

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(final HadoopExampleSetMetaData esmd) {
		try {
			// If a parameter is undefined, the warning is logged and the input meta data is
			// returned unchanged, without the bin attributes.
			return this.modifyExampleSetOutputMetaData(esmd, this.postFixLabels(), getRangeLabel());
		} catch (UndefinedParameterError upe) {
			LogService.getRoot().log(Level.WARNING, "Error with developing Metadata, check parameter settings", upe);
		}
		return esmd;
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// The base postfix key is always checked, and the set merges any keys a subclass adds
		// through getPostfixKeys, so none is checked twice.
		Set<String> postfixs = Sets.newHashSet(OUTPUT_ATTRIBUTE_POSTFIX);
		postfixs.addAll(getPostfixKeys());
		checkValidPostFix(postfixs);
	}

	protected void checkValidPostFix(Set<String> postfixKeys) {
		try {
			for (String key : postfixKeys) {
				String value = this.getParameterAsString(key);
				// Each failing key adds its own setup error with a quick fix that opens that
				// parameter; a null value also fails.
				if (!checkValidCharForSql(value)) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
							Lists.newArrayList(new ParameterSettingQuickFix(this, key)),
							"invalid_character", key, SQL_VALID_CHARS));
				}
			}
		} catch (OperatorException ex) {
			// Checks cannot throw checked exceptions, so a failed parameter read is rethrown as
			// unchecked.
			throw new IllegalStateException(String.format("Error with performing checks of postfix keys %s", postfixKeys), ex);
		}
	}

	protected Set<String> getPostfixKeys() {
		return Sets.newHashSet(OUTPUT_ATTRIBUTE_POSTFIX);
	}

	/**
	 * String.matches needs the whole value to match, so this accepts only one or more letters,
	 * digits or underscores: "_bin" passes, while "-bin" and "" fail.
	 */
	protected static final String SQL_VALID_CHAR_PATTERN = String.format("^%s+", SQL_VALID_CHARS);
	private static final String OUTPUT_BIN_FORMAT = "%s%s";

	protected static boolean checkValidCharForSql(String value) {
		return value != null && value.matches(SQL_VALID_CHAR_PATTERN);
	}

	/**
	 * Returns one postfix by default; an override returning several yields several output
	 * attributes per input attribute.
	 */
	protected String[] postFixLabels() throws UndefinedParameterError {
		return new String[]{getPostfix()};
	}

	/**
	 * Builds the output meta data: keeps all input attributes and adds one
	 * binned attribute (name plus postfix) per selected attribute and postfix.
	 */
	private HadoopExampleSetMetaData modifyExampleSetOutputMetaData(final HadoopExampleSetMetaData esmd, final String[] postfixes, RangeLabel.TYPE type) {
		// A null input yields empty meta data rather than null.
		HadoopExampleSetMetaData retEsmd = new HadoopExampleSetMetaData();
		if (esmd != null) {
			ObsavoTools.copyGenerationHistory(retEsmd, esmd);
			retEsmd.addAllAttributes(esmd.getAllAttributes());
			ExampleSetMetaData tmpEsmd = attributeSubsetSelector.getMetaDataSubset(esmd, false);
			for (final AttributeMetaData attr : tmpEsmd.getAllAttributes()) {
				for (String postfix : postfixes) {
					// retEsmd already holds the input attributes and any bins added so far, so
					// each new name avoids both.
					String attrBinName = generateOutputBin(attr.getName(), postfix, retEsmd);
					// The ontology type is set by the chosen label style, not copied from the
					// source attribute.
					AttributeMetaData amd = new AttributeMetaData(attrBinName, type.ontologyType);
					// Binning keeps the row count per value, so the source's missing-value count
					// carries over.
					amd.setNumberOfMissingValues(attr.getNumberOfMissingValues());
					retEsmd.addAttribute(amd);
				}
			}
		}
		return retEsmd;
	}

	public RangeLabel.DiscretizationLabel createDiscretizationLabel(RangeLabel.TYPE type, Range[] ranges, Function<Range[], RangeLabel.DiscretizationLabel> customLabelFunc) {
		return type.createDiscretizationLabel(ranges, customLabelFunc);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSubsetSelector.getParameterTypes());
		types.add(new ParameterTypeString(OUTPUT_ATTRIBUTE_POSTFIX,
				"Ending to add to generate binning attribute",
				DEFAULT_OUTPUT_POSTFIX));

		addAdditionalParameters(types);

		// Options follow the enum order of RangeLabel.TYPE, and index 0 becomes the default label
		// style.
		List<String> options = Arrays.stream(RangeLabel.TYPE.values()).map(l -> l.label).collect(Collectors.toList());

		types.add(new ParameterTypeCategory(BINNING_RANGE_LABEL,
					"How label will be written",
					(String[])options.toArray(new String[options.size()]),
					0, false));

		// CUSTOM is removed after the label-style array is built, so only the fallback choice
		// below lacks it.
		options.remove(RangeLabel.TYPE.CUSTOM.label);
		EqualStringCondition customSelectedCondition = new EqualStringCondition(getParameterHandler(), BINNING_RANGE_LABEL, false, new String[]{RangeLabel.TYPE.CUSTOM.label});

		// Keys are non-negative range indexes and values are the label text; both are read by
		// CustomLabelFunction.
		ParameterType ptNameMatrix = new ParameterTypeList(CUSTOM_BINNING_NAME_MATRIX, "Range Index/Name Pair", new ParameterTypeInt("key", "Range Index", 0, Integer.MAX_VALUE), new ParameterTypeString("value", "Range Label"));
		ptNameMatrix.registerDependencyCondition(customSelectedCondition);
		types.add(ptNameMatrix);

		ParameterType pt = new ParameterTypeCategory(CUSTOM_BINNING_NAME_DEFAULT, "Default to utilize for undefined range", (String[])options.toArray(new String[options.size()]), 0, false);
		pt.registerDependencyCondition(customSelectedCondition);
		types.add(pt);

		return types;
	}

	public abstract void addAdditionalParameters(List<ParameterType> types);

	@Override
	public int getCost() {
		return 0;
	}

	public List<Attribute> getDiscretizationAttributes() throws OperatorException {
		// The stream filter keeps only numerical attributes even if the selector returns others.
		return attributeSubsetSelector.getAttributeSubset(getInputHes(), false, true).stream()
				.filter(Attribute::isNumerical)
				.collect(Collectors.toList());
	}

	public String getPostfix() throws UndefinedParameterError {
		return getParameter(OUTPUT_ATTRIBUTE_POSTFIX);
	}

	protected static String generateOutputBin(String attrName, String postfix, final ExampleSetMetaData esmd) {
		String attrBinName = generateOutputBin(attrName, postfix, 0);
		if (esmd != null) {
			int count = 1;
			// Only a definite YES counts as a clash; an unknown answer keeps the current name.
			while (esmd.containsAttributeName(attrBinName) == MetaDataInfo.YES) {
				attrBinName = generateOutputBin(attrName, postfix, count);
				count++;
			}
		}
		return attrBinName;
	}

	/**
	 * For attrName age and postfix _bin, count 0 gives age_bin and count 2 gives age_bin_2.
	 */
	private static String generateOutputBin(String attrName, String postfix, int count) {
		String attrBinName = String.format(OUTPUT_BIN_FORMAT, attrName, postfix);
		if (count > 0) {
			attrBinName = String.format("%s_%s", attrBinName, count);
		}
		return attrBinName;
	}

	/**
	 * Compares against the input port's meta data, not against names generated earlier in the same
	 * run.
	 */
	public static String generateOutputBin(Attribute attr, Discretization discr) throws UndefinedParameterError {
		return generateOutputBin(attr.getName(),
				discr.getPostfix(),
				discr.getHesMDFromInputPort(discr.getExampleSetInputPort()));
	}

	public static String generateOutputBin(AttributeMetaData attr, Discretization discr) throws UndefinedParameterError {
		return generateOutputBin(attr.getName(), discr.getPostfix(), discr.getHesMDFromInputPort(discr.getExampleSetInputPort()));
	}

	protected RangeLabel.TYPE getCustomBinnigNameDefault() throws UndefinedParameterError {
		return RangeLabel.TYPE.getType(getParameter(CUSTOM_BINNING_NAME_DEFAULT));
	}

	protected List<String[]> getCustomBinningNameMatrix() throws UndefinedParameterError {
		return ParameterTypeList.transformString2List(getParameter(CUSTOM_BINNING_NAME_MATRIX));
	}

	public RangeLabel.TYPE getRangeLabel() throws UndefinedParameterError {
		return RangeLabel.TYPE.getType(getParameter(BINNING_RANGE_LABEL));
	}

	protected boolean canDoWork() throws OperatorException {
		// Evaluated in order with short-circuit, so the attribute subset is read only when an
		// input exists.
		return getInputHes() != null && !getDiscretizationAttributes().isEmpty() && checkPostfixs();
	}

	public boolean checkPostfixs() throws UndefinedParameterError {
		for (String postfix : postFixLabels()) {
			if (!checkValidCharForSql(postfix)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void doWork() throws OperatorException {
		StopWatch totalTime = new StopWatch();
		totalTime.start();

		try {
			if (!canDoWork()) {
				LogService.getRoot().log(Level.WARNING, "No Input ExampleSet provided, attributes set to work from, or postfixes are invalid");
				// Error 1003 covers all three failures: missing input, no numeric attributes, or
				// an invalid postfix.
				throw new UserError(this, 1003, getInputHes());
			}
			HadoopExampleSet hadoopExampleSet = getInputHes();

			RangeLabel.TYPE type = getRangeLabel();
			checkForStop();
			List<AttributeRangeStruct> ranges = provideRanges();
			checkForStop();
			// An empty range list leaves the output port unset and only logs a warning.
			if (!ranges.isEmpty()) {
				String viewName = getTempTableName();
				String tableName = getDiscretizationTable();
				String sql = generateSql(viewName, tableName, ranges, type);
				checkForStop();
				ObsavoNest nest = getObsavoNest();
				LogService.getRoot().log(Level.FINE, String.format("Registering temp table %s from operator %s to nest %s",
						viewName,
						this.getName() + " " + this.hashCode(),
						nest.getName() + " " + nest.hashCode()));
				// Recorded before the script runs, so the name is already on the nest's temporary
				// list if runFastScript throws.
				nest.addTemporaryTableToList(viewName);
				getHiveHandler().runFastScript(hadoopExampleSet.getUdfDependencies(), false, sql);
				createExampleSet(viewName, hadoopExampleSet, false, null, null);
				// The model is built only when a consumer is connected, so unconnected runs skip
				// relabelling every range.
				if (this.modelOutput != null && this.modelOutput.isConnected()) {
					this.modelOutput.deliver(generatePreProcessModel(hadoopExampleSet, ranges));
				}
			} else {
				LogService.getRoot().log(Level.WARNING, "No Ranges provided to work with");
			}
		} finally {
			// Runs in finally so the total time is logged on both failure and success.
			totalTime.stop();
			LogService.getRoot().log(Level.INFO, () -> String.format("Discretization finished total time took %s", totalTime));
		}
	}

	protected DiscretizationModel generatePreProcessModel(HadoopExampleSet hadoopExampleSet, List<AttributeRangeStruct> ranges) throws OperatorException {
		// Maps each attribute name to a sorted set of (upper bound, label) pairs, with labels
		// cleaned of their SQL wrapping.
		Map<String, SortedSet<Tupel<Double, String>>> modelRanges = new HashMap<>();
		for (AttributeRangeStruct ars : ranges) {
			String attributeName = ars.getAttribute().getName();
			SortedSet<Tupel<Double, String>> attrRanges = new TreeSet<>();
			for (Range r : ars.getRanges()) {
				attrRanges.add(new Tupel<>(r.getHigh().doubleValue(), labelSqlCleanup(ars.labelForRange(r, this.getRangeLabel()))));
			}
			modelRanges.put(attributeName, attrRanges);
		}
		DiscretizationModel model = new DiscretizationModel(hadoopExampleSet);
		model.setRanges(modelRanges);
		return model;
	}

	/**
	 * Turns an SQL label expression into plain text. For an input like CONCAT('[', '0', ' - ',
	 * '5', ']'), CONCAT and the characters ,()'" are removed, the spacing inside the brackets is
	 * tightened, repeated spaces are collapsed, and the result is trimmed to [0 - 5]. A null label
	 * is returned as null.
	 */
	protected static String labelSqlCleanup(String label) {
		String ret = label;
		if (ret != null) {
			ret = ret.replaceAll("CONCAT", ""); // remove CONCAT pieces
			ret = ret.replaceAll("[,\\(\\)'\"]", ""); // remove problematic characters
			// This token is replaced with the current locale's infinity symbol, and a leading
			// minus is kept.
			ret = ret.replace("-decodeunhexE2889EUTF-8", "-" + DecimalFormatSymbols.getInstance().getInfinity());
			ret = ret.replace("decodeunhexE2889EUTF-8", DecimalFormatSymbols.getInstance().getInfinity());
			ret = ret.replace("[ ", " [");
			ret = ret.replace(" ]", "]"); // clean up spacing around brackets
			ret = ret.replaceAll("\\s{2,}", " "); // remove duplicate spaces (from previous replacements)
			ret = ret.trim();
		}
		return ret;
	}

	public static String generateSql(String viewName, String tableName, List<AttributeRangeStruct> ranges, RangeLabel.TYPE type) {
		// Builds one formatter per attribute and combines them into a single statement that reads
		// tableName and creates viewName.
		List<RangesSQLFormatter> sqlFormatters = ranges.stream().map(r -> r.generateRangeSQLFormatter(type)).collect(Collectors.toList());
		return RangesSQLFormatter.createSQLViewStatement(viewName, tableName, sqlFormatters);
	}

	protected String getDiscretizationTable() throws OperatorException {
		return HadoopExampleSet.getTableName(getInputHes());
	}


	public abstract List<AttributeRangeStruct> provideRanges() throws OperatorException;

	/**
	 * Builds custom labels from the index-to-name list; if building them throws an
	 * OperatorException, it falls back to a LongLabel sized by Range.findMaxIndex.
	 */
	public static class CustomLabelFunction implements Function<Range[], RangeLabel.DiscretizationLabel> {

		private final Discretization ds;

		public CustomLabelFunction(Discretization ds) {
			this.ds = ds;
		}

		@Override
		public RangeLabel.DiscretizationLabel apply(Range[] ranges) {
			try {
				return generateCustomLabel(ranges);
			} catch (OperatorException ex) {
				LogService.getRoot().log(Level.FINE, "Issue generating custom Label, reverting to using Long Labels", ex);
				return new RangeLabel.LongLabel(Range.findMaxIndex(ranges));
			}
		}

		private RangeLabel.DiscretizationLabel generateCustomLabel(Range[] ranges) throws OperatorException {
			// Sets the label style for ranges without a custom name; a CUSTOM default reaches the
			// IllegalArgumentException below, which apply does not catch.
			RangeLabel.TYPE type = ds.getCustomBinnigNameDefault();
			if (type != RangeLabel.TYPE.CUSTOM) {
				RangeLabel.DiscretizationLabel defaultType = ds.createDiscretizationLabel(type, ranges, new CustomLabelFunction(ds));
				List<String[]> indexValues = ds.getCustomBinningNameMatrix();

				//Read in the Custom indexes
				Map<Range, String> rangeLabel = new HashMap<>();
				for (String[] kv : indexValues) {
					try {
						// A non-numeric index or a missing value throws here and is wrapped, so
						// apply falls back to long labels; indexes outside 0..ranges.length-1 are
						// skipped.
						int rangeIndex = Integer.parseInt(kv[0]);
						if (rangeIndex > -1 && rangeIndex < ranges.length) {
							// Wrapped as an SQL string literal, with backslashes escaped before
							// quotes so the added escapes aren't doubled, e.g. it's becomes
							// 'it\'s'; if an index repeats, the last entry wins.
							rangeLabel.put(ranges[rangeIndex], String.format("'%s'", kv[1].replace("\\", "\\\\").replace("'", "\\'")));
						}
					} catch (Exception ex) {
						throw new OperatorException("Error matching labels to index of ranges", ex);
					}
				}
				return new RangeLabel.CustomLabel(rangeLabel, defaultType);
			}
			throw new IllegalArgumentException("Invalid label provided : " + type);
		}
	}

	/**
	 * {@link AutoCloseable Autocloseable} wrapper for result sets
	 */
	public static class ResultSetCloser implements AutoCloseable {

		private ResultSet resultSet;

		public ResultSetCloser(ResultSet rs) {
			this.resultSet = rs;
		}

		@Override
		public void close() {
			JdbcConnectionTools.closeRes(this.resultSet);
			this.resultSet = null;
		}

		public ResultSet getResultSet() {
			return this.resultSet;
		}
	}

	@Override
	protected int[] getFilterValueTypes() {
		// Limits the inherited attribute filter to numerical value types, matching the subset
		// selector.
		return new int[]{Ontology.NUMERICAL};
	}

	@Override
	protected Class<? extends PreprocessingModel> getPreprocessingModelClass() {
		return DiscretizationModel.class;
	}


}
