package eu.obsavo.manipulation;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.set.SortedExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.AttributeSetPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeAttributes;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.RequiredHiveAdvancedParameter;
import eu.obsavo.RequiredHiveAdvancedParameters;
import eu.obsavo.RequiredHiveVersion;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.metadata.ObsavoAttributeSetPrecondition;
import eu.obsavo.tools.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Operator that does windowing using HQL.
 *
 */
@RequiredHiveVersion(function = "lag", version = "0.11")
@RequiredHiveAdvancedParameters({
		@RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3, advancedParameter = "hive.remove.orderby.in.subquery", advancedParameterValue = "false"),
		@RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3, advancedParameter = "hive.strict.checks.no.partition.filter", advancedParameterValue = "false"),
		@RequiredHiveAdvancedParameter(hiveVersion = HiveVersion.Hive3, advancedParameter = "hive.strict.checks.orderby.no.limit", advancedParameterValue = "false")})
public class HiveWindowing extends ObsavoAbstractManipulation {

	private static final String HQL_AND = " AND ";

	/**
	 * Parameters
	 */
	public static final String PARAMETER_WINDOW_ATTRIBUTE = "window_attribute";

	public static final String PARAMETER_PARTITION_BY = "partition_by";

	public static final String PARAMETER_ORDER_BY = "order_by";

	public static final String PARAMETER_SORT_ATTRIBUTE = "sort_attribute";

	public static final String PARAMETER_SORT_DIRECTION = "sort_direction";

	public static final String PARAMETER_WINDOW_SIZE = "window_size";

	public static final String PARAMETER_STEP_SIZE = "step_size";

	public static final String PARAMETER_NO_OVERLAPING_WINDOWS = "no_overlapping_windows";

	public static final String PARAMETER_CREATE_LABELS = "create_horizon_(labels)";

	public static final String PARAMETER_HORIZON_WIDTH = "horizon_width";

	public static final String PARAMETER_HORIZON_OFFSET = "horizon_offset";

	public static final String PARAMETER_ADD_INCOMPLETE_WINDOWS = "add_incomplete_windows";

	/**
	 * Roles generated
	 */
	public static final String ROLE_LABEL = "label";

	public static final String ROLE_HORIZON = "horizon";

	public static final String ROLE_PARTITION = "partition";

	public static final String ROLE_ORDER = "order";

	public static final int DEFAULT_WINDOW_SIZE = 10;

	public static final int DEFAULT_STEP_SIZE = 1;

	private static final String WINDOW_NAME = "w";

	/**
	 * Constructor
	 *
	 * @param description Operator Description
	 */
	public HiveWindowing(final OperatorDescription description) {
		super(description);
		this.getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(this.getExampleSetInputPort(),
				AttributeSetPrecondition.getAttributesByParameter(this, new String[]{PARAMETER_WINDOW_ATTRIBUTE})));
		this.getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(this.getExampleSetInputPort(),
					AttributeSetPrecondition.getAttributesByParameterListEntry(this, PARAMETER_ORDER_BY, 0)));
		this.getExampleSetInputPort().addPrecondition(new ObsavoAttributeSetPrecondition(this.getExampleSetInputPort(),
					AttributeSetPrecondition.getAttributesByParameterListEntry(this, PARAMETER_PARTITION_BY, 0)));
	}

	private ExampleSetMetaData cachedMetaData = null;

	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(final HadoopExampleSetMetaData sourceMD) {
		// This metadata is kept so that performAdditionalChecks can validate the partition
		// attributes against it.
		this.cachedMetaData = sourceMD;
		try {
			HadoopExampleSetMetaData windowMetaData = new HadoopExampleSetMetaData();
			if (sourceMD != null) {
				List<AttributeMetaData> orderAttributes = new ArrayList<>();
				List<AttributeMetaData> partitionAttributes = new ArrayList<>();

				// Mark and apply numbering to order attributes
				this.getOrderByParams().stream()
						.map(t -> sourceMD.getAttributeByName(t[0]))
						.filter(Objects::nonNull)
						.forEach(a -> orderAttributes.add(a));
				// Roles are set on the source metadata objects, and those same objects are added
				// to the output metadata below.
				applyNumbering(orderAttributes, ROLE_ORDER, (AttributeMetaData meta, String role) -> meta.setRole(role));

				// Remove label role.
				if (this.willCreateLabel()) {
					// Mirrors doWork, where the input label loses its role when a single-column
					// horizon becomes the new label.
					AttributeMetaData label = sourceMD.getAttributeByRole(ROLE_LABEL);
					if (label != null) {
						label.setRole(null);
					}
				}

				// Mark and apply numbering to partition attributes
				this.getNonEmptyParameterValues(PARAMETER_PARTITION_BY).stream()
						.map(s -> sourceMD.getAttributeByName(s))
						.filter(Objects::nonNull)
						.forEach(a -> partitionAttributes.add(a));
				applyNumbering(partitionAttributes, ROLE_PARTITION, (AttributeMetaData a, String r) -> a.setRole(r));

				List<AttributeInfo> sourceAttributes = new ArrayList<>();
				sourceMD.getAllAttributes().forEach(a -> sourceAttributes.add(new AttributeInfo(a)));

				List<AttributeMetaData> generatedAttributes = new ArrayList<>();
				generateHorizonAttributes(sourceAttributes).forEach(attr ->
						generatedAttributes.add(new AttributeMetaData(attr.name, attr.type, attr.role)));

				generateWindowAttributes(sourceAttributes).forEach(wa ->
						generatedAttributes.add(new AttributeMetaData(wa.name, wa.type)));

				final MDInteger missingValues = new MDInteger();
				// LAG and LEAD yield nulls at partition edges, so the missing counts of generated
				// columns are unknown.
				missingValues.setUnkown();
				generatedAttributes.forEach(a -> a.setNumberOfMissingValues(missingValues));

				partitionAttributes.forEach(a -> windowMetaData.addAttribute(a));
				orderAttributes.forEach(a -> windowMetaData.addAttribute(a));
				generatedAttributes.forEach(a -> windowMetaData.addAttribute(a));
			}
			return windowMetaData;
		} catch (OperatorException e) {
			LogService.getRoot().log(Level.FINEST, e, () -> String.format("Operation Exception on either generate Windows Attributes or generate Horizon Attributes"));
		}
		// This is reached only when generating attributes fails, and then the input metadata is
		// passed on unchanged.
		return sourceMD;
	}

	/**
	 * Applies the numbering and role parameters to the given items.
	 *
	 * @param attributes          The list of attributes to number.
	 * @param role                The basic role of the attributes.
	 * @param applyNumberFunction Applies the final role.
	 */
	private <T> void applyNumbering(List<T> attributes, String role, BiConsumer<T, String> applyNumberFunction) {
		if (!attributes.isEmpty()) {
			// With one attribute the plain role is used. With several, roles are numbered from 1
			// in list order, e.g. partition_1, partition_2.
			if (attributes.size() > 1) {
				IntStream.range(0, attributes.size()).forEach(i ->
						applyNumberFunction.accept(attributes.get(i), String.format("%s_%d", role, i + 1)));
			} else {
				applyNumberFunction.accept(attributes.get(0), role);
			}
		}
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeAttribute(PARAMETER_WINDOW_ATTRIBUTE, "Window attribute.", this.getExampleSetInputPort(), false, false));
		types.add(new ParameterTypeAttributes(PARAMETER_PARTITION_BY, "Ordered list of the partitioning attributes.", this.getExampleSetInputPort(), true, false));
		types.add(new ParameterTypeList(PARAMETER_ORDER_BY, "The attributes and sorting directions which should be used to determine the order of the data before the windowing is applied.",
				new ParameterTypeAttribute(PARAMETER_SORT_ATTRIBUTE, "sort attribute", this.getExampleSetInputPort(), false),
				new ParameterTypeCategory(PARAMETER_SORT_DIRECTION, "sort direction", SortedExampleSet.SORTING_DIRECTIONS, 0, false), false));
		// The minimum of 1 keeps LAG offsets in the range 0 to windowSize - 1, so at least the
		// current value is produced.
		types.add(new ParameterTypeInt(PARAMETER_WINDOW_SIZE, "The width of the used windows.", 1, Integer.MAX_VALUE, DEFAULT_WINDOW_SIZE));
		ParameterType type = new ParameterTypeInt(PARAMETER_STEP_SIZE, "The step size between the first values of two consecutive windows.", 1, Integer.MAX_VALUE, DEFAULT_STEP_SIZE, false);
		// step_size is shown only while no_overlapping_windows is false, because otherwise
		// getStepSize derives the step.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_NO_OVERLAPING_WINDOWS, true, false));
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_CREATE_LABELS, "If this parameter is set to true, horizon windows are created.", true, false));
		type = new ParameterTypeInt(PARAMETER_HORIZON_WIDTH, "The number of values taken as the horizon.", 1, Integer.MAX_VALUE, 1, false);
		// The horizon width and offset are shown only when horizon creation is enabled.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_LABELS, true, true));
		types.add(type);
		// Offset 0 places the horizon immediately after the window.
		type = new ParameterTypeInt(PARAMETER_HORIZON_OFFSET, "The offset between the windows and their corresponding horizons.", 0, Integer.MAX_VALUE, 0, false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CREATE_LABELS, true, true));
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_NO_OVERLAPING_WINDOWS, "If this parameter is set to true, the parameter stepsize is determined automatically, so that windows and horizons don't overlap.", false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_ADD_INCOMPLETE_WINDOWS, "Create windows for all examples, which causes missings in the first windows.", false));
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		HadoopExampleSet inputHes = this.getInputHes();
		// get complete list of source attributes and their corresponding metadata
		List<AttributeInfo> sourceAttributes = new ArrayList<>();
		inputHes.getAttributes().allAttributes().forEachRemaining(a -> sourceAttributes.add(new AttributeInfo(a)));
		inputHes.getAttributes().allAttributeRoles().forEachRemaining(r -> {
			AttributeInfo info = sourceAttributes.stream().filter(a -> a.name.equals(r.getAttribute().getName())).findFirst().get();
			if (info != null && r.isSpecial()) {
				info.role = r.getSpecialName();
			}
		});
		
		// drop label role from generated attributes and source attributes if label is generated
		if (this.willCreateLabel()) {
			sourceAttributes.stream()
					.filter(a -> ROLE_LABEL.equals(a.role))
					.forEach(a -> a.role = null);
			AttributeRole label = inputHes.getAttributes().findRoleBySpecialName(ROLE_LABEL);
			if (label != null) {
				// This clears the label role on the input set's attributes, so only the generated
				// horizon attribute carries the label role.
				label.setSpecial(null);
			}
		}

		// find and apply numbering to partition attributes
		List<String> partitionAttributeNames = this.getNonEmptyParameterValues(PARAMETER_PARTITION_BY);
		// These lists follow the parameter order, and numbering is applied in that order.
		List<AttributeInfo> partitionAttributeList = partitionAttributeNames.stream()
				.map(n -> sourceAttributes.stream().filter(a -> n.equals(a.name)).findFirst().orElse(null))
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
		applyNumbering(partitionAttributeList, ROLE_PARTITION, (a, s) -> a.role = s);

		// find and apply numbering to order attributes
		List<String> orderAttributeNames = this.getOrderByNames();
		List<AttributeInfo> orderAttributeList = orderAttributeNames.stream()
				.map(n -> sourceAttributes.stream().filter(a -> n.equals(a.name)).findFirst().orElse(null))
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toList());
		applyNumbering(orderAttributeList, ROLE_ORDER, (a, s) -> a.role = s);

		List<AttributeInfo> windowAttributeList = this.generateWindowAttributes(sourceAttributes);
		List<AttributeInfo> horizonAttributeList = this.generateHorizonAttributes(sourceAttributes);

		// SQL statement for the attribute transformation
		List<String> generatedAttributeSqlList = new ArrayList<>();
		List<String> generatedAttributeNameList = new ArrayList<>();

		// Map for pushing the roles into the metadata after the windowing.
		Map<String, String> roles = new HashMap<>();

		// Concatenation order fixes the column order of the view: partition, order, window, then
		// horizon columns. Input attributes in none of these lists are not selected.
		Iterables.concat(partitionAttributeList, orderAttributeList, windowAttributeList, horizonAttributeList).forEach(attr -> {
			if (attr.role != null) {
				roles.put(attr.name, attr.role);
			}
			generatedAttributeSqlList.add(attr.sql);
			generatedAttributeNameList.add(attr.name);
		});
		String generatedAttributesSql = Joiner.on(",").join(generatedAttributeSqlList);

		int windowSize = this.getParameterAsInt(PARAMETER_WINDOW_SIZE);
		int stepSize = this.getStepSize();
		String rowNumber = ""; // If the row number needs to be added
		List<String> whereConditions = new ArrayList<>();
		String subQueryAttributes = generatedAttributesSql;
		// A unique alias keeps the helper column from colliding with an input attribute name.
		String rowNumberName = ObsavoTools.newUniqueAlias("rn", inputHes.getAttributes());
		boolean skipIncomplete = !this.getParameterAsBoolean(PARAMETER_ADD_INCOMPLETE_WINDOWS);

		// Get the partition by and order by clauses
		String orderBy = this.getOrderByClause(inputHes);
		String partitionBy = this.getPartitionByClause(inputHes);

		// When neither condition holds, no row number is computed and no WHERE clause is built
		// from it.
		if (stepSize > 1 || skipIncomplete) { // either we want to skip incomplete windows or taking a bigger stepsize than 1, then there will be a row_number over clause necessary
			rowNumber = String.format(", row_number() over (%s) as %s", WINDOW_NAME, rowNumberName);
			subQueryAttributes += rowNumber;
			if (stepSize > 1) { // if stepsize > 1 then we have to get only every stepsize-th window. Here we get the offset for the stepsize, e.g. if stepsize = 3, then offset = [0 .. 2]
				int mod;
				if (skipIncomplete) {
					mod = windowSize % stepSize; // to get the offset after the uneven modulo, we simply have to change the filter criteria
				} else {
					mod = 1; // otherwise we simply have to take the first window plus the stepsize
				}
				// The kept rows satisfy rn % stepSize = mod. With incomplete windows skipped, mod
				// = windowSize % stepSize, which makes the first kept row exactly the first
				// complete window. For example, windowSize 10 and stepSize 3 give mod 1, so rows
				// 10, 13, 16… are kept. windowSize 10 and stepSize 5 give mod 0, so rows 10, 15,
				// 20… are kept. Otherwise mod 1 keeps rows 1, 4, 7… for step 3.
				whereConditions.add(String.format("%s %% %d = %d", rowNumberName, stepSize, mod));
			}
		}

		if (skipIncomplete) {
			// row_number() starts at 1 and the oldest LAG reaches windowSize - 1 rows back. So rn
			// >= windowSize is the first row whose window has no missing values. For windowSize
			// 10, rows 1 to 9 are dropped.
			whereConditions.add(String.format(" %s > %d", rowNumberName, windowSize - 1));
			if (this.getParameterAsBoolean(PARAMETER_CREATE_LABELS)) {
				// also skip incomplete horizons:
				String countWindowName = ObsavoTools.newUniqueAlias("cnt", inputHes.getAttributes());
				String countWindowQuery = String.format(", count(1) over (%s) as %s", WINDOW_NAME, countWindowName);
				subQueryAttributes += countWindowQuery;
				int horizonEndDistance = getHorizondEndFromWindowEndDistance();
				// The farthest LEAD looks offset + width rows ahead, so that many trailing rows
				// have an incomplete horizon. For example, with 100 rows in a partition, offset 0
				// and width 1, rn <= 99 is kept.
				whereConditions.add(String.format(" %s <= %s - %d", rowNumberName, countWindowName, horizonEndDistance));
			}
		}

		String where = buildWhereStatement(whereConditions);

		// The frame spans the whole partition, so count(1) over this window gives the partition
		// size and not a running count. The bound in the horizon filter depends on that.
		String windowClause = String.format("WINDOW %s AS (%s %s ROWS BETWEEN UNBOUNDED PRECEDING AND UNBOUNDED FOLLOWING)",
				WINDOW_NAME, partitionBy, orderBy);

		String subQuery = String.format("SELECT %s FROM %s %s",
				subQueryAttributes,
				HadoopExampleSet.getTableName(inputHes),
				windowClause);
		String subQueryName = ObsavoTools.newUniqueAlias("sq", inputHes.getAttributes());
		String newTableName = getTempTableName();
		// The filters reference row_number and count aliases. Window functions are evaluated after
		// WHERE, so the filtering has to happen in this outer query. Selecting only the generated
		// names also drops the helper rn and cnt columns from the view.
		String finalQuery = String.format("CREATE VIEW %s AS SELECT %s FROM (%s) %s %s",
				newTableName,
				Joiner.on(",").join(generatedAttributeNameList),
				subQuery,
				subQueryName,
				where);
		// A view is created, so the windowing query runs whenever the new example set is read.
		this.getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, finalQuery, (Object[]) null);
		this.createExampleSet(newTableName, inputHes, false, roles, null);
	}

	/**
	 * Gets whether the label needs to be created as a distinct attribute.
	 * <p>
	 * If this returns true, then the label needs to be removed from the attributes be applied it to the generated attribute.
	 */
	private boolean willCreateLabel() throws UndefinedParameterError {
		// This is true only for a single-column horizon, which is the case where that column takes
		// the label role.
		return this.getParameterAsBoolean(PARAMETER_CREATE_LABELS) && this.getParameterAsInt(PARAMETER_HORIZON_WIDTH) == 1;
	}

	/**
	 * Gets the distance between the end of the window and end of the horizon.
	 *
	 * @return The number of examples between the end of the window and the end of the horizon.
	 * @throws UndefinedParameterError If one of the parameters {@link #PARAMETER_HORIZON_OFFSET} and {@link #PARAMETER_HORIZON_WIDTH} can not be retrieved.
	 */
	private int getHorizondEndFromWindowEndDistance() throws UndefinedParameterError {
		int horizonOffset = this.getParameterAsInt(PARAMETER_HORIZON_OFFSET);
		int horizonWidth = this.getParameterAsInt(PARAMETER_HORIZON_WIDTH);
		return horizonOffset + horizonWidth;
	}

	/**
	 * Builds a where statement for the given filter HQL statement. If the input list is empty, an empty string is returned.
	 *
	 * @param whereConditions The individual filter statements for the where clause.
	 * @return A where clause or an empty string.
	 */
	private String buildWhereStatement(List<String> whereConditions) {
		if (whereConditions.isEmpty()) {
			return "";
		}
		// Conditions are joined with AND, so every filter must hold for a row to be kept.
		return "WHERE " + Joiner.on(HQL_AND).join(whereConditions);
	}


	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		try {
			checkParameters(cachedMetaData);
		} catch (UndefinedParameterError e) {
			LogService.getRoot().log(Level.FINEST, e, () -> String.format("Error with checking parameters with (%s)", cachedMetaData));
		}

		// check partition/order parameters
		try {
			// An empty partition list means the window spans the whole table. An empty order list
			// leaves the row order undefined, so both cases only warn.
			if (this.getParameterAsString(PARAMETER_PARTITION_BY).length() == 0) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_PARTITION_BY, null, "set_optional_parameter", new Object[]{PARAMETER_PARTITION_BY.replace('_', ' ')})), "parameter_list_undefined_warning", new Object[]{PARAMETER_PARTITION_BY.replace('_', ' ')}));
			}
			if (this.getParameterAsString(PARAMETER_ORDER_BY).length() == 0) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_ORDER_BY, null, "set_optional_parameter", new Object[]{PARAMETER_ORDER_BY.replace('_', ' ')})), "parameter_list_undefined_warning", new Object[]{PARAMETER_ORDER_BY.replace('_', ' ')}));
			}
			// A step larger than 1 only produces an informational message.
			if (this.getStepSize() > 1) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.INFORMATION, getPortOwner(), "hive_11583", new Object[]{}));
			}
		} catch (UndefinedParameterError e) {
			LogService.getRoot().log(Level.FINEST, e, () -> String.format("Undefined Parameter Error (either %s, %s, or one of the Step Size parameters)", PARAMETER_PARTITION_BY, PARAMETER_ORDER_BY));
		}
	}

	@Override
	public int getCost() {
		return 1;
	}

	private static class AttributeInfo {
		String name;
		int type;
		String role;
		String sql;

		/**
		 * Used for generated columns, whose SQL is a LAG or LEAD expression with an alias.
		 */
		private AttributeInfo(String name, int type, String role, String sql) {
			this.name = name;
			this.type = type;
			this.role = role;
			this.sql = sql;
		}

		/**
		 * Built from metadata, this has no SQL and is used only for metadata propagation.
		 */
		private AttributeInfo(AttributeMetaData meta) {
			this.name = meta.getName();
			this.type = meta.getValueType();
			this.role = meta.getRole();
		}

		/**
		 * Pass-through columns select themselves by name. Their role is filled in later from the
		 * attribute roles.
		 */
		private AttributeInfo(Attribute attribute) {
			this.name = attribute.getName();
			this.type = attribute.getValueType();
			this.sql = this.name;
		}

		@Override
		public String toString() {
			return String.format("%s, %s, %s, %s", name, type, role, sql);
		}
	}

	/**
	 * Gets the step size from the parameter.
	 *
	 * @return If "no_overlapping windows" is set, then it returns the window size + horizon end distance.
	 * Otherwise the value of "stepsize" is returned.
	 */
	private int getStepSize() throws UndefinedParameterError {
		if (this.getParameterAsBoolean(PARAMETER_NO_OVERLAPING_WINDOWS)) {
			int size = this.getParameterAsInt(PARAMETER_WINDOW_SIZE);
			if (this.getParameterAsBoolean(PARAMETER_CREATE_LABELS)) {
				// Without overlap, each step must jump past the window and its horizon. For
				// example, window 10, offset 0 and width 1 give a step of 11.
				return size + getHorizondEndFromWindowEndDistance();
			} else {
				return size;
			}
		} else {
			return this.getParameterAsInt(PARAMETER_STEP_SIZE);
		}
	}

	/**
	 * Gives a list of the necessary window attributes.
	 *
	 * @param attributes Attributes from the input example set.
	 */
	private List<AttributeInfo> generateWindowAttributes(List<AttributeInfo> attributes) throws OperatorException {
		// Empty or null input yields no window columns, and an unknown window attribute yields an
		// empty list.
		if (attributes != null && !attributes.isEmpty()) {
			List<AttributeInfo> windowAttributes = new ArrayList<>();

			// get the window attribute
			String windowAttributeParam = this.getParameterAsString(PARAMETER_WINDOW_ATTRIBUTE);
			AttributeInfo source = attributes.stream()
					.filter(a -> windowAttributeParam.equals(a.name))
					.findFirst()
					.orElse(null);

			if (source != null) {
				List<String> attributeNames = attributes.stream().map(a -> a.name).collect(Collectors.toList());
				int size = this.getParameterAsInt(PARAMETER_WINDOW_SIZE);
				// This loop counts down, so the columns run from oldest to newest. For windowSize
				// 3 they are x_2, x_1, x_0, and x_0 is LAG(x, 0), the current row's value.
				for (int i = size - 1; i >= 0; i--) {
					// The alias avoids clashing with input attribute names.
					String name = CommonUtils.newUniqueAlias(source.name + "_" + i, attributeNames);
					String sql = String.format("LAG(%s, %d) OVER %s AS %s",
							source.name, i,
							WINDOW_NAME,
							name);
					windowAttributes.add(new AttributeInfo(name, source.type, null, sql));
				}
			}
			return windowAttributes;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Gives a list of necessary horizon attributes.
	 *
	 * @param attributes Attributes from input example set.
	 */
	private List<AttributeInfo> generateHorizonAttributes(List<AttributeInfo> attributes) throws OperatorException {
		// Horizon columns are produced only when horizon creation is enabled and the window
		// attribute is found.
		if (attributes != null && !attributes.isEmpty()) {
			if (this.getParameterAsBoolean(PARAMETER_CREATE_LABELS)) {
				// get the window attribute
				String windowAttributeParam = this.getParameterAsString(PARAMETER_WINDOW_ATTRIBUTE);
				AttributeInfo source = attributes.stream()
						.filter(a -> windowAttributeParam.equals(a.name))
						.findFirst()
						.orElse(null);

				List<AttributeInfo> horizonAttributes = new ArrayList<>();

				if (source != null) {
					List<String> attributeNames = attributes.stream().map(a -> a.name).collect(Collectors.toList());
					int width = this.getParameterAsInt(PARAMETER_HORIZON_WIDTH);
					int offset = this.getParameterAsInt(PARAMETER_HORIZON_OFFSET);
					for (int i = 0; i < width; i++) {
						// Horizon values start one row past the window end plus the offset. Offset
						// 0 with width 1 gives LEAD 1, the next value. Offset 2 with width 2 gives
						// LEAD 3 and LEAD 4.
						int horizonIndex = i + offset + 1;
						String name = CommonUtils.newUniqueAlias(String.format("%s_%d_horizon", source.name, horizonIndex), attributeNames);
						String sql = String.format("LEAD(%s, %d) OVER %s AS %s",
								source.name, horizonIndex,
								WINDOW_NAME,
								name);

						// If the horizon is only 1 wide, then it is considered as a label.
						if (width == 1) {
							horizonAttributes.add(new AttributeInfo(name, source.type, ROLE_LABEL, sql));
						} else {
							horizonAttributes.add(new AttributeInfo(name, source.type, ROLE_HORIZON + "_" + horizonIndex, sql));
						}
					}
				}
				return horizonAttributes;
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Checks that the partition attributes are contained in the input.
	 *
	 * @param metaData Meta data used for checking.
	 */
	private void checkParameters(ExampleSetMetaData metaData) throws UndefinedParameterError {
		if (metaData != null) {
			// check partition parameter
			for (String attributeName : this.getNonEmptyParameterValues(PARAMETER_PARTITION_BY)) {
				// Only partition attributes are checked here. Order and window attributes are
				// covered by the input port preconditions.
				if (metaData.containsAttributeName(attributeName) == MetaDataInfo.NO && attributeName.length() > 0) {
					addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getExampleSetInputPort(), "missing_attribute", new Object[]{attributeName}));
				}
			}
		}
	}

	/**
	 * @param patameterKey The parameter key as a String.
	 * @return A list of the trimmed, non empty values of the given parameter.
	 */
	private List<String> getNonEmptyParameterValues(String patameterKey) throws UndefinedParameterError {
		// The parameter is split on '|' and blank entries are dropped. For example, " a | |b"
		// gives [a, b].
		return Arrays.stream(this.getParameter(patameterKey).split("[|]"))
				.map(String::trim)
				.filter(p -> !p.isEmpty())
				.collect(Collectors.toList());
	}

	/**
	 * @return The list of attributes from the order by parameter. The first element of the tuple is the attribute name and the second is the order.
	 */
	private List<String[]> getOrderByParams() throws UndefinedParameterError {
		// Entries whose attribute name or direction is blank after trimming are skipped.
		return this.getParameterList(PARAMETER_ORDER_BY).stream()
				.map(p -> new String[]{p[0].trim(), p[1].trim()})
				.filter(p -> !p[0].isEmpty() && !p[1].isEmpty())
				.collect(Collectors.toList());
	}

	/**
	 * @return The names of the attributes from the order by parameter.
	 */
	private List<String> getOrderByNames() throws UndefinedParameterError {
		return this.getOrderByParams().stream()
				.map(t -> t[0])
				.collect(Collectors.toList());
	}

	/**
	 * Gives the order by statement depending on the {@link #PARAMETER_ORDER_BY} parameter.
	 *
	 * @param inputHes The input hadoop example set.
	 * @return If order by parameters are available the order by statement otherwise an empty string.
	 */
	private String getOrderByClause(HadoopExampleSet inputHes) throws OperatorException {
		List<String[]> orderByList = this.getOrderByParams();
		String orderBy = "";
		if (!orderByList.isEmpty()) {
			List<String> orders = new ArrayList<>();
			for (String[] tuple : orderByList) {
				String attributeName = tuple[0];
				String order = tuple[1];
				// An order attribute absent from the input fails the run with user error 160
				// rather than producing invalid HQL.
				if (inputHes.getAttributes().get(attributeName) == null) {
					throw new UserError(this, 160, new Object[]{attributeName});
				} else {
					// The first sorting direction emits no keyword and relies on SQL's default
					// ascending order. Any other direction emits DESC.
					orders.add(String.format("%s %s", attributeName, order.equals(SortedExampleSet.SORTING_DIRECTIONS[0]) ? "" : " DESC"));
				}
			}
			orderBy = " ORDER BY " + Joiner.on(",").join(orders);
		}
		return orderBy;
	}

	/**
	 * Gives the partition by statement depending on the {@link #PARAMETER_PARTITION_BY} parameter.
	 *
	 * @param inputHes The input hadoop example set.
	 * @return If partition by parameters are available the partition by statement otherwise an empty string.
	 */
	private String getPartitionByClause(HadoopExampleSet inputHes) throws OperatorException {
		List<String> partitionAttributes = this.getNonEmptyParameterValues(PARAMETER_PARTITION_BY);
		String partitionBy = "";
		if (!partitionAttributes.isEmpty()) {
			List<String> partitions = new ArrayList<>();
			for (String attr : partitionAttributes) {
				// Same check as for order attributes. An unknown partition attribute raises user
				// error 160.
				if (inputHes.getAttributes().get(attr) == null) {
					throw new UserError(this, 160, new Object[]{attr});
				} else {
					partitions.add(attr);
				}
			}
			partitionBy = "PARTITION BY " + Joiner.on(",").join(partitions);
		}
		return partitionBy;
	}


}
// end of class which does windowing using HQL
