package eu.obsavo;

import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;

/**
 * An operator giving the operators inside it (or itself) their cluster connection.
 */
public interface ObsavoConnectionProvider extends ObsavoConnectionHolder.ObsavoConnectionParameterHandler {

	ObsavoConnectionEntry getCurrentConnection();

	HadoopContext getHadoopContext();

	/** Providers that keep their connection themselves have no holder. */
	@Override
	default ObsavoConnectionHolder getConnectionHolder() {
		return null;
	}
}
