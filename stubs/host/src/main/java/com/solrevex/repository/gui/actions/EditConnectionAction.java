// Stand-in for the host application: opens a stored connection in its editor (the GUI provider registered for its
// type) and, if it is editable and the user saves, stores the edited connection in its place.
package com.solrevex.repository.gui.actions;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.RepositoryException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class EditConnectionAction {

	private EditConnectionAction() {
	}

	public static void editConnection(ConnectionEntry entry, boolean editable) {
		try {
			ConnectionInformation connection = ((ConnectionInformationContainerIOObject) entry.retrieveData(null)).getConnectionInformation();
			JDialog dialog = new JDialog((Frame) null, entry.getName(), true);
			AbstractConnectionGUI gui = ConnectionGUIRegistry.INSTANCE.getGUIProvider(connection.getConfiguration().getType())
					.edit(dialog, connection, entry.getLocation(), editable);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			if (editable) {
				JButton save = new JButton("Save");
				save.addActionListener(e -> {
					try {
						entry.getLocation().getRepository().storeConnection(entry.getLocation().getPath(),
								gui.getConnectionModel().asConnectionInformation());
						dialog.dispose();
					} catch (RepositoryException ex) {
						JOptionPane.showMessageDialog(dialog, ex.getMessage(), entry.getName(), JOptionPane.ERROR_MESSAGE);
					}
				});
				buttons.add(save);
			}
			JButton close = new JButton(editable ? "Cancel" : "Close");
			close.addActionListener(e -> dialog.dispose());
			buttons.add(close);
			dialog.getContentPane().add(gui, BorderLayout.CENTER);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		} catch (RepositoryException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), entry.getName(), JOptionPane.ERROR_MESSAGE);
		}
	}
}
