// Stand-in for the host application: a dock key named by "gui.dockkey.<key>.name" (else the key).
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;
import com.vlsolutions.swing.docking.DockKey;

public class ResourceDockKey extends DockKey {

	public ResourceDockKey(String resourceKey) {
		super(resourceKey);
		String name = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.dockkey." + resourceKey + ".name");
		setName(name != null ? name : resourceKey);
		String tip = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.dockkey." + resourceKey + ".tip");
		if (tip != null) {
			setTooltip(tip);
		}
	}
}
