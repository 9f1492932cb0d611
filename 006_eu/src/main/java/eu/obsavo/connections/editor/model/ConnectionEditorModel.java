package eu.obsavo.connections.editor.model;

import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.process.XMLTools;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.SimpleListBasedParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.ObsavoConnectionEntryCreator;
import eu.obsavo.connections.editor.event.FilterUtils;
import eu.obsavo.connections.editor.event.StreamEventListenerList;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.model.issues.FieldValidator;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;
import eu.obsavo.connections.editor.model.tabs.TabKey;
import eu.obsavo.connections.editor.model.types.ConnectionEditorParameterTypes;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.exception.ObsavoConnectionEntryCreationException.InvalidConnectionXMLException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Encapsulates all data necessary to build the Obsavo Connection Editor view.
 */
public class ConnectionEditorModel implements ObsavoConnectionEntry.ConnectionEntryProvider {

    /**
     * Contains the general information and tabs of the connection editor.
     */
    private final ConnectionEditorTabListModel tabs;

    private ConnectionEditorTabModel activeTab;

    private FilterUtils.FilterParameter currentFilter;

    private StreamEventListenerList eventListeners = new StreamEventListenerList();

    private ObsavoConnectionEditorParameterHandler parameterHandler;

    private static final String DEFAULT_CONNECTION_NAME = "Connection";
    private String connectionName = DEFAULT_CONNECTION_NAME;
    private final Set<String> otherConnections;


    private final Map<String, ConnectionFieldModel> connectionFields;

    /**
     * The original ObsavoConnectionEntry, copied when the edited entry is built.
     */
    private final ObsavoConnectionEntry originalEntry;

    private final ConnectionEditorParameterTypes connectionEditorParameterTypes;

    private boolean isTestRunning = false;

    /**
     * Just holds parameter values. Used to supply the ui components with parameter information, with an empty
     * implementation of {@link #getParameterTypes()}.
     */
    public static class ObsavoConnectionEditorParameterHandler extends SimpleListBasedParameterHandler {

        @Override
        public List<ParameterType> getParameterTypes() {
            return Collections.emptyList();
        }
    }

    /**
     * The handler must exist before the parameter types, which are built on it. The tabs come from
     * those types, and the first tab becomes the active one, so an empty tab list would fail here.
     * originalEntry and other are stored as passed.
     */
    public ConnectionEditorModel(ObsavoConnectionEntry originalEntry, Set<String> other) {
        this.parameterHandler = new ObsavoConnectionEditorParameterHandler();
        this.connectionEditorParameterTypes = new ConnectionEditorParameterTypes(parameterHandler);

        this.tabs = createTabListModel(connectionEditorParameterTypes.getTabKeyModel());
        this.activeTab = tabs.getElementAt(0);
        // collectAllFields reads the tab list, so it must run after tabs is assigned.
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each field key may
        // appear in only one tab.
        this.connectionFields = collectAllFields();

        this.originalEntry = originalEntry;
        this.otherConnections = other;
    }


    /**
     * Removes the key from both the list model and the multimap, so getDisplayedKeyTabs no longer
     * reports it.
     */
    public void removeTab(TabKey key) {
        tabs.removeTabKey(key);
        connectionEditorParameterTypes.getTabKeyModel().removeAll(key);
    }

    public Set<TabKey> getDisplayedKeyTabs(){
        return connectionEditorParameterTypes.getTabKeyModel().keySet();
    }


    public Map<String, ConnectionFieldModel> getConnectionFields() {
        return connectionFields;
    }

    /**
     * An UndefinedParameterError is only printed. Callers cannot tell that validation stopped
     * early.
     */
    public void validate(boolean showWarnings) {
        try {
            new FieldValidator(this).checkFields(showWarnings);
        } catch (UndefinedParameterError e) {
            // if there are issues with the model: default values for the parameters are broken. Should not happen.
            // log it, and break here.
            e.printStackTrace();
        }
    }

    /**
     * An exact, case-sensitive match against the names passed to the constructor.
     */
    public boolean isConnectionNameUnique(){
        return !this.otherConnections.contains(getConnectionName());
    }

    private Map<String, ConnectionFieldModel> collectAllFields() {
        return getTabListModel()
                .stream()
                .flatMap(tab -> tab.getConnectionFields().stream())
                .collect(Collectors.toMap(ConnectionFieldModel::getKey, Function.identity()));
    }

    public ObsavoConnectionEditorParameterHandler getParameterHandler() {
        return parameterHandler;
    }

    public void setListParameter(String key, final List<String[]> value) {
        this.parameterHandler.setListParameter(key, value);
    }

    public void setParameter(String key, String value) {
        this.parameterHandler.setParameter(key, value);
    }

    /**
     * Listeners are notified even when the new tab equals the old one; refresh relies on this.
     */
    public void setActiveTab(ConnectionEditorTabModel activeTab) {
        final ConnectionEditorTabModel oldTab = this.activeTab;
        this.activeTab = activeTab;
        notifyTabChangedListeners(oldTab, activeTab);
    }

    private void notifyTabChangedListeners(ConnectionEditorTabModel oldTab, ConnectionEditorTabModel activeTab) {
        this.eventListeners.notifyListeners(TabChangeListener.class, listener -> {
            listener.activeTabChanged(oldTab, activeTab);
        });
    }

    /**
     * @return the copied ObsavoConnectionEntry with the modified fields and parameters saved in the {@link ObsavoConnectionEditorParameterHandler}
     */
    public ObsavoConnectionEntry getObsavoConnectionEntry() {
        // The copy keeps originalEntry untouched. The name comes from the model and not from the
        // handler.
        ObsavoConnectionEntry rce = ObsavoConnectionEntry.copyEntry(originalEntry);

        // set the name //we set the name from the model, since we warn user if the name is edited during previous steps
        rce.setName(getConnectionName());

        // fill the entry
        ObsavoConnectionEntryCreator.fillEntry(getParameterHandler(), rce, getTab(TabKey.HADOOP).getAdvancedParameterTableModel().getData(), getTab(TabKey.HIVE).getAdvancedParameterTableModel().getData(), getTab(TabKey.SPARK).getAdvancedParameterTableModel().getData(), getTab(TabKey.OBSAVO_PROXY).getAdvancedParameterTableModel().getData());
        return rce;
    }

    public ConnectionEditorTabModel getActiveTab() {
        return activeTab;
    }

    public ConnectionEditorTabListModel getTabListModel() {
        return tabs;
    }

    /**
     * @param key the tab's identifier key
     * @return the tab
     * @throws java.util.NoSuchElementException if the tab does not exist
     */
    public ConnectionEditorTabModel getTab(TabKey key) {
        // Searches the unfiltered tab list, so tabs hidden by the current filter are still found.
        // It throws NoSuchElementException for a removed tab. getObsavoConnectionEntry asks for
        // HADOOP, HIVE, SPARK and OBSAVO_PROXY, so those four must stay in the model.
        return this.tabs.stream()
                .filter(t -> t.getTabKey() == key)
                .findFirst().get();
    }

    /**
     * @return true, if there are issues among the {@link eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue}s or the advanced parameters, false otherwise.
     * @see KeyValueEnabledTableModel#hasIssues()
     */
    public boolean hasIssues() {
        // Covers every tab, including tabs hidden by the current filter.
        return this.tabs.stream().anyMatch(ConnectionEditorTabModel::hasIssues) ||
                this.tabs.stream()
                        .map(ConnectionEditorTabModel::getAdvancedParameterTableModel)
                        .anyMatch(KeyValueEnabledTableModel::hasIssues);
    }

    public boolean hasMissingAdvancedParameters() {
        return this.tabs.stream()
                .map(ConnectionEditorTabModel::getAdvancedParameterTableModel)
                .anyMatch(KeyValueEnabledTableModel::hasMissingParameters);
    }

    /**
     * @return The most severe {@link ConnectionFieldIssue}s level among the {@link eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue}s of {@link ConnectionFieldModel}s. Returns null, if there are no issues.
     */
    public ConnectionFieldIssue.Level getMostSevereIssueLevel() {
        // Tabs without issues report null and are dropped; null is returned when no tab has any
        // issue.
        return this.tabs.stream()
                .map(ConnectionEditorTabModel::getMostSevereIssueLevel)
                .filter(Objects::nonNull)
                .max(ConnectionFieldIssue.Level.SEVERITY_COMPARATOR)
                .orElse(null);
    }

    public void notifyViewAboutIssues() {
        // Repaints the tab list first, so issue markers are visible whatever listener fires next.
        getTabListModel().fireIt();

        // Missing advanced parameters take precedence: when any are missing, the issue listeners
        // are not notified for that call.
        if (hasMissingAdvancedParameters()) {
            notifyMissingAdvancedParametersListeners();
        } else if (hasIssues()) {
            notifyConnectionIssueListeners();
        }
    }

    /**
     * Clears the validation errors from the main pane fields and the advanced parameters table models.
     */
    public void clearIssues() {
        this.tabs.stream().forEach(ConnectionEditorTabModel::clearIssues);
        this.tabs.stream()
                .map(ConnectionEditorTabModel::getAdvancedParameterTableModel)
                .forEach(KeyValueEnabledTableModel::clearIssues);
    }

    /**
     * @param key the key of the field
     * @return the model of the field
     * @throws IllegalArgumentException if the key is not in the model
     */
    public ConnectionFieldModel getField(String key) {
        // Fails on an unknown key instead of returning null.
        ConnectionFieldModel f = this.connectionFields.get(key);
        if (f == null) {
            throw new IllegalArgumentException("No such field: " + key);
        }
        return f;
    }


    private ConnectionEditorTabListModel createTabListModel(Multimap<TabKey, ParameterType> parameterTypes) {
        List<ConnectionEditorTabModel> tabList = createTabList(parameterTypes);
        return new ConnectionEditorTabListModel(tabList);
    }

    /**
     * The order of the addTab calls is the order of the tabs in the list, so GLOBAL, added first,
     * becomes the initially active tab. SOLREVEX_SERVER gets no tests.
     */
    private List<ConnectionEditorTabModel> createTabList(Multimap<TabKey, ParameterType> parameterTypes) {
        TabModelFactory tabModelFactory = new TabModelFactory(parameterTypes);

        // define the tabs
        // add global tests here
        // test for PROXY_SOCKS5_CONNECT if the new proxy is needed in the tab
        tabModelFactory.addTab(TabKey.GLOBAL,
                ObsavoTestType.PROXY_SOCKS5_CONNECT,
                ObsavoTestType.KERBEROS, ObsavoTestType.KDC
        );
        tabModelFactory.addTab(TabKey.HADOOP,
                ObsavoTestType.PROXY_SOCKS5_CONNECT,
                ObsavoTestType.NAMENODE_NETWORK,
                ObsavoTestType.DATANODE_NETWORK,
                ObsavoTestType.YARN_SERVICES_NETWORK,
                ObsavoTestType.UPLOAD,
                ObsavoTestType.MAPREDUCE,
                ObsavoTestType.HDFS_IMPORT);
        tabModelFactory.addTab(TabKey.SPARK,
                ObsavoTestType.PROXY_SOCKS5_CONNECT,
                ObsavoTestType.OBSAVO_PROXY_APP_SERVER,
                ObsavoTestType.SPARK,
                ObsavoTestType.PYSPARK_TESTS);
        tabModelFactory.addTab(TabKey.HIVE,
                ObsavoTestType.PROXY_SOCKS5_CONNECT,
                ObsavoTestType.HIVE_CONNECTION,
                ObsavoTestType.HIVE_LOAD,
                ObsavoTestType.HIVE_EXPORT,
                ObsavoTestType.HIVE_QUERY,
                ObsavoTestType.UDF_QUERY,
                ObsavoTestType.DISTRIBUTED_CACHE,
                ObsavoTestType.UDAF_QUERY
        );

        tabModelFactory.addTab(TabKey.OBSAVO_PROXY,
                ObsavoTestType.PROXY_SOCKS5_CONNECT,
                ObsavoTestType.NAMENODE_NETWORK,
                ObsavoTestType.DATANODE_NETWORK,
                ObsavoTestType.YARN_SERVICES_NETWORK,
                ObsavoTestType.HIVE_CONNECTION,
                ObsavoTestType.OBSAVO_PROXY_APP_SERVER
        );

        tabModelFactory.addTab(TabKey.SOLREVEX_SERVER);

        tabModelFactory.addTab(TabKey.DNS,
                ObsavoTestType.PROXY_SOCKS5_CONNECT,
                ObsavoTestType.DNS_RESOLUTION
        );
        return tabModelFactory.getTabs();
    }

    /**
     * Updates the model from an XML string. Sets the XML string parameters for the model through the {@link ObsavoConnectionEditorParameterHandler}.
     *
     * @param xmlConnectionString the xml string
     */
    public void updateConnectionFromXML(String xmlConnectionString) {
        // Parse and validation failures are shown to the user in an error dialog and are not
        // rethrown. A rejected XML leaves the model unchanged.
        try {
            Document doc = XMLTools.parse(xmlConnectionString);
            Element connElement = doc.getDocumentElement();
            ObsavoConnectionEntry obsavoConnectionEntry = new ObsavoConnectionEntry(connElement, ObsavoTools.getUserKey());

            //check for obvious errors like '<passphraseless_ssh>adasdad<passphraseless_ssh>' - which can happen (modified xml) and can result in leaving parameters in the model unmodified, if the value from the xml is illegal
            String unsupportedTag = obsavoConnectionEntry.getUnsupportedTag();
            // The value is rejected before any update. An illegal value would otherwise leave the
            // old parameter silently in place while the rest changed.
            if (!Strings.isNullOrEmpty(unsupportedTag)) {
                throw new InvalidConnectionXMLException("The XML tag '" + unsupportedTag + "' contains unsupported value: '" + XMLTools.getTagContents(connElement, unsupportedTag) + "'.");
            }

            updateConnectionFromConnectionEntry(obsavoConnectionEntry);

            refresh();
        } catch (SAXException | IOException | InvalidConnectionXMLException e) {
            SwingTools.showSimpleErrorMessage("manage_obsavo_connections.xmleditor_parse", e, true);
        }
    }

    /**
     * Updates the model from a {@link ObsavoConnectionEntry} object. Sets the parameters for the model through the {@link ObsavoConnectionEditorParameterHandler}.
     */
    public void updateConnectionFromConnectionEntry(ObsavoConnectionEntry rce) {
        // use the ObsavoConnectionEntryCreator class to set up the parameter handler from the entry
        ObsavoConnectionEntryCreator.updateParameterHandlers(rce, parameterHandler);

        // update the name to the name from the entry
        setConnectionName(rce.getName());

        // read the advanced settings in place of the rows the tables hold
        getTab(TabKey.HADOOP).getAdvancedParameterTableModel().clear();
        getTab(TabKey.HIVE).getAdvancedParameterTableModel().clear();
        getTab(TabKey.SPARK).getAdvancedParameterTableModel().clear();
        getTab(TabKey.OBSAVO_PROXY).getAdvancedParameterTableModel().clear();
        getTab(TabKey.HADOOP).getAdvancedParameterTableModel().addAllRows(rce.getAdvancedHadoopSettings().values());
        getTab(TabKey.HIVE).getAdvancedParameterTableModel().addAllRows(rce.getAdvancedHiveSettings().values());
        getTab(TabKey.SPARK).getAdvancedParameterTableModel().addAllRows(rce.getAdvancedSparkSettings().values());
        getTab(TabKey.OBSAVO_PROXY).getAdvancedParameterTableModel().addAllRows(rce.getAdvancedObsavoProxySettings().values());


    }

    /**
     * Refreshes the model so the listeners will see the changes.
     */
    public void refresh() {
        // Re-sets the same tab, looked up by key, only to fire the tab change listeners. In that
        // event oldTab and activeTab are the same object.
        TabKey current = getActiveTab().getTabKey();
        setActiveTab(getTab(current));
    }

    public void addActiveTabChangedListener(TabChangeListener listener) {
        this.eventListeners.add(TabChangeListener.class, listener);
    }

    public void addConnectionIssueListener(ConnectionIssueListener listener) {
        this.eventListeners.add(ConnectionIssueListener.class, listener);
    }

    public void addMissingAdvancedParametersListener(MissingAdvancedParametersListener listener) {
        this.eventListeners.add(MissingAdvancedParametersListener.class, listener);
    }

    public void addTestStatusListener(TestStatusListener listener) {
        this.eventListeners.add(TestStatusListener.class, listener);
    }

    private void notifyConnectionIssueListeners() {
        this.eventListeners.notifyListeners(ConnectionIssueListener.class, ConnectionIssueListener::newIssuesRaised);
    }

    public void notifyMissingAdvancedParametersListeners() {
        this.eventListeners.notifyListeners(MissingAdvancedParametersListener.class, MissingAdvancedParametersListener::newParametersMissing);
    }

    private void notifyTestStatusListeners(boolean started, ConnectionEditorTabModel tab) {
        this.eventListeners.getListeners(TestStatusListener.class)
                .forEach(l -> {
                    // true is reported as testStarted, false as testStopped.
                    if (started) {
                        l.testStarted(tab);
                    } else {
                        l.testStopped(tab);
                    }
                });
    }

    public void removeTestStatusListener(TestStatusListener listener) {
        this.eventListeners.remove(TestStatusListener.class, listener);
    }

    public interface TabChangeListener extends EventListener {
        /**
         * Called when the active tab has been changed.
         *
         * @param oldTab the tab model before the change.
         * @param activeTab the active tab model.
         */
        void activeTabChanged(ConnectionEditorTabModel oldTab, ConnectionEditorTabModel activeTab);
    }

    public interface ConnectionIssueListener extends EventListener {
        void newIssuesRaised();
    }

    public interface MissingAdvancedParametersListener extends EventListener {
        void newParametersMissing();
    }

    public interface TestStatusListener extends EventListener {
        void testStarted(ConnectionEditorTabModel tab);

        void testStopped(ConnectionEditorTabModel tab);
    }

    /**
     * Collects the tabs in the order they are added. Each tab gets the parameter types stored
     * under its key.
     */
    private static class TabModelFactory {
        private Multimap<TabKey, ParameterType> parameterTypesByTabKey;
        private List<ConnectionEditorTabModel> tabs = new ArrayList<>();

        TabModelFactory(Multimap<TabKey, ParameterType> parameterTypesByTabKey) {
            this.parameterTypesByTabKey = parameterTypesByTabKey;
        }

        private void addTab(TabKey tabKey, ObsavoTestType... tests) {
            tabs.add(new ConnectionEditorTabModel(tabKey, parameterTypesByTabKey.get(tabKey), tests));
        }

        public List<ConnectionEditorTabModel> getTabs() {
            return tabs;
        }
    }


    public String getConnectionName() {
        return this.connectionName;
    }

    public void setConnectionName(String name) {
        this.connectionName = name;
    }

    /**
     * Constructs a new unique connection name with the pattern 'name NUMBER'.
     * eg. when constructing get "Connection" -> try to construct "Connection", if it exists try with "Connection 1", exists->"Connection 2", etc.
     */
    public static String constructUniqueConnectionName(String name) {
        // For a null or empty name this starts from the default name. Suffixes count up from 1
        // until a free one is found. For example, if "Connection" and "Connection 1" exist, the
        // result is "Connection 2". Names are checked against the global set from ObsavoTools, not
        // against otherConnections.
        Set<String> currentConnectionNames = ObsavoTools.getExistingConnectionNames();
        String res = name;
        if (name == null || name.isEmpty()) {
            res = ConnectionEditorModel.DEFAULT_CONNECTION_NAME;
        }
        if (!currentConnectionNames.contains(res)) {
            return res;
        } else {
            int count = 1;
            while (currentConnectionNames.contains(String.format("%s %d", res, count))) {
                count++;
            }
            return String.format("%s %d", res, count);
        }
    }

    /**
     * @see ObsavoConnectionEntry.ConnectionEntryProvider
     */
    @Override
    public ObsavoConnectionEntry getConnectionEntry() {
        return getObsavoConnectionEntry();
    }

    public boolean isTestRunning() {
        return isTestRunning;
    }

    /**
     * One flag covers the whole model; the tab argument is only passed on to the listeners.
     */
    public void setTestRunning(boolean isTestRunning, ConnectionEditorTabModel tab) {
        this.isTestRunning = isTestRunning;
        notifyTestStatusListeners(isTestRunning, tab);
    }

    /**
     * Uses each tab's own running flag, independent of isTestRunning, and returns null when no tab
     * is running a test.
     */
    public ConnectionEditorTabModel getTestedTab() {
        return this.tabs.stream().filter(ConnectionEditorTabModel::isTestRunning).findFirst().orElse(null);
    }

    /**
     * Remembers the filter and returns the first tab still visible, or null if none is.
     */
    public ConnectionEditorTabModel applyFilter(FilterUtils.FilterParameter filterParameter) {
        currentFilter = filterParameter;
        return getTabListModel().filter(filterParameter);
    }

    public FilterUtils.FilterParameter getCurrentFilter() {
        return currentFilter;
    }

}
