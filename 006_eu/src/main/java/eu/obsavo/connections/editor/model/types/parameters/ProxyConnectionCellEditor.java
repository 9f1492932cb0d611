/*
 * Lets a table cell pick a proxy connection as a repository source plus a connection name, using
 * two linked combo boxes with edit and refresh buttons. Every edit or render call parses the cell
 * value and runs updateBoth, which selects the source and then rebuilds the ID list for it.
 * Changing the source rebuilds the ID list, and a choice in either box stops editing so
 * getCellEditorValue can rebuild the value from both selections. Sources and IDs that the
 * repositories do not list are kept in the type's shared map, so they stay selectable on later
 * rebuilds.
 */
package eu.obsavo.connections.editor.model.types.parameters;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryTools;
import com.solrevex.repository.gui.actions.EditConnectionAction;
import com.solrevex.tools.LogService;
import com.solrevex.tools.container.ComparablePair;

import eu.obsavo.connections.editor.model.types.ConnectionEditorParameterTypes;
import eu.obsavo.connections.editor.model.types.parameters.ParameterTypeProxyConnection.Source;
import eu.obsavo.connections.proxy.ObsavoProxyConfigurator;
import eu.obsavo.connections.proxy.ObsavoProxyUtils;
import eu.obsavo.tools.UnconditionalResourceAction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link ProxyConnectionCellEditor} lets the user select a Obsavo Proxy connection by its source and name.
 *
 */
public class ProxyConnectionCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 2628676071493718754L;

	private JPanel panel = new JPanel();
	private final JComboBox<Source> obsavoProxySourceComboBox = new JComboBox<>();
	private final JComboBox<String> obsavoProxyIdComboBox = new JComboBox<>();

	/**
	 * Handles editing connection commands
	 */
	private final ResourceAction editProxy = new UnconditionalResourceAction(true, "manage_obsavo_connections.edit_proxy") {

		private static final long serialVersionUID = 2L;

		/** Lets user edit the selected proxy connection. */
		@Override
		public void loggedActionPerformed(ActionEvent event) {
			String id = (String) obsavoProxyIdComboBox.getSelectedItem();
			Source source = (Source) obsavoProxySourceComboBox.getSelectedItem();

			// A failed repository lookup shows an error naming the source and opens nothing. Only
			// a local or connected repository is searched, and the first connection whose name
			// equals the selected ID is opened. Nothing opens when no connection matches.
			Repository repo = null;
			if (source != null) {
				try {
					repo = RepositoryManager.getInstance(null).getRepository(source.key);
				} catch (RepositoryException e) {
					SwingTools.showSimpleErrorMessage("manage_obsavo_connections.repository_connect", e, true, source.name);
				}
			}
			if (repo != null && ObsavoProxyUtils.isLocalOrConnected(repo)) {
				try {
					Optional<ConnectionEntry> connectionObject = RepositoryTools.getConnections(repo).stream().filter(c -> id.equals(c.getName())).findFirst();
					if (connectionObject.isPresent()) {
						EditConnectionAction.editConnection(connectionObject.get(), true);
					}
				} catch (RepositoryException e) {
					SwingTools.showSimpleErrorMessage("manage_obsavo_connections.repository_connect", e, true, source.name);
				}
			}
		}
	};

	/**
	 * The listener that stops editing is detached from both boxes first, so the programmatic
	 * selections made while syncing to the cell value do not end editing. The source must be set
	 * before the ID list, because the list is built from the selected source. Source items are not
	 * reset here.
	 */
	private void updateBoth(String selectedId, String selectedSource) {
		obsavoProxyIdComboBox.removeActionListener(fireEditorActionListener);
		obsavoProxySourceComboBox.removeActionListener(fireEditorActionListener);

		setupObsavoProxySourceCombo(selectedSource, false);
		setupObsavoProxyIdCombo(selectedId);
	}

	private final ResourceAction refreshProxy = new UnconditionalResourceAction(true, "manage_obsavo_connections.refresh_proxy") {

		private static final long serialVersionUID = 1L;

		/** Refreshes the selected source repository and reloads the proxy connections. */
		@Override
		public void loggedActionPerformed(final ActionEvent e) {
			// Disabling the button stops a second refresh from starting while one runs. It is
			// enabled again from both the worker's finally block and done().
			refreshProxy.setEnabled(false);
			// The source is read on the event thread before the worker starts, because Swing
			// components are not touched from doInBackground.
			final Source source = (Source) obsavoProxySourceComboBox.getSelectedItem();
			new SwingWorker<Boolean, Void>() {
				@Override
				protected Boolean doInBackground() throws Exception {
					if (source != null) {
						try {
							RepositoryManager.getInstance(null).getRepository(source.key).refresh();
							return true;
						} catch (RepositoryException e1) {
							SwingUtilities.invokeLater(() -> SwingTools.showSimpleErrorMessage("manage_obsavo_connections.repository_connect", e1, true, source.name));
						} finally {
							SwingUtilities.invokeLater(() -> refreshProxy.setEnabled(true));
						}
					}
					return false;
				}

				@Override
				protected void done() {
					try {
						// get() is true only after a successful refresh. In that case the ID list
						// is rebuilt without keeping the old selection, and editing is stopped so
						// the table takes the new value. Exceptions from get are ignored.
						if(get()) {
							setupObsavoProxyIdCombo(null);
							fireEditor();
						}
					} catch(InterruptedException | ExecutionException ex) {
						//nothing to do
					} finally {
						refreshProxy.setEnabled(true);
					}
				}
			}.execute();
		}
	};

	/**
	 * Rebuilds the ID list whenever the source box fires, so the IDs shown belong to the newly
	 * selected source.
	 */
	private transient ActionListener updateOnSourceChange = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			setupObsavoProxyIdCombo(null);
		}
	};

	private void setupObsavoProxyIdCombo(String selected) {

		// Both listeners are removed here and added back at the end, so each stays registered
		// once. Clearing and refilling the ID box, which changes its selection, then does not stop
		// editing.
		obsavoProxySourceComboBox.removeActionListener(updateOnSourceChange);
		obsavoProxyIdComboBox.removeActionListener(fireEditorActionListener);
		obsavoProxyIdComboBox.removeAllItems();

		Source source = (Source) obsavoProxySourceComboBox.getSelectedItem();
		Repository repo = null;
		try {
			// A lookup failure leaves repo null, which is handled like no source: the plain
			// placeholder is shown and no connections are listed.
			repo = source != null ? RepositoryManager.getInstance(null).getRepository(source.key) : null;
		} catch (RepositoryException e2) {
			// do nothing
		}
		// Item 0 is always a placeholder text, and isDummySelection must know both wordings.
		if (repo != null && ! ObsavoProxyUtils.isLocalOrConnected(repo)) {
			obsavoProxyIdComboBox.addItem("Repository not connected, please refresh");
		} else {
			obsavoProxyIdComboBox.addItem("Select Obsavo Proxy connection...");
		}
		if (repo != null && ObsavoProxyUtils.isLocalOrConnected(repo)) {
			try {
				RepositoryTools.getConnections(repo).stream()
						.filter(c -> ObsavoProxyConfigurator.INSTANCE.getType().equals(c.getConnectionType()))
						.sorted(Comparator.comparing(Entry::getName))
						.forEach(c -> obsavoProxyIdComboBox.addItem(c.getName()));
			} catch (RepositoryException e2) {
				// do nothing
			}
		}

		// all not in system proxy IDs related to the current source
		if (type.getNotInSystemSourceProxyIds().containsKey(source))
			// make sure items are not duplicated
			for (String item : type.getNotInSystemSourceProxyIds().get(source))
				if (((DefaultComboBoxModel<String>)obsavoProxyIdComboBox.getModel()).getIndexOf(item) == -1)
					obsavoProxyIdComboBox.addItem(item);

		// A blank or placeholder value leaves the placeholder selected. Otherwise an ID missing
		// from the list is appended and stored under the current source in the type's map, so the
		// block above lists it again on later rebuilds. getOrDefault followed by put stores a new
		// set when the source had none.
		if (StringUtils.isNotBlank(selected) && !isDummySelection(selected)) {
			boolean found = false;
			for (int i = 0; i < obsavoProxyIdComboBox.getItemCount() && ! found; i++) {
				found = selected.equals(obsavoProxyIdComboBox.getItemAt(i));
			}
			if (!found) {
				obsavoProxyIdComboBox.addItem(selected);
				// also update the not in system proxy IDs accordingly
				Set<String> l = type.getNotInSystemSourceProxyIds().getOrDefault(source, new HashSet<>());
				l.add(selected);
				type.getNotInSystemSourceProxyIds().put(source, l);
			}
			obsavoProxyIdComboBox.setSelectedItem(selected);
			// Index 0 is the placeholder and -1 means nothing is selected; in either case the ID
			// is appended once more and selected.
			if (obsavoProxyIdComboBox.getSelectedIndex() <= 0) {
				obsavoProxyIdComboBox.addItem(selected);
				obsavoProxyIdComboBox.setSelectedItem(selected);
			}
		}

		obsavoProxyIdComboBox.addActionListener(fireEditorActionListener);
		obsavoProxySourceComboBox.addActionListener(updateOnSourceChange);
	}

	/**
	 * With resetItems true, the box is refilled from each repository that supports connections, as
	 * Source(name, name), and then from any source in the type's map not already added. A failure
	 * while listing repositories is only logged, and whatever was added so far is kept.
	 */
	private void setupObsavoProxySourceCombo(String selected, boolean resetItems) {
		if (resetItems) {
			obsavoProxySourceComboBox.removeAllItems();
			Set<Source> addedSources = new HashSet<>();
			// repositories that support connections
			try {
				List<Repository> repos = RepositoryManager.getInstance(null).getRepositories();
				for (Repository repo : repos) {
					if (repo.supportsConnections()) {
						Source s = new Source(repo.getName(), repo.getName());
						addedSources.add(s);
						obsavoProxySourceComboBox.addItem(s);
					}
				}
			} catch (Exception ex) {
				LogService.getRoot().log(Level.INFO, "Issue with connecting to remote repositories", ex);
			}
			for(Source s: type.getNotInSystemSourceProxyIds().keySet()) {
				if(!addedSources.contains(s)) {
					obsavoProxySourceComboBox.addItem(s);
				}
			}
		}

		// Sources are matched by key. An unknown key is added as Source(key, key) with an empty ID
		// set in the map, so it survives the next refill. The fresh Source(selected, selected)
		// used for selection equals the listed item, because every Source built here has its name
		// equal to its key.
		if (StringUtils.isNotBlank(selected)) {
			boolean found = false;
			for (int i = 0; i < obsavoProxySourceComboBox.getItemCount() && ! found; i++) {
				Source source = obsavoProxySourceComboBox.getItemAt(i);
				found = source.key.equals(selected);
			}
			if (!found) {
				Source s = new Source(selected, selected);
				obsavoProxySourceComboBox.addItem(s);

				if(!type.getNotInSystemSourceProxyIds().containsKey(s)) {
						type.getNotInSystemSourceProxyIds().put(s, new HashSet<>());
				}
			}
			obsavoProxySourceComboBox.setSelectedItem(new Source(selected, selected));
		} else if (obsavoProxySourceComboBox.getItemCount() > 0) {
			obsavoProxySourceComboBox.setSelectedIndex(0);
		}
		// No removal comes first here; updateBoth removes this listener before calling this method
		// again, which keeps a single registration.
		obsavoProxySourceComboBox.addActionListener(fireEditorActionListener);
	}

	private final transient ActionListener fireEditorActionListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			fireEditor();
		}
	};

	private ParameterTypeProxyConnection type;

	/**
	 * Stopping editing makes JTable read getCellEditorValue, so any user choice in either box
	 * commits at once.
	 */
	private void fireEditor() {
		fireEditingStopped();
	}

	/**
	 * The combo boxes are filled before layout. Row 0 holds the source box across all three
	 * columns with a 5 px gap below. Row 1 holds the ID box at weight 0.75 and the edit and
	 * refresh buttons at 0.25 each, with a 5 px right gap after every cell except refresh.
	 */
	private void developPanel() {
		setupObsavoProxySourceCombo(null, true);
		setupObsavoProxyIdCombo(null);

		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 1;
		c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 0, 5, 0);
		panel.add(obsavoProxySourceComboBox, c);
		c.gridwidth = 1;
		c.gridy++;
		c.weightx = 0.75;
		c.insets = new Insets(0, 0, 0, 5);
		panel.add(obsavoProxyIdComboBox, c);
		c.gridx++;
		c.weightx = 0.25;
		panel.add(new JButton(editProxy), c);

		c.gridx++;
		c.weightx = 0.25;
		c.insets = new Insets(0, 0, 0, 0);
		panel.add(new JButton(refreshProxy), c);
	}

	public ProxyConnectionCellEditor(ParameterTypeProxyConnection type) {
		this.type = type;
		developPanel();
		if(this.type != null) {
			// ParameterTypeProxyConnection returns null as its default, so at construction the
			// string "null" is what gets parsed.
			update(String.valueOf(type.getDefaultValue()));
		}
	}

	private void update(String value)
	{
		// The pair's first element is used as the proxy ID and its second as the source key, the
		// same order getCellEditorValue builds.
		ComparablePair<String, String> splitPair = ConnectionEditorParameterTypes.parseProxyNameSourcePair(String.valueOf(value));
		updateBoth(splitPair.getFirst(), splitPair.getSecond());
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		update(String.valueOf(value));
		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		// An empty key stands for no selected source. The ID is String.valueOf of the selection,
		// so placeholder text is passed on unchanged and no selection becomes "null".
		String key = "";

		Source source = (Source) obsavoProxySourceComboBox.getSelectedItem();
		if(source != null) {
			key = source.key;
		}
		ComparablePair<String, String> nameSourcePair = new ComparablePair<>(String.valueOf(obsavoProxyIdComboBox.getSelectedItem()), key);
		return ConnectionEditorParameterTypes.constructProxyEntry(nameSourcePair);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		update(String.valueOf(value));
		return panel;
	}

	@Override
	public void setOperator(Operator operator) {}

	@Override
	public boolean useEditorAsRenderer() {
		// The table draws this same panel for display, so each render also runs update and
		// rebuilds both boxes from the rendered value.
		return true;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}

	/**
	 * These strings must match the placeholders added in setupObsavoProxyIdCombo, or a placeholder
	 * would be kept as a real ID.
	 */
	private boolean isDummySelection(String selectedItem) {
		return selectedItem == null || "Select Obsavo Proxy connection...".equals(selectedItem) || "Repository not connected, please refresh".equals(selectedItem);
	}
}
