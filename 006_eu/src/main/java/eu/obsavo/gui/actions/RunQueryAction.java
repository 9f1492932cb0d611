package eu.obsavo.gui.actions;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.LogService;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.HiveProgressListener;
import eu.obsavo.gui.HiveResultDisplay;
import eu.obsavo.gui.HiveTreePanel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextField;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Runs the query of a query tab: the statement around the caret, or all statements of the editor
 * (separated by ';') one after the other. The result of a last statement that is a query (SELECT
 * or WITH) is shown in the tab, sampled to the editor's row limit (zero: all rows).
 */
public class RunQueryAction extends HiveManagamentAction {

	private static final long serialVersionUID = 1L;

	private final HadoopContext hadoopContext;
	private final int queryId;
	private final RSyntaxTextArea queryArea;
	private final JTextField limitField;
	private final String query;
	private final boolean allStatements;
	private final HiveProgressListener progressListener;

	/**
	 * @param query the query to run instead of the editor's text, or null
	 * @param allStatements whether all statements of the editor run, or only the one around the caret
	 * @param progressListener told which statement runs (with all statements), or null
	 */
	public RunQueryAction(HiveTreePanel hiveTreePanel, HadoopContext hadoopContext, int queryId,
			RSyntaxTextArea queryArea, JTextField limitField, String query, boolean allStatements,
			HiveProgressListener progressListener) {
		super(hiveTreePanel, allStatements ? "hive.run_all_statements" : "hive.run_query");
		this.hadoopContext = hadoopContext;
		this.queryId = queryId;
		this.queryArea = queryArea;
		this.limitField = limitField;
		this.query = query;
		this.allStatements = allStatements;
		this.progressListener = progressListener;
	}

	/**
	 * The non-empty statements of a script, trimmed, in order.
	 */
	static List<String> splitStatements(String script) {
		List<String> statements = new ArrayList<>();
		for (String statement : script.split(";")) {
			if (!statement.trim().isEmpty()) {
				statements.add(statement.trim());
			}
		}
		return statements;
	}

	/**
	 * Whether the statement returns rows to show.
	 */
	static boolean isQuery(String statement) {
		String start = statement.trim().toUpperCase();
		return start.startsWith("SELECT") || start.startsWith("WITH");
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		final int limit;
		try {
			limit = Integer.parseInt(limitField.getText().trim());
		} catch (NumberFormatException ex) {
			SwingTools.showVerySimpleErrorMessage("hive.invalid_sample_limit", limitField.getText());
			return;
		}
		final String fullText = query != null ? query : queryArea.getText();
		final List<String> statements;
		if (allStatements) {
			statements = splitStatements(fullText);
		} else {
			// The statement around the caret, as the check button selects it.
			int[] pos = query != null ? new int[] { 0, fullText.length() }
					: HiveHandler.getExpressionAutoSelectPos(fullText, queryArea.getCaretPosition());
			statements = splitStatements(fullText.substring(pos[0], pos[1]));
		}
		if (statements.isEmpty()) {
			return;
		}
		final HiveResultDisplay display = hiveTreePanel.getHiveResultDisplay();
		final String connection = hadoopContext.getConnectionEntry().getName();
		display.showQuerying(connection, queryId, fullText, String.join(";\n", statements));

		new HiveOperation<HadoopExampleSet, Void>(hadoopContext, queryId, "run_query") {

			@Override
			protected HadoopExampleSet doWork() throws Exception {
				setCurrentSubtask("run_query", connection);
				int last = statements.size() - 1;
				String lastStatement = statements.get(last);
				if (!isQuery(lastStatement)) {
					getHiveHandler().runScriptsKillable(progressListener, null, null, this, statements);
					return null;
				}
				if (last > 0) {
					getHiveHandler().runScriptsKillable(progressListener, null, null, this, statements.subList(0, last));
				}
				if (progressListener != null) {
					progressListener.fireCurrentStatementChanged(last);
				}
				return HadoopExampleSet.runQuery(this, getHiveHandler(), lastStatement, limit, false, null, null);
			}

			@Override
			protected void workDone() {
				if (isCancelled()) {
					return;
				}
				try {
					HadoopExampleSet result = get();
					if (result != null) {
						display.showQueryResult(connection, queryId, result);
					} else {
						display.showInfo(connection, queryId, "hive.query_done");
					}
				} catch (InterruptedException | ExecutionException ex) {
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					// An operator error wraps the driver's message, which names the failing position.
					String errorText = cause.getCause() != null ? cause.getCause().getMessage() : cause.getMessage();
					setError("run_query", connection);
					LogService.getRoot().fine("Error executing query: " + errorText);
					display.showError(connection, queryId, errorText, "hive.query_error");
				}
			}
		}.execute();
	}
}
