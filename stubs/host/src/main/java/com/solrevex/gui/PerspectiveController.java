// Stand-in for the host application: switches the main window's docking desktop between perspectives: the layout
// of the perspective left is kept in its workspace, the workspace of the one shown is applied.
package com.solrevex.gui;

import com.solrevex.tools.LogService;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.ws.WSDockKey;
import com.vlsolutions.swing.docking.ws.WorkspaceException;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class PerspectiveController {

	private final DockingDesktop desktop;
	private final PerspectiveModel model = new PerspectiveModel();
	private final Set<String> removedKeys = new HashSet<>();

	public PerspectiveController(DockingDesktop desktop) {
		this.desktop = desktop;
	}

	public PerspectiveModel getModel() {
		return model;
	}

	public void showPerspective(String name) {
		Perspective target = model.getPerspective(name);
		if (target == null) {
			LogService.getRoot().warning("No perspective " + name);
			return;
		}
		Perspective current = model.getSelectedPerspective();
		if (current == target) {
			return;
		}
		try {
			if (current != null) {
				current.getWorkspace().loadFrom(desktop.getContext());
			}
			target.getWorkspace().apply(desktop.getContext());
			closeRemoved();
		} catch (WorkspaceException | RuntimeException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot switch to perspective " + name, e);
		}
		model.setSelectedPerspective(target);
	}

	/**
	 * Shows the dockable as a tab beside the parent, in the shown perspective (on its own if the parent isn't
	 * shown) and in the layouts of the other perspectives that have the parent.
	 */
	public void showTabInAllPerspectives(Dockable dockable, Dockable parent) {
		removedKeys.remove(dockable.getDockKey().getKey());
		if (desktop.getContext().getDockableByKey(dockable.getDockKey().getKey()) == null) {
			desktop.registerDockable(dockable);
		}
		DockableState state = desktop.getDockableState(dockable);
		if (state == null || state.isClosed()) {
			DockableState parentState = desktop.getDockableState(parent);
			if (parentState != null && parentState.isDocked()) {
				desktop.createTab(parent, dockable, Integer.MAX_VALUE, true);
			} else {
				desktop.addDockable(dockable);
			}
		}
		WSDockKey parentKey = new WSDockKey(parent.getDockKey().getKey());
		WSDockKey key = new WSDockKey(dockable.getDockKey().getKey());
		for (Perspective perspective : model.getAllPerspectives()) {
			if (perspective != model.getSelectedPerspective()) {
				try {
					perspective.getWorkspace().getDesktop(0).createTab(parentKey, key, Integer.MAX_VALUE);
				} catch (RuntimeException e) {
					LogService.getRoot().fine("No " + parentKey.getKey() + " in perspective " + perspective.getName() + " to show " + key.getKey() + " beside");
				}
			}
		}
	}

	/**
	 * Closes the dockable; no perspective shows it any more (it stays registered, as layouts kept by other
	 * perspectives may still name it: there it is closed again when they are shown).
	 */
	public void removeFromAllPerspectives(Dockable dockable) {
		removedKeys.add(dockable.getDockKey().getKey());
		DockableState state = desktop.getDockableState(dockable);
		if (state != null && !state.isClosed()) {
			desktop.close(dockable);
		}
	}

	private void closeRemoved() {
		for (String key : removedKeys) {
			Dockable dockable = desktop.getContext().getDockableByKey(key);
			DockableState state = dockable == null ? null : desktop.getDockableState(dockable);
			if (state != null && !state.isClosed()) {
				desktop.close(dockable);
			}
		}
	}
}
