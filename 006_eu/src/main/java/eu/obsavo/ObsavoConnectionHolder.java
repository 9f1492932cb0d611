package eu.obsavo;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;

import eu.obsavo.connection.ObsavoConnectionHandler;
import eu.obsavo.connections.ObsavoConnectionBean;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.ParameterTypeObsavoConnection;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.exception.ObsavoConnectionEntryCreationException;
import eu.obsavo.operator.ports.quickfix.ObsavoConnectionQuickFix;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The connection of an operator that works on the cluster without an Obsavo Nest: the connection
 * parameters (a predefined connection by name, or a repository connection from the parameter or
 * the connection port, as the nest offers them), the entry they select and the
 * {@link HadoopContext} built from it.
 */
public class ObsavoConnectionHolder {

	/**
	 * An operator whose connection comes from an {@link ObsavoConnectionHolder}.
	 */
	public interface ObsavoConnectionParameterHandler extends ParameterHandler {
		ObsavoConnectionHolder getConnectionHolder();
	}

	private final Operator owner;
	private final ObsavoConnectionParameterHandler parameterHandler;
	private final Consumer<Operator> validation;
	private final Object connectionLock = new Object();
	private ConnectionInformationSelector connectionSelector;
	private volatile HadoopContext hadoopContext;
	private ObsavoConnectionEntry connectionEntry;

	private final ObsavoConnectionBean connectionBean = new ObsavoConnectionBean() {

		@Override
		protected void addConnectionWarning(String obsavoConnectionName) {
			owner.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, owner.getPortOwner(),
					List.of(new ObsavoConnectionQuickFix(parameterHandler)), "obsavo_connection"));
		}

		@Override
		protected void testFinished(HadoopContext connectionTestContext) {
		}
	};

	/**
	 * @param validation further checks of the owner, run at meta data transformation after the
	 *        connection was set up
	 */
	public ObsavoConnectionHolder(Operator owner, ObsavoConnectionParameterHandler parameterHandler, Consumer<Operator> validation) {
		this.owner = owner;
		this.parameterHandler = parameterHandler;
		this.validation = validation;
		owner.getTransformer().addRule(this::validateObsavoConnection);
	}

	/**
	 * The define-connection mode, the repository connection selector's parameters and the
	 * predefined connection's name. The selector (and its port) is created on the first call.
	 */
	public List<ParameterType> getConnectionParameters() {
		List<ParameterType> types = new ArrayList<>();
		ParameterType type = new ParameterTypeCategory(ObsavoNest.PARAMETER_DEFINE_CONNECTION,
				"Indicates how the Obsavo connection should be specified.",
				ConnectionMode.valuesAsStrings(), ConnectionMode.PREDEFINED.ordinal());
		type.setExpert(false);
		types.add(type);
		if (connectionSelector == null) {
			connectionSelector = new ConnectionInformationSelector(owner, ObsavoConnectionHandler.INSTANCE.getType());
			connectionSelector.makeDefaultPortTransformation();
		}
		EqualTypeCondition repositoryModeCondition = new EqualTypeCondition(owner, ObsavoNest.PARAMETER_DEFINE_CONNECTION,
				ConnectionMode.valuesAsStrings(), true, ConnectionMode.REPOSITORY.ordinal());
		EqualTypeCondition predefinedModeCondition = new EqualTypeCondition(owner, ObsavoNest.PARAMETER_DEFINE_CONNECTION,
				ConnectionMode.valuesAsStrings(), true, ConnectionMode.PREDEFINED.ordinal());
		List<ParameterType> selectorTypes = ConnectionInformationSelector.createParameterTypes(connectionSelector);
		selectorTypes.forEach(t -> t.registerDependencyCondition(repositoryModeCondition));
		types.addAll(selectorTypes);
		type = new ParameterTypeObsavoConnection(ObsavoNest.PARAMETER_OBSAVO_CONNECTION, "Obsavo connection");
		type.registerDependencyCondition(predefinedModeCondition);
		types.add(type);
		return types;
	}

	public List<ParameterType> getConnectionParameter() {
		return getConnectionParameters();
	}

	public ConnectionInformationSelector getConnectionSelector() {
		return connectionSelector;
	}

	private boolean isRepositoryConnectionSpecified() {
		int mode;
		try {
			mode = parameterHandler.getParameterAsInt(ObsavoNest.PARAMETER_DEFINE_CONNECTION);
		} catch (UndefinedParameterError e) {
			mode = ConnectionMode.PREDEFINED.ordinal();
		}
		boolean repository = mode == ConnectionMode.REPOSITORY.ordinal()
				|| (connectionSelector != null && connectionSelector.getInput() != null && connectionSelector.getInput().isConnected());
		return repository && connectionSelector != null && connectionSelector.isConnectionSpecified();
	}

	public String getSelectedObsavoConnectionName() throws UserError {
		if (isRepositoryConnectionSpecified()) {
			return connectionSelector.getConnectionLocation().getAbsoluteLocation();
		}
		return parameterHandler.getParameterAsString(ObsavoNest.PARAMETER_OBSAVO_CONNECTION);
	}

	public void registerRepositoryConnectionIfSpecified() throws ObsavoConnectionEntryCreationException, UserError {
		if (isRepositoryConnectionSpecified()) {
			ConnectionInformation ci = connectionSelector.getConnection();
			ObsavoConnectionService.getInstance().addRepositoryConnectionEntry(
					connectionSelector.getConnectionLocation().getAbsoluteLocation(), ObsavoConnectionHandler.getObsavoConnectionEntry(ci));
		}
	}

	/**
	 * Looks up the selected connection (registering a repository one first) and keeps a copy of
	 * it as the current connection.
	 */
	public void initializeConnectionEntry() throws OperatorException {
		String name = getSelectedObsavoConnectionName();
		ObsavoConnectionEntry entry;
		try {
			registerRepositoryConnectionIfSpecified();
			ObsavoConnectionService.getInstance().init();
			entry = ObsavoConnectionService.getInstance().getConnectionEntry(name);
		} catch (ObsavoConnectionEntryCreationException e) {
			throw new UserError(owner, e, e.getErrorI18NKey(), e.getArgs());
		}
		if (entry == null) {
			throw new UserError(owner, 1012, name, ObsavoConnectionService.getInstance().getConnectionEntries().size());
		}
		synchronized (connectionLock) {
			connectionEntry = ObsavoConnectionEntry.copyEntry(entry);
		}
	}

	public ObsavoConnectionEntry getCurrentConnection() {
		return connectionEntry;
	}

	/**
	 * The context of the current connection, built on first use; null without a connection or if
	 * the connection is invalid.
	 */
	public HadoopContext getHadoopContext() {
		synchronized (connectionLock) {
			if (hadoopContext == null && connectionEntry != null) {
				try {
					hadoopContext = createHadoopContext(connectionEntry);
				} catch (InvalidConnectionException e) {
					return null;
				}
			}
			return hadoopContext;
		}
	}

	protected HadoopContext createHadoopContext(ObsavoConnectionEntry entry) throws InvalidConnectionException {
		return new HadoopContext(entry, owner);
	}

	/** Drops the context, so that the next use builds one for the then current connection. */
	public void resetHadoopContext() {
		synchronized (connectionLock) {
			hadoopContext = null;
		}
	}

	/** Makes the next validation test the connection again, even if it did not change. */
	public void resetPreviousConnection() {
		connectionBean.resetPreviousConnection();
	}

	/**
	 * At meta data transformation: sets up the selected connection, tests it in the background (once
	 * per changed connection, a failed test shows as a warning) and runs the owner's checks.
	 */
	public void validateObsavoConnection() {
		try {
			initializeConnectionEntry();
			resetHadoopContext();
			connectionBean.setAndTestConnection(getHadoopContext(), connectionEntry.getName());
			validation.accept(owner);
		} catch (OperatorException e) {
			owner.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, owner.getPortOwner(),
					List.of(new ObsavoConnectionQuickFix(parameterHandler)), "obsavo_connection"));
		}
	}
}
