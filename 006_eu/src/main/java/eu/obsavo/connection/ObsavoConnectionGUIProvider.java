package eu.obsavo.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Supplies ObsavoConnectionGUI in place of the default editor. The editable flag is passed through
 * unchanged.
 */
public class ObsavoConnectionGUIProvider extends DefaultConnectionGUIProvider {

    @Override
    public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
        return new ObsavoConnectionGUI(parent, connection, location, editable);
    }

}
