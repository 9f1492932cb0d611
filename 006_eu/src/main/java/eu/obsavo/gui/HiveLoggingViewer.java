package eu.obsavo.gui;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceDockKey;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import eu.obsavo.connections.StyledDocumentLogHandler;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.DefaultCaret;

/**
 * Dockable log of the Hadoop Data view: shows what is logged through {@link HiveLogService}
 * (the operations on the Hive tree and the queries).
 */
public class HiveLoggingViewer extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;

	public static final String HADOOP_DATA_LOG_DOCK_KEY = "hadoop_data_log";

	private final transient DockKey DOCK_KEY = new ResourceDockKey(HADOOP_DATA_LOG_DOCK_KEY);

	public HiveLoggingViewer() {
		super(new BorderLayout());
		DOCK_KEY.setDockGroup(HiveTreeSelectorView.DOCK_GROUP_HADOOP_DATA);
		JTextPane logPane = new JTextPane();
		logPane.setEditable(false);
		// The view follows new lines.
		((DefaultCaret) logPane.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		// The Hive log has no parent handlers, so this handler is where its records show up.
		HiveLogService.getLogger().addHandler(new StyledDocumentLogHandler(logPane.getStyledDocument()));
		add(new ExtendedJScrollPane(logPane), BorderLayout.CENTER);
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public DockKey getDockKey() {
		return DOCK_KEY;
	}
}
