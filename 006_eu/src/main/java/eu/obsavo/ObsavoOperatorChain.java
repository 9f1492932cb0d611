/*
 * Base class for Obsavo operator chains, sharing ObsavoOperator's static helpers for finding the
 * nest, resolving the Hadoop connection and building example sets. The enclosing ObsavoNest is
 * cached in obsavoNest: performAdditionalChecks fills it at setup, processStarts refreshes it when
 * the chain is enabled, and getObsavoNest fills it lazily. Handlers come from the HadoopContext
 * that ObsavoOperator.getHadoopContext finds by walking up to the connection provider, with a null
 * context giving null handlers. KillableOperation is met by turning the framework's
 * ProcessStoppedException into OperationKilledException.
 */
package eu.obsavo;

import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.impl.OutputPortsImpl;
import com.solrevex.tools.LogService;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.ports.ObsavoOutputPortImpl;
import eu.obsavo.operator.ports.ObsavoOutputPortsImpl;

import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;

public abstract class ObsavoOperatorChain extends OperatorChain implements KillableOperation {

	/**
	 * ObsavoOperator's nest search returns this cached value for a chain before walking up, so
	 * once it is set it is reused.
	 */
	protected ObsavoNest obsavoNest = null;
	private UDFSet requiredUdfDependencies = new UDFSet();
	
	public ObsavoOperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description, subprocessNames);
	}
	
	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		Operator operator = super.cloneOperator(name, forParallelExecution);
		// Parallel clones get the same nest and the very same UDFSet object, not a copy.
		if (forParallelExecution && operator instanceof ObsavoOperatorChain) {
			((ObsavoOperatorChain)operator).obsavoNest = obsavoNest;
			((ObsavoOperatorChain)operator).requiredUdfDependencies = requiredUdfDependencies;
		}
		return operator;
	}

	public ObsavoNest getObsavoNest() {
		// A failed or empty lookup leaves the field null, so the next call searches again.
		if (obsavoNest == null) {
			try {
				obsavoNest = ObsavoOperator.checkObsavoNest(this);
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
	 * @see ObsavoOperator#getHadoopContext()
	 */
	public HadoopContext getHadoopContext() {
		return ObsavoOperator.getHadoopContext(this);
	}

	private <T> T getHadoopContextMemberOrNull(Function<HadoopContext, T> function) {
		HadoopContext context = getHadoopContext();
		// A missing connection provider yields a null context, which this turns into a null result
		// instead of a NullPointerException.
		return context == null ? null : function.apply(context);
	}
	/**
	 * @see ObsavoOperator#getMapReduceHDFSHandler()
	 */
	@Override
	public MapReduceHDFSHandler getMapReduceHDFSHandler() {
		return getHadoopContextMemberOrNull(HadoopContext::getMapReduceHDFSHandler);
	}
	@Override
	public HiveHandler getHiveHandler() {
		return getHadoopContextMemberOrNull(HadoopContext::getHiveHandler);
	}
	public UDFHandler getUDFHandler() {
		return getHadoopContextMemberOrNull(HadoopContext::getUDFHandler);
	}

	public String getTempTableName() {
		return getTempTableName(true);
	}

	/**
	 * Needs an enclosing nest when addToTempTableList is true, since the nest is dereferenced.
	 * Unlike ObsavoOperator.addTemporaryTableToList, the name is registered as generated, with no
	 * database prefix.
	 */
	public String getTempTableName(boolean addToTempTableList) {
		ObsavoNest nest = getObsavoNest();
		String tempName = ObsavoTools.getTempTableName(getHadoopContext());
		if (addToTempTableList) {
			LogService.getRoot().log(Level.FINE, String.format("Registering temp table %s from operator %s to nest %s", tempName, getName() + " " + this.hashCode(), nest.getName() + " " + nest.hashCode()));
			nest.addTemporaryTableToList(tempName);
		}
		return tempName;
	}

	public OutputPort createOutputPort(String portName) {
		return createOutputPort(portName, true);
	}

	public OutputPort createOutputPort(String portName, boolean add) {
		// The port belongs to this chain's output ports; with add false it is created but not
		// added, so the caller must add it.
		OutputPort out = new ObsavoOutputPortImpl((Ports) getOutputPorts(), portName, true);
		if (add) {
			getOutputPorts().addPort(out);
		}
		return out;
	}

	/**
	 * Unlike ObsavoOperator, this does not attach a Hive handler before reloading view-state
	 * operators.
	 */
	public HadoopExampleSet getHesFromInputPort(InputPort port) throws OperatorException {
		HadoopExampleSet hes = HiveImport.convert(port.getAnyDataOrNull(), this);
		if (hes != null) {
			hes.reloadViewStateOperators();
		}
		return hes;
	}

	//////////////////////////////////////////
	//  Constraints
	//////////////////////////////////////////

	@Override
	public void processStarts() throws OperatorException {
		// A NestNotFoundException thrown here leaves processStarts before super.processStarts
		// runs.
		if (isEnabled()) {
			obsavoNest = ObsavoOperator.checkObsavoNest(this);
		}
		super.processStarts();
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// At setup a missing nest adds a process setup error and stores null instead of throwing.
		obsavoNest = ObsavoOperator.checkNestUsage(this);
	}

	//////////////////////////////
	// KillableOperation
	//////////////////////////////

	@Override
	public boolean isFinished() {
		return !isRunning();
	}

	@Override
	public boolean isCancelled() {
		try {
			// Cancellation is probed by running the stop check and turning its exception into
			// true.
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

	@Override
	public void checkForOperationStop() throws OperationKilledException {
		try {
			checkForStop();
		} catch (ProcessStoppedException e) {
			throw new OperationKilledException((Operator) this);
		}
	}

	public UDFSet getRequiredUdfs() {
		return requiredUdfDependencies;
	}

	/**
	 * Zero unless overridden; createExampleSet adds it to the operator cost only for views, since
	 * tables reset the cost.
	 */
	public int getCost() {
		return 0;
	}

	public void createExampleSet(OutputPort exampleSetOutput,
								 String newTableName,
								 HadoopExampleSet inputHes,
								 boolean isTable,
								 OutputPort originalOutput,
								 InputPort exampleSetInput,
								 Map<String, String> newSpecialNames,
								 UDFSet newUdfDependencies,
								 Map<String, NominalMapping> newMappings) throws OperatorException {
		// With no inputs to register, the new view registers its view-state operators against
		// inputHes.
		ObsavoOperator.createExampleSet(this,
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
				getCost());
	}

	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}

	/**
	 * Chains marked SolreVexSubprocessInsideTheNest get plain inner source ports instead of
	 * Obsavo ones.
	 */
	protected OutputPorts createInnerSources(PortOwner portOwner) {
		// The annotation is read from the runtime class, so a subclass of an annotated chain gets
		// plain ports only if the annotation is inherited or repeated.
		if (this.getClass().isAnnotationPresent(SolreVexSubprocessInsideTheNest.class)) { // void output
			return new OutputPortsImpl(portOwner);
		}
		else { // obsavo output ports
			return new ObsavoOutputPortsImpl(portOwner);
		}
	}
}
