// Stand-in for the host application: makes the default connection editor (a DefaultConnectionGUI).
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

public class DefaultConnectionGUIProvider implements ConnectionGUIProvider {

	@Override
	public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		return new DefaultConnectionGUI(parent, connection, location, editable);
	}
}
