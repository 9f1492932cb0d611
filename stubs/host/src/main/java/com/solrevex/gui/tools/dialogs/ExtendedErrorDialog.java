// Stand-in for the host application: an error dialog ("gui.dialog.error.<key>.title/.message") with an optional
// detail text and a close button.
package com.solrevex.gui.tools.dialogs;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTextArea;

public abstract class ExtendedErrorDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	public ExtendedErrorDialog(Window owner, String key, String details, Object... arguments) {
		super(owner, "error." + key, ModalityType.APPLICATION_MODAL, arguments);
		ExtendedJScrollPane detailPane = null;
		if (details != null) {
			JTextArea area = new JTextArea(details);
			area.setEditable(false);
			detailPane = new ExtendedJScrollPane(area);
			detailPane.setPreferredSize(new Dimension(480, 200));
		}
		JButton closeButton = new JButton(new ResourceAction("close") {

			private static final long serialVersionUID = 1L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				close();
			}
		});
		layoutDefault(detailPane, makeButtonPanel(closeButton), 0);
	}

	protected void close() {
		dispose();
	}
}
