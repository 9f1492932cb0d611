/*
 * Starts the Obsavo extension inside the SolreVex host and builds its Hadoop Data perspective. A
 * static initializer runs first, at class load: it verifies the jars of four classes, registers a
 * proxy configurator and maps parameter types to cell editors. initObsavoPlugin then sets the lib
 * service delegate and registers shutdown hooks, license and lifecycle handling, renderers,
 * connection handlers and proxy support, in an order in which each hook is registered before the
 * resource it releases is set up. initGui reports license problems and calls addHadoopDataView.
 * That method lays out three Hive dockables in a new perspective, blocks them while the license is
 * invalid or another perspective is selected, and keeps the Hive tree in step with repositories
 * through connection, status and repository manager listeners.
 */
package eu.obsavo;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.extension.remote.repository.versioned.VersionedServerRepository;
import com.solrevex.gui.DockableMenu;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.Perspective;
import com.solrevex.gui.PerspectiveChangeListener;
import com.solrevex.gui.PerspectiveController;
import com.solrevex.gui.PerspectiveModel;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.MultiSwingWorker;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResultWarningPreventionRegistry;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.ConnectionListener;
import com.solrevex.repository.ConnectionRepository;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryActionCondition;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryManagerListener;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.repository.gui.actions.OpenInFileBrowserAction;
import com.solrevex.repository.versioned.NewVersionedRepository;
import com.solrevex.repository.versioned.StatusListener;
import com.solrevex.repository.versioned.VersionedRepositoryStatus;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.usagestats.UsageStatistics;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.event.DockableStateWillChangeEvent;
import com.vlsolutions.swing.docking.event.DockableStateWillChangeListener;
import com.vlsolutions.swing.docking.ws.WSDesktop;
import com.vlsolutions.swing.docking.ws.WSDockKey;

import eu.obsavo.classloader.PluginObsavoLibService;
import eu.obsavo.classloader.ObsavoLibService;
import eu.obsavo.connection.ObsavoConnectionGUIProvider;
import eu.obsavo.connection.ObsavoConnectionHandler;
import eu.obsavo.connections.ParameterTypeObsavoConnection;
import eu.obsavo.connections.ObsavoConnectionDialog;
import eu.obsavo.connections.ObsavoConnectionValueCellEditor;
import eu.obsavo.connections.editor.model.types.parameters.DisplayOnlyCellEditor;
import eu.obsavo.connections.editor.model.types.parameters.ParameterTypeDisplayOnly;
import eu.obsavo.connections.editor.model.types.parameters.ParameterTypeProxyConnection;
import eu.obsavo.connections.editor.model.types.parameters.ProxyConnectionCellEditor;
import eu.obsavo.connections.editor.view.PropertyEditorPanel;
import eu.obsavo.connections.proxy.ObsavoProxyConfigurator;
import eu.obsavo.connections.proxy.ProxyConnectionSearchServiceImpl;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannelAuthenticatorHolder;
import eu.obsavo.connections.proxy.gui.ObsavoProxyConnectionGUI;
import eu.obsavo.connections.proxy.selector.ProxySelectorHolder;
import eu.obsavo.connections.service.ObsavoConnectionService;
import eu.obsavo.gui.HiveExpressionFilterValueCellEditor;
import eu.obsavo.gui.HiveExpressionValueCellEditor;
import eu.obsavo.gui.HiveLoggingViewer;
import eu.obsavo.gui.HiveResultDisplay;
import eu.obsavo.gui.HiveTreeModel;
import eu.obsavo.gui.HiveTreePanel;
import eu.obsavo.gui.HiveTreeSelectorView;
import eu.obsavo.gui.OrderedAttributesCellEditor;
import eu.obsavo.gui.ParameterTypeOrderedAttributeList;
import eu.obsavo.gui.RepositoryConnectionListNode;
import eu.obsavo.manipulation.ParameterTypeHiveExpression;
import eu.obsavo.manipulation.ParameterTypeHiveFilterExpression;
import eu.obsavo.modeling.prediction.ModelTypeParamCellEditor;
import eu.obsavo.modeling.prediction.ParameterTypeModelParam;
import eu.obsavo.nio.ParameterTypeCSVParsing;
import eu.obsavo.nio.ParameterTypeCSVParsingValueCellEditor;
import eu.obsavo.operator.connectionoverride.ConnectionOverrideCellEditor;
import eu.obsavo.operator.connectionoverride.ParameterTypeConnectionOverride;
import eu.obsavo.stat.ObsavoUsageStatistics;

import java.awt.event.ActionEvent;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

/**
 * Initializes the Obsavo Extension. This class will be called by the
 * SolreVex.
 *
 */
public class PluginInitObsavo {
    private static final long SHUTDOWN_HOOK_WAIT_SLEEP_MS = 1000;
    /**
     * Same text as the prefix of the proxy GUI type key "rmx_obsavo:obsavo-proxy" registered in
     * initObsavoPlugin.
     */
    public static final String NAMESPACE = "rmx_obsavo";
    /**
     * Name of the added perspective. The perspective listener, the dockable guard and
     * OpenHadoopDataViewAction all compare against or switch to it.
     */
    public static final String HADOOP_DATA_VIEW = "hadoop_data";

    static {
        try {
            // The check runs at class load. A GeneralSecurityException is rethrown unchecked, so
            // the class fails to initialize: none of its methods can run, and every later use
            // fails as well.
            JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitProfessional.class, PluginInitObsavo.class);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        // Registered at class load, so it is in place before initPlugin or initObsavoPlugin runs.
        // A separate instance is registered as connection adapter handler in initObsavoPlugin.
        ConfigurationManager.getInstance().register(new ObsavoProxyConfigurator());
        // Because it runs in the static block, the editor mappings exist before any init method is
        // called. The public method can still be called again on its own.
        initializePropertyPanelPlugins();
    }

    /**
     * Maps each Obsavo parameter type to its cell editor. Operator parameters go through
     * PropertyPanel, and connection editor parameters through PropertyEditorPanel.
     */
    static public final void initializePropertyPanelPlugins() {
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeHiveExpression.class, HiveExpressionValueCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeHiveFilterExpression.class, HiveExpressionFilterValueCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeObsavoConnection.class, ObsavoConnectionValueCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeCSVParsing.class, ParameterTypeCSVParsingValueCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeModelParam.class, ModelTypeParamCellEditor.class);
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeOrderedAttributeList.class, OrderedAttributesCellEditor.class);

        //register for connections perspective
        PropertyEditorPanel.registerPropertyValueCellEditor(ParameterTypeProxyConnection.class, ProxyConnectionCellEditor.class);
        PropertyEditorPanel.registerPropertyValueCellEditor(ParameterTypeDisplayOnly.class, DisplayOnlyCellEditor.class);

        // Registered with PropertyPanel, the operator side, even though it comes after the
        // connections perspective line.
        PropertyPanel.registerPropertyValueCellEditor(ParameterTypeConnectionOverride.class, ConnectionOverrideCellEditor.class);
    }

    /**
     * Steps run in a fixed order. The lib service delegate comes first. Each shutdown hook is
     * added before the init call whose resources it releases. License init comes before the
     * lifecycle handler and the usage log, which reads the license ID and edition. The proxy
     * selector reset and the default authenticator come last, after the proxy connection search
     * service is initialized.
     */
    static public void initObsavoPlugin() {

        /* set the delegate lib service implementation */
        ObsavoLibService.INSTANCE.setDelegateLibService(new PluginObsavoLibService());

        /*
         * set hooks for resource cleanup
         */
        SolreVex.addShutdownHook(new Runnable() {

            // Shutdown hook registered before ObsavoLifecycleHandler.init, so the release step is
            // in place once init has run.
            @Override
            public void run() {
                ObsavoLifecycleHandler.releaseObsavoResources();
            }

        });

        /*
         * dockable menu
         */
        DockableMenu.registerHideInDockableMenuPrefix("hive_result_");
        // These three keys are the same strings as the WSDockKeys used in addHadoopDataView, so
        // the Hadoop Data dockables are left out of the dockable menu. "hive_result_" covers every
        // key starting with it.
        DockableMenu.registerHideInDockableMenuPrefix("hadoop_data_objects");
        DockableMenu.registerHideInDockableMenuPrefix("hadoop_metadata");
        DockableMenu.registerHideInDockableMenuPrefix("hadoop_data_log");

        /*
         * license manager
         */
        NewObsavoLicense.init();

        // Runs after NewObsavoLicense.init and after the hook that calls releaseObsavoResources
        // has been added.
        ObsavoLifecycleHandler.init();

        // Registered before ObsavoConnectionService.init, so dispose is in place once init has
        // run.
        SolreVex.addShutdownHook(new Runnable() {

            @Override
            public void run() {
                ObsavoConnectionService.getInstance().dispose();
            }

        });
        ObsavoConnectionService.getInstance().init();

        List<String> rendererClasses = new ArrayList<>();
        rendererClasses.add("eu.obsavo.datahandler.hive.HiveExampleTableDefaultRenderer");
        rendererClasses.add("eu.obsavo.datahandler.hive.HiveExampleTableDataRenderer");
        rendererClasses.add("eu.obsavo.datahandler.hive.HiveExampleTableMetaDataRenderer");
        rendererClasses.add("eu.obsavo.datahandler.hive.HiveExampleSetPlotRenderer");
        rendererClasses.add("eu.obsavo.datahandler.hive.HiveExpertDataTableRenderer");
        rendererClasses.add("com.solrevex.gui.renderer.AnnotationsRenderer");
        // Registers the six renderer class names under the "Hadoop Data Table" name for
        // HadoopExampleSet objects. The classes are given as strings, so the plugin's own class
        // loader is passed to resolve them.
        RendererService.registerRenderers("Hadoop Data Table", "eu.obsavo.datahandler.HadoopExampleSet", true, null, rendererClasses, PluginInitObsavo.class.getClassLoader());

        // A second, separate ObsavoProxyConfigurator instance. The one registered with
        // ConfigurationManager in the static block is a different object.
        ConnectionAdapterHandler.registerHandler(new ObsavoProxyConfigurator());


        // The constructor reference acts as the GUI provider for proxy connections of this type
        // key.
        ConnectionGUIRegistry.INSTANCE.registerGUIProvider(ObsavoProxyConnectionGUI::new,
                "rmx_obsavo:obsavo-proxy");

        ConnectionHandlerRegistry.getInstance().registerHandler(ObsavoConnectionHandler.INSTANCE);
        // The GUI provider is keyed by the handler's own type string, the same string
        // ObsavoConnectionCondition compares entries against.
        ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new ObsavoConnectionGUIProvider(), ObsavoConnectionHandler.INSTANCE.getType());


        // Called only for its side effect of creating the usage statistics instance before the
        // start event is logged below.
        UsageStatistics.getInstance(); //initialize

        // The detail joins the license ID and the product edition with a "|" separator.
        ObsavoUsageStatistics.log(ObsavoUsageStatistics.PLUGIN_START, "started", NewObsavoLicense.getLicenseID() + "|" + NewObsavoLicense.getProductEdition());

        // the proxy connections of the repositories, which the proxy channel and the patched socket factory look up
        ProxyConnectionSearchServiceImpl.init();
        // Runs only after the search service is initialized, so the selector and authenticator
        // start from the proxy connections now known.
        ProxySelectorHolder.INSTANCE.reset();
        ObsavoProxyChannelAuthenticatorHolder.INSTANCE.setAsDefaultAuthenticator();
    }

    /**
     * Sets the same lib service delegate as initObsavoPlugin, then creates the plugin class
     * loader.
     */
    static public void initPlugin() {

        /* set the delegate lib service implementation */
        ObsavoLibService.INSTANCE.setDelegateLibService(new PluginObsavoLibService());

        // The class loader is created after the delegate lib service is set, the same order
        // initObsavoPlugin uses.
        ObsavoPluginPool.createClassLoaderForObsavoPlugin();

    }

    static public void initGui(MainFrame mainframe) {
        String error = NewObsavoLicense.getIncompatibleStudioLicenseErrorIfApplicable();
        // A non-null message is only shown. The rest of the GUI setup continues, and license
        // checks happen later inside the view listeners and the menu action.
        if (error != null) {
            SwingTools.showVerySimpleErrorMessage("license_connection", error);
        }

        ResultWarningPreventionRegistry.addOperatorClass(ObsavoNest.class);

        addHadoopDataView();
    }

    static public void initFinalChecks() {
    }

    static public void initPluginManager() {
    }

    public static void addHadoopDataView() {
        MainFrame mainframe = com.solrevex.gui.SolreVexGUI.getMainFrame();
        final PerspectiveController controller = mainframe.getPerspectiveController();
        final PerspectiveModel model = controller.getModel();
        // Everything inside this block is skipped when the model does not accept the name: the
        // perspective, its listener, the dockables, the layout and the menu entry. The repository
        // action and the repository listeners below are registered either way.
        if (model.isValidName(HADOOP_DATA_VIEW)) {

            final Perspective hadoopDataView = model.addPerspective(HADOOP_DATA_VIEW, false);

            // register listener to react on perspective switch
            final List<String> history = new ArrayList<>();
            // Holds just one name, the last perspective other than Hadoop Data. It starts as
            // "design", so a blocked switch made before any other switch falls back to "design".
            history.add("design");

            // Re-entry guard. showPerspective, called from inside the listener, can produce
            // another change event. While the flag is set, such nested calls return without doing
            // anything.
            final AtomicBoolean inListener = new AtomicBoolean(false);

            model.addPerspectiveChangeListener(new PerspectiveChangeListener() {

                @Override
                public void perspectiveChangedTo(Perspective perspective) {
                    // prevent duplicated events
                    if (!inListener.get()) {
                        inListener.set(true);
                        try {
                            if (perspective.getName().equals(HADOOP_DATA_VIEW)) {
                                if (NewObsavoLicense.isInvalid()) {
                                    NewObsavoLicense.showUpgradeLicenseDialog();
                                    // Example: the user is on "design" and selects Hadoop Data
                                    // while the license is invalid. The upgrade dialog is shown,
                                    // then showPerspective("design") switches back.
                                    controller.showPerspective(history.get(0));
                                }
                            } else {
                                history.clear();
                                // Takes the name from the model's selected perspective rather than
                                // the argument, and replaces the single entry.
                                history.add(model.getSelectedPerspective().getName());
                            }
                        } finally {
                            // Cleared in finally so that an exception in the handling cannot leave
                            // later events ignored forever.
                            inListener.set(false);
                        }
                    }
                }
            });

            // create main dockables
            HiveResultDisplay hadoopMetadataDisplay = new HiveResultDisplay();
            // The selector view is built with the metadata display it works with, so the display
            // is created first.
            HiveTreeSelectorView hadoopDataSelector = new HiveTreeSelectorView(mainframe, hadoopMetadataDisplay);
            HiveLoggingViewer hadoopDataLogViewer = new HiveLoggingViewer();

            // register dockable
            mainframe.registerDockable(hadoopDataSelector);
            mainframe.registerDockable(hadoopDataLogViewer);
            mainframe.registerDockable(hadoopMetadataDisplay);

            WSDockKey hadoopDataSelectorKey = new WSDockKey("hadoop_data_objects");
            WSDockKey hadoopDataLogViewerKey = new WSDockKey("hadoop_data_log");
            WSDockKey hadoopMetadataDisplayKey = new WSDockKey("hadoop_metadata");

            // build workspace
            WSDesktop hadoopDataDesktop = hadoopDataView.getWorkspace().getDesktop(0);

            // Layout: the desktop is cleared and the selector is added. The log viewer is split
            // off below the selector (proportion 0.8), then the metadata display is split off to
            // the selector's right (proportion 0.25).
            hadoopDataDesktop.clear();
            hadoopDataDesktop.addDockable(hadoopDataSelectorKey);
            hadoopDataDesktop.split(hadoopDataSelectorKey, hadoopDataLogViewerKey, DockingConstants.SPLIT_BOTTOM, 0.8);
            hadoopDataDesktop.split(hadoopDataSelectorKey, hadoopMetadataDisplayKey, DockingConstants.SPLIT_RIGHT, 0.25);

            // This listener sees every dockable state change on the main desktop, not only changes
            // in the Hadoop Data perspective.
            mainframe.getDockingDesktop().addDockableStateWillChangeListener(new DockableStateWillChangeListener() {

                @Override
                public void dockableStateWillChange(DockableStateWillChangeEvent event) {
                    // The class test uses getClass(), so it matches only these three exact
                    // classes. It applies only to a change from hidden or closed to visible.
                    if (Arrays.asList(HiveResultDisplay.class, HiveTreeSelectorView.class, HiveLoggingViewer.class).contains(event.getCurrentState().getDockable().getClass()) && isBecameVisible(event)) {
                        if (NewObsavoLicense.isInvalid()) {
                            NewObsavoLicense.showUpgradeLicenseDialog();
                            // Cancelling keeps the dockable hidden while the license is invalid.
                            event.cancel();
                        } else if (!HADOOP_DATA_VIEW.equals(model.getSelectedPerspective().getName())) {
                            event.cancel();
                            // Example: with "design" selected and the metadata dockable, the keys
                            // are "gui.action.workspace_design.label" and
                            // "gui.dockkey.hadoop_metadata.name".
                            String viewName = I18N.getGUIMessage("gui.action.workspace_" + model.getSelectedPerspective().getName() + ".label");
                            String panelName = I18N.getGUIMessage("gui.dockkey." + event.getCurrentState().getDockable().getDockKey().getKey() + ".name");
                            // 0 is JOptionPane's YES_OPTION. On yes only the perspective switches;
                            // the cancelled dockable change is not redone here.
                            if (0 == SwingTools.showConfirmDialog("switch_to_hadoop_data", JOptionPane.YES_NO_OPTION, panelName, viewName)) {
                                controller.showPerspective(HADOOP_DATA_VIEW);
                            }
                        }
                    }
                }
            });

            // add manage connections menu
            mainframe.getConnectionsMenu().addSeparator();
            mainframe.getConnectionsMenu().add(new ResourceAction("manage_obsavo_connections") {

                private static final long serialVersionUID = 82726265272L;

                @Override
                public void loggedActionPerformed(ActionEvent e) {
                    // The license is checked on every click, not once when the menu is built.
                    if (NewObsavoLicense.isInvalid()) {
                        NewObsavoLicense.showUpgradeLicenseDialog();
                    } else {
                        ObsavoConnectionDialog dialog = new ObsavoConnectionDialog();
                        dialog.setVisible(true);
                    }
                }
            });
        }

        // Placed next to OpenInFileBrowserAction. ObsavoConnectionCondition decides whether it
        // applies to the current selection.
        RepositoryTree.addRepositoryAction(OpenHadoopDataViewAction.class, new ObsavoConnectionCondition(), OpenInFileBrowserAction.class, false, false);

        // Used for connection repositories: a lost connection removes the repository's node, and
        // an established connection loads the node in the background and adds or refreshes it.
        ConnectionListener refreshHadoopDataViewForREST = new ConnectionListener() {
            @Override
            public void connectionLost(ConnectionRepository repository) {
                removeRepositoryFromView(repository);
            }

            @Override
            public void connectionEstablished(ConnectionRepository repository) {
                addRepositoryToHadoopDataView(repository);
            }
        };

        StatusListener refreshHadoopDataViewForProjects = new StatusListener() {
            @Override
            public void versioningOperationWasStarted(NewVersionedRepository repo, VersioningOperation operation, CompletableFuture<Boolean> future) {
                // do nothing
            }

            @Override
            public void statusChanged(NewVersionedRepository repo, VersionedRepositoryStatus newStatus) {
                // Runs on every status change. The tree update itself is queued through
                // SwingTools.invokeLater, and the node to refresh is found by the repository's
                // name.
                HiveTreeModel hiveTreeModel = (HiveTreeModel) HiveTreePanel.getInstance().getTree().getModel();
                SwingTools.invokeLater(() -> {
                    hiveTreeModel.getRoot().refreshOrAddNode(hiveTreeModel.getRoot().getChildByName(repo.getName()));
                    hiveTreeModel.getRoot().sortChildren();
                    HiveTreePanel.getInstance().fireRefreshed();
                });
            }

        };

        // Listeners are attached only when the repository supports connections. A repository of
        // both types gets both listeners.
        Consumer<Repository> addHadoopDataViewListeners = repository -> {
            if (repository.supportsConnections()) {
                if (repository instanceof ConnectionRepository) {
                    ((ConnectionRepository) repository).addConnectionListener(refreshHadoopDataViewForREST);
                }
                if (repository instanceof VersionedServerRepository) {
                    ((VersionedServerRepository) repository).getStatus().addStatusListener(refreshHadoopDataViewForProjects);
                }
            }
        };

        // Removing a repository drops its node. Adding one only attaches listeners, so its node
        // appears once a connection is established or its status changes.
        RepositoryManager.getInstance(null).addRepositoryManagerListener(new RepositoryManagerListener() {

            @Override
            public void repositoryWasRemoved(Repository repository) {
                removeRepositoryFromView(repository);
            }

            @Override
            public void repositoryWasAdded(Repository repository) {
                addHadoopDataViewListeners.accept(repository);
            }
        });

        // The manager listener sees only repositories added later, so repositories already present
        // get their listeners here, after that listener is registered.
        RepositoryManager.getInstance(null).getRepositories().forEach(addHadoopDataViewListeners);
    }

    /**
     * True only for a move from HIDDEN or CLOSED to DOCKED, FLOATING or MAXIMIZED. Example: CLOSED
     * to DOCKED gives true, DOCKED to FLOATING gives false. Any location in neither set gives
     * false.
     */
    private static boolean isBecameVisible(DockableStateWillChangeEvent event) {
        EnumSet<DockableState.Location> visible = EnumSet.of(DockableState.Location.DOCKED, DockableState.Location.FLOATING, DockableState.Location.MAXIMIZED);
        EnumSet<DockableState.Location> hidden = EnumSet.of(DockableState.Location.HIDDEN, DockableState.Location.CLOSED);
        return hidden.contains(event.getCurrentState().getLocation()) && visible.contains(event.getFutureState().getLocation());
    }

    /**
     * Refresh Hive Data View to include tables from a new repository.
     *
     * @param repository Repository
     */
    private static void addRepositoryToHadoopDataView(final Repository repository) {
        // The node is looked up in doInBackground. done() then inserts or refreshes it, sorts the
        // root's children and fires the refresh.
        new MultiSwingWorker<RepositoryConnectionListNode, Void>() {

            @Override
            protected void done() {
                HiveTreeModel hiveTreeModel = (HiveTreeModel) HiveTreePanel.getInstance().getTree().getModel();
                try {
                    // get() returns the node from doInBackground. A failure there comes back as
                    // ExecutionException and is only logged.
                    hiveTreeModel.getRoot().refreshOrAddNode(get());
                    RepositoryConnectionListNode node = get();


                } catch (InterruptedException | ExecutionException e) {
                    LogService.getRoot().warning("Could not refresh Hadoop Data View: " + e.getMessage());
                }
                // Sorting and the refresh event run even when the node could not be loaded.
                hiveTreeModel.getRoot().sortChildren();
                HiveTreePanel.getInstance().fireRefreshed();
            }

            @Override
            protected RepositoryConnectionListNode doInBackground() throws Exception {
                HiveTreeModel hiveTreeModel = (HiveTreeModel) HiveTreePanel.getInstance().getTree().getModel();
                return hiveTreeModel.getRoot().getRepositoryConnectionListNode(repository);
            }
        }.start();
    }

    /**
     * Refresh Hive Data View to exclude tables from removed repository.
     *
     * @param repository Repository
     */
    private static void removeRepositoryFromView(final Repository repository) {
        // Queued through SwingTools.invokeLater, because it is reached from connection and
        // repository manager listeners.
        SwingTools.invokeLater(() -> {
            HiveTreeModel hiveTreeModel = (HiveTreeModel) HiveTreePanel.getInstance().getTree().getModel();
            hiveTreeModel.getRoot().removeRepositoryConnectionListNode(repository);
            HiveTreePanel.getInstance().fireRefreshed();
        });
    }

    /**
     * Repository tree action for a connection entry: it switches to the Hadoop Data perspective,
     * then selects the entry's node in the Hive tree.
     */
    public static class OpenHadoopDataViewAction extends AbstractRepositoryAction<ConnectionEntry> {

        private static final long serialVersionUID = 4466197102268351660L;

        public OpenHadoopDataViewAction(RepositoryTree tree) {
            super(tree, ConnectionEntry.class, false, "open_hadoop_data_view");
        }

        @Override
        public void actionPerformed(ConnectionEntry entry) {

            // The switch goes through the perspective listener when the view exists, so an invalid
            // license shows the upgrade dialog and returns to the previous perspective.
            SolreVexGUI.getMainFrame().getPerspectiveController().showPerspective(HADOOP_DATA_VIEW);
            HiveTreePanel.getInstance().getTree().getSelectionModel().setSelectionPath(HiveTreeModel.getPathOrNull(entry));
        }
    }

    public static class ObsavoConnectionCondition implements RepositoryActionCondition {

        @Override
        public boolean evaluateCondition(List<Entry> entryList) {

            // Applies only to exactly one selected entry. It must be a connection of the Obsavo
            // handler's type that already has a node in the Hadoop Data tree.
            if (entryList == null || entryList.size() != 1) {
                return false;
            } else {
                Entry entry = entryList.get(0);
                if (!(entry instanceof ConnectionEntry)) {
                    return false;
                }
                // Only connections whose type equals the Obsavo handler's type qualify; the same
                // type keys the GUI provider registered in initObsavoPlugin.
                if (ObsavoConnectionHandler.INSTANCE.getType().equals(((ConnectionEntry) entry).getConnectionType())) {
                    return HiveTreeModel.getPathOrNull((ConnectionEntry) entry) != null;
                } else {
                    return false;
                }
            }
        }
    }

}
