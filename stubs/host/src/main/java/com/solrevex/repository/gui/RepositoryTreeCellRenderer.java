// Stand-in for the host application: renders repository tree nodes; gives repository icons by name.
package com.solrevex.repository.gui;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class RepositoryTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	/** The icon "icons/small/<icon name>" from the class path, else the look and feel's folder icon. */
	public static Icon getRepositoryIcon(String iconName) {
		URL url = iconName == null ? null : RepositoryTreeCellRenderer.class.getClassLoader().getResource("icons/small/" + iconName);
		return url != null ? new ImageIcon(url) : UIManager.getIcon("Tree.closedIcon");
	}
}
