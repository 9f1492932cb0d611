package eu.obsavo;

import com.solrevex.ProcessListener;
import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AndParameterCondition;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.plugin.Plugin;

import eu.obsavo.connection.ObsavoConnectionHandler;
import eu.obsavo.connections.KeyValueEnableElement;
import eu.obsavo.connections.ParameterTypeObsavoConnection;
import eu.obsavo.connections.ObsavoConnectionBean;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.ObsavoConnectionEntryOverrider;
import eu.obsavo.connections.editor.model.types.SimpleTypeCondition;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.connections.service.test.connection.TestJavaVersion;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.HiveVersion;
import eu.obsavo.datahandler.hive.ObsavoFileFormat;
import eu.obsavo.datahandler.hive.UDFHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.exception.ObsavoConnectionEntryCreationException;
import eu.obsavo.exception.RuntimeOperatorExceptionWrapper;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.HiveVersionCondition;
import eu.obsavo.operator.OperatorMap;
import eu.obsavo.operator.connectionoverride.ParameterTypeConnectionOverride;
import eu.obsavo.operator.ports.ObsavoOutputPortsImpl;
import eu.obsavo.operator.ports.ObsavoPortPairExtender;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.operator.ports.quickfix.ObsavoConnectionQuickFix;
import eu.obsavo.operator.ports.quickfix.RefreshRepositoryQuickFix;
import eu.obsavo.operator.ports.quickfix.ReplaceWithObsavoOperatorQuickFix;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The Obsavo Nest operator is a container for SolreVex tasks, which can be run
 * on a Hadoop cluster. Tasks nested inside the Obsavo Nest can be Remote or
 * simple Local tasks.
 */
@LicenseLevel(productId = "obsavo", precedence = 2000000, i18nKey = "obsavo_op")
public class ObsavoNest extends OperatorChain implements ObsavoConnectionProvider, ConnectionOverrideProvider, ConnectionSelectionProvider {

	/**
	 * Factor applied to the connection timeout when waiting for the Hive UDF library check in
	 * doWork; for example, a connection timeout of 60 seconds allows that check up to 180 seconds.
	 */
	public static final int HIVE_JAR_UPLOAD_TIMEOUT_MULTIPLIER = 3;

	/**
	 * Static, so every nest instance shares this pool; doWork submits the UDF check and the
	 * cluster resource update to it so that the calling thread can give up waiting through
	 * Future.get with a timeout instead of blocking indefinitely.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Platform version 9.10: on a server running an older version, doWork rejects a run whose
	 * connection input port is connected.
	 */
	private static final VersionNumber OBSAVO_CONNECTION_SUPPORTED_ON_INPUT_PORT = new VersionNumber(9, 10);

	/**
	 * Created on the first call to getConnectionHolder and returned unchanged on every later call.
	 */
	private ObsavoConnectionHolder nestConnectionHolder;

	/**
	 * Reflects the state that connectionBean keeps after setAndTestConnection, which
	 * validateObsavoNestConnection calls.
	 */
	public boolean isConnectionOk() {
		return connectionBean.isConnectionOk();
	}

	public boolean isConnectionTestRunning() {
		return connectionBean.isConnectionTestRunning();
	}

	@Override
	public ObsavoConnectionEntry getCurrentConnection() {
		// Null until setCurrentConnection has built a context; doWork and a change of the
		// advanced_override parameter set the context back to null.
		return hadoopContext == null ? null : hadoopContext.getConnectionEntry();
	}

	/**
	 * Double-checked replacement: the unlocked test skips locking when the entry already matches,
	 * and the test is repeated under connectionLock because another thread (validation or
	 * execution) may have replaced the context in between. The old context is closed before the
	 * new one is assigned. A null entry leaves the context untouched.
	 */
	private void setCurrentConnection(ObsavoConnectionEntry entry) throws InvalidConnectionException {
		if (entry != null && (hadoopContext == null || !hadoopContext.getConnectionEntry().isTheSameAs(entry))) {
			synchronized (connectionLock) {
				if (hadoopContext == null || !hadoopContext.getConnectionEntry().isTheSameAs(entry)) {
					if (hadoopContext != null) {
						hadoopContext.close();
					}
					hadoopContext = new HadoopContext(entry, this);
				}
			}
		}
	}

	@Override
	public HadoopContext getHadoopContext() {
		return hadoopContext;
	}

	/**
	 * This getter and the two that follow return null without a context, so callers in doWork
	 * depend on setCurrentConnection having run first.
	 */
	public MapReduceHDFSHandler getMapReduceHDFSHandler() {
		return hadoopContext == null ? null : hadoopContext.getMapReduceHDFSHandler();
	}

	public HiveHandler getHiveHandler() {
		return hadoopContext == null ? null : hadoopContext.getHiveHandler();
	}

	public UDFHandler getUDFHandler() {
		return hadoopContext == null ? null : hadoopContext.getUDFHandler();
	}

	/**
	 * Null until a connection test has finished with a Hive property list; the test callback
	 * writes it, which is why the field is volatile.
	 */
	public TestJavaVersion.JavaVersion getJavaVersion() {
		return javaVersionCache;
	}

	/**
	 * Names collected here are dropped at the end of doWork when cleaning is enabled; the set
	 * ignores duplicates and keeps the order of insertion.
	 */
	public void addTemporaryTableToList(String tableName) {
		temporaryTables.add(tableName);
	}

	/**
	 * Checks only the current run's set, which processStarts replaces with an empty one.
	 */
	public boolean isTemporaryTable(String tableName) {
		return temporaryTables.contains(tableName);
	}

	/**
	 * Directories listed here are handed to deleteDirectoriesLater at the end of doWork when
	 * cleaning is enabled; removing a name keeps that directory out of the deletion.
	 */
	public void addTemporaryUserDirToList(String userDir) {
		temporaryUserDirs.add(userDir);
	}

	public void removeTemporaryUserDirFromList(String userDir) {
		temporaryUserDirs.remove(userDir);
	}

	public ObsavoNest(OperatorDescription description) {
		this(description, "Obsavo Nest");
	}

	/**
	 * Helper constructor for the subclasses.
	 */
	protected ObsavoNest(OperatorDescription description, String subProcessName) {
		// By the time this body runs, the field initializer of inputExtender and the instance
		// initializer that creates outputExtender have already executed after super(), so both
		// extenders are non-null here.
		super(description, subProcessName);
		inputExtender.start();
		outputExtender.start();
		// Rule order matters: input metadata is passed to the inner sources first, then the
		// subprocess transforms it, then the outputs are passed on, and the connection is
		// validated last in every metadata pass.
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outputExtender.makePassThroughRule());
		getTransformer().addRule(this::validateObsavoNestConnection);

		// Assigned here rather than at the declaration because the anonymous subclass needs the
		// nest's getters and addError.
		connectionBean = new ObsavoConnectionBean() {

			@Override
			protected void testFinished(HadoopContext hadoopContext) {
				// Retrieving Java version information
				TestJavaVersion.JavaVersion javaVersion = null;
				// Without a context, a Hive handler or a property cache, the version stays null,
				// and checkMinimalJavaVersion then skips its check.
				if (hadoopContext != null && hadoopContext.getHiveHandler() != null) {
					Map<String, String> propertyListCache = hadoopContext.getHiveHandler().getPropertyListCache();
					if (propertyListCache != null) {
						javaVersion = new TestJavaVersion.JavaVersion(propertyListCache.get("system:java.runtime.version"));
					}
				}
				// Written before the revalidation below so that the refreshed checks see the new
				// Java version.
				ObsavoNest.this.javaVersionCache = javaVersion;

				// Triggering validation refresh
				SolreVexGUI.getMainFrame().validateProcess(true);
			}

			@Override
			protected void addConnectionWarning(String obsavoConnectionName) {
				// A name that the service knows as an unsupported entry yields an error; any other
				// name, or no name at all, yields only a warning. Both offer the quick fix that
				// matches the connection mode.
				if (obsavoConnectionName != null) {
					ObsavoConnectionEntry entry = ObsavoConnectionService.getInstance().getUnsupportedConnectionEntry(obsavoConnectionName);
					if (entry != null) {
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), getConnectionQuickFix(), "unsupported_connection", obsavoConnectionName));
					} else {
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), getConnectionQuickFix(),
								"obsavo_connection"));
					}
				} else {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), getConnectionQuickFix(),
							"obsavo_connection"));
				}
			}
		};
	}

	public ObsavoConnectionBean getObsavoConnectionBean() {
		return connectionBean;
	}

	/**
	 * The nest's own connection seen as a holder, for the operators inside the nest and the
	 * connection quick fixes. The nest validates its connection itself.
	 */
	@Override
	public ObsavoConnectionHolder getConnectionHolder() {
		if (nestConnectionHolder == null) {
			// Each override forwards to the nest, so the holder always reports the nest's current
			// connection and context at the moment of the call; the third constructor argument is
			// a consumer that does nothing.
			nestConnectionHolder = new ObsavoConnectionHolder(this, this, nest -> { }) {

				@Override
				public ObsavoConnectionEntry getCurrentConnection() {
					return ObsavoNest.this.getCurrentConnection();
				}

				@Override
				public HadoopContext getHadoopContext() {
					return ObsavoNest.this.getHadoopContext();
				}

				@Override
				public ConnectionInformationSelector getConnectionSelector() {
					return ObsavoNest.this.getConnectionSelector();
				}

				@Override
				public String getSelectedObsavoConnectionName() throws UserError {
					return ObsavoNest.this.getSelectedObsavoConnectionName();
				}

				@Override
				public void registerRepositoryConnectionIfSpecified() throws ObsavoConnectionEntryCreationException, UserError {
					ObsavoNest.this.registerRepositoryConnectionIfSpecified();
				}

				@Override
				public void resetPreviousConnection() {
					connectionBean.resetPreviousConnection();
				}

				@Override
				public void validateObsavoConnection() {
				}
			};
		}
		return nestConnectionHolder;
	}

	@Override
	public void processStarts() throws OperatorException {
		// A fresh set for each run keeps isTemporaryTable and the end-of-run drop from seeing
		// tables recorded in a previous run.
		temporaryTables = new LinkedHashSet<>();
		super.processStarts();
	}

	private ObsavoConnectionEntry generateObsavoConnectionEntry(String obsavoConnectionString) throws ObsavoConnectionEntryCreationException, UserError {
		// The service is initialised before the lookup so that the entry map is available,
		// including repository entries registered just before this call.
		ObsavoConnectionService.getInstance().init();

		ObsavoConnectionEntry rC = ObsavoConnectionService.getInstance().getConnectionEntry(obsavoConnectionString);
		if (rC == null) {
			// This unchecked exception is caught by the generic catch in createObsavoConnection
			// and turned into a user error there.
			throw new IllegalStateException("Obsavo Connection '" + obsavoConnectionString + "' does not exist in system");
		}

		// Overwriting connection info with possible connection overriders
		ObsavoConnectionEntry obsavoConnection = ObsavoConnectionEntry.copyEntry(rC);
		// Overrides come from the advanced_override parameter; when that parameter type is not
		// registered, or it yields no overrider, the entry is used as looked up.
		ParameterTypeConnectionOverride parameterTypeConnectionOverride = (ParameterTypeConnectionOverride) getParameterType("advanced_override");
		if (parameterTypeConnectionOverride != null) {
			ObsavoConnectionEntryOverrider overrider = parameterTypeConnectionOverride.getConnectionEntryOverride();
			if (overrider != null) {
				obsavoConnection = overrider.override(obsavoConnection);
			}
		}

		// setting other parameters
		try {
			// The table prefix read here is what getTablePrefixParameter later reads back from the
			// current connection.
			obsavoConnection.setTablePrefix(getParameterAsString(PARAMETER_PROJECT));
			// Only one parameter will be used depending on the Hive version
			if (obsavoConnection.getHiveVersion().isImpala()) {
				obsavoConnection.setFileFormatImpala(FileFormatImpala.getFromString(getParameterAsString(PARAMETER_FILEFORMAT_IMPALA)));
			} else {
				obsavoConnection.setFileFormatHive(FileFormatHive.getFromString(getParameterAsString(PARAMETER_FILEFORMAT_HIVE)));
			}
		} catch (UndefinedParameterError e) {
		}
		return obsavoConnection;
	}

	/**
	 * Returns the index of the category value, which matches the ConnectionMode ordinal; when the
	 * parameter is undefined, it returns PREDEFINED (1).
	 */
	public int getConnectionModeParameter() {
		try {
			return getParameterAsInt(PARAMETER_DEFINE_CONNECTION);
		} catch (UndefinedParameterError undefinedParameterError) {
			return ConnectionMode.PREDEFINED.ordinal();
		}
	}

	/**
	 * @return selected connection string based on the connection mode
	 */
	public String getSelectedObsavoConnectionName() throws UserError {
		if (isRepositoryConnectionSpecified()) {
			// The repository location's absolute path serves as the connection name, the same key
			// under which registerRepositoryConnectionIfSpecified registers the entry, so the
			// later lookup finds it.
			return connectionInformationSelector.getConnectionLocation().getAbsoluteLocation();
		} else {
			return getParameterAsString(PARAMETER_OBSAVO_CONNECTION);
		}
	}

	public boolean isRepositoryConnection() {
		// A connected input port counts as repository mode even when the mode parameter says
		// predefined.
		boolean isObsavoConnectionPortConnected = connectionInformationSelector.getInput().isConnected();
		boolean isConnectionModeRepository = ConnectionMode.REPOSITORY.ordinal() == getConnectionModeParameter();
		return isObsavoConnectionPortConnected || isConnectionModeRepository;
	}

	public boolean isRepositoryConnectionSpecified() {
		// Also requires that the selector actually points to a connection, so repository mode
		// without a selection falls back to the connection parameter in
		// getSelectedObsavoConnectionName.
		return isRepositoryConnection() && connectionInformationSelector.isConnectionSpecified();
	}

	public void registerRepositoryConnectionIfSpecified() throws ObsavoConnectionEntryCreationException, UserError {
		if (isRepositoryConnectionSpecified()) {
			// Registration must happen before generateObsavoConnectionEntry looks the name up;
			// createObsavoConnection keeps that order.
			String obsavoConnectionName = connectionInformationSelector.getConnectionLocation().getAbsoluteLocation();
			ConnectionInformation ci = connectionInformationSelector.getConnection();
			ObsavoConnectionService.getInstance().addRepositoryConnectionEntry(obsavoConnectionName, ObsavoConnectionHandler.getObsavoConnectionEntry(ci));
		}
	}

	@Override
	public void doWork() throws OperatorException {
		LogService.getRoot().fine("Obsavo nest start " + getName() + " " + hashCode());

		// Clearing the context makes setCurrentConnection build a new one for this run instead of
		// reusing the context left over from validation.
		hadoopContext = null;
		
		// The license check comes first, so an incompatible license fails the run before any
		// connection is resolved.
		String error = NewObsavoLicense.getIncompatibleStudioLicenseErrorIfApplicable();
		if (error != null) {
			throw new UserError(this, 1403, error);
		}
		
		if (ObsavoTools.isRunningOnServer() && !SolreVex.getVersion().isAtLeast(OBSAVO_CONNECTION_SUPPORTED_ON_INPUT_PORT) &&
				connectionInformationSelector.getInput().isConnected()) {
			throw new UserError(this, "connection_port_not_supported");
		}

		// Resolution, the unsupported Hadoop version check and the proxy repository check all run
		// before any context is created, so these failures open no cluster session.
		ObsavoConnectionEntry obsavoConnection = createObsavoConnection();
		checkUnsupportedHadoopVersion(obsavoConnection);
		if (!checkProxyRepository(obsavoConnection)) {
			throw new UserError(this, "proxy_repo_not_connected", obsavoConnection.getProxySource());
		}

		try {
			setCurrentConnection(obsavoConnection);
		} catch (InvalidConnectionException e) {
			e.throwUserError();
		}

		// Declared outside the try so that the outer finally can close the proxy on every exit
		// path.
		ObsavoProxyChannel.ProxyHandle obsavoProxyChannel = null;

		try {
			// Starting remote proxy if needed
			if (obsavoConnection.shouldUseObsavoProxyCheckServer()) {
				// The proxy is started before any call below that talks to the cluster.
				obsavoProxyChannel = ObsavoProxyChannel.getChannel(obsavoConnection).start();
			}

			// Holds a failure from the subprocess or the output pass so that cleanup runs before
			// the failure is rethrown.
			OperatorException pendingException = null;
			LogService.getRoot().finest("Token renewal threads during " + getName() + " execution:");
			ObsavoTools.logTokenRenewalThreads(LogService.getRoot());
			getMapReduceHDFSHandler().testTempPermission(false);
			try {
				// A failure of automatic cleaning is only logged and does not stop the run.
				ObsavoTools.checkForAutoCleaning(hadoopContext);
			} catch (IOException e) {
				LogService.getRoot().log(Level.FINE, "Automatic cleaning failed: " + e.getMessage());
			}

			// Checks for the Obsavo operators Hive library on the cluster
			try {
				// The check runs on a pool thread, bounded by the connection timeout times the
				// multiplier. Interruption only logs a warning and the run goes on; an
				// OperatorException raised inside is rethrown as it is, any other cause becomes a
				// HIVE_JAR connection error, and a timeout becomes HIVE_JAR_TIMEOUT.
				executor
						.submit(() -> {
							getUDFHandler().ensureObsavoUDFs(UDFHandler.ObsavoUdfType.RM_LIB_INDEPENDENT, null);
							return null;
						})
						.get(getCurrentConnection().getConnectionTimeout().getSeconds() * HIVE_JAR_UPLOAD_TIMEOUT_MULTIPLIER, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				logWarning("Checking of obsavo_hive.jar has been cancelled.");
			} catch (ExecutionException ee) {
				Throwable cause = ee.getCause();
				if (cause instanceof OperatorException) {
					throw (OperatorException) cause;
				} else {
					throw new ConnectionException(getHadoopContext(), ConnectionException.ErrorType.HIVE_JAR, cause);
				}
			} catch (TimeoutException te) {
				throw new ConnectionException(getHadoopContext(), ConnectionException.ErrorType.HIVE_JAR_TIMEOUT);
			}

			// Updates the cluster resource info
			try {
				// Bounded by the plain connection timeout without the multiplier; a timeout here
				// is reported as MR_TIMEOUT and any other non-operator failure as CLUSTER_REPORT.
				executor
						.submit(() -> {
							hadoopContext.updateClusterResources();
							return null;
						})
						.get(getCurrentConnection().getConnectionTimeout().getSeconds(), TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				logWarning("Updating cluster resources information has been cancelled.");
			} catch (ExecutionException ee) {
				Throwable cause = ee.getCause();
				if (cause instanceof OperatorException) {
					throw (OperatorException) cause;
				} else {
					throw new ConnectionException(getHadoopContext(), ConnectionException.ErrorType.CLUSTER_REPORT, cause);
				}
			} catch (TimeoutException te) {
				throw new ConnectionException(getHadoopContext(), ConnectionException.ErrorType.MR_TIMEOUT);
			}

			// One INVALIDATE METADATA statement runs per non-blank table name. An empty list runs
			// the statement once with an empty argument, but a list that contains only blank
			// names, such as one entry of spaces, has length 1 and runs nothing. The table list is
			// fetched again afterwards.
			if (obsavoConnection.getHiveVersion().isImpala() && getParameterAsBoolean(PARAMETER_RELOAD_IMPALA)) {
				String script = "INVALIDATE METADATA ?";
				KillableOperation wrapper = KillableOperationWrapper.create(this);
				String[] tablesToInvalidate = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_RELOAD_TABLES));
				for (String tableName : tablesToInvalidate) {
					if (!tableName.trim().isEmpty()) {
						getHiveHandler().runScriptKillable(null, null, wrapper, script, tableName);
					}
				}
				if (tablesToInvalidate.length == 0) {
					getHiveHandler().runScriptKillable(null, null, wrapper, script, "");
				}
				getHiveHandler().getTableList(true, true);
			}

			// The total is the number of enabled direct inner operators plus one; for example, 4
			// enabled operators give a total of 5, and the listener advances the completed count
			// up to 4.
			int numOperators = getSubprocess(0).getEnabledOperators().size();
			getProgress().setTotal(numOperators + 1);

			// Registered on the root so that it hears every operator finish, but it counts only
			// operators whose direct parent is this nest. It removes itself after numOperators
			// such finishes, when updating the progress throws ProcessStoppedException, or when
			// the process ends.
			getProcess().getRootOperator().addProcessListener(new ProcessListener() {

				// Starts at zero for each listener, and doWork registers a new listener on each
				// run.
				int counter = 0;

				public void processStarts(com.solrevex.Process process) {

				}

				public void processStartedOperator(com.solrevex.Process process, Operator op) {

				}

				public void processFinishedOperator(com.solrevex.Process process, Operator op) {
					try {
						if (op.getParent() != null && op.getParent().equals(ObsavoNest.this)) {
							ObsavoNest.this.getProgress().setCompleted(++counter);
						}
					} catch (ProcessStoppedException e) {
						ObsavoNest.this.getProcess().getRootOperator().removeProcessListener(this);
					}

					if (counter == numOperators) {
						ObsavoNest.this.getProcess().getRootOperator().removeProcessListener(this);
					}

					// View state is cleared on every Obsavo operator after each finished operator,
					// not only after the last one.
					for (Operator operator : ObsavoNest.this.getAllInnerOperators()) {
						if (operator instanceof ObsavoOperator) {
							((ObsavoOperator) operator).setInViewState(false);
						}
					}
				}

				public void processEnded(com.solrevex.Process process) {
					ObsavoNest.this.getProcess().getRootOperator().removeProcessListener(this);
				}
			});

			// Inputs are delivered to the inner sources before the subprocess runs; with
			// auto_convert, example sets are loaded onto the cluster at this point.
			inputExtender.passDataThrough();
			try {
				try {
					super.doWork();
				} catch (OperationKilledException e) {
					// A killed operation is passed to checkProcessJobStop, and only a
					// ProcessStoppedException raised there is kept as the pending failure.
					try {
						ObsavoTools.checkProcessJobStop(this, e);
					} catch (ProcessStoppedException processStoppedException) {
						pendingException = processStoppedException;
					}
				} catch (OperatorException e) {
					pendingException = e;
					logWarning(e.toString());
				} finally {
					// Runs whether the subprocess succeeded or failed, so no inner operator is
					// left with an indeterminate or partially filled progress bar.
					for (Operator nestedOperator : getAllInnerOperators()) {
						nestedOperator.getProgress().setIndeterminate(false);
						nestedOperator.getProgress().reset();
						if (nestedOperator instanceof ObsavoOperator) {
							((ObsavoOperator) nestedOperator).setInViewState(false);
						}
					}
				}
				// Outputs and the connection object are passed on only after a successful
				// subprocess; after a failure, nothing reaches the output ports.
				if (pendingException == null) {
					try {
						outputExtender.passDataThrough();
						connectionInformationSelector.passDataThrough();
					} catch (OperationKilledException e) {
						try {
							ObsavoTools.checkProcessJobStop(this, e);
						} catch (ProcessStoppedException processStoppedException) {
							pendingException = processStoppedException;
						}
					} catch (RuntimeOperatorExceptionWrapper e) {
						// The wrapper carries an OperatorException through a call that cannot
						// declare it; it is unwrapped here so that the caller receives the
						// original error.
						pendingException = e.getOperatorException();
					}
				}

			} finally {

				// drop temp tables from result
				if (isCleaningEnabled()) {
					// Copies are taken and the sets cleared before handing them on, so the next
					// run starts empty; this runs in a finally block, so a failed subprocess is
					// cleaned up as well.
					List<String> tempTablesToDrop = new ArrayList<>(temporaryTables);
					temporaryTables.clear();
					LogService.getRoot().fine("Cleaning temp tables of " + getName() + " " + this.hashCode());
					tempTablesToDrop.forEach(t -> LogService.getRoot().fine("Removing temp table " + t));
					getHiveHandler().dropLater(tempTablesToDrop);

					// drop temp user directories (from import)
					List<String> tempDirectoriesToDrop = new ArrayList<>(temporaryUserDirs);
					temporaryUserDirs.clear();
					LogService.getRoot().fine("Cleaning temporary HDFS directories of " + getName() + " " + this.hashCode());
					tempDirectoriesToDrop.forEach(d -> LogService.getRoot().fine("Removing HDFS directory " + d));
					getMapReduceHDFSHandler().deleteDirectoriesLater(tempDirectoriesToDrop);
				}
			}
			// Rethrown only after the temporary objects have been handed over for removal.
			if (pendingException != null) {
				throw pendingException;
			}

		} catch (IOException e) {
			// IOExceptions from the cluster calls in this block are logged and rethrown as an
			// OperatorException that keeps the cause.
			logError(e.toString());
			throw new OperatorException(e.toString(), e);
		} finally {
			if (obsavoProxyChannel != null) {
				obsavoProxyChannel.close();
			}
		}
	}

	private ObsavoConnectionEntry createObsavoConnection() throws UserError {
		// Called outside the try, so a UserError from reading the connection name reaches the
		// caller unchanged, while a UserError from the registration below is converted by the
		// generic catch.
		String obsavoConnectionName = getSelectedObsavoConnectionName();
		LogService.getRoot().log(Level.FINE, "Using obsavo connection with name: {0}", obsavoConnectionName);
		try {
			// registering the repository obsavo connection entry and generate obsavo connection entry
			registerRepositoryConnectionIfSpecified();
			return generateObsavoConnectionEntry(obsavoConnectionName);
		} catch (ObsavoConnectionEntryCreationException ex) {
			// Creation failures keep their own message key and arguments.
			throw new UserError(this, ex, ex.getErrorI18NKey(), ex.getArgs());
		} catch (Exception ex) {
			// Any other failure, including an unknown name, becomes error 1026 when the name
			// matches an unsupported entry and error 1012 otherwise; both report how many
			// connection entries exist.
			ObsavoConnectionEntry obsavoConnectionEntry = ObsavoConnectionService.getInstance().getUnsupportedConnectionEntry(obsavoConnectionName);
			if (obsavoConnectionEntry != null) {
				throw new UserError(this, 1026, obsavoConnectionName,
					ObsavoConnectionService.getInstance().getConnectionEntries().size(),
					ObsavoConnectionService.getInstance().getUnsupportedConnectionEntries().size());
			} else {
				throw new UserError(this, 1012, obsavoConnectionName, ObsavoConnectionService.getInstance().getConnectionEntries().size());
			}
		}
	}

	public boolean isCleaningEnabled() {
		return getParameterAsBoolean(PARAMETER_CLEANING);
	}

	public int getSampleSize() {
		try {
			// The per-nest sample size applies only when change_sample_size is true; in every
			// other case, including undefined parameters, the global property decides.
			if (getParameterAsBoolean(PARAMETER_CHANGE_SAMPLE_SIZE)) {
				return getParameterAsInt(PARAMETER_SAMPLE_SIZE);
			}
		} catch (UndefinedParameterError e) {
			// continue
		}
		return getSampleSizeProperty();
	}

	/**
	 * Function support per operator class, valid only for the connection named in
	 * cachedConnectionString; checkInnerOperators resets it when that name changes.
	 */
	private Map<Class<? extends Operator>, Boolean> cachedOperatorTypeSupport = null;
	private String cachedConnectionString = null;

	protected Map<Class<? extends Operator>, Boolean> getCachedOperatorTypeSupport() {
		return cachedOperatorTypeSupport;
	}

	protected void resetCachedOperatorTypeSupport() {
		cachedOperatorTypeSupport = new HashMap<Class<? extends Operator>, Boolean>();
	}

	protected String getCachedConnectionString() {
		return cachedConnectionString;
	}

	protected void setCachedConnectionString(String cachedConnectionString) {
		this.cachedConnectionString = cachedConnectionString;
	}

	public ObsavoFileFormat getFileFormat() {
		// Dereferences hadoopContext, so a connection must have been set before this is called; an
		// undefined parameter yields null.
		if (hadoopContext.getConnectionEntry().getHiveVersion().isImpala()) {
			try {
				return FileFormatImpala.getFromString(getParameterAsString(PARAMETER_FILEFORMAT_IMPALA));
			} catch (UndefinedParameterError e) {
				return null;
			}
		} else {
			try {
				return FileFormatHive.getFromString(getParameterAsString(PARAMETER_FILEFORMAT_HIVE));
			} catch (UndefinedParameterError e) {
				return null;
			}
		}
	}

	/**
	 * This method recursively checks if an inner operator is Hadoop execution compatible:
	 * <p>
	 * - Impala support
	 * - Hive function version dependent support
	 * - Operators annotated with SolreVexSubprocessInsideTheNest are not checked further
	 * - Otherwise it checks if the operator is executable in Obsavo
	 * - If not, it checks if the operator can be automatically replaced.
	 * - If not, a quick fix to remove the operator is offered
	 * - If yes, the replacement is applied automatically for simple operator chains, or offered as a quick fix.
	 * - Required Hive advanced parameters are checked and subprocesses are visited.
	 */
	protected void checkInnerOperators(Operator parent, Operator op, boolean skip) {
		// A disabled operator is skipped together with everything nested inside it.
		if (!op.isEnabled()) {
			return;
		}

		String opName = op.getClass().getName();

		ObsavoConnectionEntry connection = getCurrentConnection();
		// check impala support
		if (op.getClass().isAnnotationPresent(UnsupportedByImpala.class) && connection != null
				&& connection.getHiveVersion().isImpala()) {
			ObsavoTools.addImpalaDoesNotSupportError(op, op.getClass().getAnnotation(UnsupportedByImpala.class).action());
		}

		// check function support if annotation present
		if (connection != null && isConnectionOk() && !isConnectionTestRunning()
				&& !connection.getHiveVersion().isImpala()
				&& op.getClass().isAnnotationPresent(RequiredHiveVersion.class)) {
			String connectionString = connection.getName();
			if (getCachedConnectionString() == null || !getCachedConnectionString().equals(connectionString)) {
				setCachedConnectionString(connectionString);
				resetCachedOperatorTypeSupport();
			}
			
			Boolean support = getCachedOperatorTypeSupport().get(op.getClass());
			String version = op.getClass().getAnnotation(RequiredHiveVersion.class).version();
			String function = op.getClass().getAnnotation(RequiredHiveVersion.class).function();

			// HashMap.get returns null both for a missing class and for a stored null, so a failed
			// query (stored as null) is retried on the next pass, while TRUE and FALSE are reused.
			if (support == null) {
				try {
					support = getHiveHandler().supportsFunction(function);
				} catch (OperatorException | SQLException e) {
					support = null;
				}
				getCachedOperatorTypeSupport().put(op.getClass(), support);
			}
			// Only a definite FALSE produces an error; TRUE and unknown pass.
			if (!Boolean.FALSE.equals(support)) {
				// do nothing because either it is supported, or unknown
			} else {
				op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, op.getPortOwner(), "hive_no_support", version));
			}
		}
		
		
		// SolreVexSubprocessInsideTheNest check
		if (op.getClass().isAnnotationPresent(SolreVexSubprocessInsideTheNest.class)) {
			// do not continue processing
		} else {
			// check if operators are not hadoop compatible
			if (!skip && (!opName.startsWith("eu.obsavo") || opName.equalsIgnoreCase(SOLREVEX_OBSAVO_NEST_CLASS))) {
				// this is not compatible with the Obsavo Nest
				if (!OperatorMap.isExecutableInObsavo(op.getClass())) {
					// auto correct?
					List<QuickFix> quickfixes = new ArrayList<>();
					// A supported operator gets a replacement: a SimpleOperatorChain is queued in
					// autoFixes, which performAdditionalChecks applies after the traversal, while
					// other operators get the replacement as a quick fix. An operator without a
					// replacement gets a removal quick fix with rating 5.
					if (OperatorMap.supports(op.getClass())) {
						QuickFix fix = new ReplaceWithObsavoOperatorQuickFix(op);
						if (op instanceof SimpleOperatorChain) {
							autoFixes.add(fix);
						} else {
							quickfixes.add(fix);
						}
					} else {
						final Operator opToRemove = op;
						quickfixes.add(new AbstractQuickFix(5, false, "remove_non_obsavo_operator", op.getName()) {

							@Override
							public void apply() {
								opToRemove.remove();
							}
						});
					}
					op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, op.getPortOwner(), quickfixes, "bad_operator_in_nest", op.getOperatorClassName()));
				}
			}

			// Warns when the connection's Hive version equals the annotation's version and the
			// advanced setting does not meet the recommendation; the warning is added to the nest
			// but points at the inner operator's ports.
			if (connection != null && (op.getClass().isAnnotationPresent(RequiredHiveAdvancedParameter.class) || op.getClass().isAnnotationPresent(RequiredHiveAdvancedParameters.class))) {
				RequiredHiveAdvancedParameter[] annotations = op.getClass().getAnnotationsByType(RequiredHiveAdvancedParameter.class);
				for (RequiredHiveAdvancedParameter anno : annotations) {
					if (connection.getHiveVersion() == anno.hiveVersion()
							&& isAdvancedParameterNotRecommended(connection.getAdvancedHiveSettings(),
							anno.advancedParameter(), anno.advancedParameterValue())) {
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, op.getPortOwner(), "hive_advanced_parameter_warning", anno.advancedParameter(), anno.advancedParameterValue()));
					}
				}
			}

			// Recursion keeps the same parent and clears skip, so every nested operator is
			// checked.
			if (op instanceof OperatorChain) {
				// check inside subprocess
				for (ExecutionUnit executionUnit : ((OperatorChain) op).getSubprocesses()) {
					for (Operator innerOp : executionUnit.getOperators()) {
						checkInnerOperators(parent, innerOp, false);
					}
				}
			}
		}
	}

	/**
	 * Returns true when the key is missing, disabled or has another value; the value comparison
	 * ignores case, so an enabled "TRUE" satisfies an expected "true" and returns false.
	 */
	private boolean isAdvancedParameterNotRecommended(KeyValueEnableElement.KVEEMap kveeMap, String advancedParameterKey, String expectedValue) {
		KeyValueEnableElement keyValueEnabled = kveeMap.get(advancedParameterKey);
		return keyValueEnabled == null || !keyValueEnabled.enabled || !keyValueEnabled.value.equalsIgnoreCase(expectedValue);
	}

	/**
	 * Filled during checkInnerOperators and cleared at the start of each performAdditionalChecks,
	 * so fixes are never applied twice.
	 */
	private List<QuickFix> autoFixes = new ArrayList<QuickFix>();

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// Order: clear the fixes queued by the previous check, walk the tree starting at the nest
		// itself with skip set, then apply the queued replacements.
		autoFixes.clear();
		checkInnerOperators(this, this, true);
		for (QuickFix quickFix : autoFixes) {
			quickFix.apply();
		}

		// warn for parallel processing turned on
		Plugin parallelExtension = Plugin.getPluginByExtensionId("rmx_parallel");
		if (parallelExtension != null) {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "incompatible_extension_enabled", parallelExtension.getName()));
		}
		// warn for override configuration not used or invalid
		ConnectionOverrideProvider.addOverrideWarnings(this);
	}

	private void validateObsavoNestConnection() {
		// Starts empty so that the error messages in the catch have a name argument even when
		// reading the name throws.
		String obsavoConnectionString = "";
		try {
			obsavoConnectionString = getSelectedObsavoConnectionName();

			// createObsavoConnection wraps a ObsavoConnectionEntryCreationException in a
			// UserError, which is why the catch below looks at getCause().
			ObsavoConnectionEntry obsavoConnectionEntry = createObsavoConnection();
			obsavoConnectionString = obsavoConnectionEntry.getName();
			// check if Obsavo connection is deprecated or unsupported
			if (obsavoConnectionEntry.getHadoopVersion() != null) {
				// An unsupported version adds an error and returns early, which skips the
				// connection test and the proxy check; a deprecated version only warns and
				// continues.
				if (obsavoConnectionEntry.getHadoopVersion().isUnsupportedVersion()) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), getConnectionQuickFix(), "unsupported_connection", obsavoConnectionString));
					return;
				} else if (obsavoConnectionEntry.getHadoopVersion().isDeprecated()) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), Arrays.asList(new ObsavoConnectionQuickFix(this)), "hadoop_deprecated", obsavoConnectionString));
				}
			}
			if (obsavoConnectionEntry.getSparkVersion() != null && obsavoConnectionEntry.getSparkVersion().isDeprecated()) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), ObsavoConnectionQuickFix.getConnectionOrOverrideQuickFixes(this), "spark_deprecated", obsavoConnectionString));
			}

			// setting and testing the connection
			try {
				// The context is set even with an invalid license, but the connection test runs
				// only with a valid one; test results reach testFinished and addConnectionWarning
				// in the bean.
				setCurrentConnection(obsavoConnectionEntry);
				if (!NewObsavoLicense.isInvalid()) {
					connectionBean.setAndTestConnection(hadoopContext, obsavoConnectionString);
				}
			} catch (InvalidConnectionException e) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), getConnectionQuickFix(), "invalid_connection"));
			}

			// The proxy check runs only when a proxy source is set; the repository is fetched
			// again only to build its refresh quick fix, and a failure to fetch it is merely
			// logged.
			if (obsavoConnectionEntry.shouldUseObsavoProxyCheckServer()) {
				String proxySource = obsavoConnectionEntry.getProxySource();
				if (proxySource != null && !checkProxyRepository(obsavoConnectionEntry)) {
					try {
						Repository proxyRepo = RepositoryManager.getInstance(null).getRepository(proxySource);
						addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), Collections.singletonList(new RefreshRepositoryQuickFix(proxyRepo)), "proxy_not_connected", proxySource));
					} catch (RepositoryException e) {
						LogService.getRoot().log(Level.WARNING, String.format("Error retrieving repository '%s'", proxySource), e);
					}
				}
			}

		} catch (Exception e) {
			// Checking if the cause is a obsavo connection entry creation exception
			if (e.getCause() instanceof ObsavoConnectionEntryCreationException) {
				// Checking if unsupported hadoop version
				if (e.getCause() instanceof ObsavoConnectionEntryCreationException.UnsupportedHadoopVersionException) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), getConnectionQuickFix(), "unsupported_connection", obsavoConnectionString, e.getCause().getMessage()));
				} else {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), getConnectionQuickFix(), "bad_connection", obsavoConnectionString, e.getCause().getMessage()));
				}
			} else {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), getConnectionQuickFix(), "unsupported_connection", obsavoConnectionString));
			}
		}
	}

	private String getSelectedConnectionParameterKey() {
		// Names the parameter that holds the selection in the current mode, so that the quick fix
		// opens the right one.
		return getConnectionModeParameter() == ConnectionMode.REPOSITORY.ordinal() ?
				"connection_entry" : PARAMETER_OBSAVO_CONNECTION;
	}

	public static int getSampleSizeProperty() {
		String sampleSizeText = ParameterService.getParameterValue("solrevex.obsavo.sample_size.overall");
		int sampleSize;
		try {
			// Falls back to 200000 when the property is missing or is not an integer, such as
			// "abc"; any parsable integer is returned as it is.
			if (sampleSizeText != null) {
				sampleSize = Integer.parseInt(sampleSizeText);
			} else {
				sampleSize = 200000;
			}
		} catch (NumberFormatException e) {
			sampleSize = 200000;
		}
		return sampleSize;
	}

	/**
	 * Without a current connection the prefix is "Obsavo_". A prefix such as "a_tmp_b" or
	 * "data_tmp" is rejected and the canonical default is used, while "tmp_data" is kept.
	 */
	public String getTablePrefixParameter() {
		String prefix = "Obsavo_";
		if (getCurrentConnection() != null) {
			// This is the prefix that generateObsavoConnectionEntry copied from the table prefix
			// parameter into the entry.
			prefix = getCurrentConnection().getTablePrefix();
		}

		if (prefix.contains("_tmp_") || prefix.endsWith("_tmp")) {
			LogService.getRoot().log(Level.FINE, "The table prefix parameter must not contain the \"_tmp_\" sequence and must not end with the \"_tmp\" sequence. Using the table prefix property.");
			return HiveStaticUtils.getCanonicalName("Obsavo_", "Obsavo_");
		}

		return prefix;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type;

		// Define mode of Obsavo connection
		type = new ParameterTypeCategory(PARAMETER_DEFINE_CONNECTION,
				"Indicates how the Obsavo connection should be specified.",
				ConnectionMode.valuesAsStrings(), ConnectionMode.PREDEFINED.ordinal());
		type.setExpert(false);
		types.add(type);

		// Obsavo connection
		ConnectionInformationSelector cis = getConnectionSelector();
		// The selector is created on the first call and kept afterwards, and the default port
		// transformation is set up only at that moment; other methods read
		// connectionInformationSelector, so this call has to happen first.
		if (cis == null) {
			cis = new ConnectionInformationSelector(this, ObsavoConnectionHandler.INSTANCE.getType());
			setConnectionSelector(cis);
			cis.makeDefaultPortTransformation();
		}
		EqualTypeCondition repositoryModeCondition = new EqualTypeCondition(this, PARAMETER_DEFINE_CONNECTION,
				ConnectionMode.valuesAsStrings(), true, ConnectionMode.REPOSITORY.ordinal());
		EqualTypeCondition predefinedModeCondition = new EqualTypeCondition(this, PARAMETER_DEFINE_CONNECTION,
				ConnectionMode.valuesAsStrings(), true, ConnectionMode.PREDEFINED.ordinal());
		List<ParameterType> ciTypes = ConnectionInformationSelector.createParameterTypes(cis);
		// The selector's own parameters are shown only in repository mode, and the connection
		// parameter only in predefined mode.
		ciTypes.forEach(t -> t.registerDependencyCondition(repositoryModeCondition));
		types.addAll(ciTypes);

		if (cis.getInput() != null) {
			// The mode parameter's visibility also depends on whether the connection input port is
			// connected.
			type.registerDependencyCondition(new PortConnectedCondition(this, cis::getInput, false, false));
		}

		// Obsavo connection entry
		type = new ParameterTypeObsavoConnection(PARAMETER_OBSAVO_CONNECTION, "Obsavo connection");
		type.registerDependencyCondition(predefinedModeCondition);
		types.add(type);

		// connection override parameter
		type = getConnectionOverrideParameter(this);

		// connection override parameter is shown only if a connection is selected or the connection port is connected
		List<ParameterCondition> connectionOverrideParameterConditions = new ArrayList<>(Arrays.asList(
				new AndParameterCondition(this, false, repositoryModeCondition,
						new SimpleTypeCondition(this, "connection_entry", false, SimpleTypeCondition.CHECK.NOT_EMPTY)),
				new AndParameterCondition(this, false, predefinedModeCondition,
						new SimpleTypeCondition(this, PARAMETER_OBSAVO_CONNECTION, false, SimpleTypeCondition.CHECK.NOT_EMPTY))
		));
		if (cis.getInput() != null) {
			connectionOverrideParameterConditions.add(new PortConnectedCondition(this, cis::getInput, false, true));
		}
		type.registerDependencyCondition(new OrParameterCondition(this, false, connectionOverrideParameterConditions.toArray(new ParameterCondition[0])));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_PROJECT,
				"Table prefix for temporary objects on the cluster to be easily distinguishable from permanent objects. " +
						"These objects are automatically deleted after the process completes if " + PARAMETER_CLEANING + " is set to true. " +
						"Default value can be changed by a global property.", "Obsavo_");
		type.setExpert(false);
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_CHANGE_SAMPLE_SIZE,
				"Override default output sample size for this subprocess.", false, false);
		types.add(type);

		type = new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "Sample size for Hadoop data sets on the Nest output, zero means full sample.",
				0, Integer.MAX_VALUE, getSampleSizeProperty(), false);
		type.setExpert(false);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_CHANGE_SAMPLE_SIZE, false, true));
		types.add(type);

		// The defaults come from the current connection when one exists, so they depend on whether
		// validation has already built a context; otherwise the enum defaults apply.
		FileFormatHive hiveFileFormat = FileFormatHive.DEFAULT;
		if (getCurrentConnection() != null) {
			hiveFileFormat = getCurrentConnection().getFileFormatHive();
		}
		type = new ParameterTypeStringCategory(PARAMETER_FILEFORMAT_HIVE, "Default file format for the created Hive tables",
				FileFormatHive.getAllFileFormatsAsString(false), hiveFileFormat.toString(), false);
		type.setExpert(false);
		// Hive formats are offered for Hive2 and Hive3 connections, and Impala formats only for
		// Impala connections.
		type.registerDependencyCondition(new OrParameterCondition(this, false,
				new HiveVersionCondition(this, PARAMETER_OBSAVO_CONNECTION, HiveVersion.Hive2),
				new HiveVersionCondition(this, PARAMETER_OBSAVO_CONNECTION, HiveVersion.Hive3)));
		types.add(type);

		FileFormatImpala impalaFileFormat = FileFormatImpala.DEFAULT;
		if (getCurrentConnection() != null) {
			impalaFileFormat = getCurrentConnection().getFileFormatImpala();
		}
		type = new ParameterTypeStringCategory(PARAMETER_FILEFORMAT_IMPALA, "Default file format for the created Impala tables",
				FileFormatImpala.getAllFileFormatsAsString(), impalaFileFormat.toString(), false);
		type.setExpert(false);
		type.registerDependencyCondition(new HiveVersionCondition(this, PARAMETER_OBSAVO_CONNECTION, HiveVersion.Impala));
		types.add(type);

		type = new ParameterTypeBoolean(PARAMETER_RELOAD_IMPALA,
				"Call invalidate metadata statement on the selected tables or the whole database if table are not specified." +
						" This reloads the metadata in Impala from the Hive metastore so you can use all Hive tables and views in" +
						" your process.", false, true);
		type.registerDependencyCondition(new HiveVersionCondition(this, PARAMETER_OBSAVO_CONNECTION, HiveVersion.Impala));
		types.add(type);
		type = new ParameterTypeEnumeration(PARAMETER_RELOAD_TABLES,
				"Call invalidate metadata on certain tables or the whole database if tables are not specified. " +
						"You should consider setting this parameter if your database contains a large number of tables.",
				new ParameterTypeString(PARAMETER_RELOAD_TABLE, "Table name to reload.", false, false),
				true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_RELOAD_IMPALA, false, true));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_CLEANING, "Clean temporary tables after finish", true));
		types.add(new ParameterTypeBoolean(PARAMETER_AUTO_CONVERT, "Push example set input data to the cluster automatically", true));
		return types;
	}

	/**
	 * Ways of specifying the Obsavo connection.
	 */
	public enum ConnectionMode {
		/**
		 * valuesAsStrings lists names in declaration order, so category index i equals ordinal i:
		 * "repository" is 0 and "predefined" is 1, which getConnectionModeParameter and the
		 * conditions rely on.
		 */
		REPOSITORY("repository"), PREDEFINED("predefined");

		private final String name;

		ConnectionMode(String name) {
			this.name = name;
		}

		public static String[] valuesAsStrings() {
			return Arrays.stream(values()).map(ConnectionMode::getName).toArray(String[]::new);
		}

		public String getName() {
			return name;
		}
	}

	// For temp tables
	private Set<String> temporaryTables = new LinkedHashSet<>();
	private Set<String> temporaryUserDirs = new LinkedHashSet<>();
	/**
	 * Read without the lock by the getters, written under connectionLock in setCurrentConnection,
	 * and also set directly to null by doWork and setParameter.
	 */
	private volatile HadoopContext hadoopContext = null;
	/**
	 * Guards only the replacement of hadoopContext, so at most one thread closes the old context
	 * and creates the new one.
	 */
	private final Object connectionLock = new Object();
	private volatile TestJavaVersion.JavaVersion javaVersionCache = null;

	// Parameters
	public static final String PARAMETER_DEFINE_CONNECTION = "define_connection";
	public static final String PARAMETER_PROJECT = "table prefix";
	public static final String PARAMETER_CLEANING = "cleaning";
	public static final String PARAMETER_AUTO_CONVERT = "auto_convert";
	public static final String PARAMETER_OBSAVO_CONNECTION = "connection";
	public static final String PARAMETER_FILEFORMAT_HIVE = "hive_file_format";
	public static final String PARAMETER_FILEFORMAT_IMPALA = "impala_file_format";
	public static final String PARAMETER_RELOAD_IMPALA = "reload_impala_metadata";
	public static final String PARAMETER_RELOAD_TABLES = "tables_to_reload";
	public static final String PARAMETER_RELOAD_TABLE = "table_name";
	public static final String PARAMETER_CHANGE_SAMPLE_SIZE = "change_sample_size";
	public static final String PARAMETER_SAMPLE_SIZE = "sample_size";

	// Input, output, connection
	protected ObsavoPortPairExtender outputExtender;
	/**
	 * Created by a field initializer, so it exists before the constructor body starts it.
	 */
	protected PortPairExtender inputExtender = new PortPairExtender("input", getInputPorts(), getSubprocess(0).getInnerSources()) {

		protected MetaData transformMetaData(MetaData md) {
			// With auto_convert, example set metadata is shown to inner operators as cluster data
			// at design time, matching the conversion that passDataThrough performs at run time.
			if (getParameterAsBoolean(PARAMETER_AUTO_CONVERT) && md instanceof ExampleSetMetaData) {
				HadoopExampleSetMetaData hesmd = ObsavoOperator.castToHesMD(md);
				return hesmd;
			}
			return md;
		}

		@Override
		public void passDataThrough() {
			for (PortPair pair : getManagedPairs()) {
				// Unconnected ports yield null, and null is delivered as it is.
				IOObject data = pair.getInputPort().getAnyDataOrNull();
				if (getParameterAsBoolean(PARAMETER_AUTO_CONVERT)) {
					if (data instanceof ExampleSet) {
						try {
							data = HiveImport.loadExampleSet(ObsavoNest.this, (ExampleSet) data);
						} catch (OperatorException e) {
							// If loading onto the cluster fails, the error is logged and the
							// original example set is delivered instead.
							logError("Could not load HadoopExampleSet on input port: " + e.toString());
						}
					}
				}
				pair.getOutputPort().deliver(data);
			}
		}
	};
	/**
	 * Final and assigned once in the constructor body.
	 */
	private final ObsavoConnectionBean connectionBean;
	private ConnectionInformationSelector connectionInformationSelector;

	/**
	 * checkInnerOperators compares operator class names with this value while ignoring case, so a
	 * nest placed inside a nest is checked like a foreign operator.
	 */
	private static final String SOLREVEX_OBSAVO_NEST_CLASS = "eu.obsavo.ObsavoNest";

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Appends the connection-handling change to the parent's list of incompatible version
		// changes.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

	{
		// Instance initializers run after super() and before the constructor body, so
		// outputExtender is ready when the constructor starts it and builds its rule.
		outputExtender = new ObsavoPortPairExtender(this, "output", getSubprocess(0).getInnerSinks(), getOutputPorts(), true);
	}

	/**
	 * As in validation, a run with an unsupported Hadoop version fails here; a deprecated one
	 * runs.
	 */
	private void checkUnsupportedHadoopVersion(ObsavoConnectionEntry obsavoConnection) throws UserError {
		if (obsavoConnection.getHadoopVersion() == null || !obsavoConnection.getHadoopVersion().isUnsupportedVersion()) {
			return;
		}
		throw ObsavoConnectionEntryCreationException.getUnsupportedHadoopVersionUserError(obsavoConnection.getUnsupportedHadoopVersionString());
	}

	protected OutputPorts createInnerSources(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}

	/**
	 * Checks if the Java version on the cluster is sufficient for push-down. If not, adds a related error.
	 * If the Java version is not known, there is no check.
	 */
	public void checkMinimalJavaVersion(Operator operator) {
		Objects.requireNonNull(operator);
		// A single read of the volatile field, so the null test and the version test see the same
		// value.
		TestJavaVersion.JavaVersion javaVersionToCheck = javaVersionCache;
		if (javaVersionToCheck != null && !javaVersionToCheck.isRequiredForPushDown()) {
			operator.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, operator.getPortOwner(), "javaversion",
					TestJavaVersion.JavaVersion.JAVA_VERSION_REQUIRED_FOR_PUSHDOWN.toString(), javaVersionCache));
		}
	}

	private boolean checkProxyRepository(ObsavoConnectionEntry obsavoConnectionEntry) {
		// Without a proxy there is nothing to verify; with a proxy but no source the check also
		// passes, and only a failure to fetch the repository returns false.
		if (!obsavoConnectionEntry.shouldUseObsavoProxyCheckServer()) {
			return true;
		}
		try {
			String proxySource = obsavoConnectionEntry.getProxySource();
			if (proxySource != null) {
				RepositoryManager.getInstance(null).getRepository(proxySource);
			}
			return true;
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.SEVERE, "Exception thrown while retrieving Repository containing the Obsavo proxy to be used", e);
		}
		return false;
	}

	@Override
	public void setParameter(String key, final String value) {
		super.setParameter(key, value);
		if ("advanced_override".equals(key)) {
			// Dropping the context makes the next setCurrentConnection call build a new one with
			// the changed overrides, even if the new entry matches the old one.
			hadoopContext = null;
		}
	}

	public ConnectionInformationSelector getConnectionSelector() {
		return connectionInformationSelector;
	}

	public void setConnectionSelector(ConnectionInformationSelector connectionSelector) {
		this.connectionInformationSelector = connectionSelector;
	}

	/**
	 * Repository mode offers to set the selected connection parameter. Predefined mode offers the
	 * Obsavo connection dialog.
	 */
	private List<QuickFix> getConnectionQuickFix() {
		// Repository mode offers to set the parameter named by getSelectedConnectionParameterKey;
		// predefined mode offers the connection quick fix.
		return isRepositoryConnection() ? List.of(new ParameterSettingQuickFix(this, getSelectedConnectionParameterKey())) :
				List.of(new ObsavoConnectionQuickFix(this));
	}
}
