/*
 * Holds the state the connection dialog and its panels share: a sorted set of connection entries,
 * the selected list indices, the entry currently displayed, and flags for running tests. Each
 * change to entries, selection or displayed entry is made while holding modelChangeLock and then
 * reported synchronously to the registered adapters of that kind, so listeners run on the caller's
 * thread with the lock held. As a ConnectionEntryProvider it offers the displayed entry.
 */
package eu.obsavo.connections;

import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ObsavoConnectionDialogModel implements ObsavoConnectionEntry.ConnectionEntryProvider {

    /**
     * Every mutator locks this object, so callers can also synchronize on it to combine several
     * model steps.
     */
    public Object modelChangeLock = new Object();

    /**
     * Adapters with empty default callbacks, so a listener overrides only what it needs; the
     * callbacks are package-private.
     */
    public static class EntryListChangeAdapter {
        void entryAdded(ObsavoConnectionEntry entry) {}
        void entryRemoved(ObsavoConnectionEntry entry) {}
    }

    public static class SelectionChangeAdapter {
        void selectionAdded(int index) {}
        void selectionRemoved(int index) {}
    }

    public static class DisplayedEntryChangeAdapter {
        void entryChanged(ObsavoConnectionEntry from, ObsavoConnectionEntry to) {}
    }

    static {
        // Runs once when the class is first loaded, before any model instance exists.
        ObsavoTestType.resetTestTypes();
    }

    /**
     * Ordered and deduplicated by ObsavoConnectionEntry.COMPARATOR, so an entry the comparator
     * counts as equal to one already present is not added again.
     */
    private final Set<ObsavoConnectionEntry> allEntries = new TreeSet<ObsavoConnectionEntry>(ObsavoConnectionEntry.COMPARATOR);
    private final List<EntryListChangeAdapter> entryListChangeListeners = new ArrayList<EntryListChangeAdapter>();

    private final Set<Integer> selectedIndices = new TreeSet<Integer>();
    private final List<SelectionChangeAdapter> selectionChangeListeners = new ArrayList<SelectionChangeAdapter>();

    private final List<DisplayedEntryChangeAdapter> displayedEntryChangeListeners = new ArrayList<DisplayedEntryChangeAdapter>();
    private ObsavoConnectionEntry displayedEntry;

    private boolean selectionChangesDone = true;


    private ObsavoTestContext context = null;

    private boolean performingTest = false;

    private boolean integrationTestRunning = false;

    public void addEntry(ObsavoConnectionEntry entry) {
        synchronized (modelChangeLock) {
            allEntries.add(entry);
            // Listeners hear of the add even when the set already held an equal entry.
            triggerListChangeListenersOnAdd(entry);
        }
    }

    public void removeEntry(ObsavoConnectionEntry entry) {
        synchronized (modelChangeLock) {
            allEntries.remove(entry);
            // Listeners hear of the removal even when the entry was not present.
            triggerListChangeListenersOnRemove(entry);
        }
    }

    public void addListChangeListener(EntryListChangeAdapter listener) {
        entryListChangeListeners.add(listener);
    }

    public List<ObsavoConnectionEntry> getEntries() {
        // A snapshot in comparator order; later model changes do not show in it.
        return Collections.unmodifiableList(new ArrayList<ObsavoConnectionEntry>(allEntries));
    }

    private void triggerListChangeListenersOnRemove(ObsavoConnectionEntry entry) {
        for (EntryListChangeAdapter listener : entryListChangeListeners) {
            listener.entryRemoved(entry);
        }
    }

    private void triggerListChangeListenersOnAdd(ObsavoConnectionEntry entry) {
        for (EntryListChangeAdapter listener : entryListChangeListeners) {
            listener.entryAdded(entry);
        }
    }

    public void addSelectionChangeListeners(SelectionChangeAdapter listener) {
        selectionChangeListeners.add(listener);
    }

    public void selectEntry(int index) {
        synchronized (modelChangeLock) {
            // Indices are kept in ascending order; selecting an index that is already selected
            // still notifies listeners.
            this.selectedIndices.add(index);
            for (SelectionChangeAdapter listener : selectionChangeListeners) {
                listener.selectionAdded(index);
            }
        }
    }

    public void deselectEntry(int index) {
        synchronized (modelChangeLock) {
            this.selectedIndices.remove(index);
            for (SelectionChangeAdapter listener : selectionChangeListeners) {
                listener.selectionRemoved(index);
            }
        }
    }

    public Set<Integer> getSelectedIndices() {
        // A read-only live view that reflects later selections and deselections.
        return Collections.unmodifiableSet(this.selectedIndices);
    }

    public ObsavoConnectionEntry getDisplayedEntry() {
        return this.displayedEntry;
    }

    public void setDisplayedEntry(ObsavoConnectionEntry newDisplayedEntry) {
        synchronized (modelChangeLock) {
            // Listeners get the old and new entry, either of which may be null, and are called
            // even when both are the same.
            ObsavoConnectionEntry oldEntry = this.displayedEntry;
            this.displayedEntry = newDisplayedEntry;
            for (DisplayedEntryChangeAdapter listener : displayedEntryChangeListeners) {
                listener.entryChanged(oldEntry, newDisplayedEntry);
            }
        }
    }

    public void addDisplayedEntryChangeListener(DisplayedEntryChangeAdapter listener) {
        this.displayedEntryChangeListeners.add(listener);
    }

    public ObsavoTestContext getTestContext() {
        return this.context;
    }

    public boolean isPerformingTest() {
        return this.performingTest;
    }

    public void setContext(ObsavoTestContext obsavoTestContext) {
        this.context = obsavoTestContext;
    }

    public void setPerformingTest(boolean performingTest) {
        this.performingTest = performingTest;
    }

    public boolean isSelectionChangesDone() {
        return this.selectionChangesDone;
    }

    public void setSelectionChangesDone(boolean value) {
        synchronized (modelChangeLock) {
            this.selectionChangesDone = value;
        }
    }

    /**
     * @return the integrationTestRunning
     */
    public boolean isIntegrationTestRunning() {
        return this.integrationTestRunning;
    }

    /**
     * @param integrationTestRunning the integrationTestRunning to set
     */
    public void setIntegrationTestRunning(boolean integrationTestRunning) {
        this.integrationTestRunning = integrationTestRunning;
    }

    @Override
    public ObsavoConnectionEntry getConnectionEntry() {
        // Provider callers get the displayed entry, which may be null.
        return getDisplayedEntry();
    }
}
