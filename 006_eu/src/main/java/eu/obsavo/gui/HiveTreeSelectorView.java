/*
 * Wraps a HiveTreePanel in a dockable panel so the Hive object tree can sit in the main frame's
 * docking layout under the key hadoop_data_objects. The constructor configures this instance's
 * dock key, builds the tree panel from the main frame and result display, and registers the panel
 * as selection listener on the tree. Selection events reach valueChanged, which takes no action on
 * them.
 */
package eu.obsavo.gui;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceDockKey;
import com.vlsolutions.swing.docking.DockGroup;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class HiveTreeSelectorView extends JPanel implements TreeSelectionListener, Dockable {

	private static final long serialVersionUID = 193117418633436010L;

	private final HiveTreePanel hiveObjectTree;
	
	public static final DockGroup DOCK_GROUP_HADOOP_DATA = new DockGroup("hadoop_data");

	public static final String HADOOP_DATA_OBJECTS_DOCK_KEY = "hadoop_data_objects";

	private final transient DockKey DOCK_KEY = new ResourceDockKey(HADOOP_DATA_OBJECTS_DOCK_KEY);


	public HiveTreeSelectorView(MainFrame mainFr, HiveResultDisplay hiveResD) {
		super(new BorderLayout());
		
		// The key joins the shared hadoop_data group and can be neither closed nor auto-hidden.
		DOCK_KEY.setDockGroup(DOCK_GROUP_HADOOP_DATA);
		DOCK_KEY.setCloseEnabled(false);
		DOCK_KEY.setAutoHideEnabled(false);
		
		setBorder(null);
		
		this.hiveObjectTree = HiveTreePanel.createHiveTreePanel(mainFr, hiveResD);
		
		hiveObjectTree.getTree().addTreeSelectionListener(this);

		add(hiveObjectTree, BorderLayout.CENTER);
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public DockKey getDockKey() {
		return DOCK_KEY;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
	}
	
}
