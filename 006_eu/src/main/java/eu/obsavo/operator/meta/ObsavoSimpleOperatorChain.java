package eu.obsavo.operator.meta;

import com.solrevex.license.annotation.LicenseLevel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.Ports;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.LogService;

import eu.obsavo.ConnectionOverrideProvider;
import eu.obsavo.ObsavoConnectionProvider;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveExampleTable;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.operator.ports.ObsavoOutputPortsImpl;

import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

/**
 * A special {@link SimpleOperatorChain}, which adds in some Obsavo
 * specific methods and re-writes the createOutputPorts and
 * createInnerSources methods to Obsavo compatible methods
 * (full Meta-Data transformation).
 */
@LicenseLevel(productId = "obsavo", precedence = 2000000, i18nKey="obsavo_op")
public class ObsavoSimpleOperatorChain extends SimpleOperatorChain implements ObsavoConnectionProvider, ConnectionOverrideProvider {
		  
	/**
	 * Lazily made context of the overridden connection. It is cleared whenever the advanced_override parameter is set,
	 * and made again when the parent context changes.
	 */
	private HadoopContext hadoopContext;

	/** The parent context that {@link #hadoopContext} was derived from. */
	private HadoopContext hadoopContextParent;

	public ObsavoSimpleOperatorChain(OperatorDescription description) {
		super(description);
	}

	/**
	 * This method overwrites the superclass performAdditionalChecks method with
	 * additional checks of nested Obsavo Operators.
	 */
	@Override
	protected void performAdditionalChecks() {
		// Superclass checks run first; the Obsavo nesting checks and override warnings are added
		// on top.
		super.performAdditionalChecks();
		ObsavoOperator.checkNestUsage(this);
		ConnectionOverrideProvider.addOverrideWarnings(this);
	}
	  
	/**
	 * Overwrites the createOutputPorts method with the ObsavoOutputPortsImpl class.
	 */
	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}
	  
	/**
	 * Overwrites the createInnerSources method with the ObsavoOutputPortsImpl class.
	 */
	protected OutputPorts createInnerSources(PortOwner portOwner) {
		return new ObsavoOutputPortsImpl(portOwner);
	}
	
	/**
	 * Adds the connection override parameter to the parameters.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Appends to the list returned by the superclass, so the override parameter always comes
		// last.
		types.add(getConnectionOverrideParameter(this));
		return types;
	}

	@Override
	public ObsavoConnectionEntry getCurrentConnection() {
		HadoopContext context = getHadoopContext();
		if (context == null) {
			// Never returns null: an empty entry stands in when no context can be resolved.
			return new ObsavoConnectionEntry();
		}
		return context.getConnectionEntry();
	}

	/**
	 * The context of the providers around the chain (the lookup starts at the parent, as the chain is a provider
	 * itself), with the chain's own connection override applied when one is set.
	 */
	@Override
	public HadoopContext getHadoopContext() {
		HadoopContext parentContext = ObsavoOperator.getHadoopContext(getParent());
		if (parentContext == null || isEmpty()) {
			// not kept: the Nest makes a new context for every run
			return parentContext;
		}
		if (hadoopContext == null || hadoopContextParent != parentContext) {
			hadoopContext = null;
			// A null result is not cached, so resolution is retried on every call until it
			// succeeds.
			try {
				hadoopContext = new HadoopContext(getConnectionOverride().override(parentContext.getConnectionEntry()), this);
				hadoopContextParent = parentContext;
			} catch (InvalidConnectionException e) {
				LogService.getRoot().log(Level.SEVERE, "Error creating overridden HadoopContext", e);
			}
		}
		return hadoopContext;
	}

	/**
	 * With an override of the Hive database, the example sets that enter the chain name their tables with the
	 * database of the providers around it, and those it delivers with the overridden one, as an operator reads bare
	 * names in the database of its own connection.
	 */
	@Override
	public void doWork() throws OperatorException {
		HadoopContext context = getHadoopContext();
		HadoopContext parentContext = ObsavoOperator.getHadoopContext(getParent());
		boolean otherDatabase = context != null && parentContext != null
				&& !Objects.equals(context.getConnectionEntry().getHiveDB(), parentContext.getConnectionEntry().getHiveDB());
		if (otherDatabase) {
			qualifyTableNames(getInputPorts(), parentContext.getConnectionEntry().getHiveDB());
		}
		super.doWork();
		if (otherDatabase) {
			qualifyTableNames(getOutputPorts(), context.getConnectionEntry().getHiveDB());
		}
	}

	/** Prefixes the database to the bare table names of the example sets on the ports. */
	private static void qualifyTableNames(Ports<? extends Port> ports, String database) {
		for (Port port : ports.getAllPorts()) {
			IOObject data = port.getRawData();
			if (data instanceof HadoopExampleSet) {
				HiveExampleTable table = ((HadoopExampleSet) data).getHiveExampleTable();
				if (!table.getTableName().contains(".")) {
					table.setTableName(database + "." + table.getTableName());
				}
			}
		}
	}

	@Override
	public void setParameter(String key, String value) {
		super.setParameter(key, value);

		if ("advanced_override".equals(key)) {
			// An override changes which connection applies, so the cached context is dropped and
			// resolved again on next access.
			hadoopContext = null;
		}
	}

}
