/*
 * Shows Hive query results and object details in docked Swing views: the outer panel renders HTML
 * details of a selected object, while each inner tab belongs to one Hive object or one numbered
 * query on a connection. A tab moves through states by swapping its north label and centre
 * component: waiting with a cancel button, table result, view definition, editable query window,
 * info or error. The outer map from full name to tab is filled by addResultTab and addQueryTab,
 * read by the show methods that take a connection and query id, and emptied when the docking
 * desktop reports a tab closed. Every content swap goes through setLabelAndComponent, which moves
 * the work onto the event dispatch thread. A query tab caches its query window and its last
 * result, so the return buttons switch between them without rebuilding either.
 */
package eu.obsavo.gui;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.properties.ExpressionPropertyDialog;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.ResourceLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.ResultObject;
import com.solrevex.parameter.TextType;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.expression.ExpressionParser;
import com.solrevex.tools.expression.ExpressionParserBuilder;
import com.solrevex.tools.expression.FunctionDescription;
import com.solrevex.tools.expression.FunctionInput;
import com.solrevex.tools.expression.internal.ConstantResolver;
import com.solrevex.tools.expression.internal.function.eval.Evaluation;
import com.solrevex.tools.expression.internal.function.eval.TypeConstants;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.event.DockableStateChangeEvent;
import com.vlsolutions.swing.docking.event.DockableStateChangeListener;
import com.vlsolutions.swing.docking.event.DockingActionCloseEvent;
import com.vlsolutions.swing.docking.event.DockingActionDockableEvent;
import com.vlsolutions.swing.docking.event.DockingActionEvent;
import com.vlsolutions.swing.docking.event.DockingActionListener;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.HiveProgressListener;
import eu.obsavo.datahandler.hive.HiveTools;
import eu.obsavo.gui.actions.ExploreNObjectAction;
import eu.obsavo.gui.actions.ExploreObjectAction;
import eu.obsavo.gui.actions.HiveOperationQueue;
import eu.obsavo.gui.actions.RunQueryAction;
import eu.obsavo.manipulation.HiveFunctionRegistry;
import eu.obsavo.manipulation.ParameterTypeHiveExpression;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * Shows results from database queries with option for further examination.
 */
public class HiveResultDisplay extends JPanel implements Dockable {

	private static final long serialVersionUID = -4468791198861064553L;

	/**
	 * Tab icons are looked up once, when the class loads, and setLabelAndComponentNow assigns one
	 * of them to a tab's dock key to show its current state.
	 */
	public static final Icon TAB_ICON_TABLE = HiveTreeNodeRenderer.getIcon(HiveTreeNodeRenderer.getIconKey("tab.table"));
	public static final Icon TAB_ICON_VIEW = HiveTreeNodeRenderer.getIcon(HiveTreeNodeRenderer.getIconKey("tab.view"));
	public static final Icon TAB_ICON_QUERY = HiveTreeNodeRenderer.getIcon(HiveTreeNodeRenderer.getIconKey("tab.query"));
	public static final Icon TAB_ICON_HIVE = HiveTreeNodeRenderer.getIcon(HiveTreeNodeRenderer.getIconKey("tab.hive"));
	public static final Icon TAB_ICON_WAIT = HiveTreeNodeRenderer.getIcon(HiveTreeNodeRenderer.getIconKey("tab.wait"));
	public static final Icon TAB_ICON_INFO = HiveTreeNodeRenderer.getIcon(HiveTreeNodeRenderer.getIconKey("tab.info"));
	public static final Icon TAB_ICON_ERROR = HiveTreeNodeRenderer.getIcon(HiveTreeNodeRenderer.getIconKey("tab.error"));

	/**
	 * Shows single result within its own Dockable tab.
	 *
	 */
	public class HiveResultTab extends JPanel implements Dockable {

		private static final long serialVersionUID = 1L;

		/**
		 * Prefix of every dock key built by addResultTab and addQueryTab, which append
		 * "hive_dynamic_" and a running number.
		 */
		public static final String HIVE_DOCKKEY_PREFIX = "hive_result_";

		/**
		 * Current north label, or null; kept so the next content swap can remove it.
		 */
		private Component label;
		/**
		 * Current centre component, or null; removed and replaced by the next content swap.
		 */
		private Component component;
		private final transient DockKey dockKey;
		private final String id;
		private final transient HadoopContext hadoopContext;
		/**
		 * Connection entry name taken from the context in the constructor; used with queryId to
		 * build the map key and the title of a query tab.
		 */
		private final String connection;
		/**
		 * Query number for query tabs; result tabs are built with -1. Passed to cancelQuery and to
		 * both RunQueryAction instances.
		 */
		private int queryId;
		private transient HiveObjectNode hiveObjectNode;
		/**
		 * Sample size shown in the title when it is above -1; setSampleSize renames the tab when
		 * it changes.
		 */
		private int sampleSize;

		/**
		 * Full text of the last query passed to showCreatingDisplay; when not empty, it fills the
		 * editor the first time the query window is built.
		 */
		private String lastQuery = "";
		/**
		 * Query text that showQueryError maps error line and column onto; set by
		 * showCreatingDisplay and updated to the running statement by the progress listener.
		 */
		private String lastQueryExpr = "";
		/**
		 * Read-only pane built by showCreatingDisplay; the statement progress listener rewrites
		 * it, so that listener needs showCreatingDisplay to have run first.
		 */
		private JTextPane currentQueryArea = null;
		/**
		 * Cached result panel from showQueryResult; a null argument re-shows it instead of
		 * building a new one.
		 */
		private Component lastHesResult = null;
		/**
		 * Cached query window, built once by showQueryWindow and wrapped once by showQueryResult
		 * with a return-to-result button.
		 */
		private Component lastQueryWindow = null;

		public HiveResultTab(String id, HadoopContext hadoopContext, HiveObjectNode hiveObjectNode, int sampleSize, int queryId) {
			setLayout(new BorderLayout());
			this.id = id;
			this.hadoopContext = hadoopContext;
			this.connection = hadoopContext.getConnectionEntry().getName();
			this.hiveObjectNode = hiveObjectNode;
			this.sampleSize = sampleSize;
			this.queryId = queryId;

			// The dock key is created with the title computed from the fields set above, so those
			// assignments have to come first.
			this.dockKey = new DockKey(id, getTitle());
			dockKey.setDockGroup(HiveTreeSelectorView.DOCK_GROUP_HADOOP_DATA);
			dockKey.setFloatEnabled(true);
		}

		/**
		 * Shows a waiting panel with a cancel button; a non-null query text or expression is
		 * stored for later use, and a null one keeps the earlier value.
		 */
		public void showCreatingDisplay(String runningQueryFull, String runnningQueryExpression) {
			if (runningQueryFull != null) {
				this.lastQuery = runningQueryFull;
			}
			if (runnningQueryExpression != null) {
				this.lastQueryExpr = runnningQueryExpression;
			}
			JLabel newLabel = new ResourceLabel("resulttab.creating_display");
			newLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			JPanel creatingDisplayPanel = new JPanel(new BorderLayout());
			JPanel creatingDisplayTopPanel = new JPanel(new BorderLayout());
			creatingDisplayTopPanel.setBorder(new EmptyBorder(5, 15, 15, 15));
			JButton cancelQueryButton = new JButton(new ResourceAction(true, "hive.stop_query") {
				private static final long serialVersionUID = 7737313953321496466L;

				@Override
				public void loggedActionPerformed(ActionEvent e) {
					// Cancels through the shared queue by this tab's queryId, so result tabs,
					// built with -1, pass -1.
					HiveOperationQueue.getInstance().cancelQuery(queryId);

				}
			});
			cancelQueryButton.setMargin(new Insets(10, 10, 10, 10));
			creatingDisplayTopPanel.add(cancelQueryButton, BorderLayout.WEST);
			creatingDisplayPanel.add(creatingDisplayTopPanel, BorderLayout.NORTH);
			// Replaces the pane on every call; the progress listener always writes into the newest
			// pane.
			currentQueryArea = new JTextPane();
			currentQueryArea.setEditable(false);
			currentQueryArea.setBackground(creatingDisplayPanel.getBackground());
			// The scroll pane is added only when an expression is given, so the call from
			// addResultTab, which passes nulls, shows just the label and the button.
			if (runnningQueryExpression != null) {
				currentQueryArea.setText("Running query:\n\n" + runnningQueryExpression);
				JScrollPane queryTextA = new ExtendedJScrollPane(currentQueryArea);
				creatingDisplayPanel.add(queryTextA, BorderLayout.CENTER);
			}
			setLabelAndComponent(newLabel, creatingDisplayPanel, TAB_ICON_WAIT);
		}

		/**
		 * Shows a message label and no centre component, with the error icon on the tab.
		 */
		public void showError(String i18nKey, Object... i18nArgs) {
			JLabel newLabel = new ResourceLabel(i18nKey, i18nArgs);
			newLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			setLabelAndComponent(newLabel, null, TAB_ICON_ERROR);
		}

		/**
		 * Sets the label and component that leads to a GUI change. Must be
		 * called on the event dispatch thread.
		 * 
		 * @param newLabel
		 *            the label
		 * @param newComponent
		 *            the component
		 * @param icon
		 *            the icon
		 */
		private void setLabelAndComponentNow(JLabel newLabel, Component newComponent, Icon icon) {
			// Each slot is emptied first and then refilled only when the new value is not null, so
			// passing nulls, as freeResources does, clears the tab.
			if (label != null) {
				remove(label);
				label = null;
			}
			if (newLabel != null) {
				label = newLabel;
				add(label, BorderLayout.NORTH);
			}
			if (component != null) {
				remove(component);
				component = null;
			}
			if (newComponent != null) {
				component = newComponent;
				add(component, BorderLayout.CENTER);
			}
			// The icon goes on the dock key rather than on the panel, so the state is visible on
			// the tab header; null removes it.
			dockKey.setIcon(icon);
			revalidate();
			repaint();
		}

		/**
		 * Runs the swap at once on the event dispatch thread; from any other thread it is queued
		 * with invokeLater, so swaps requested from one thread keep their order.
		 */
		private void setLabelAndComponent(final JLabel newLabel, final Component newComponent, final Icon icon) {
			if (SwingUtilities.isEventDispatchThread()) {
				setLabelAndComponentNow(newLabel, newComponent, icon);
			} else {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						setLabelAndComponentNow(newLabel, newComponent, icon);
					}

				});
			}
		}

		/**
		 * Shows a visualized result in the Result Tab
		 *
		 * @param resultObject
		 *            the result to show
		 */
		public void showTableResult(ResultObject resultObject) {
			// The table is built with no parent container and is shown without a label.
			Component newComponent = createComponent(resultObject, null);
			setLabelAndComponent(null, newComponent, TAB_ICON_TABLE);
		}

		/**
		 * Creates a visualized component from the given result object.
		 * 
		 * @param resultObject
		 *            the result to show
		 * @param allResultObjects
		 *            the parent of the result object
		 * 
		 * @return the visual component
		 */
		@SuppressWarnings("rawtypes")
		private JPanel createComponent(ResultObject resultObject, IOContainer allResultObjects) {
			// The visualization is titled with the dock key id and the tab's full name, for
			// example "hive_result_hive_dynamic_2: " followed by the map key.
			String usedResultName = getFullName();
			return ResultDisplayTools.createVisualizationComponent(resultObject, allResultObjects, id + ": " + usedResultName);
		}

		/**
		 * Shows details of Hive view in the Result Tab.
		 *
		 * @param hiveObject
		 *            the hive view with metadata
		 */
		public void showViewResult(HiveObjectNode hiveObject) {
			// Shows the original definition text of a view, read only, with two explore buttons
			// below it.
			final JPanel viewResultPanel = new JPanel(new BorderLayout());
			viewResultPanel.setBorder(null);

			JPanel viewQueryPanel = new JPanel();
			viewQueryPanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(15, 15, 15, 15);

			final JTextArea queryArea = new JTextArea();
			queryArea.setRows(20);
			queryArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			queryArea.setBackground(Color.WHITE);
			queryArea.setEditable(false);
			// Text comes from the node's metadata; it is not kept in any field, so each call
			// builds a new panel.
			queryArea.setText(hiveObject.getMetaData().getViewOriginalText());
			final JScrollPane queryA = new ExtendedJScrollPane(queryArea);
			viewQueryPanel.add(queryA, c);
			viewResultPanel.add(viewQueryPanel, BorderLayout.CENTER);

			// Both actions receive the outer display's tree panel, which is null until
			// setHiveTreePanel has been called.
			Action EXPLORE_ACTION = new ExploreObjectAction(hiveTreePanel, hiveObject, true, "hive.explore_result");
			Action EXPLORE_N_ACTION = new ExploreNObjectAction(hiveTreePanel, hiveObject, true);
			JPanel buttonPanel = new JPanel(new GridBagLayout());
			final JButton exploreButton = new JButton(EXPLORE_ACTION);
			final JButton exploreNButton = new JButton(EXPLORE_N_ACTION);
			exploreButton.setMargin(new Insets(0, 0, 0, 0));
			exploreNButton.setMargin(new Insets(0, 0, 0, 0));
			// The same constraints object is reused for the buttons, with columns 0 and 1 and
			// wider insets than the text area.
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.insets = new Insets(20, 20, 20, 20);
			buttonPanel.add(exploreButton, c);
			c.gridx = 1;
			buttonPanel.add(exploreNButton, c);
			viewResultPanel.add(buttonPanel, BorderLayout.SOUTH);

			setLabelAndComponent(null, viewResultPanel, TAB_ICON_VIEW);
		}

		/**
		 * Builds the editable query window the first time it is called and reuses it after that,
		 * so on later calls the text argument is ignored.
		 */
		public void showQueryWindow(final String text) {
			if (lastQueryWindow == null) {
				
				JPanel queryResultMainPanel = new JPanel(new BorderLayout());
				queryResultMainPanel.setBorder(null);
				
				final JTextPane errorTextArea = new JTextPane();
				errorTextArea.setEditable(false);
				errorTextArea.setText("\n");

				JPanel queryResultPanel = new JPanel(new BorderLayout());
				queryResultPanel.setBorder(null);

				JPanel queryAreaPanel = new JPanel();
				queryAreaPanel.setLayout(new GridBagLayout());
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.anchor = GridBagConstraints.NORTHWEST;
				c.weightx = 1;
				c.weighty = 1;
				c.insets = new Insets(15, 15, 15, 15);

				queryAreaPanel.setBorder(null);

				final RSyntaxTextArea queryArea = new RSyntaxTextArea();
				queryArea.setRows(20);
				queryArea.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
				queryArea.setBackground(Color.WHITE);
				queryArea.setEditable(true);
				// A plain-text syntax document is installed before the text is set, so the initial
				// text lands in the new document.
				queryArea.setDocument(new RSyntaxDocument(TextType.PLAIN.getSyntaxIdentifier()));

				queryArea.setText(text);
				queryArea.setAnimateBracketMatching(false);
				queryArea.setAutoIndentEnabled(false);
				queryArea.setAutoscrolls(false);

				// The initial text is chosen in this order: the last running query if there is
				// one, then the argument, then an empty string; the text set a few lines above is
				// overwritten here.
				if (!lastQuery.equals("")) {
					queryArea.setText(lastQuery);
				} else 	if (text != null) {
					queryArea.setText(text);
				} else {
					queryArea.setText("");
				}

				// Puts the caret at the end of the text, which is also the default position for
				// the check and expression actions.
				queryArea.setCaretPosition(queryArea.getText().length());

				JButton checkQueryButton = new JButton(new ResourceAction(true, "hive.check_query") {
					private static final long serialVersionUID = 2646283854275585308L;

					@Override
					public void loggedActionPerformed(ActionEvent e) {
						String query = queryArea.getText();
						// Asks HiveHandler for the start and end of the expression around the
						// caret; the returned pair is used as substring bounds below.
						int[] firstExprPos = HiveHandler.getExpressionAutoSelectPos(query, queryArea.getCaretPosition());
						// The range is selected only when it is smaller than the whole text, for
						// example start 0 and end equal to the length leaves the selection
						// unchanged.
						if ((firstExprPos[0] > 0) || (firstExprPos[1] < query.length())) {
							queryArea.setSelectionStart(firstExprPos[0]);
							queryArea.setSelectionEnd(firstExprPos[1]);
						}
						// Only the chosen expression is parsed, and the parser's message replaces
						// the text of the status pane under the editor.
						query = query.substring(firstExprPos[0], firstExprPos[1]);
						String parseResult = HiveTools.parse(query);
						errorTextArea.setText(parseResult);
						queryArea.requestFocusInWindow();
					}
				});
				// Any insertion or removal resets the status pane to the single line break it
				// started with, so a parse message never stays next to text it no longer
				// describes.
				queryArea.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void removeUpdate(DocumentEvent e) {
						errorTextArea.setText("\n");
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
						errorTextArea.setText("\n");
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});

				RTextScrollPane queryA = new RTextScrollPane(queryArea);
				queryAreaPanel.add(queryA, c);
				queryResultPanel.add(queryAreaPanel, BorderLayout.CENTER);

				JPanel buttonPanel = new JPanel(new GridBagLayout());
				buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				c = new GridBagConstraints();
				c.fill = GridBagConstraints.NONE;
				c.insets = new Insets(10, 5, 15, 5);
				JLabel label = new JLabel("Sample limit:");
				c.anchor = GridBagConstraints.WEST;
				c.gridx = 0;
				c.weightx = 1;
				c.weighty = 1;
				buttonPanel.add(label, c);
				final JTextField limit = new JTextField(6);
				// The limit field starts from the global sample size parameter and is read by both
				// run actions.
				limit.setText(ParameterService.getParameterValue("solrevex.obsavo.sample_size.breakpoint"));
				limit.setHorizontalAlignment(JTextField.TRAILING);
				limit.setToolTipText("Sample size (zero means full sample (it should fit into memory))");

				c.gridx = 1;
				buttonPanel.add(limit, c);

				JButton exprEditorButton = new JButton(new ResourceAction(true, "hive.open_expression_editor") {
					private static final long serialVersionUID = 742712150808762532L;

					@Override
					public void loggedActionPerformed(ActionEvent e) {
						// Selection and caret are captured before the dialog opens, so the
						// insertion below refers to the text as it was when the button was
						// pressed.
						String selectedText = queryArea.getSelectedText();
						int selectionStart = queryArea.getSelectionStart();
						int selectionEnd = queryArea.getSelectionEnd();
						int caretPosition = queryArea.getCaretPosition();

						// The parser is built from every module HiveFunctionRegistry supplies; its
						// input and function lists are then trimmed before they are given to the
						// dialog.
						ExpressionParserBuilder builder = new ExpressionParserBuilder();
						builder = builder.withModules(HiveFunctionRegistry.getAllExpressionParserModules());
						ExpressionParser parser = builder.build();
						List<FunctionInput> inputs = parser.getExpressionContext().getFunctionInputs();
						// Removes the variables of the type-constant resolver from the dialog's
						// inputs, so those constants are not offered as inputs.
						inputs.removeAll(new ConstantResolver(TypeConstants.INSTANCE.getKey(), TypeConstants.INSTANCE.getConstants())
								.getAllVariables());
						List<FunctionDescription> functions = parser.getExpressionContext().getFunctionDescriptions();
						// Removes the description of the evaluation function from the list the
						// dialog offers.
						functions.remove(new Evaluation().getFunctionDescription());

						// A second parser from HiveFunctionRegistry shares the first parser's
						// expression context and is the one the dialog uses.
						final ExpressionParser hiveParser = HiveFunctionRegistry.getParser(null, parser.getExpressionContext(),
								null);
						ExpressionPropertyDialog dialog = new ExpressionPropertyDialog(new ParameterTypeHiveExpression(
								"column expression", "column expression"), null, inputs, functions, hiveParser, selectedText);
						dialog.setVisible(true);
						// Only an accepted dialog changes the editor; cancelling leaves text and
						// caret as they were.
						if (dialog.isOk()) {
							String currentQuery = queryArea.getText();
							if (currentQuery == null) {
								currentQuery = "";
							}
							int newCaretPosition;
							final String expression = dialog.getExpression();
							// A non-empty selection is replaced; otherwise the expression is
							// inserted at the caret. For example, "SELECT  FROM t" with the caret
							// at 7 and expression "x" gives "SELECT x FROM t" with the caret at 8.
							if ((selectedText != null) && (selectedText.length() > 0)) {
								currentQuery = currentQuery.substring(0, selectionStart) + expression
										+ currentQuery.substring(selectionEnd);
								newCaretPosition = selectionStart + expression.length();
							} else {
								currentQuery = currentQuery.substring(0, caretPosition) + expression
										+ currentQuery.substring(caretPosition);
								newCaretPosition = caretPosition + expression.length();
							}
							// Setting the whole text fires the document listeners, which clear the
							// status pane and recheck the semicolon rule for the run-all button.
							queryArea.setText(currentQuery);
							queryArea.setCaretPosition(newCaretPosition);
							queryArea.requestFocusInWindow();
						}
					}
				});
				c.gridx = 2;
				c.anchor = GridBagConstraints.EAST;
				JPanel exprPanel = new JPanel();
				exprPanel.setLayout(new GridLayout(1, 2));
				exprPanel.add(exprEditorButton);
				buttonPanel.add(exprPanel, c);

				c.gridx = 3;
				buttonPanel.add(checkQueryButton, c);

				// Called with the index of the statement that has started; the update is queued on
				// the event dispatch thread because it edits Swing components.
				final HiveProgressListener statementsProgressListener = new HiveProgressListener() {

					@Override
					public void fireCurrentStatementChanged(final int index) {
						SwingUtilities.invokeLater(new Runnable() {
							String prefix = "Running statement:\n\n";
							String separator = ";\n\n";

							@Override
							public void run() {
								// Out-of-range or missing statements are ignored, so a stale index
								// cannot reach the statement lookups below.
								if ((statements == null) || statements.isEmpty() || (index >= statements.size())) {
									return;
								}
								// Rebuilds the running pane from scratch: the prefix, then each
								// statement followed by ";\n\n". For statements [A, B] and index
								// 1, A is plain and B is bold and underlined.
								Document d = currentQueryArea.getDocument();
								currentQueryArea.setText("");
								SimpleAttributeSet attributeSet = new SimpleAttributeSet();
								try {
									d.insertString(0, prefix, attributeSet);
									int pos = prefix.length();
									for (int i = 0; i < statements.size(); i++) {
										// The attribute set is switched on only for the current
										// statement and switched off right after it, so text
										// inserted later stays plain.
										if (i == index) {
											StyleConstants.setUnderline(attributeSet, true);
											StyleConstants.setBold(attributeSet, true);
										}
										d.insertString(pos, statements.get(i) + separator, attributeSet);
										pos += statements.get(i).length() + separator.length();
										if (i == index) {
											StyleConstants.setUnderline(attributeSet, false);
											StyleConstants.setBold(attributeSet, false);
										}
									}
								} catch (BadLocationException ignore) {
									// this can be ignored
								}
								// Storing the running statement here lets showQueryError map an
								// error's line and column onto that statement instead of the whole
								// script.
								lastQueryExpr = statements.get(index);
								HiveResultTab.this.revalidate();
								HiveResultTab.this.repaint();
							}
						});
					}
				};

				// This action gets true and the progress listener, while the single-query action
				// below gets false and null; both share the editor, the limit field and this tab's
				// queryId.
				final Action RUN_ALL_STATEMENTS_ACTION = new RunQueryAction(hiveTreePanel, hadoopContext, queryId, queryArea, limit,
						null, true, statementsProgressListener);

				final JButton runAllStatementsButton = new JButton(RUN_ALL_STATEMENTS_ACTION);
				runAllStatementsButton.setMargin(new Insets(0, 0, 0, 0));
				c.gridx = 4;
				// The run-all button is enabled only while the text contains a semicolon; the
				// listener below recomputes this on every document change.
				runAllStatementsButton.setEnabled(queryArea.getText().contains(";"));
				queryArea.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void removeUpdate(DocumentEvent e) {
						runAllStatementsButton.setEnabled(queryArea.getText().contains(";"));
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
						runAllStatementsButton.setEnabled(queryArea.getText().contains(";"));
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
						runAllStatementsButton.setEnabled(queryArea.getText().contains(";"));
					}
				});
				buttonPanel.add(runAllStatementsButton, c);

				// Placed in the last column, after the run-all button.
				final Action RUN_QUERY_ACTION = new RunQueryAction(hiveTreePanel, hadoopContext, queryId, queryArea, limit, null,
						false, null);
				final JButton runQueryButton = new JButton(RUN_QUERY_ACTION);
				runQueryButton.setMargin(new Insets(0, 0, 0, 0));
				c.gridx = 5;
				buttonPanel.add(runQueryButton, c);

				queryResultPanel.add(buttonPanel, BorderLayout.SOUTH);
				queryResultMainPanel.add(queryResultPanel,BorderLayout.CENTER);
				errorTextArea.setBackground(queryResultPanel.getBackground());
				JScrollPane errorTextA = new ExtendedJScrollPane(errorTextArea);
				queryResultMainPanel.add(errorTextA, BorderLayout.SOUTH);
				// The panel is cached only after it is fully built, so later calls go straight to
				// the swap below.
				lastQueryWindow = queryResultMainPanel;
			} 
			
			// Both the first call and later calls end here, showing the cached window with the
			// query icon.
			setLabelAndComponent(null, lastQueryWindow, TAB_ICON_QUERY);
		}

		/**
		 * Shows a message and a button that returns to the cached query window, which
		 * showQueryWindow builds on first use.
		 */
		public void showQueryInfo(String i18nKey, Object... i18nArgs) {
			JLabel newLabel = new ResourceLabel(i18nKey, i18nArgs);
			newLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JPanel queryErrorPanel = new JPanel(new BorderLayout());
			JPanel queryErrorTopPanel = new JPanel(new BorderLayout());
			queryErrorTopPanel.setBorder(new EmptyBorder(5, 15, 15, 15));
			JButton returnToQueryButton = new JButton(RETURN_TO_QUERY_ACTION);
			returnToQueryButton.setMargin(new Insets(10, 10, 10, 10));
			queryErrorTopPanel.add(returnToQueryButton, BorderLayout.WEST);
			queryErrorPanel.add(queryErrorTopPanel, BorderLayout.NORTH);
			setLabelAndComponent(newLabel, queryErrorPanel, TAB_ICON_INFO);
		}

		/**
		 * Shows the message and, when errorText is not empty, the error followed by the failing
		 * query, with the reported position highlighted when one can be found.
		 */
		public void showQueryError(String errorText, String i18nKey, Object... i18nArgs) {
			JLabel newLabel = new ResourceLabel(i18nKey, i18nArgs);
			newLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JPanel queryErrorPanel = new JPanel(new BorderLayout());
			JPanel queryErrorTopPanel = new JPanel(new BorderLayout());
			queryErrorTopPanel.setBorder(new EmptyBorder(5, 15, 15, 15));
			JButton returnToQueryButton = new JButton(RETURN_TO_QUERY_ACTION);
			returnToQueryButton.setMargin(new Insets(10, 10, 10, 10));
			queryErrorTopPanel.add(returnToQueryButton, BorderLayout.WEST);
			queryErrorPanel.add(queryErrorTopPanel, BorderLayout.NORTH);
			if ((errorText != null) && (errorText.length() > 0)) {
				JTextPane errorTextArea = new JTextPane();
				errorTextArea.setEditable(false);
				errorTextArea.setBackground(queryErrorPanel.getBackground());

				// The trimmed error is followed by a blank line and then lastQueryExpr; this full
				// text is the fallback when no position is highlighted.
				String errText = errorText.trim() + "\n\n";
				String query = lastQueryExpr;
				String errorTextFull = errText + query;

				// Without the MULTILINE flag, ^ and $ bind to the whole input, so a line:column
				// pair is found only when errorText is a single line, with at most one trailing
				// line break.
				Pattern positionPattern = Pattern.compile("^.*line ([0-9]+):([0-9]+) .*$");
				Matcher posMatcher = positionPattern.matcher(errorText);
				boolean position = false;
				if (posMatcher.find()) {
					try {
						int errorRow = Integer.parseInt(posMatcher.group(1));
						int errorColumn = Integer.parseInt(posMatcher.group(2));

						int index = 0;
						for (int i = 1; (i < errorRow) && (index < query.length()); ++i, ++index) {
							index = query.indexOf("\n", index);
							if (index < 0) {
								break;
							}
						}
						// If a line break is missing, index stays at -1, nothing is inserted and
						// the plain fallback text is used.
						if (index >= 0) {
							index += errorColumn;
							if (index < query.length()) {
								int idEnd = index + 1;
								// When HiveHandler.IDENTIFIER_PATTERN matches right at the
								// position, the highlight spans the length of its first group;
								// otherwise it covers one character.
								Matcher idMatcher = HiveHandler.IDENTIFIER_PATTERN.matcher(query.substring(index));
								if (idMatcher.find() && (idMatcher.start() == 0)) {
									idEnd = index + idMatcher.group(1).length();
								}
								String beforeStr = query.substring(0, index);
								String posStr = query.substring(index, idEnd);
								// When the highlight reaches the end of the query, nothing follows
								// it; in the example above, idEnd 15 equals the length and
								// afterStr is empty.
								String afterStr = (idEnd <= query.length() - 1) ? query.substring(idEnd) : "";
								Document d = errorTextArea.getDocument();
								SimpleAttributeSet attributeSet = new SimpleAttributeSet();
								try {
									d.insertString(0, errText, attributeSet);
									d.insertString(errText.length(), beforeStr, attributeSet);
									// If the highlighted span is empty, position stays false and
									// the setText below replaces whatever was already inserted.
									if (!posStr.equals("")) {
										position = true;
										StyleConstants.setUnderline(attributeSet, true);
										StyleConstants.setBold(attributeSet, true);
										d.insertString(errText.length() + beforeStr.length(), posStr, attributeSet);
										StyleConstants.setUnderline(attributeSet, false);
										StyleConstants.setBold(attributeSet, false);
										d.insertString(errText.length() + beforeStr.length() + posStr.length(), afterStr, attributeSet);
									}
								} catch (BadLocationException e) {
								}
							}
						}
					} catch (NumberFormatException e) {
					}
				}
				// Covers every failure: no match, a non-numeric group, an out-of-range index or an
				// empty span.
				if (!position) {
					errorTextArea.setText(errorTextFull);
				}

				JScrollPane errorTextA = new ExtendedJScrollPane(errorTextArea);
				queryErrorPanel.add(errorTextA, BorderLayout.CENTER);
			}
			setLabelAndComponent(newLabel, queryErrorPanel, TAB_ICON_ERROR);
		}

		/**
		 * A non-null result builds and caches a new result panel; a null result re-shows the
		 * cached panel, which the return-to-result action relies on.
		 */
		public void showQueryResult(HadoopExampleSet hes) {
			// With a null result and no earlier panel, a panel is built from the null result
			// anyway.
			if ((hes != null) || (lastHesResult == null)) {
				Component tableResult = createComponent(hes, null);
				JPanel topPanel = new JPanel(new BorderLayout());
				topPanel.setBorder(new EmptyBorder(5, 15, 0, 15));
				JButton returnToQueryButton = new JButton(RETURN_TO_QUERY_ACTION);
				returnToQueryButton.setMargin(new Insets(10, 10, 10, 10));
				topPanel.add(returnToQueryButton, BorderLayout.WEST);
				JPanel newComponent = new JPanel(new BorderLayout());
				newComponent.add(topPanel, BorderLayout.NORTH);
				newComponent.add(tableResult, BorderLayout.CENTER);

				// On the first result only, the cached query window is wrapped in a panel with a
				// return-to-result button, so later returns to the query can go back to the
				// result; this runs once because lastHesResult is set just below.
				if ((lastQueryWindow != null) && (lastHesResult == null)) {
					JPanel queryResultPanel = new JPanel();
					queryResultPanel.setLayout(new BorderLayout());
					JPanel queryTopPanel = new JPanel(new BorderLayout());
					queryTopPanel.setBorder(new EmptyBorder(5, 15, 0, 15));
					JButton returnToResultButton = new JButton(RETURN_TO_RESULT_ACTION);
					returnToResultButton.setMargin(new Insets(10, 10, 10, 10));
					queryTopPanel.add(returnToResultButton, BorderLayout.EAST);
					queryResultPanel.add(queryTopPanel, BorderLayout.NORTH);
					queryResultPanel.add(lastQueryWindow, BorderLayout.CENTER);
					lastQueryWindow = queryResultPanel;
				}
				lastHesResult = newComponent;
			}
			// Runs on every path and shows whichever result panel is now cached.
			setLabelAndComponent(null, lastHesResult, TAB_ICON_TABLE);
		}

		/**
		 * One action is shared by all return-to-query buttons; it calls showQueryWindow with null,
		 * so the cached window is shown unchanged.
		 */
		private transient ResourceAction RETURN_TO_QUERY_ACTION = new ResourceAction(true, "hive.return_query") {
			private static final long serialVersionUID = 7737313953321496466L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				HiveResultTab.this.showQueryWindow(null);
			}
		};

		/**
		 * Does nothing until a result has been cached.
		 */
		private transient ResourceAction RETURN_TO_RESULT_ACTION = new ResourceAction(true, "hive.return_result") {
			private static final long serialVersionUID = 3910582901123881146L;

			@Override
			public void loggedActionPerformed(ActionEvent e) {
				if (lastHesResult != null) {
					HiveResultTab.this.showQueryResult(null);
				}
			}
		};

		public Component getComponent() {
			return this;
		}

		public DockKey getDockKey() {
			return dockKey;
		}

		/**
		 * Clears label, component and icon, then resets the explored state of the node that
		 * belongs to the tab, if there is one.
		 */
		public void freeResources() {
			setLabelAndComponent(null, null, null);
			if (hiveObjectNode != null) {
				hiveObjectNode.clearExplored();
			}
		}

		/**
		 * Gives the same key the outer map uses: a connection-and-query key for query tabs, an
		 * object key for result tabs.
		 */
		public String getFullName() {
			return hiveObjectNode == null ? getTabFullName(connection, queryId) : getTabFullName(hiveObjectNode, sampleSize);
		}

		/**
		 * For example a node "sales" with sample size 1000 gives "sales (1000)"; query 3 on
		 * connection "c" gives "HiveQL 3 (c)", and query 1 gives "HiveQL (c)".
		 */
		private String getTitle() {
			return (hiveObjectNode != null) ? hiveObjectNode.getName() + ((sampleSize > -1) ? " (" + sampleSize + ")" : "") : "HiveQL "
					+ ((queryId > 1) ? queryId + " " : "") + "(" + connection + ")";
		}

		/**
		 * The dock key is renamed only when the size actually changes.
		 */
		public void setSampleSize(int sampleSize) {
			if (this.sampleSize != sampleSize) {
				this.sampleSize = sampleSize;
				getDockKey().setName(getTitle());
			}
		}

	}

	/**
	 * Open tabs keyed by getFullName; filled by the add methods and cleaned up by the close
	 * listener in the constructor.
	 */
	private Map<String, HiveResultTab> hiveResultTabs = new HashMap<String, HiveResultTab>();
	private HiveTreePanel hiveTreePanel;
	private JEditorPane hiveObjectView;

	public static final String HADOOP_METADATA_DOCK_KEY = "hadoop_metadata";
	/**
	 * Key of this details view itself; it cannot be closed through the close button or
	 * auto-hidden.
	 */
	private final transient DockKey DOCK_KEY;

	/**
	 * Registers desktop listeners and builds the HTML details pane; SolreVexGUI's main frame has
	 * to exist when this runs.
	 */
	public HiveResultDisplay() {
		super(new BorderLayout());
		DOCK_KEY = new ResourceDockKey(HADOOP_METADATA_DOCK_KEY);
		DOCK_KEY.setDockGroup(HiveTreeSelectorView.DOCK_GROUP_HADOOP_DATA);
		DOCK_KEY.setCloseEnabled(false);
		DOCK_KEY.setAutoHideEnabled(false);

		DockingDesktop desktop = SolreVexGUI.getMainFrame().getDockingDesktop();
		// When any result tab is closed, it frees its content, drops out of the map under its full
		// name and is removed from every perspective, so a later add builds a new tab.
		desktop.addDockableStateChangeListener(new DockableStateChangeListener() {

			@Override
			public void dockableStateChanged(DockableStateChangeEvent e) {
				if (e.getNewState().isClosed() && (e.getNewState().getDockable() instanceof HiveResultTab)) {
					HiveResultTab rt = (HiveResultTab) e.getNewState().getDockable();
					rt.freeResources();
					hiveResultTabs.remove(rt.getFullName());
					SolreVexGUI.getMainFrame().getPerspectiveController().removeFromAllPerspectives(rt);
				}
			}
		});
		// Closing this details view needs a yes from a confirm dialog; every other docking action
		// is accepted unchanged.
		desktop.addDockingActionListener(new DockingActionListener() {

			@Override
			public void dockingActionPerformed(DockingActionEvent arg0) {
			}

			@Override
			public boolean acceptDockingAction(DockingActionEvent e) {
				if (e instanceof DockingActionCloseEvent && ((DockingActionDockableEvent) e).getDockable() == HiveResultDisplay.this) {
					return SwingTools.showConfirmDialog("hive_result.really_close", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
				}
				return true;
			}
		});

		hiveObjectView = new JEditorPane();
		hiveObjectView.setContentType("text/html");
		hiveObjectView.setBorder(BorderFactory.createEmptyBorder(11, 11, 11, 11));
		hiveObjectView.setEditable(false);
		hiveObjectView.setBackground(new JLabel().getBackground());
		// Activated links open in the system browser through java.awt.Desktop; when that is not
		// supported or the URL cannot be opened, a warning is logged instead.
		hiveObjectView.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
					if (Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (IOException e2) {
							HiveLogService.getHiveLog().logWarning("Could not open " + e.getURL().toString());
						} catch (URISyntaxException e2) {
							HiveLogService.getHiveLog().logWarning("Could not open " + e.getURL().toString());
						}
					} else {
						HiveLogService.getHiveLog().logWarning("Could not open " + e.getURL().toString());
					}
				}
			}
		});

		JScrollPane hiveObjectViewScrollPane = new ExtendedJScrollPane(hiveObjectView);
		add(hiveObjectViewScrollPane);
	}

	public void setHiveTreePanel(HiveTreePanel hiveTreePanel) {
		this.hiveTreePanel = hiveTreePanel;
	}

	/**
	 * Starts at 1 and is incremented before use, so the first dynamic dock key ends in 2; it never
	 * resets, so each new tab gets a new key.
	 */
	private AtomicInteger currentId = new AtomicInteger(1);

	private static String QUERY_PREFIX = "query_";

	private static final String DEFAULT_RESULT_ICON_NAME = "presentation_chart.png";

	/**
	 * Loaded once in the static block below from the 16-pixel icon set.
	 */
	static Icon defaultResultIcon = null;

	static {
		defaultResultIcon = SwingTools.createIcon("16/" + DEFAULT_RESULT_ICON_NAME);
	}

	/**
	 * Asks the perspective controller to show the tab in every perspective, relative to this view,
	 * always on the event dispatch thread.
	 */
	private void showTab(final Dockable dockable) {
		if (SwingUtilities.isEventDispatchThread()) {
			SolreVexGUI.getMainFrame().getPerspectiveController().showTabInAllPerspectives(dockable, this);
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					SolreVexGUI.getMainFrame().getPerspectiveController().showTabInAllPerspectives(dockable, HiveResultDisplay.this);
				}
			});
		}
	}

	public Component getComponent() {
		return this;
	}

	public DockKey getDockKey() {
		return DOCK_KEY;
	}

	/**
	 * Key of a query tab, for example connection "c" and query 3 give "query_c3".
	 */
	public static String getTabFullName(String connection, int queryId) {
		return QUERY_PREFIX + connection + queryId;
	}

	/**
	 * The key uses only the parent's connection entry string and the object name, so every sample
	 * size maps to the same tab.
	 */
	public static String getTabFullName(HiveObjectNode hiveObject, int sampleSize) {
		return hiveObject.getParent().getConnectionEntryString() + "." + hiveObject.getName();
	}

	/**
	 * Reuses a tab already mapped for the object by focusing it; otherwise a new tab is docked. In
	 * both cases the tab then shows its waiting panel with no query text.
	 */
	public HiveResultTab addResultTab(HiveObjectNode hiveObject, int sampleSize) {
		String fullName = getTabFullName(hiveObject, sampleSize);
		HiveResultTab tab = hiveResultTabs.get(fullName);
		if (tab == null) {
			String tabDockKey = HiveResultTab.HIVE_DOCKKEY_PREFIX + "hive_dynamic_" + currentId.incrementAndGet();
			// A dockable the desktop already holds under the new key is reused; only when there is
			// none is a new tab built, with query id -1.
			tab = (HiveResultTab) (SolreVexGUI.getMainFrame().getDockingDesktop().getContext().getDockableByKey(tabDockKey));
			if (tab == null) {
				tab = new HiveResultTab(tabDockKey, hiveObject.getHadoopContext(), hiveObject, sampleSize, -1);
				tab.getDockKey().setDockGroup(HiveTreeSelectorView.DOCK_GROUP_HADOOP_DATA);
			}
			hiveResultTabs.put(fullName, tab);
			showTab(tab);
		} else {
			requestFocusInWindow();
			tab.requestFocusInWindow();
			tab.setVisible(true);
		}
		tab.showCreatingDisplay(null, null);
		return tab;
	}

	/**
	 * Finds or creates the query tab for this connection and number; unlike addResultTab, every
	 * call focuses the tab and shows its query window.
	 */
	public HiveResultTab addQueryTab(int queryId, HadoopContext hadoopContext, String text) {
		String fullName = getTabFullName(hadoopContext.getConnectionEntry().getName(), queryId);
		HiveResultTab tab = hiveResultTabs.get(fullName);
		if (tab == null) {
			String tabDockKey = HiveResultTab.HIVE_DOCKKEY_PREFIX + "hive_dynamic_" + currentId.incrementAndGet();
			tab = (HiveResultTab) (SolreVexGUI.getMainFrame().getDockingDesktop().getContext().getDockableByKey(tabDockKey));
			if (tab == null) {
				tab = new HiveResultTab(tabDockKey, hadoopContext, null, -1, queryId);
				tab.getDockKey().setDockGroup(HiveTreeSelectorView.DOCK_GROUP_HADOOP_DATA);
			}
			hiveResultTabs.put(fullName, tab);
			showTab(tab);
		}
		requestFocusInWindow();
		tab.requestFocusInWindow();
		// The text is used only when the window is built for the first time and no running query
		// was stored before.
		tab.showQueryWindow(text);
		return tab;
	}

	/**
	 * Like the three methods after it, does nothing when no tab is mapped for the connection and
	 * query id.
	 */
	public void showQueryResult(String connection, int queryId, HadoopExampleSet hes) {
		String fullName = getTabFullName(connection, queryId);
		HiveResultTab tab = hiveResultTabs.get(fullName);
		if (tab != null) {
			tab.showQueryResult(hes);
		}
	}

	public void showQuerying(String connection, int queryId, String runningQueryFull, String runningQueryExpression) {
		String fullName = getTabFullName(connection, queryId);
		HiveResultTab tab = hiveResultTabs.get(fullName);
		if (tab != null) {
			tab.showCreatingDisplay(runningQueryFull, runningQueryExpression);
		}
	}

	public void showInfo(String connection, int queryId, String i18NKey, Object... i18NArgs) {
		String fullName = getTabFullName(connection, queryId);
		HiveResultTab tab = hiveResultTabs.get(fullName);
		if (tab != null) {
			tab.showQueryInfo(i18NKey, i18NArgs);
		}
	}

	public void showError(String connection, int queryId, String errorText, String i18NKey, Object... i18NArgs) {
		String fullName = getTabFullName(connection, queryId);
		HiveResultTab tab = hiveResultTabs.get(fullName);
		if (tab != null) {
			tab.showQueryError(errorText, i18NKey, i18NArgs);
		}
	}

	/**
	 * Looks up the tab with sample size 0, creating it if needed, then shows the message; a newly
	 * created tab first queues its waiting panel, and the error swap is queued after it.
	 */
	public void showError(HiveObjectNode hiveObject, String i18NKey, Object... i18NArgs) {
		HiveResultTab tab = getOrAddResultTab(hiveObject, 0);
		tab.showError(i18NKey, i18NArgs);
		requestFocusInWindow();
		tab.requestFocusInWindow();
		tab.setVisible(true);
	}

	/**
	 * Creates the tab through addResultTab when none is mapped, which also docks it and shows its
	 * waiting panel.
	 */
	private HiveResultTab getOrAddResultTab(HiveObjectNode hiveObject, int sampleSize) {
		String fullName = getTabFullName(hiveObject, sampleSize);
		HiveResultTab tab = hiveResultTabs.get(fullName);
		if (tab == null) {
			tab = addResultTab(hiveObject, sampleSize);
		}
		return tab;
	}

	/**
	 * Updates the sample size first, so the tab title matches; a null result object shows the view
	 * definition instead of a table.
	 */
	public void showResult(HiveObjectNode hiveObject, ResultObject resultObject, int sampleSize) {
		HiveResultTab tab = getOrAddResultTab(hiveObject, sampleSize);
		if (tab != null) {
			tab.setSampleSize(sampleSize);
			if (resultObject != null) {
				tab.showTableResult(resultObject);
			} else {
				tab.showViewResult(hiveObject);
			}
		}
	}

	/**
	 * Replaces the HTML in the details pane and moves the caret to the start, so the view opens at
	 * the top; calls from other threads are queued on the event dispatch thread.
	 */
	public void showDetails(final String details) {
		if (SwingUtilities.isEventDispatchThread()) {
			hiveObjectView.setText(details);
			hiveObjectView.setCaretPosition(0);
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					hiveObjectView.setText(details);
					hiveObjectView.setCaretPosition(0);
				}
			});
		}
	}

}
