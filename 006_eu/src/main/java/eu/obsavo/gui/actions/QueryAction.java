package eu.obsavo.gui.actions;

import com.solrevex.gui.tools.SwingTools;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.gui.HiveConnectionNode;
import eu.obsavo.gui.HiveTreePanel;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens a new query tab in the Hadoop Data view. Without a context (the toolbar button) the query
 * runs on the connection selected in the tree.
 */
public class QueryAction extends HiveManagamentAction {

	private static final long serialVersionUID = 1L;

	/** Every query tab gets its own id; running queries are cancelled by it. */
	private static final AtomicInteger NEXT_QUERY_ID = new AtomicInteger();

	private final HadoopContext hadoopContext;

	private final String text;

	/**
	 * @param hadoopContext the connection of the query, or null for the selected connection
	 * @param text the initial text of the query editor, or null
	 */
	public QueryAction(HiveTreePanel hiveTreePanel, HadoopContext hadoopContext, String text) {
		super(hiveTreePanel, "hive.query");
		this.hadoopContext = hadoopContext;
		this.text = text;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		HadoopContext context = hadoopContext;
		if (context == null) {
			HiveConnectionNode connection = hiveTreePanel.getLeadSelectedConnection();
			if (connection == null || !connection.isConnected()) {
				SwingTools.showVerySimpleErrorMessage("hive.query_no_connection");
				return;
			}
			context = connection.getHadoopContext();
		}
		hiveTreePanel.getHiveResultDisplay().addQueryTab(NEXT_QUERY_ID.incrementAndGet(), context, text);
	}
}
