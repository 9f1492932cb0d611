/*
 * Represents one Obsavo connection as a node in the Hive objects tree, holding its HadoopContext
 * and the Hive objects read through it. connect starts a connection test on an anonymous
 * ObsavoConnectionBean, whose testFinished callback stores the returned context, sets connected,
 * and then either calls refresh or drops all children. refresh runs a HiveOperation worker that
 * lists object names through the HiveHandler and builds described, dummy or unknown nodes;
 * workDone merges them into completeHiveObjectList and rebuilds displayedHiveObjectList through
 * the panel's filter. Tree accessors read the displayed list, while getChildByName reads the
 * complete list, and several list swaps are posted through SwingTools.
 */
package eu.obsavo.gui;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import eu.obsavo.NewObsavoLicense;
import eu.obsavo.connection.RepositoryObsavoConnectionEntryFactory;
import eu.obsavo.connections.ObsavoConnectionBean;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.InvalidConnectionException;
import eu.obsavo.gui.actions.HiveOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.Validate;

/**
 *
 * Node for a Obsavo connection in the Hive objects tree
 *
 */
public class HiveConnectionNode implements Comparable<HiveConnectionNode>, HiveTreeNode {

    public static final int HIVE_RETRIEVE_MAX_TIMEOUTS = 1;

    // Parent (list of connections)
    private HiveConnectionListNode parent;

    // References
    private HiveTreePanel hiveObjectTreePanel;

    // Children
    private List<HiveObjectNode> completeHiveObjectList = new ArrayList<>();
    /**
     * Holds the nodes of completeHiveObjectList that pass the current filter; child count, index
     * and lookup by position all read this list, so the tree shows only filtered nodes.
     */
    private List<HiveObjectNode> displayedHiveObjectList = new ArrayList<>();

    // Connection
    private ObsavoConnectionBean connectionBean;
    /**
     * Volatile because testFinished, connect and refreshConnectionEntryWith replace this reference
     * while other callers read it without taking connectionLock.
     */
    private volatile HadoopContext hadoopContext;
    /**
     * Taken only by refreshConnectionEntryWith; connect and testFinished replace or close the
     * context without it.
     */
    private Object connectionLock = new Object();
    /**
     * Set true by a successful test or a successful table listing; set false by a failed test, a
     * cancelled refresh, a connection error or too many describe errors.
     */
    private boolean connected;

    private boolean expanded = false;
    /**
     * True while a connection test or a full refresh is running; refresh treats it as a reason to
     * call connect(false) instead of starting another worker.
     */
    private boolean loading = false;

    // *********************************************************************
    // Constructors
    // *********************************************************************

    public HiveConnectionNode(HiveConnectionListNode parent, ObsavoConnectionEntry obsavoConnection) throws InvalidConnectionException {
        Validate.notNull(obsavoConnection);
        this.parent = parent;
        // The panel is looked up once through the parent's root, so the parent must already be
        // attached to a root when this node is built.
        this.hiveObjectTreePanel = parent.getRoot().getHiveObjectTreePanel();
        // Building the context can throw InvalidConnectionException, which leaves the constructor
        // before the bean is created.
        this.hadoopContext = new HadoopContext(obsavoConnection);
        this.connectionBean = new ObsavoConnectionBean() {

            @Override
            protected void testFinished(HadoopContext hadoopContext) {
                // Cleared first so the node stops showing progress whichever way the test ended.
                loading = false;
                if (isConnectionOk()) {
                    connected = true;
                    HiveConnectionNode.this.hadoopContext = hadoopContext;
                    hiveObjectTreePanel.fireRefreshed();
                    // Starts the metadata load using the context that was just tested.
                    refresh();
                } else {
                    connected = false;
                    HiveConnectionNode.this.hadoopContext = hadoopContext;
                    // The tested context is still stored on failure, so getDetails and later
                    // reconnects use it, while the children are cleared on the event thread.
                    dropAllObjects();
                    hiveObjectTreePanel.fireRefreshed();
                }
            }

            // Connection warnings are ignored for tree nodes.
            @Override
            protected void addConnectionWarning(String obsavoConnectionName) {}
        };
        connected = false;
    }

    // *********************************************************************
    // Getters, Setters
    // *********************************************************************

    @Override
    public HadoopContext getHadoopContext() {
        return hadoopContext;
    }

    public ObsavoConnectionEntry getConnectionEntry() {
        // Read through the current context, so the entry changes whenever the context is replaced.
        return hadoopContext.getConnectionEntry();
    }

    public HiveHandler getHiveHandler() {
        return hadoopContext.getHiveHandler();
    }

    public MapReduceHDFSHandler getMapReduceHDFSHandler () {
        return hadoopContext.getMapReduceHDFSHandler();
    }

    /**
     * Does nothing when isTheSameAs reports no change; otherwise the old context is closed before
     * the new one is built, while connected and the child lists are left as they are.
     */
    public void refreshConnectionEntryWith(ObsavoConnectionEntry obsavoConnection) throws InvalidConnectionException {
        if (!getConnectionEntry().isTheSameAs(obsavoConnection)) {
            synchronized (connectionLock) { // replace the context only once if several callers see the change
                if (!getConnectionEntry().isTheSameAs(obsavoConnection)) {     // double check under the lock
                    hadoopContext.close();
                    hadoopContext = new HadoopContext(obsavoConnection);
                }
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    // *********************************************************************
    // Actions
    // *********************************************************************

    public void connect(boolean reconnect) throws InvalidConnectionException {
        // With an invalid license, only the upgrade dialog is shown and no test is started.
        if (NewObsavoLicense.isInvalid()) {
            NewObsavoLicense.showUpgradeLicenseDialog();
            return;
        }
        // Without reconnect, an already connected node is left untouched, which is what makes the
        // connect(false) call in refresh a no-op while connected.
        if (!connected || reconnect) {
            loading = true;
            // Fires for this node so its loading state is drawn before the test runs.
            hiveObjectTreePanel.fireRefreshed(this);
            final HadoopContext testContext;
            if (reconnect) {
                // A forced reconnect closes the current context and tests a fresh one built from
                // the same entry; the field itself is replaced only when testFinished stores its
                // context.
                hadoopContext.close();
                try {
                    testContext = new HadoopContext(getConnectionEntry());
                } catch (InvalidConnectionException e) {
                    // Reset before rethrowing so a failed context creation does not leave the node
                    // stuck in the loading state.
                    loading = false;
                    throw e;
                }
            } else {
                testContext = hadoopContext; // no creation
            }
            // testConnection reports whether a test was started; when it was not, loading is reset
            // here, because only testFinished would otherwise clear it.
            boolean testStarted = connectionBean.testConnection(testContext);
            if (!testStarted) {
                loading = false;
            }
        }
    }

    @Override
    public void refresh() {
        // Full refresh of all objects, with no forced describe, no node to remove and no callback.
        refresh(null, false, null, false, null);
    }

    /**
     * Refreshes object list or a single object. NB can also add objects to completeHiveObjectList.
     * @param hiveObjectName The name of the Hive object refresh.<br>
     *                       If null, then the whole list is refreshed, which deletes completeHiveObjectList and adds all new objects.<br>
     *                       If not null, then only the Hive object with the given name is refreshed and added/replaced in completeHiveObjectList without deleting anything else.
     * @param expanded The expanded flag to be set for new HiveObjectNodes. Only used if hiveObjectName is not null.
     * @param objectToRemove Removes a node (renaming should remove and add a new node with the new name). Only used if hiveObjectName is not null.
     * @param forceDescribe should be true if manual describe is used
     * @param runnableEDT is run in EDT after the refresh
     */
    public void refresh(String hiveObjectName, boolean expanded, HiveTreeNode objectToRemove, boolean forceDescribe, final HiveTreePanel.RunnableEDT runnableEDT) {
        if (NewObsavoLicense.isInvalid()) {
            NewObsavoLicense.showUpgradeLicenseDialog();
            return;
        }
        // Trace: while a test runs or loading is set and the node is connected, connect(false)
        // returns without doing anything, so the call is dropped; when not connected, it starts a
        // test whose success calls refresh again.
        if (connectionBean.isConnectionTestRunning() || !isConnected() || isLoading()) {
            try {
                connect(false); // already loading -> ignore further calls or not connected -> reconnect
            } catch (InvalidConnectionException e) {
                e.showErrorPopup();
                return;
            }
        } else {
            // The worker is bound to the context current at this moment; a later replacement does
            // not affect a refresh that is already running.
            HiveOperation<List<HiveObjectNode>, Integer> refreshWorker = new HiveOperation<List<HiveObjectNode>, Integer>(hadoopContext, "read_metadata") {

                @Override
                public List<HiveObjectNode> doWork() throws OperatorException {
                    if (hiveObjectName == null) {
                        // Only a full refresh publishes 0, which makes process empty both lists
                        // and show loading before names are fetched.
                        publish(0);
                    }

                    List<HiveObjectNode> newHiveObjectList = retrieveHiveObjectList(this, hiveObjectName, forceDescribe);

                    if (!isCancelled()) {
                        clearCurrentSubtask();
                    }
                    if (hiveObjectName != null && !newHiveObjectList.isEmpty()) {
                        // The single refreshed node stays in the loading state until workDone has
                        // merged it.
                        newHiveObjectList.get(0).setLoading(true);
                    }

                    // retrieveHiveObjectList returns a partial list instead of throwing when
                    // cancelled, so the cancellation is raised here so that no partial result is
                    // merged.
                    if (isCancelled()) { // this may happen without exception
                        throw new CancellationException();
                    }

                    return newHiveObjectList;
                }

                @Override
                protected void cancelled() {
                    // Marking the node disconnected makes the next refresh go through
                    // connect(false) and test the connection again.
                    connected = false;
                    loading = false;
                }

                @Override
                protected void workDone() {
                    List<HiveObjectNode> newHiveObjectList = new ArrayList<>();
                    try {
                        // On an ExecutionException the list stays empty and an error is set; for a
                        // full refresh this leaves the node with no children. An interrupt returns
                        // early and leaves loading unchanged.
                        newHiveObjectList = get();
                    } catch (InterruptedException e) {
                        return;
                    } catch (ExecutionException e) {
                        setError("refresh_error", getConnectionEntryString());
                        LogService.getRoot().severe(e.getMessage());
                    }

                    // A full refresh replaces the complete list wholesale.
                    if (hiveObjectName == null) {
                        completeHiveObjectList = new ArrayList<>();
                        if (newHiveObjectList != null)
                        completeHiveObjectList.addAll(newHiveObjectList);
                    } else {
                        // Single-object refresh merges only when the name was found. Example:
                        // renaming a to b calls refresh("b", expanded, nodeA, ...), which
                        // describes only b, removes nodeA, removes any older node named b, and
                        // appends the new b.
                        if (!newHiveObjectList.isEmpty()) {
                            if (objectToRemove != null) {
                                completeHiveObjectList.remove(objectToRemove);
                            }

                            // remove a node that still has the same name
                            HiveObjectNode objectWithTheSameName = null;
                            for (HiveObjectNode node : completeHiveObjectList) {
                                if (node.getName().equals(hiveObjectName)) {
                                    objectWithTheSameName = node;
                                    break;
                                }
                            }
                            if (objectWithTheSameName != null) {
                                completeHiveObjectList.remove(objectWithTheSameName);
                            }

                            completeHiveObjectList.addAll(newHiveObjectList);
                        }
                    }

                    // A merged node is appended at the end, so the list is re-sorted; a full
                    // refresh keeps the order returned by getTableList.
                    if (hiveObjectName != null) {
                        sortChildren();
                        if (!newHiveObjectList.isEmpty()) {
                            newHiveObjectList.get(0).setExpanded(expanded);
                        }
                    }

                    // The displayed list is first set to every node, and applyFilter then posts
                    // the filtered copy that replaces it.
                    displayedHiveObjectList = new ArrayList<>(); // apply filter
                    displayedHiveObjectList.addAll(completeHiveObjectList);
                    applyFilter(hiveObjectTreePanel.getModelFilter());

                    // The callback runs only for a single-object refresh that found its object,
                    // and it receives the new node before its loading flag is cleared.
                    if (runnableEDT != null && hiveObjectName != null && !newHiveObjectList.isEmpty()) {
                        runnableEDT.runOn(newHiveObjectList.get(0));
                    }

                    if (hiveObjectName != null) {
                        if (!newHiveObjectList.isEmpty()) {
                            newHiveObjectList.get(0).setLoading(false);
                            hiveObjectTreePanel.fireRefreshed(newHiveObjectList.get(0));
                        }
                    } else {
                        // Only a full refresh clears the node's loading flag and repaints the
                        // whole tree; a single-object refresh repaints just the new node.
                        loading = false;
                        hiveObjectTreePanel.fireRefreshed();
                    }
                }

                @Override
                protected void process(List<Integer> values) {
                    if (!values.isEmpty()) {
                        // Only the last published value is looked at, and 0 means that a full
                        // refresh has started.
                        int lastValue = values.get(values.size() - 1);
                        if (lastValue == 0) {
                            displayedHiveObjectList = new ArrayList<>();
                            completeHiveObjectList = new ArrayList<>();
                            loading = true;
                            hiveObjectTreePanel.fireRefreshed();
                        }
                    }
                }
            };
            refreshWorker.execute();
        }
    }

    /**
     * Always lists every table, then skips names other than singleHiveObjectName when one is
     * given, so an unknown name yields an empty list. Reaching the loop proves the connection
     * works, which is why connected is set right after the listing.
     */
    private List<HiveObjectNode> retrieveHiveObjectList(HiveOperation<?,?> parentOperation, String singleHiveObjectName, boolean forceDescribe) throws OperatorException {
        List<HiveObjectNode> hiveObjectList = new ArrayList<>();

        // get metadata list
        List<String> hiveObjectNames = new ArrayList<>();

        try {
            hiveObjectNames.addAll(getHiveHandler().getTableList(true, true));
            connected = true;
            // now we know we are connected to the db

            // describe all objects
            HiveConnectionNode root = this;
            int maxDescribeErrors = 5;
            try {
                // A missing or non-numeric parameter makes parseInt throw NumberFormatException,
                // so the limit falls back to 5.
                maxDescribeErrors = Integer.parseInt(ParameterService.getParameterValue("solrevex.obsavo.describe.max_errors"));
            } catch (NumberFormatException e) {
                maxDescribeErrors = 5;
            }
            int errors = 0;
            for (String hiveObjectName : hiveObjectNames) {
                // Returns the nodes built so far; doWork turns this into a CancellationException.
                if (parentOperation.isCancelled()) {
                    return hiveObjectList;
                }
                if (singleHiveObjectName != null && !hiveObjectName.equals(singleHiveObjectName)) { // partial update of object
                    continue;
                }
                // Without auto describe and without a forced describe, nodes are created by name
                // only and no describe call is made.
                if (!(hiveObjectTreePanel.isAutoDescribeEnabled() || forceDescribe)) { // no auto describe -> dummy nodes
                    hiveObjectList.add(HiveObjectNode.createDummyHiveObjectNode(root, hiveObjectName));
                } else {
                    parentOperation.setCurrentSubtask("describe_object", hiveObjectName);
                    try {
                        hiveObjectList.add(HiveObjectNode.createDescribedHiveObjectNode(root, hiveObjectName));
                    } catch (HiveTableException e) {
                        ++errors;
                        parentOperation.showWarning("describe", hiveObjectName);
                        // A failed describe still adds a node, so the object stays visible in the
                        // tree.
                        hiveObjectList.add(HiveObjectNode.createUnknownHiveObjectNode(root, hiveObjectName));
                        // Any negative limit disables the abort. With the default 5, the sixth
                        // failure ends the loop, returns the partial list and marks the node
                        // disconnected.
                        if (maxDescribeErrors > -1 && errors > maxDescribeErrors) { // too many describe errors -> abort
                            parentOperation.setError("describe_errors", maxDescribeErrors);
                            connected = false;
                            return hiveObjectList;
                        }
                    }
                }
            }

        } catch (OperatorException e) {
            // The error is recorded on the worker and the exception is rethrown, so doWork fails
            // and workDone finds no result through get().
            parentOperation.setError("connection_error", getConnectionEntry().getName());
            connected = false;
            throw e;

        }
        return hiveObjectList;
    }

    public void dropObjectFromList(HiveObjectNode o) {
        // Both removals are posted to the event thread, so the lists still contain the node right
        // after this call returns.
        SwingTools.invokeLater(() -> {
            displayedHiveObjectList.remove(o);
            completeHiveObjectList.remove(o);
        });
    }

    private void dropAllObjects() {
        SwingTools.invokeLater(() -> {
            displayedHiveObjectList.clear();
            completeHiveObjectList.clear();
        });
    }

    public void applyFilter(String filter) {
        // The filtered copy is built on the calling thread from the complete list, and only the
        // assignment is posted to the event thread.
        List<HiveObjectNode> filteredList = getFilteredList(completeHiveObjectList, filter);

        SwingTools.invokeLater(() -> {
            displayedHiveObjectList = filteredList;
        });
    }

    public static List<HiveObjectNode> getFilteredList(List<HiveObjectNode> hiveObjectList, String filter) {
        // A null input gives null rather than an empty list; otherwise a new list keeps the nodes
        // whose isVisible accepts the filter, in their original order.
        if (hiveObjectList == null) {
            return null;
        }
        List<HiveObjectNode> resultObjectList = new ArrayList<>();
        for (HiveObjectNode o:hiveObjectList) {
            if (o.isVisible(filter)) {
                resultObjectList.add(o);
            }
        }
        return resultObjectList;
    }

    // *********************************************************************
    // Implemented and overridden methods
    // *********************************************************************

    @Override
    public HiveConnectionListNode getParent() {
        return parent;
    }

    @Override
    public String getName() {
        String name = getConnectionEntryString();
        // Repository entry names carry a path, so only the last segment is kept: "/folder/conn"
        // becomes "conn".
        if (isRepositoryConnection()) {
            name = name.substring(name.lastIndexOf('/') + 1, name.length());
        }
        return name;
    }

    @Override
    public int getChildCount() {
        return displayedHiveObjectList.size();
    }

    @Override
    public HiveObjectNode getChild(int index) {
        return displayedHiveObjectList.get(index);
    }

    @Override
    public int getIndexOfChild(HiveTreeNode child) {
        return displayedHiveObjectList.indexOf(child);
    }

    @Override
    public HiveTreeNode getRoot() {
        return getParent().getRoot();
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    public String getConnectionEntryString() {
        return getConnectionEntry().getName();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void sortChildren() {
        List<HiveObjectNode> newCompleteHiveObjectList = new ArrayList<>();
        newCompleteHiveObjectList.addAll(completeHiveObjectList);
        Collections.sort(newCompleteHiveObjectList);
        SwingTools.invokeAndWait(() -> {
            completeHiveObjectList = newCompleteHiveObjectList;
        });
    }

    @Override
    public void renameChild(HiveTreeNode child, String newName) {
        boolean expand = child.isExpanded();
        refresh(newName, expand, child, false, null);
    }

    @Override
    public HiveObjectNode getChildByName(String name) {
        // Searches the complete list, so nodes hidden by the filter are still found; returns null
        // when no name matches.
        for (HiveObjectNode o : completeHiveObjectList) {
            if (o.getName().equals(name)) {
                return o;
            }
        }
        return null;
    }

    @Override
    public int compareTo(HiveConnectionNode o) {
        // Ordering and equality both go through the connection entry, so nodes are ordered and
        // compared by connection alone.
        return getConnectionEntry().compareTo(o.getConnectionEntry());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // hashCode and equals both depend on the current context's entry, so they change when
        // refreshConnectionEntryWith swaps the context.
        result = prime * result + ((getConnectionEntry() == null) ? 0 : getConnectionEntry().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        HiveConnectionNode other = (HiveConnectionNode) obj;
        if (getConnectionEntry() == null) {
            if (other.getConnectionEntry() != null) {
                return false;
            }
        } else if (!getConnectionEntry().equals(other.getConnectionEntry())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public String getDetails() {
        // Builds the HTML tooltip from the name, the connected state and the context's own HTML
        // details.
        return "<html><h3>Connection: " + getName() + (isConnected()?" (connected)" : "") + "</h3><br>Details:<br>" + hadoopContext.getHTMLDetails() + "</html>";
    }

    public boolean isRepositoryConnection() {
        // Reads the entry from the current context, so the answer follows any context swap.
        return (getHadoopContext().getConnectionEntry() instanceof RepositoryObsavoConnectionEntryFactory.RepositoryObsavoConnectionEntry);
    }
}
