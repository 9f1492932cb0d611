// Stand-in for the host application: makes the editor panel for connections of a type.
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

@FunctionalInterface
public interface ConnectionGUIProvider {

	AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable);
}
