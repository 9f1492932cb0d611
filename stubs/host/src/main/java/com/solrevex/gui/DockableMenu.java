// Stand-in for the host application: the menu of the main window's panels (registered dockables) not shown at
// the moment; choosing one shows it. Panels whose key starts with a hidden prefix are not listed.
package com.solrevex.gui;

import com.solrevex.tools.I18N;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class DockableMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	private static final List<String> HIDDEN_PREFIXES = new CopyOnWriteArrayList<>();

	public DockableMenu(DockingDesktop desktop) {
		super(I18N.getMessage(I18N.getGUIBundle(), "gui.menu.dockables.label"));
		addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				removeAll();
				for (DockableState state : desktop.getContext().getDockables()) {
					String key = state.getDockable().getDockKey().getKey();
					if (state.isClosed() && HIDDEN_PREFIXES.stream().noneMatch(key::startsWith)) {
						JMenuItem item = add(state.getDockable().getDockKey().getName());
						item.addActionListener(a -> desktop.addDockable(state.getDockable()));
					}
				}
				setEnabled(true);
			}

			@Override
			public void menuDeselected(MenuEvent e) {}

			@Override
			public void menuCanceled(MenuEvent e) {}
		});
	}

	public static void registerHideInDockableMenuPrefix(String prefix) {
		HIDDEN_PREFIXES.add(prefix);
	}
}
