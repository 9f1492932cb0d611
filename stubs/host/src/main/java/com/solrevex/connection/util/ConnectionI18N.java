// Stand-in for the host application: icons and texts of connection types.
package com.solrevex.connection.util;

import com.solrevex.gui.tools.IconSize;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

public final class ConnectionI18N {

	private ConnectionI18N() {
	}

	/**
	 * The icon "icons/<size>/<type id>.png" (type "namespace:type-id") from the class path, else the
	 * look and feel's leaf icon.
	 */
	public static Icon getConnectionIcon(String type, IconSize size) {
		String typeId = type.substring(type.indexOf(':') + 1);
		URL url = ConnectionI18N.class.getClassLoader().getResource("icons/" + size.name().toLowerCase() + "/" + typeId + ".png");
		return url != null ? new ImageIcon(url) : UIManager.getIcon("Tree.leafIcon");
	}
}
