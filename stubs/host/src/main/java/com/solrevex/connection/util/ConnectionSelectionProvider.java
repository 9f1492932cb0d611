// Stand-in for the host application: an operator that selects a connection through a ConnectionInformationSelector.
package com.solrevex.connection.util;

public interface ConnectionSelectionProvider {

	ConnectionInformationSelector getConnectionSelector();

	void setConnectionSelector(ConnectionInformationSelector selector);
}
