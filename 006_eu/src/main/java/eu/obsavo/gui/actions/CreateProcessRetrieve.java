/*
 * Builds a new process from the current tree selection: a nest operator set to the selected
 * connection, holding a retrieve operator that is set to the selected table when one is known. The
 * selection is resolved in the order connection, then table object, then attribute, and within
 * each kind the lead selected node wins over the first entry of the selected list. The new process
 * replaces the current one only if the main frame agrees to close it; otherwise the view switches
 * to the hadoop_data perspective.
 */
package eu.obsavo.gui.actions;

import com.solrevex.gui.MainFrame;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;

import eu.obsavo.ConnectionMode;
import eu.obsavo.ObsavoNest;
import eu.obsavo.gui.HiveAttributeNode;
import eu.obsavo.gui.HiveConnectionNode;
import eu.obsavo.gui.HiveObjectNode;
import eu.obsavo.gui.HiveTreeNode;
import eu.obsavo.gui.HiveTreePanel;
import eu.obsavo.io.HiveRetrieve;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Create a process with two operators and fill parameters automatically if possible.
 *
 */
public class CreateProcessRetrieve extends HiveManagamentAction {

	private static final long serialVersionUID = 7064122652533728460L;

	/**
	 * Creates a new object with the given hiveTreePanel.
	 * 
	 * @param hiveTreePanel
	 */
	public CreateProcessRetrieve(HiveTreePanel hiveTreePanel) {
		super(hiveTreePanel, "hive.create_process.retrieve");
	}

	/**
	 * Fired when the property to create a process is pressed.
	 */
	@Override
	public void loggedActionPerformed(ActionEvent e) {
		// Show the design perspective and close the current process if allowed
		MainFrame mainFrame = hiveTreePanel.getMainFrame();
		mainFrame.getPerspectiveController().showPerspective("design");
		// close(true) returning false keeps the current process open, handled by the else branch
		// at the end.
		if (mainFrame.close(true)) {
			List<HiveConnectionNode> selectedConnections = new ArrayList<HiveConnectionNode>();
			List<HiveObjectNode> selectedObjects = new ArrayList<HiveObjectNode>();
			List<HiveAttributeNode> selectedAttributes = new ArrayList<HiveAttributeNode>();

			HiveTreeNode leadSelectedNode = hiveTreePanel.getLeadSelectedNode();
			// Fills the three lists with the selected nodes of each kind; the first argument is
			// passed as null.
			hiveTreePanel.getSelectedNodes(null, selectedConnections, selectedObjects, selectedAttributes);
			HiveConnectionNode leadSelectedConnection = (leadSelectedNode instanceof HiveConnectionNode) ? (HiveConnectionNode) leadSelectedNode
					: null;
			HiveObjectNode leadSelectedObject = (leadSelectedNode instanceof HiveObjectNode) ? (HiveObjectNode) leadSelectedNode
					: null;
			HiveAttributeNode leadSelectedAttribute = (leadSelectedNode instanceof HiveAttributeNode) ? (HiveAttributeNode) leadSelectedNode
					: null;

			String connection = null;
			String object = null;
			// The assignment inside the condition replaces a null lead with the first selected
			// connection; e.g. when the lead is an attribute but a connection is also selected,
			// this branch wins and object stays null.
			if (leadSelectedConnection != null
					|| (selectedConnections.size() > 0 && (leadSelectedConnection = selectedConnections.get(0)) != null)) {
				connection = leadSelectedConnection.getConnectionEntryString();
				object = null;
			} else if (leadSelectedObject != null
					|| (selectedObjects.size() > 0 && (leadSelectedObject = selectedObjects.get(0)) != null)) {
				connection = leadSelectedObject.getParent().getConnectionEntryString();
				object = leadSelectedObject.getName();
			} else if (leadSelectedAttribute != null
					|| (selectedAttributes.size() > 0 && (leadSelectedAttribute = selectedAttributes.get(0)) != null)) {
				// An attribute's parent is its table object and that object's parent is the
				// connection, so both values come from walking up two levels.
				connection = leadSelectedAttribute.getParent().getParent().getConnectionEntryString();
				object = leadSelectedAttribute.getParent().getName();
			}

			// Create process only if a connection could be determined from the selection
			if (connection != null) {
				com.solrevex.Process process = new com.solrevex.Process();

				ObsavoNest nest = null;
				HiveRetrieve retrieve = null;
				try {
					nest = (ObsavoNest) OperatorService.createOperator(ObsavoNest.class);
					// Test if connection name begins with //, that is it comes from repository
					// or not (predefined connection (in Management only predefined or repository is supported))
					if (connection.startsWith("//")) {
						// Repository mode takes the path in connection_entry, predefined mode
						// takes the name in connection; each mode sets only its own parameter.
						nest.setParameter("define_connection", ConnectionMode.REPOSITORY.getName());
						nest.setParameter("connection_entry", connection);
					} else {
						nest.setParameter("define_connection", ConnectionMode.PREDEFINED.getName());
						nest.setParameter("connection", connection);
					}
					retrieve = (HiveRetrieve) OperatorService.createOperator(HiveRetrieve.class);
				} catch (OperatorCreationException e1) {
					LogService.getRoot().fine("Cannot create new process with ObsavoNest and Retrieve: " + e1.toString());
					// Leaves without a new process, although the previous one was already closed
					// above.
					return;
				}
				// The retrieve goes into the nest's first subprocess, and the nest is added at
				// index 0 of the root's first subprocess.
				nest.getSubprocess(0).addOperator(retrieve);
				process.getRootOperator().getSubprocess(0).addOperator(nest, 0);
				// Without a table the retrieve keeps its default name and table parameter.
				if (object != null) {
					retrieve.rename("Retrieve " + object);
					retrieve.setParameter("table", object);
				}
				// Wires retrieve output 0 to the nest's inner sink 0, then nest output 1 to the
				// root's inner sink 0.
				retrieve.getOutputPorts().getPortByIndex(0)
						.connectTo(retrieve.getExecutionUnit().getInnerSinks().getPortByIndex(0));
				nest.getOutputPorts().getPortByIndex(1)
						.connectTo(nest.getExecutionUnit().getInnerSinks().getPortByIndex(0));

				mainFrame.setProcess(process, true, true);
			}
		} else {
			mainFrame.getPerspectiveController().showPerspective("hadoop_data");
		}
	}
}
