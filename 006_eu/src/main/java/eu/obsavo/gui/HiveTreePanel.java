/*
 * Builds the Hive tab: a JTree over a HiveTreeModel showing connections, their tables and views,
 * and the views' and tables' columns, with a toolbar and a filter field. The static factory
 * creates the single instance and adds a will-expand listener; for an object that is not yet
 * described, this listener blocks the expansion, starts an asynchronous describe, and expands the
 * node from a callback when the describe finishes. Selection, mouse and key listeners route user
 * input to actions. A double click connects or explores, a popup trigger builds a context menu
 * keyed on the lead node's kind, and Delete runs a drop action. Exploring runs as a HiveOperation
 * whose result goes to the HiveResultDisplay. A one-second timer calls fireRefreshed while the
 * HiveOperationQueue runs, and fireRefreshed restores selection and expansion after each model
 * refresh.
 */
package eu.obsavo.gui;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.actions.OpenAction;
import com.solrevex.gui.actions.ToggleAction;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJToolBar;
import com.solrevex.gui.tools.FilterListener;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SelectionNavigationListener;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.SystemInfoUtilities;

import eu.obsavo.connection.RepositoryObsavoConnectionEntryFactory;
import eu.obsavo.connections.ObsavoConnectionDialog;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.gui.actions.CleanTemporaryDataAction;
import eu.obsavo.gui.actions.CountRowsAction;
import eu.obsavo.gui.actions.CreateProcessRetrieve;
import eu.obsavo.gui.actions.DropNodeAction;
import eu.obsavo.gui.actions.ExploreNObjectAction;
import eu.obsavo.gui.actions.ExploreObjectAction;
import eu.obsavo.gui.actions.HiveManagamentAction;
import eu.obsavo.gui.actions.HiveOperation;
import eu.obsavo.gui.actions.HiveOperationQueue;
import eu.obsavo.gui.actions.InvalidateMetadataAction;
import eu.obsavo.gui.actions.QueryAction;
import eu.obsavo.gui.actions.RenameNodeAction;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;
import eu.obsavo.stat.ObsavoUsageStatistics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import static com.solrevex.operator.ports.metadata.MetaDataInfo.YES;

/**
 * The GUI component for the hive tab which displays a tree of defined hive
 * connections and all hive objects in them. Contains a toolbar for managing
 * the connections or running application wide hive tasks.
 * <p>
 * Right clicking a hive object in the tree will display information or
 * available actions in a menu (ex: drop table).
 */
public class HiveTreePanel extends JPanel implements FilterListener, SelectionNavigationListener {

	/**
	 * Set only by createHiveTreePanel, and each call replaces it; getInstance returns null until
	 * the first call.
	 */
	private static HiveTreePanel INSTANCE;

	private static final long serialVersionUID = -4289145327603432787L;

	private MainFrame mainFrame;
	private HiveResultDisplay hiveResultDisplay;

	/**
	 * Has no initializer, so the value set by TOGGLE_FAST_REFRESH's instance initializer during
	 * field setup is kept; later it changes only when the toggle is clicked.
	 */
	private boolean autoDescribe;

	/**
	 * Created in the constructor with this panel, before the JTree that displays it; every
	 * refresh, filter and containment check goes through it.
	 */
	private final transient HiveTreeModel model;
	private final JTree hiveObjectTree;
	private HiveTreeNodeRenderer renderer;

	/**
	 * This panel registers itself as listener in the constructor, so each text change reaches
	 * valueChanged(String).
	 */
	private final FilterTextField filterField = new FilterTextField(12);

	/**
	 * @return the mainFrame
	 */
	public MainFrame getMainFrame() {
		return mainFrame;
	}

	/**
	 * @return the hiveResultDisplay
	 */
	public HiveResultDisplay getHiveResultDisplay() {
		return hiveResultDisplay;
	}

	public HiveTreeModel getModel() {
		return model;
	}

	public String getModelFilter() {
		return model.getFilter();
	}

	public boolean isAutoDescribeEnabled() {
		return autoDescribe;
	}

	/**
	 * Runs testHDFS on a new background thread so the caller can show the dialog at once. A
	 * failure, runtime or ConnectionException, shows an error and disposes the given dialog; a
	 * success does nothing, leaving the dialog open.
	 */
	public static void startConnectionTestThread(final MapReduceHDFSHandler mrhdfsHandler, final Dialog dialogToDispose) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mrhdfsHandler.testHDFS();
				} catch (RuntimeException | ConnectionException ex) {
					SwingTools.showSimpleErrorMessage("connectionexception", ex.getMessage());
					dialogToDispose.dispose();
				}
			}
		}).start();
	}

	/**
	 * Opens the connection dialog preselected with the connection of the first selected path, or
	 * with null when that path is not a connection node.
	 */
	private final transient Action MANAGE_CONNECTION_ACTION = new ResourceAction(true, "hive.connection.manage") {

		private static final long serialVersionUID = 2207801065753272628L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			HiveConnectionNode selectedConnectionNode = getSelectedConnection();

			ObsavoConnectionDialog dialog = new ObsavoConnectionDialog(selectedConnectionNode == null ? null : selectedConnectionNode.getConnectionEntryString());
			dialog.setVisible(true);
		}
	};

	/**
	 * Acts only for a repository-backed connection. The entry's name is treated as an absolute
	 * repository location, then located and opened; any exception during lookup, cast or open is
	 * shown as a "while_loading" error naming that location.
	 */
	private final transient Action EDIT_REPOSITORY_CONNECTION_ACTION = new ResourceAction(true, "hive.connection.edit") {

		private static final long serialVersionUID = 7947618494908709737L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			HiveConnectionNode selectedConnectionNode = getSelectedConnection();
			if (selectedConnectionNode != null && selectedConnectionNode.isRepositoryConnection()) {
				String absolute = selectedConnectionNode.getHadoopContext().getConnectionEntry().getName();

				try {

					RepositoryLocation repositoryLocation = new RepositoryLocationBuilder().withExpectedDataEntryType(DataEntry.class).buildFromAbsoluteLocation(absolute);
					OpenAction.open((DataEntry) ConnectionEntry.class.cast(repositoryLocation.locateData()), true);
				} catch (Exception ex) {
					SwingTools.showSimpleErrorMessage("while_loading", ex, absolute, ex.getMessage());
				}
			}
		}
	};

	private final transient HiveManagamentAction IMPORT_ACTION = new HiveManagamentAction(this, "hive.import") {

		private static final long serialVersionUID = 7064122652533728460L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
            // Picks the context for the CSV import wizard and the connection to refresh
            // afterwards.
            ObsavoUsageStatistics.log(ObsavoUsageStatistics.HADOOP_DATA_VIEW, "import_data", "clicked");
			HadoopContext hadoopContext = null;
			HadoopContext hadoopContextToClose = null;
			try {
				List<HiveConnectionNode> selectedConnections = new ArrayList<>();
				List<HiveObjectNode> selectedObjects = new ArrayList<>();
				List<HiveAttributeNode> selectedAttributes = new ArrayList<>();
				HiveTreeNode leadSelectedNode = hiveTreePanel.getLeadSelectedNode();
				hiveTreePanel.getSelectedNodes(null, selectedConnections, selectedObjects, selectedAttributes);

				HiveConnectionNode activeConnectionNode = null;
				HiveConnectionNode leadSelectedConnection = leadSelectedNode instanceof HiveConnectionNode ? (HiveConnectionNode)leadSelectedNode : null;
				HiveObjectNode leadSelectedObject = leadSelectedNode instanceof HiveObjectNode ? (HiveObjectNode)leadSelectedNode : null;
				HiveAttributeNode leadSelectedAttribute = leadSelectedNode instanceof HiveAttributeNode ? (HiveAttributeNode)leadSelectedNode : null;

				// Connections win over objects, and objects over attributes. Within a kind, the
				// lead node wins, else the first selected node of that kind, assigned inside the
				// condition. Example: lead is a column, nothing else selected, so the context
				// comes from the column and the connection is its grandparent. With no selection,
				// nothing happens.
				if (leadSelectedConnection != null || (selectedConnections.size() > 0 && (leadSelectedConnection = selectedConnections.get(0)) != null)) {
					hadoopContext = leadSelectedConnection.getHadoopContext();
					activeConnectionNode = leadSelectedConnection;
				} else if (leadSelectedObject != null || (selectedObjects.size() > 0 && (leadSelectedObject = selectedObjects.get(0)) != null)) {
					hadoopContext = leadSelectedObject.getHadoopContext();
					activeConnectionNode = leadSelectedObject.getParent();
				} else if (leadSelectedAttribute != null || (selectedAttributes.size() > 0 && (leadSelectedAttribute = selectedAttributes.get(0)) != null)) {
					hadoopContext = leadSelectedAttribute.getHadoopContext();
					activeConnectionNode = leadSelectedAttribute.getParent().getParent();
				}

				if (hadoopContext != null) {
					MapReduceHDFSHandler mrhdfsHandler = hadoopContext.getMapReduceHDFSHandler();
					ObsavoImportCSVConfigurationWizard wizard = new ObsavoImportCSVConfigurationWizard(hadoopContext);
					// The HDFS test starts before the wizard is shown; if it fails, the test
					// thread disposes the wizard.
					startConnectionTestThread(mrhdfsHandler, wizard);
					wizard.setVisible(true);
					// On confirmation, the new table name is passed to the connection's refresh so
					// the table shows up in the tree.
					if (wizard.wasConfirmed()) {
						String tableName = wizard.hiveParameters.getTableName();
						if (tableName != null && activeConnectionNode != null) {
							activeConnectionNode.refresh(tableName, false, null, false, null);
						}
					}
				}
			} finally {
				if (hadoopContextToClose != null) {
					hadoopContextToClose.close();
				}
			}
		}
	};

	private final transient HiveManagamentAction CREATE_PROCESS_RETRIEVE = new CreateProcessRetrieve(this);

	private final transient ResourceAction CLEAR_FILTER_ACTION = new ResourceAction(true, "clear_filter") {

		private static final long serialVersionUID = 3236281211064051583L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			// Clearing the field fires valueChanged, which resets the model filter; focus returns
			// to the field for new input.
			filterField.clearFilter();
			filterField.requestFocusInWindow();
		}
	};

	private final transient Action CONNECT_ACTION = new ResourceAction(true, "hive.connect") {

		private static final long serialVersionUID = 2207801065753272628L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
            ObsavoUsageStatistics.log(ObsavoUsageStatistics.HADOOP_DATA_VIEW, "connect", "clicked");
			// Only a connection at the first selected path is used; connect(false) here versus
			// connect(true) in RECONNECT_ACTION, with invalid connections reported in a popup.
			HiveConnectionNode newConnection = getSelectedConnection();
			if (newConnection != null) {
				try {
					newConnection.connect(false);
				} catch (InvalidConnectionException ex) {
					ex.showErrorPopup();
				}
			}
		}
	};

	private final transient Action RECONNECT_ACTION = new ResourceAction(true, "hive.reconnect") {

		private static final long serialVersionUID = -342150560385578148L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
            ObsavoUsageStatistics.log(ObsavoUsageStatistics.HADOOP_DATA_VIEW, "connect", "clicked");
			HiveConnectionNode newConnection = getSelectedConnection();
			if (newConnection != null) {
				try {
					newConnection.connect(true);
				} catch (InvalidConnectionException ex) {
					ex.showErrorPopup();
				}
			}
		}
	};

	private final transient Action REFRESH_ACTION = new ResourceAction(true, "hive.refresh") {

		private static final long serialVersionUID = 3236281211064051583L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			// Only the selected paths are refreshed; expandNodes then reopens rows from each
			// node's stored expanded flag.
			model.refresh(hiveObjectTree.getSelectionPaths());
			expandNodes();
		}
	};

	private final transient Action REFRESH_CONNECTIONS_ACTION = new ResourceAction(true, "hive.refresh_connections") {

		private static final long serialVersionUID = 3236281211064051583L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			refreshConnectionList();
		}
	};

	private final transient Action SHOW_QUERY = new ResourceAction(true, "hive.show_query") {

		private static final long serialVersionUID = 7090085114987846172L;

		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			exploreDataSet();
		}
	};

	/**
	 * Toggles auto describe, read elsewhere through isAutoDescribeEnabled.
	 */
	public final ToggleAction TOGGLE_FAST_REFRESH = new ToggleAction(true, "hive.auto_describe") {

		private static final long serialVersionUID = -8333670355512143502L;
		{
			// Only the exact saved string "true" enables it; an absent or other value leaves it
			// off.
			HiveTreePanel.this.autoDescribe = Boolean.TRUE.toString().equals(ParameterService.getParameterValue("solrevex.obsavo.auto_describe"));
			setSelected(HiveTreePanel.this.autoDescribe);
		}
		@Override
		public void actionToggled(final ActionEvent e) {
			HiveTreePanel.this.autoDescribe = isSelected();
			// Stores and saves the new state at once so it persists across sessions.
			ParameterService.setParameterValue("solrevex.obsavo.auto_describe", Boolean.toString(HiveTreePanel.this.autoDescribe));
			ParameterService.saveParameters();
		}
	};

	// context menu
	private final transient Action EXPLORE_ACTION = new ExploreObjectAction(this, "hive.explore_table");
	/**
	 * These context-menu actions are chosen by object kind: table, view, or generic for mixed
	 * selections. The Delete key handler also uses the drop variants.
	 */
	private final transient Action EXPLORE_N_ACTION = new ExploreNObjectAction(this);

	private final transient Action EXPLORE_VIEW_ACTION = new ExploreObjectAction(this, null, true, "hive.explore_result");
	private final transient Action EXPLORE_N_VIEW_ACTION = new ExploreNObjectAction(this, null, true);

	private final transient Action RENAME_OBJECT_ACTION = new RenameNodeAction(this, "hive.object.rename", "rename_table");
	private final transient Action RENAME_ATTRIBUTE_ACTION = new RenameNodeAction(this, "hive.attribute.rename", "rename_column");

	private final transient Action DROP_OBJECT_ACTION = new DropNodeAction(this, "hive.object.drop");
	private final transient Action DROP_TABLE_ACTION = new DropNodeAction(this, "hive.table.drop");
	private final transient Action DROP_VIEW_ACTION = new DropNodeAction(this, "hive.view.drop");

	/**
	 * Built from the toggle action so button and action share their selected state; the
	 * constructor clears its text so it shows without a label.
	 */
	protected JToggleButton TOGGLEBUTTON_FAST_REFRESH = TOGGLE_FAST_REFRESH.createToggleButton();

	/**
	 * Details last sent to the result display; both the selection listener and the popup callback
	 * skip showDetails when the new text equals it.
	 */
	private String lastDetails = null;

	/**
	 * Must run before getInstance returns a panel. The listener is added to the tree after
	 * construction and refers to INSTANCE, so the instance must be stored first.
	 */
	public static HiveTreePanel createHiveTreePanel(MainFrame mainFr, HiveResultDisplay hiveResD) {
		INSTANCE = new HiveTreePanel(mainFr, hiveResD);

		INSTANCE.getTree().addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(final TreeExpansionEvent event) throws ExpandVetoException {
				// Only object nodes are gated; connections and attributes expand freely.
				HiveTreeNode node = (HiveTreeNode)event.getPath().getLastPathComponent();
				if (node instanceof HiveObjectNode) {
					HiveObjectNode object = (HiveObjectNode)node;
					boolean isLoading;
					boolean isDescribed;
					boolean veto;
					// Reading and setting the loading flag under the object's monitor means only
					// one expansion attempt starts a describe. veto is true whenever the object is
					// flagged loading, whether it was already loading or has just been marked.
					synchronized(object) {
						isLoading = object.isLoading();
						isDescribed = object.getMetaData().isDescribed();
						if (!isDescribed && !isLoading) {
							 object.setLoading(true);
						}
						veto = object.isLoading();
					}

					// Example: the first expand of an undescribed object finds it neither loading
					// nor described, marks it loading, starts ensureMetaData and vetoes. A second
					// expand before the describe finishes sees isLoading and just vetoes. Once the
					// object is described and no longer loading, expansion proceeds.
					if (!isDescribed && !isLoading) {
						try {
							// The callback runs once metadata is available. It marks the node
							// expanded and reapplies expansion, so the row blocked here opens
							// then.
							object.ensureMetaData(INSTANCE.new RunnableEDT() {
								@Override
								public void runOn(HiveObjectNode object) {
									object.setExpanded(true);
									INSTANCE.expandNodes();
								}
							});
						} catch (OperatorException e) {
							// A failed describe marks the object as unknown and writes a warning
							// to the Hive log instead of throwing.
							object.setToUnknown(object.getName());
							HiveLogService.getHiveLog().logError(I18N.getGUILabel("operation.hive.warning.describe", object.getName()));
						} catch (HiveTableException e) {
							object.setToUnknown(object.getName());
							HiveLogService.getHiveLog().logError(I18N.getGUILabel("operation.hive.warning.describe", object.getName()));
						}
					}

					if (veto) {
						throw new ExpandVetoException(event);
					}
				}
			}

			@Override
			public void treeWillCollapse(final TreeExpansionEvent event) throws ExpandVetoException {
				// do nothing
			}
		});
		return getInstance();
	}

	public static HiveTreePanel getInstance() {
		return INSTANCE;
	}

	/**
	 * Private; instances come only from createHiveTreePanel.
	 */
	private HiveTreePanel(MainFrame mainFr, HiveResultDisplay hiveResD) {
		super();

		mainFrame = mainFr;
		hiveResultDisplay = hiveResD;

		model = new HiveTreeModel(this);
		hiveObjectTree = new JTree(model);
		renderer = new HiveTreeNodeRenderer();

		// Links the result display back to this panel before any listener can fire.
		hiveResultDisplay.setHiveTreePanel(this);

		setLayout(new BorderLayout());

		hiveObjectTree.setCellRenderer(renderer);
		hiveObjectTree.setShowsRootHandles(true);
		hiveObjectTree.setRootVisible(false);

		// Expands each connection that is not connected, and each node whose expanded flag is set.
		expandNodes();

		JScrollPane scrollPane = new ExtendedJScrollPane(hiveObjectTree);
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER);

		JToolBar toolBar = new ExtendedJToolBar();
		toolBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
		toolBar.setFloatable(false);

		filterField.setToolTipText(I18N.getMessage(I18N.getGUIBundle(), "gui.field.filter_hive_objects.tip"));
		filterField.addFilterListener(this);
		filterField.addSelectionNavigationListener(this);

		toolBar.add(MANAGE_CONNECTION_ACTION);
		TOGGLEBUTTON_FAST_REFRESH.setText(null);
		toolBar.add(TOGGLEBUTTON_FAST_REFRESH);
		toolBar.add(new TextFieldWithAction(filterField, CLEAR_FILTER_ACTION));
		toolBar.add(REFRESH_ACTION);
		toolBar.add(IMPORT_ACTION);
		// A query action with no connection context and no preset query text.
		toolBar.add(new QueryAction(this, null, null));

		add(toolBar, BorderLayout.NORTH);

		// register selection listener to adjust status
		hiveObjectTree.setToggleClickCount(0);
		// Discontiguous selection allows picking unrelated nodes, which the multi-object menu and
		// the Delete handler rely on.
		hiveObjectTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		hiveObjectTree.setDragEnabled(false);
		hiveObjectTree.addTreeSelectionListener(new TreeSelectionListener() {

			@Override
			public void valueChanged(final TreeSelectionEvent e) {
				// Only the new lead node's details are shown. When the lead is cleared, the
				// display keeps its current content.
				TreePath leadSelectionPath = e.getNewLeadSelectionPath();
				HiveTreeNode leadSelectedNode = null;
				if (leadSelectionPath != null && leadSelectionPath.getLastPathComponent() instanceof HiveTreeNode) {
					leadSelectedNode = (HiveTreeNode)leadSelectionPath.getLastPathComponent();
				}

				if (leadSelectedNode != null) {
					String details = leadSelectedNode.getDetails();
					if (lastDetails == null || !lastDetails.equals(details)) {
						hiveResultDisplay.showDetails(details);
						lastDetails = details;
					}
				}
			}
		});
		hiveObjectTree.addTreeExpansionListener(new TreeExpansionListener() {

			@Override
			public void treeExpanded(final TreeExpansionEvent event) {
				// Copies the JTree's expansion state into the nodes' flags, which expandNodes and
				// fireRefreshed read to restore it.
				HiveTreeNode node = (HiveTreeNode)event.getPath().getLastPathComponent();
				if (node != null) {
					node.setExpanded(true);
				}
			}

			@Override
			public void treeCollapsed(final TreeExpansionEvent event) {
				HiveTreeNode node = (HiveTreeNode)event.getPath().getLastPathComponent();
				if (node != null) {
					node.setExpanded(false);
				}
			}
		});
		hiveObjectTree.addMouseListener(new MouseAdapter() {

			private void singlePopup(MouseEvent e) {
				evaluatePopup(e);
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				// A double click uses the node under the pointer, not the selection. A connection
				// is connected; otherwise an object there is explored unless its unknown flag is
				// YES.
				if (e.getClickCount() == 2) {
					HiveConnectionNode newConnection = getSelectedConnection(e);
					if (newConnection != null) {
						try {
							newConnection.connect(false);
						} catch (InvalidConnectionException ex) {
							ex.showErrorPopup();
						}
					} else {

						HiveObjectNode leadSelectedObject = getLeadSelectedObject(e);

						if (leadSelectedObject != null && leadSelectedObject.isUnkown() != YES) {
							exploreDataSet(leadSelectedObject);
						}
					}
				} else {
					// Press, release and single clicks all go through evaluatePopup because the
					// popup trigger fires on press on some platforms and on release on others.
					singlePopup(e);
				}
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				singlePopup(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				singlePopup(e);
			}
		});
		hiveObjectTree.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(final KeyEvent e) {
                // on OS X, "del" shortcut is button "Backspace", this is why we check for both keys
				if (e.getKeyCode() == 127 || (e.getKeyCode() == 8 && SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.OSX)) {
					List<HiveObjectNode> selectedObjects = new ArrayList<>();
					getSelectedNodes(null, null, selectedObjects, null);

					HiveTreeNode leadSelectedNode = getLeadSelectedNode();
					HiveObjectNode leadSelectedObject = leadSelectedNode instanceof HiveObjectNode ? (HiveObjectNode)leadSelectedNode : null;

					// With exactly one selected object that is also the lead, the table- or
					// view-specific drop runs. Any other selection, including a single object of
					// unknown kind, uses the generic drop.
					if (selectedObjects.size() == 1 && leadSelectedObject != null) {
						if (leadSelectedObject.isTable() == YES) {
							DROP_TABLE_ACTION.actionPerformed(null);
						} else if (leadSelectedObject.isView() == YES) {
							DROP_VIEW_ACTION.actionPerformed(null);
						} else {
							DROP_OBJECT_ACTION.actionPerformed(null);
						}
					} else {
						DROP_OBJECT_ACTION.actionPerformed(null);
					}
				}
			}

			@Override
			public void keyReleased(final KeyEvent e) {
			}

			@Override
			public void keyTyped(final KeyEvent e) {
			}
		});

		// Fires every second. next is true after a tick in which the queue was running, so one
		// more refresh follows after the queue stops. Example: ticks running, running, idle, idle
		// give refresh, refresh, refresh, nothing.
		new Timer(1000, new ActionListener() {

			private boolean next = false;

			@Override
			public void actionPerformed(final ActionEvent e) {
				boolean isRunning = HiveOperationQueue.getInstance().isRunning();
				if (isRunning || next) {
					fireRefreshed();
					next = isRunning;
				}
			}
		}).start();
	}

	public void refreshConnectionList() {
		// Rebuilds the connection nodes under the root, then refreshes and re-expands the tree so
		// new connections appear open.
		model.getRoot().refreshConnectionList();
		fireRefreshed();
		expandNodes();
	}

	public void exploreDataSet() {
		// The overloads all end in exploreDataSet(node, forceViewExplore, rows); the defaults are
		// the lead selected object, false, and -1.
		exploreDataSet(getLeadSelectedObject());
	}

	public void exploreDataSet(HiveObjectNode hiveObject) {
		exploreDataSet(hiveObject, false);
	}

	public void exploreDataSet(int rows) {
		exploreDataSet(getLeadSelectedObject(), rows);
	}

	public void exploreDataSet(HiveObjectNode hiveObject, int rows) {
		exploreDataSet(hiveObject, false, rows);
	}

	public void exploreDataSet(HiveObjectNode hiveObject, boolean forceViewExplore) {
		exploreDataSet(hiveObject, forceViewExplore, -1);
	}

	/**
	 * A null object falls back to the lead selected object; if that is null too, nothing runs. The
	 * operation uses the context of the object's parent connection.
	 */
	public void exploreDataSet(HiveObjectNode hiveObject, boolean forceViewExplore, int rows) {
		if (hiveObject == null) {
			hiveObject = getLeadSelectedObject();
		}

		if (hiveObject != null) {

			final HiveObjectNode selectedObjectNode = hiveObject;

			HiveOperation<HadoopExampleSet, Void> exploreWorker = new HiveOperation<HadoopExampleSet, Void>(hiveObject.getParent().getHadoopContext(), "explore") {

				@Override
				public HadoopExampleSet doWork() throws OperatorException, HiveTableException {
					HadoopExampleSet hes = null;
					try {
						// The result tab is added before any describe or query, so it exists even
						// when the work fails or is cancelled.
						hiveResultDisplay.addResultTab(selectedObjectNode, rows);
						if (!selectedObjectNode.getMetaData().isDescribed()) {
							selectedObjectNode.refreshMetaData();
						}
						// Tables are always explored; views only when forceViewExplore is set.
						// Otherwise hes stays null and is still passed on to showResult.
						if (forceViewExplore || selectedObjectNode.isTable() == YES) {
							setCurrentSubtask("explore_object", selectedObjectNode.getName());
							if (!isCancelled()) {
								selectedObjectNode.getParent().getHadoopContext().updateClusterResources();
								// rows >= 0 tells the explore call whether to limit. Example: rows
								// = 100 passes (true, 100); rows = -1 passes (false, -1).
								hes = selectedObjectNode.exploreHadoopExampleSet(this, rows >= 0, rows);
							}
						}
						return hes;
					} catch (OperatorException ex) {
						throw ex; // Throw the OperatorException -> report the error to the
						// user
					} catch (HiveTableException ex) {
						throw ex; // Throw the TableException -> report the error to the
						// user
					}
				}

				@Override
				public void workDone() {
					try {
						// get() rethrows failures from doWork as ExecutionException. A successful
						// result is handed to showResult on a SwingWorker background thread.
						final HadoopExampleSet hes = get();
						new SwingWorker<Void, Void>() {

							@Override
							public Void doInBackground() {

								hiveResultDisplay.showResult(selectedObjectNode, hes, rows);
								return null;
							}
						}.execute();
					} catch (InterruptedException ignore) {
						throw new CancellationException();
					} catch (ExecutionException e) {
						// An OperatorException or HiveTableException cause sets a matching error
						// key with the object name. Other causes leave why null, so e.toString()
						// is logged. The tab always shows the generic "resulttab.error".
						String why = null;
						Throwable cause = e.getCause();
						if (cause != null) {
							if (cause instanceof OperatorException) {
								setError("query_object_error", selectedObjectNode.getName());
								why = cause.getMessage();
							} else if (cause instanceof HiveTableException) {
								setError("not_found", selectedObjectNode.getName());
								why = cause.getMessage();
							}
						} else {
							why = e.getMessage();
						}
						if (why == null) {
							why = e.toString();
						}
						hiveResultDisplay.showError(selectedObjectNode, "resulttab.error");

						LogService.getRoot().fine("Error exploring object: " + why);
					}
				}

				@Override
				protected void cancelled() {
					// Cancelling marks the result tab as cancelled instead of showing a result.
					hiveResultDisplay.showError(selectedObjectNode, "resulttab.cancelled");
				}
			};
			exploreWorker.execute();
		}
	}

	public JTree getTree() {
		return hiveObjectTree;
	}

	private void evaluatePopup(MouseEvent e) {
		// A popup trigger on an unselected row selects it, added with Ctrl or replacing the
		// selection otherwise, so the menu acts on the clicked node. Clicking empty space without
		// Ctrl clears the selection, and the menu then offers the general entries.
		if (e.isPopupTrigger()) {
			TreePath selPath = hiveObjectTree.getPathForLocation(e.getX(), e.getY());
			if (!hiveObjectTree.getSelectionModel().isPathSelected(selPath)) {
				if (e.isControlDown()) {
					hiveObjectTree.getSelectionModel().addSelectionPath(selPath);
				} else {
					hiveObjectTree.getSelectionModel().setSelectionPath(selPath);
				}
			}
			createOperationPopupMenu(e);
		}
	}

	/**
	 * Returns null when there is no lead path or its node is not a HiveTreeNode.
	 */
	public HiveTreeNode getLeadSelectedNode() {
		TreePath leadSelectionPath = hiveObjectTree.getLeadSelectionPath();
		if (leadSelectionPath != null && leadSelectionPath.getLastPathComponent() instanceof HiveTreeNode) {
			return (HiveTreeNode)leadSelectionPath.getLastPathComponent();
		} else {
			return null;
		}
	}

	public HiveConnectionNode getLeadSelectedConnection() {
		return getLeadSelectedConnection(null);
	}

	/**
	 * With an event, the node under the pointer is used instead of the lead selection; a
	 * non-connection node gives null.
	 */
	public HiveConnectionNode getLeadSelectedConnection(MouseEvent e) {
		TreePath leadSelectionPath = (e == null) ? hiveObjectTree.getLeadSelectionPath() : hiveObjectTree.getPathForLocation(e.getX(), e.getY());
		if (leadSelectionPath != null && leadSelectionPath.getLastPathComponent() instanceof HiveConnectionNode) {
			return (HiveConnectionNode)leadSelectionPath.getLastPathComponent();
		} else {
			return null;
		}
	}

	public HiveObjectNode getLeadSelectedObject() {
		return getLeadSelectedObject(null);
	}

	/**
	 * Same lookup as getLeadSelectedConnection(MouseEvent), but for object nodes.
	 */
	public HiveObjectNode getLeadSelectedObject(MouseEvent e) {
		TreePath leadSelectionPath = (e == null) ? hiveObjectTree.getLeadSelectionPath() : hiveObjectTree.getPathForLocation(e.getX(), e.getY());
		if (leadSelectionPath != null && leadSelectionPath.getLastPathComponent() instanceof HiveObjectNode) {
			return (HiveObjectNode)leadSelectionPath.getLastPathComponent();
		} else {
			return null;
		}
	}

	public List<HiveTreeNode> getSelectedNodes() {
		return getSelectedNodes(null);
	}

	/**
	 * With no selection, getSelectionPaths yields null and an empty list is returned;
	 * non-HiveTreeNode components are skipped.
	 */
	private List<HiveTreeNode> getSelectedNodes(MouseEvent e) {
		List<HiveTreeNode> selectedNodes = new ArrayList<>();
		TreePath[] selectedPaths = (e == null) ? hiveObjectTree.getSelectionPaths() : new TreePath[]{hiveObjectTree.getPathForLocation(e.getX(), e.getY())};
		if (selectedPaths == null) return selectedNodes;
		for (TreePath p : selectedPaths) {
			Object selectedNode = p.getLastPathComponent();
			if (selectedNode != null && selectedNode instanceof HiveTreeNode) {
				selectedNodes.add((HiveTreeNode)selectedNode);
			}
		}
		return selectedNodes;
	}

	public HiveConnectionNode getSelectedConnection() {
		return getSelectedConnection(null);
	}

	/**
	 * Only the first path is checked. Example: with object A selected first and then connection B,
	 * the result is null.
	 */
	public HiveConnectionNode getSelectedConnection(MouseEvent e) {
		TreePath[] selectedPaths = (e == null) ? hiveObjectTree.getSelectionPaths() : new TreePath[]{hiveObjectTree.getPathForLocation(e.getX(), e.getY())};
		if (selectedPaths == null || selectedPaths.length == 0 || selectedPaths[0] == null) {
			return null;
		} else if (selectedPaths[0].getLastPathComponent() instanceof HiveConnectionNode){
			return (HiveConnectionNode)selectedPaths[0].getLastPathComponent();
		} else {
			return null;
		}
	}

	/**
	 * Sorts nodes into the lists given by kind; a null list skips that kind. A null selectedNodes
	 * means the current tree selection. If all three target lists are null, the method returns
	 * without reading anything.
	 */
	public void getSelectedNodes(List<HiveTreeNode> selectedNodes, List<HiveConnectionNode> selectedConnections, List<HiveObjectNode> selectedObjects, List<HiveAttributeNode> selectedAttributes) {
		if (selectedNodes == null) selectedNodes = getSelectedNodes();
		if (selectedConnections == null && selectedObjects == null && selectedAttributes == null) return;
		for (HiveTreeNode n : selectedNodes) {
			if (n instanceof HiveConnectionNode) {
				if (selectedConnections != null) selectedConnections.add((HiveConnectionNode)n);
			} else if (n instanceof HiveObjectNode) {
				if (selectedObjects != null) selectedObjects.add((HiveObjectNode)n);
			} else if (n instanceof HiveAttributeNode) {
				if (selectedAttributes != null) selectedAttributes.add((HiveAttributeNode)n);
			}
		}
	}

	/**
	 * Callback for work that needs a described HiveObjectNode; ensureMetaData receives it and runs
	 * it once metadata is ready. It is an inner class, so it is created through a panel instance.
	 */
	public abstract class RunnableEDT {
		public abstract void runOn(HiveObjectNode leadSelectedObject);
	}

	/**
	 * The branch follows the lead node's kind, and that kind must also be among the selection:
	 * connection, object, attribute, or otherwise only the general entries.
	 */
	private void createOperationPopupMenu(MouseEvent ev) {
		RunnableEDT runnableEDT = null;
		boolean showMenu = true;

		List<HiveConnectionNode> selectedConnections = new ArrayList<>();
		List<HiveObjectNode> selectedObjects = new ArrayList<>();
		List<HiveAttributeNode> selectedAttributes = new ArrayList<>();

		HiveTreeNode leadSelectedNode = getLeadSelectedNode();
		getSelectedNodes(null, selectedConnections, selectedObjects, selectedAttributes);

		HiveConnectionNode leadSelectedConnection = leadSelectedNode instanceof HiveConnectionNode ? (HiveConnectionNode)leadSelectedNode : null;
		HiveObjectNode leadSelectedObject = leadSelectedNode instanceof HiveObjectNode ? (HiveObjectNode)leadSelectedNode : null;
		HiveAttributeNode leadSelectedAttribute = leadSelectedNode instanceof HiveAttributeNode ? (HiveAttributeNode)leadSelectedNode : null;

		// create the popup menu
		final JPopupMenu menu = new JPopupMenu();
		if (!selectedConnections.isEmpty() && leadSelectedConnection != null) {

			ObsavoConnectionEntry entry = leadSelectedConnection.getHiveHandler().getConnectionEntry();

			// connection connected commands
			if (leadSelectedConnection.isConnected()) {
				menu.add(RECONNECT_ACTION);
			} else {
				menu.add(CONNECT_ACTION);
			}
			if (entry instanceof RepositoryObsavoConnectionEntryFactory.RepositoryObsavoConnectionEntry) {
				menu.add(EDIT_REPOSITORY_CONNECTION_ACTION);
			} else {
				menu.add(MANAGE_CONNECTION_ACTION);
			}
			menu.add(REFRESH_CONNECTIONS_ACTION);
			if (entry.getHiveVersion().isImpala()) {
				menu.add(new InvalidateMetadataAction(this, leadSelectedConnection));
			}
			menu.add(REFRESH_ACTION);

			// Cleaning temporary data is offered only when exactly one connection is selected.
			if (selectedConnections.size() == 1) {
				menu.add(new CleanTemporaryDataAction(this, leadSelectedConnection));
			}
			menu.add(new QueryAction(this, leadSelectedConnection.getHadoopContext(), null));
			menu.addSeparator();
			menu.add(IMPORT_ACTION);
			menu.add(CREATE_PROCESS_RETRIEVE);
		} else if (!selectedObjects.isEmpty() && leadSelectedObject != null) {
			if (selectedObjects.size() == 1) {
				// For a single object, building and showing the menu is deferred into this
				// callback because the table, view and drop entries depend on metadata that may
				// not be loaded yet.
				runnableEDT = new RunnableEDT() {
					@Override
					public void runOn(HiveObjectNode leadSelectedObject) {
						if (leadSelectedObject.getMetaData().isDescribed()) {
							String details = leadSelectedObject.getDetails();
							if (lastDetails == null || !lastDetails.equals(details)) {
								hiveResultDisplay.showDetails(details);
								lastDetails = details;
							}
						}
						if (leadSelectedObject.isTable() == YES) {
							// explore
							menu.add(EXPLORE_ACTION);
							menu.add(EXPLORE_N_ACTION);
							menu.add(new CountRowsAction(HiveTreePanel.this, leadSelectedObject));

							// rename
							menu.add(RENAME_OBJECT_ACTION);
						} else if (leadSelectedObject.isView() == YES) {
							menu.add(SHOW_QUERY);
							// explore
							menu.add(EXPLORE_VIEW_ACTION);
							menu.add(EXPLORE_N_VIEW_ACTION);
						}

						if (selectedObjects.size() == 1) {
							if (leadSelectedObject.isTable() == YES) {
								menu.add(DROP_TABLE_ACTION);
							} else if (leadSelectedObject.isView() == YES) {
								menu.add(DROP_VIEW_ACTION);
							}
						} else {
							menu.add(DROP_OBJECT_ACTION);
						}

						// The preset query inserts the object name into the SQL text as it is.
						menu.add(new QueryAction(HiveTreePanel.this, leadSelectedObject.getHadoopContext(), "SELECT *\nFROM " + leadSelectedObject.getName() + "\n"));
						menu.addSeparator();
						menu.add(IMPORT_ACTION);
						menu.add(CREATE_PROCESS_RETRIEVE);
						// select the object again so that it is the lead selection
						// while the menu is shown
						hiveObjectTree.getSelectionModel().clearSelection();
						// The path runs from the object's grandparent through its connection to
						// the object. The tree therefore has it as its only selection and lead,
						// even when this runs after an asynchronous describe.
						TreePath treePath = new TreePath(new HiveTreeNode[] { leadSelectedObject.getParent().getParent(), leadSelectedObject.getParent(), leadSelectedObject });
						hiveObjectTree.getSelectionModel().setSelectionPath(treePath);
						hiveObjectTree.setLeadSelectionPath(treePath);
						menu.show(hiveObjectTree, ev.getX(), ev.getY());
					}
				};
				// If the object is undescribed, the menu is shown later by the callback. If the
				// describe fails, the object is marked unknown and showMenu is reset, so the
				// callback runs at once and offers only the kind-independent entries.
				if (!leadSelectedObject.getMetaData().isDescribed()) {
					try {
						showMenu = false;
						leadSelectedObject.ensureMetaData(runnableEDT);
					} catch (OperatorException e) {
						showMenu = true;
						leadSelectedObject.setToUnknown(leadSelectedObject.getName());
						HiveLogService.getHiveLog().logError(I18N.getGUILabel("operation.hive.warning.describe", leadSelectedObject.getName()));
					} catch (HiveTableException e) {
						showMenu = true;
						leadSelectedObject.setToUnknown(leadSelectedObject.getName());
						HiveLogService.getHiveLog().logError(I18N.getGUILabel("operation.hive.warning.describe", leadSelectedObject.getName()));
					}
				}
			} else {
				// Several objects get only a generic drop and a query on the lead object.
				menu.add(DROP_OBJECT_ACTION);
				menu.add(new QueryAction(this, leadSelectedObject.getHadoopContext(), "SELECT *\nFROM " + leadSelectedObject.getName() + "\n"));
				menu.addSeparator();
				menu.add(IMPORT_ACTION);
				menu.add(CREATE_PROCESS_RETRIEVE);
			}
		} else if (!selectedAttributes.isEmpty() && leadSelectedAttribute != null) {
			// Renaming is offered only for columns of tables that are not partition keys.
			if (leadSelectedAttribute.getParent().isTable() == YES && !leadSelectedAttribute.isPartitionKey()) {
				menu.add(RENAME_ATTRIBUTE_ACTION);
			}
			String attrs;
			// Several columns are joined with ", ": the first by getName, the rest by
			// String.valueOf. The FROM clause always names the lead column's table.
			if (selectedAttributes.size() > 1) {
				attrs = selectedAttributes.get(0).getName();
				for (int i = 1; i < selectedAttributes.size(); ++i) {
					attrs += ", " + String.valueOf(selectedAttributes.get(i));
				}
			} else {
				attrs = leadSelectedAttribute.getName();
			}
			menu.add(new QueryAction(this, leadSelectedAttribute.getHadoopContext(), "SELECT " + attrs + "\nFROM " + leadSelectedAttribute.getParent().getName() + "\n"));
			menu.addSeparator();
			menu.add(IMPORT_ACTION);
			menu.add(CREATE_PROCESS_RETRIEVE);

		} else {
			// nothing usable selected: connection management and refresh only
			menu.add(MANAGE_CONNECTION_ACTION);
			menu.add(REFRESH_CONNECTIONS_ACTION);
			menu.add(REFRESH_ACTION);
		}
		// showMenu is false only while a describe is pending; the callback then shows the menu.
		if (showMenu) {
			if (runnableEDT != null) {
				runnableEDT.runOn(leadSelectedObject);
			} else {
				menu.show(hiveObjectTree, ev.getX(), ev.getY());
			}
		}
	}

	/**
	 * Navigation keys typed in the filter field have no effect on the tree.
	 */
	@Override
	public void up() {

	}

	@Override
	public void down() {

	}

	@Override
	public void left() {

	}

	@Override
	public void right() {

	}

	@Override
	public void selected() {
		// do nothing
	}

	@Override
	public void valueChanged(final String value) {
		// The selection is saved before filtering; afterwards only paths whose last node the model
		// still contains are selected again.
		TreePath[] selectionPaths = hiveObjectTree.getSelectionPaths();

		model.setFilter(value);

		// expandNodes runs before the selection is restored, so matching nodes inside expanded
		// parents are visible again.
		expandNodes();

		if (selectionPaths != null) {
			for (TreePath selectionPath : selectionPaths) {

				Object lastPathComponent = selectionPath.getLastPathComponent();

				if (model.contains(lastPathComponent)) {
					hiveObjectTree.addSelectionPath(selectionPath);
				}
			}
		}
	}

	public void expandNodes() {
		// getRowCount is read on each pass, so rows added by expanding a node are visited in the
		// same loop, and nested expanded nodes open in one sweep. Example: expanding a connection
		// at row 0 puts its first object at row 1, which is checked next.
		for (int i = 0; i < hiveObjectTree.getRowCount(); i++) {
			Object node = (Object) hiveObjectTree.getPathForRow(i).getLastPathComponent();
			// Connections that are not connected are always expanded; every other row is cast to
			// HiveTreeNode and opened only if its flag is set.
			if (node instanceof HiveConnectionNode && !((HiveConnectionNode)node).isConnected()) {
				hiveObjectTree.expandRow(i);
			} else if (((HiveTreeNode) node).isExpanded()) {
				hiveObjectTree.expandRow(i);
			}
		}
	}

	public void fireRefreshed() {
		// A null node refreshes the whole model.
		fireRefreshed(null);
	}

	public void fireRefreshed(final HiveTreeNode node) {
		// Selection and lead are saved before the model event because refreshing can drop them.
		TreePath[] selectedPaths = hiveObjectTree.getSelectionPaths();
		TreePath leadSelectedPath = hiveObjectTree.getLeadSelectionPath();

		if (node == null) {
			model.fireRefreshed();
		} else {
			// The single-element path built from the node identifies the subtree to refresh.
			model.fireRefreshed(new TreePath(node));
		}

		expandNodes();

		if (selectedPaths != null) {
			for (TreePath selectedPath : selectedPaths) {
				// Only paths that still map to a visible row are selected again, so removed or
				// hidden nodes are skipped; the saved lead is restored afterwards.
				if (hiveObjectTree.getRowForPath(selectedPath) >= 0) {
					hiveObjectTree.addSelectionPath(selectedPath);
				}
			}
		}

		if (leadSelectedPath != null) {
			hiveObjectTree.setLeadSelectionPath(leadSelectedPath);
		}
	}
}
