// Stand-in for the host application: stores an object in a repository: the user picks a folder and a name.
package com.solrevex.gui.actions;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryLocationChooser;

import java.awt.event.ActionEvent;

public class StoreInRepositoryAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private final transient IOObject object;

	public StoreInRepositoryAction(IOObject object) {
		super(true, "store_in_repository");
		this.object = object;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		String folder = RepositoryLocationChooser.selectLocation(null, null, ApplicationFrame.getApplicationFrame(), false, true, false, true,
				true, entry -> true, "store_in_repository");
		if (folder == null) {
			return;
		}
		String name = SwingTools.showInputDialog("store_in_repository.name", "");
		if (name == null || name.isBlank()) {
			return;
		}
		try {
			RepositoryManager.getInstance(null).store(object,
					new RepositoryLocationBuilder().buildFromParentLocation(new RepositoryLocationBuilder().buildFromAbsoluteLocation(folder), name.trim()));
		} catch (RepositoryException | MalformedRepositoryLocationException ex) {
			SwingTools.showSimpleErrorMessage("store_in_repository", ex);
		}
	}
}
