package eu.obsavo.connections;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SimpleFileFilter;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.editor.view.QuickTestPanel;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.tools.LogCollectionTools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.Key;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DefaultCaret;

/**
 * Shows the connection log ({@link ConnectionLogService}): connection tests, imports. With log
 * collection, a button saves the logs of the last test with this log in a zip file; it is enabled
 * once a test has ended.
 */
public class ConnectionLoggingViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));

	private CollectLogsAction collectLogsAction;

	/**
	 * @param dialog the connection dialog whose tests are logged (its stop action is offered), or null
	 * @param logCollection whether the logs of the dialog's last test can be collected
	 */
	public ConnectionLoggingViewer(ObsavoConnectionDialog dialog, boolean logCollection) {
		super(new BorderLayout());
		JTextPane logPane = new JTextPane();
		logPane.setEditable(false);
		((DefaultCaret) logPane.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		ConnectionLogService.addHandler(new StyledDocumentLogHandler(logPane.getStyledDocument()));
		add(new ExtendedJScrollPane(logPane), BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.NORTH);
		if (dialog != null) {
			setStopAction(dialog.getActionHandler().STOP_TEST_ACTION);
			if (logCollection) {
				collectLogsAction = new CollectLogsAction(dialog.getActionHandler(), logPane, null);
				collectLogsAction.setEnabled(false);
				buttonPanel.add(new JButton(collectLogsAction));
			}
		}
	}

	/** Enables collecting the logs (after a test has ended). */
	public void enableLogCollection() {
		if (collectLogsAction != null) {
			collectLogsAction.setEnabled(true);
		}
	}

	/** Offers a button stopping what is logged. */
	public void setStopAction(Action stopAction) {
		buttonPanel.add(new JButton(stopAction), 0);
		buttonPanel.revalidate();
	}

	/**
	 * Saves the logs of the last connection test in a zip file chosen by the user: the log text
	 * shown, the connection (sensitive values masked), the Hive settings, the test's log files and
	 * the logs of its cluster applications.
	 */
	public static class CollectLogsAction extends ResourceAction {

		private static final long serialVersionUID = 1L;

		private final ObsavoConnectionActionHandlerInterface actionHandler;
		private final JTextPane logPane;
		private final QuickTestPanel parent;

		/**
		 * @param parent the panel the file chooser opens over, or null
		 */
		public CollectLogsAction(ObsavoConnectionActionHandlerInterface actionHandler, JTextPane logPane,
				QuickTestPanel parent) {
			super(true, "manage_obsavo_connections.collect_logs");
			this.actionHandler = actionHandler;
			this.logPane = logPane;
			this.parent = parent;
		}

		@Override
		public void loggedActionPerformed(ActionEvent e) {
			final ObsavoTestContext context = actionHandler.getLastTestContext();
			if (context == null) {
				SwingTools.showVerySimpleErrorMessage("manage_obsavo_connections.no_test_logs");
				return;
			}
			JFileChooser chooser = SwingTools.createFileChooser("collect_logs", null, false,
					new FileFilter[] { new SimpleFileFilter("Zip files (.zip)", new String[] { ".zip" }, 0) });
			chooser.setSelectedFile(new File("logs-" + context.getConnection().getName().replaceAll("\\W+", "_") + ".zip"));
			if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			final File file = chooser.getSelectedFile();
			final String logText = logPane.getText();
			new ProgressThread("collect_logs") {

				@Override
				public void run() {
					Key key = null;
					try {
						key = ObsavoTools.getUserKey();
					} catch (Exception ex) {
						LogService.getRoot().warning("Could not get cipher key: " + ex.getMessage());
					}
					try {
						LogCollectionTools.collectLogs(file, context.getHiveHandler().getPropertyListCache(), logText,
								context.getConnection().getAsString(key), context);
						ConnectionLogService.getConnectionLog().log("Logs saved to " + file.getAbsolutePath());
					} catch (Exception ex) {
						LogService.getRoot().log(Level.WARNING, "Could not collect the logs", ex);
						SwingTools.showSimpleErrorMessage("manage_obsavo_connections.collect_logs_failed", ex);
					}
				}
			}.start();
		}
	}
}
