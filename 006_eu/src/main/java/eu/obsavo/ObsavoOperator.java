package eu.obsavo;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.NestNotFoundException;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.TableParameterChooser;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.ports.ObsavoOutputPortsImpl;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.spark.SparkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Base class for all Obsavo operators.
 *
 */
@LicenseLevel(productId = "obsavo", precedence = 2000000, i18nKey = "obsavo_op")
public abstract class ObsavoOperator extends Operator implements KillableOperation, ObsavoViewState {
	
	public static final String PARAM_PROJECT_NAME = "distributed.project";

	public static final int COST_MAX_VALUE = 100;

	public static final int COST_THRESHOLD_MATERIALIZATION = 1;

	private ObsavoNest obsavoNest = null;
	
	private UDFSet requiredUdfDependencies = new UDFSet();

	private boolean inViewState = false;

	@Override
	public boolean isInViewState() {
		return inViewState;
	}

	@Override
	public void setInViewState(boolean inViewState) {
		this.inViewState = inViewState;
	}

	
	public abstract int getCost();
		
	public String getTempTableName() {
		return getTempTableName(true);
	}

	/**
	 * The name is generated from the current Hadoop context. Registering it is optional.
	 */
	public String getTempTableName(boolean addToTempTableList) {
		String tempName = ObsavoTools.getTempTableName(getHadoopContext());
		if (addToTempTableList)
			addTemporaryTableToList(tempName);
		return tempName;
	}

	/**
	 * Caches the nest on first successful lookup. Returns null, and keeps trying on later calls,
	 * while no nest is found.
	 */
	public ObsavoNest getObsavoNest() {
		if (obsavoNest == null) {
			try {
				obsavoNest = checkObsavoNest(this);
			}
			catch (OperatorException e) {
				return null;
			}
		}
		return obsavoNest;
	}

	public ObsavoNest getObsavoNestOrNull() {
		return obsavoNest;
	}

	/**
	 * Subclasses may override this method to access non-implicitly specified Hadoop
	 * clusters.
	 *
	 * @return connection info (usually from enclosing ObsavoNest) or <code>null</code> when no valid info can be found
	 */
	public HadoopContext getHadoopContext() {
		return getHadoopContext(this);
	}

	/**
	 * Given any Operator in the process tree, finds
	 * a) a ConnectionOverrideProvider (to get a HadoopContext from)
	 * b) a ObsavoConnectionProvider that has not the same HadoopContext as the ConnectionOverrideProvider
	 * from these we can determine the correct HadoopContext. Other cases:
	 * ObsavoConnectionProvider has the desired HadoopContext (for a and b we could find the same provider), or
	 * No ConnectionOverrideProvider (b provides the desired HadoopContext), or
	 * It does no matter since there is no ObsavoConnectionProvider.
	 */
	public static HadoopContext getHadoopContext(Operator operator) {
		// Both lookups start at the operator itself, so an operator that is a provider finds
		// itself first.
		ObsavoConnectionProvider connectionProvider = findConnectionProvider(operator);
		ConnectionOverrideProvider overrideProvider = findConnectionOverrideProvider(operator);
		if (connectionProvider == null)
			return null;
		HadoopContext providerContext = connectionProvider.getHadoopContext();
		// The override applies only when the closest connection provider is neither this operator
		// nor the override itself. The override must also be non-empty; otherwise the closest
		// provider's context is used.
		if (connectionProvider != operator // only search for override if the ObsavoConnectionProvider is not yet the operator itself (usually the case)
				&& connectionProvider != overrideProvider // only search for override if the ObsavoConnectionProvider is not yet an override (usually not the case)
				&& overrideProvider != null // only use overrideProvider when it is not null
				&& !overrideProvider.isEmpty()) // only use overrideProvider when it is not empty
			return overrideProvider.getHadoopContext();
		else
			return providerContext;
	}

	/**
	 * Given any operator in the process tree, finds the closest ObsavoConnectionProvider if any.
	 */
	public static ObsavoConnectionProvider findConnectionProvider(Operator operator) {
		return findClosestParentOfClassType(operator, ObsavoConnectionProvider.class);
	}

	/**
	 * Given any operator in the process tree, finds the closest ConnectionOverrideProvider if any.
	 */
	public static ConnectionOverrideProvider findConnectionOverrideProvider(Operator operator) {
		return findClosestParentOfClassType(operator, ConnectionOverrideProvider.class);
	}

	/**
	 * Checks the operator itself before its ancestors. Returns null after walking past the root or
	 * when given null.
	 */
	public static <T> T findClosestParentOfClassType(Operator operator, Class<T> clazz) {
		if (clazz.isInstance(operator))
			return (T) operator;
		else if (operator != null )
			return findClosestParentOfClassType(operator.getParent(), clazz);
		else
			return null;
	}

	@Override
	public MapReduceHDFSHandler getMapReduceHDFSHandler() {
		return getHadoopContext() == null ? null : getHadoopContext().getMapReduceHDFSHandler();
	}

	public SparkHandler getSparkHandler() { return getHadoopContext() == null ? null : getHadoopContext().getSparkHandler(); }

	@Override
	public HiveHandler getHiveHandler() {
		return getHadoopContext() == null ? null : getHadoopContext().getHiveHandler();
	}

	public UDFHandler getUDFHandler() {
		return getHadoopContext() == null ? null : getHadoopContext().getUDFHandler();
	}

	/**
	 * Requires an enclosing nest; the table is recorded in that nest's temporary table list, named with the
	 * operator's database where an override makes it differ from the nest's (the nest drops them on its connection).
	 */
	public void addTemporaryTableToList(String tableName) {
		ObsavoNest nest = getObsavoNest();
		String database = getHadoopContext() == null ? null : getHadoopContext().getConnectionEntry().getHiveDB();
		if (database != null && !tableName.contains(".") && nest.getHadoopContext() != null
				&& !Objects.equals(database, nest.getHadoopContext().getConnectionEntry().getHiveDB())) {
			tableName = database + "." + tableName;
		}
		LogService.getRoot().log(Level.FINE, String.format("Registering temp table %s from operator %s to nest %s", tableName, getName() + " " + this.hashCode(), nest.getName() + " " + nest.hashCode()));
		nest.addTemporaryTableToList(tableName);
	}

	public void addRequiredUdfs(UDFSet udf) {
		requiredUdfDependencies.addAll(udf);
	}

	public UDFSet getRequiredUdfs() {
		return requiredUdfDependencies;
	}

	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}

	//////////////////////////////////////////
	//  Debug
	//////////////////////////////////////////

	public static void logFine(String message) {
		LogService.getRoot().fine(message);
	}

	//////////////////////////////////////////
	//  Constraints
	//////////////////////////////////////////

	@Override
	public void processStarts() throws OperatorException {
		if (isEnabled()) {
			obsavoNest = checkObsavoNest(this);
		}
		super.processStarts();
	}

	/**
	 * Returns the operator itself if it is a nest, otherwise its cached or enclosing nest. Returns
	 * null when there is no parent or the class is marked ObsavoOperatorOutsideTheNest. Throws
	 * when a nest is required but none is found above.
	 */
	private static ObsavoNest checkEnclosingObsavoNest(Operator operator) throws NestNotFoundException {
		if (operator instanceof ObsavoNest) {
			return (ObsavoNest) operator;
		}
		ObsavoNest rn;
		// A nest cached on the operator wins over walking the tree. This check runs before the
		// annotation check, so an annotated operator that already cached a nest still returns it.
		if ((operator instanceof ObsavoOperator && (rn = ((ObsavoOperator) operator).getObsavoNestOrNull()) != null)
				|| (operator instanceof ObsavoOperatorChain && (rn = ((ObsavoOperatorChain) operator).getObsavoNestOrNull()) != null)) {
			return rn;
		}
		Operator parent = operator.getParent();
		if (parent == null) { // no parent
			return null;
		}
		// Read by reflection here, so the annotation must keep runtime retention. An annotated
		// operator with no cached nest gets null rather than a nest error.
		if (operator.getClass().isAnnotationPresent(ObsavoOperatorOutsideTheNest.class)) { // Obsavo op. which does not need to be inside a nest
			return null;
		}
		// Matching is on the exact class name, so only a parent whose class is ObsavoNest itself
		// ends the walk. Reaching the process root, or a parent marked
		// SolreVexSubprocessInsideTheNest, means no nest encloses the operator.
		while (true) { // walk up until ObsavoNest
			String parentName = parent.getClass().getName();
			if (parentName.compareTo(ObsavoNest.class.getName()) == 0) { // ObsavoNest
				return ((ObsavoNest)parent);
			}
			else if (parent instanceof ProcessRootOperator || parent.getClass().isAnnotationPresent(SolreVexSubprocessInsideTheNest.class)) { // no next
				throw new NestNotFoundException(operator);
			}
			parent = parent.getParent();
		}
	}

	/**
	 * Checks if the operator is enclosed in a ObsavoNest or conversely, if the operator is only used inside some Obsavo Nesting Operators.
	 * If it is violated the operator gets a process setup error.
	 *
	 * @param operator
	 * @return Returns nested ObsavoNest when found. Returns null if the operator need not to be enclosed in any ObsavoNest
	 *         or if no enclosing ObsavoNest was found.
	 */
	public static ObsavoNest checkNestUsage(Operator operator) {
		try {
			return checkEnclosingObsavoNest(operator);
		}
		catch (NestNotFoundException e) {
			operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), "obsavo_operator_outside_nest", new Object[]{operator.getOperatorClassName()}));
			return null;
		}
	}

	public static ObsavoNest checkObsavoNest(Operator operator) throws NestNotFoundException {
		return checkEnclosingObsavoNest(operator);
	}

	public static boolean isInsideObsavoNest(Operator operator) {
		try {
			return checkEnclosingObsavoNest(operator) != null;
		}
		catch (NestNotFoundException e) { // No ObsavoNest found
			return false;
		}
	}

	public static boolean isHadoopExampleSet(Class<? extends IOObject> outputClass) {
		if (HadoopExampleSet.class.isAssignableFrom(outputClass)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean producesOutput(Class<? extends IOObject> outputClass) {
		if (isHadoopExampleSet(outputClass)) {
			return true;
		}
		if (ExampleSet.class.isAssignableFrom(outputClass)) {
			return false;
		}
		return super.producesOutput(outputClass);
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		obsavoNest = checkNestUsage(this);
	}

	//////////////////////////////////////////
	//  Operator impl.
	//////////////////////////////////////////

	public ObsavoOperator(OperatorDescription description) {
		super(description);
	}

	/**
	 * Only clones for parallel execution share this instance's nest, UDF set object and view
	 * state. Other clones resolve their nest again.
	 */
	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		Operator operator = super.cloneOperator(name, forParallelExecution);
		if (forParallelExecution && operator instanceof ObsavoOperator) {
			((ObsavoOperator)operator).obsavoNest = obsavoNest;
			((ObsavoOperator)operator).requiredUdfDependencies = requiredUdfDependencies;
			((ObsavoOperator)operator).inViewState = inViewState;
		}
		return operator;
	}

	/**
	 * Hive names are lowercased here.
	 */
	public String getParameterAsHiveDatabaseName(String key) throws UndefinedParameterError {
		return getParameter(key).toLowerCase();
	}

	public String getParameterAsHiveTableName(String key) throws UndefinedParameterError {
		return getParameter(key).toLowerCase();
	}


	public String getParameterAsCanonicalizedHiveTableName(TableParameterChooser chooser) throws UndefinedParameterError {
		return HiveStaticUtils.getCanonicalAttributeName(getParameter(chooser.getTableKey()));
	}

	public String getParameterAsHiveAttributeName(String key) throws UndefinedParameterError {
		return HiveStaticUtils.getCanonicalAttributeName(getParameter(key));
	}

	public void createExampleSet(OutputPort exampleSetOutput,
								 String newTableName,
								 HadoopExampleSet inputHes,
								 boolean isTable,
								 OutputPort originalOutput,
								 InputPort exampleSetInput,
								 Map<String, String> newSpecialNames,
								 UDFSet newUdfDependencies,
								 Map<String, NominalMapping> newMappings,
								 HadoopExampleSet... inputsToRegister) throws OperatorException {
		createExampleSet(this,
				this,
				exampleSetOutput,
				newTableName,
				inputHes,
				isTable,
				originalOutput,
				exampleSetInput,
				newSpecialNames,
				newUdfDependencies,
				newMappings,
				getRequiredUdfs(),
				getCost(),
				inputsToRegister);
	}

	public static void createExampleSet(KillableOperation killableOp,
										Operator op,
										OutputPort exampleSetOutput, // the output where the new HadoopExampleSet will be delivered. If null, it will not be delivered.
										String newTableName, //  It must not be null. The name of the table or view of the new HadoopExampleSet.
										HadoopExampleSet inputHes, // if not null, its attributes, annotations, cost and UDF dependencies are copied. If null, the HadoopExampleSet is created from the table itself
										boolean isTable,
										OutputPort originalOutput, //   usually null but in operator chains it must be used, because when the opchain is a breakpoint, it must be able to deliver input.
										InputPort exampleSetInput, // not used here
										Map<String, String> newSpecialNames, // it can be null or contain special names to be added
										UDFSet newUdfDependencies, // it can be null or contain extra UDFs to be added
										Map<String, NominalMapping> newMappings,
										UDFSet opRequiredUdfs,
										int opCost,
										HadoopExampleSet ... inputsToRegister ) throws OperatorException {
		HadoopExampleSet hes = null;
		try {
			// Without an input set, attributes come from the table itself. With one, attributes,
			// annotations and cost are copied; its UDFs are copied only for views.
			if (inputHes == null) {
				hes = HadoopExampleSetFactory.getHiveTable(killableOp.getHiveHandler(), newTableName, isTable, newSpecialNames, newMappings);
			}
			else {
				hes = HadoopExampleSetFactory.getHiveTable(killableOp.getHiveHandler(), newTableName, inputHes.getAttributes(), inputHes.getAnnotations(), isTable, newSpecialNames, newMappings);
				hes.addOperatorCost(inputHes.getOperatorCost());
				if (!isTable) {
					hes.addUDfDependencies(inputHes.getUdfDependencies());
				}
			}
		}
		catch (HiveTableException e) {
			throw new UserError(op, 1006, newTableName);
		}

		if (newUdfDependencies != null && !newUdfDependencies.isEmpty()) {
			hes.addUDfDependencies(newUdfDependencies);
		}
		if (opRequiredUdfs != null && !opRequiredUdfs.isEmpty()) {
			hes.addUDfDependencies(opRequiredUdfs);
		}

		// A materialized table needs no UDFs and carries no pending cost, so both are cleared,
		// even those added just above. The input's view-state operators are released.
		if (isTable) {
			hes.resetUdfDependencies();
			hes.resetOperatorCost();
			if (inputHes != null)
				inputHes.releaseViewStateOperators(false);
		} else {
			hes.addOperatorCost(opCost);
			if (op instanceof ObsavoOperator) {
				if (inputsToRegister != null && inputsToRegister.length > 0) {
					hes.registerViewStateOperators((ObsavoOperator) op, inputsToRegister);
				} else {
					hes.registerViewStateOperators((ObsavoOperator) op, inputHes);
				}
			}
		}

		// Exploring HadoopExampleSet if a breakpoint after this operator is selected
		if (op.isRunning() && op.hasBreakpoint(1)) {
			try {
				hes.explore(killableOp);
			} catch (HiveTableException e) {
				logFine("Could not explore " + HadoopExampleSet.getTableName(hes));
				throw new UserError(op, 1008, HadoopExampleSet.getTableName(hes));
			}
		}

		if (exampleSetOutput != null) {
			// Exploring HadoopExampleSet if the receiving operator has a breakpoint before it
			if (op.isRunning() && exampleSetOutput.isConnected()) {
				InputPort inputPort = exampleSetOutput.getDestination();
				for (Operator o : op.getProcess().getAllOperators()) {
					for (InputPort ip : o.getInputPorts().getAllPorts()) {
						if (inputPort == ip && o.hasBreakpoint(0)) {
							try {
								hes.explore(killableOp);
							} catch (HiveTableException e) {
								logFine("Could not explore " + HadoopExampleSet.getTableName(hes));
								throw new UserError(op, 1008, HadoopExampleSet.getTableName(hes));
							}
						}
					}

				}
			}

			exampleSetOutput.deliver(hes);
		}

		// Delivers the input unchanged, which may be null when inputHes was null.
		if (originalOutput != null) {
			originalOutput.deliver(inputHes);
		}
	}

	/**
	 * Returns a clone so callers may change the result without touching the port's metadata.
	 * Anything not example set metadata yields null.
	 */
	public static HadoopExampleSetMetaData castToHesMD(MetaData metaData) {
		if (metaData instanceof HadoopExampleSetMetaData)
			return ((HadoopExampleSetMetaData) metaData).clone();
		else if (metaData instanceof ExampleSetMetaData) {
			return HiveImport.convertToHadoopExampleSetMetaData(((ExampleSetMetaData) metaData), false);
		}
		else
			return null;
	}

	/**
	 * Row count is marked unknown, since only attributes and the set relation are carried over.
	 */
	public static ExampleSetMetaData transformHesMDToEsMD(HadoopExampleSetMetaData md) {
		ExampleSetMetaData esmd = new ExampleSetMetaData();
		esmd.addAllAttributes(md.getAllAttributes());
		esmd.numberOfExamplesIsUnkown();
		esmd.mergeSetRelation(md.getAttributeSetRelation());
		return esmd;
	}

	public HadoopExampleSetMetaData getHesMDFromInputPort(InputPort port) {
		return ObsavoOperator.castToHesMD(port.getMetaData());
	}

	/**
	 * Metadata that cannot be converted is dropped, so the list may be shorter than the port
	 * count. It is empty, never null, when there is no metadata.
	 */
	public List<HadoopExampleSetMetaData> getHesMDFromInputPort(InputPortExtender portExtender) {
		List<MetaData> metaDataList = portExtender.getMetaData(true);
		List<HadoopExampleSetMetaData> res = new ArrayList<>();
		if (metaDataList == null || metaDataList.isEmpty())
			return res;
		for (MetaData metaData : metaDataList) {
			HadoopExampleSetMetaData hesMD = ObsavoOperator.castToHesMD(metaData);
			if (hesMD != null)
				res.add(hesMD);
		}
		return res;
	}

	/**
	 * Attaches this operator's Hive handler before reloading view-state operators.
	 */
	public HadoopExampleSet getHesFromInputPort(InputPort port) throws OperatorException {
		HadoopExampleSet hes = HiveImport.convert(port.getAnyDataOrNull(), this);
		if (hes != null) {
			hes.setHiveHandler(getHiveHandler());
			hes.reloadViewStateOperators();
		}
		return hes;
	}

	/**
	 * Keeps null conversions in place so indices match the ports. Returns null when the extender
	 * has no data.
	 */
	public List<HadoopExampleSet> getHesFromInputPort(InputPortExtender portExtender) throws OperatorException {
		List<ExampleSet> input = portExtender.getData(ExampleSet.class, true);
		if (input == null) {
			return null;
		} else {
			List<HadoopExampleSet> inputHes = new ArrayList<>(input.size());
			for (ExampleSet es : input) {
				HadoopExampleSet hes = HiveImport.convert(es, this);
				inputHes.add(hes);
				if (hes != null) {
					hes.setHiveHandler(getHiveHandler());
					hes.reloadViewStateOperators();
				}
			}
			return inputHes;
		}
	}

	public void checkJarOnHDFS() throws OperatorException {
		getMapReduceHDFSHandler().checkObsavoJarOnHDFS(this);
	}

	//////////////////////////////
	// KillableOperation
	//////////////////////////////

	@Override
	public boolean isFinished() {
		return !isRunning();
	}

	/**
	 * A stop request is reported as true rather than thrown.
	 */
	@Override
	public boolean isCancelled() {
		try {
			checkForOperationStop();
			return false;
		} catch (OperationKilledException e) {
			return true;
		}
	}

	@Override
	public void finishedRemote() {

	}

	@Override
	public boolean shouldPublishProgress() {
		return false;
	}

	@Override
	public void publishProgress(double progress) {

	}

	/**
	 * Turns a process stop into the exception type expected by killable operations.
	 */
	@Override
	public void checkForOperationStop() throws OperationKilledException {
		try {
			checkForStop();
		} catch (ProcessStoppedException e) {
			throw new OperationKilledException((Operator) this);
		}
	}

	/**
	 * An operator counts as animating while running or while a view it produced is pending.
	 */
	public boolean isAnimating() {
		return isRunning() || inViewState;
	}

	/**
	 * Builds a new directory object on every call.
	 */
	public TempHDFSDirectory getTempHdfsDirectory() {
		return new TempHDFSDirectory(getObsavoNest(), getHadoopContext());
	}
}
