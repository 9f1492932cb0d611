/*
 * Holds the editor state of one tab that must survive switching between tabs: the tab's parameter
 * types and the field models built from them, the advanced key/value table model, the selected
 * test types, the test log document, the collapse states of two panels, a scroll position and a
 * test-running flag. applyFilter sets the visibility flag from the field models and the advanced
 * table rows. hasIssues and getFirstIssue look only at the field models. getAllIssuesAsHTML and
 * getMostSevereIssueLevel also include the advanced table's issues.
 */
package eu.obsavo.connections.editor.model.tabs;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.I18N;

import eu.obsavo.connections.StyledDocumentLogHandler;
import eu.obsavo.connections.editor.event.FilterUtils;
import eu.obsavo.connections.editor.model.ConnectionFieldModel;
import eu.obsavo.connections.editor.model.KeyValueEnabledTableModel;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.view.CollapsePanel;
import eu.obsavo.connections.editor.view.ConnectionEditorI18nUtil;
import eu.obsavo.connections.service.test.ObsavoTestType;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

/**
 * Model handling tab state that has not to be reproduced on evey tab change.
 *
 */
public class ConnectionEditorTabModel {

	/**
	 * The enum name of the tab key is appended to this prefix in getTitle, so HIVE looks up the
	 * key ending in "tabs.HIVE".
	 */
	private final static String TABS_I18N_KEY = "gui.dialog.connection_settings.tabs.";

	private final TabKey tabKey;
	private final List<ConnectionFieldModel> connectionFields;
	private final List<ParameterType> parameterTypes;
	private final KeyValueEnabledTableModel advancedParameterTableModel;
	private boolean visible;
	/**
	 * Starts empty and gets the constructor's tests. getTests returns this same set, so changes a
	 * caller makes to it change this model.
	 */
	private final Set<ObsavoTestType> tests = EnumSet.noneOf(ObsavoTestType.class);
	private boolean isTestRunning;

	/**
	 * Kept across tab changes. clearTestLog empties it and getTestLogText reads it back as trimmed
	 * text.
	 */
	private StyledDocument testLog = new DefaultStyledDocument();
	/**
	 * Stays UNKNOWN until setAdvancedSettingsUserState stores a state; testLogUserState below
	 * works the same way.
	 */
	private CollapsePanel.UserState advancedSettingsUserState = CollapsePanel.UserState.UNKNOWN;
	private CollapsePanel.UserState testLogUserState = CollapsePanel.UserState.UNKNOWN;
	private int scrollPosition;

	/**
	 * A null tabKey throws NullPointerException. A null or empty tests array leaves the test set
	 * empty. Every new tab starts visible.
	 */
	public ConnectionEditorTabModel(TabKey tabKey, Collection<ParameterType> parameters, ObsavoTestType... tests) {
		Objects.requireNonNull(tabKey);
		this.tabKey = tabKey;
		this.advancedParameterTableModel = new KeyValueEnabledTableModel(tabKey.getAdvancedParametersKey());
		this.parameterTypes = ImmutableList.copyOf(parameters);
		// Builds one field model per parameter type, in the same order as the parameters.
		this.connectionFields = createConnectionFields(parameters);
		if (tests != null && tests.length > 0) {
			this.tests.addAll(Arrays.asList(tests));
		}
		this.visible = true;

	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * If the filter cannot be compared, the tab is always visible. Otherwise the tab is visible
	 * when a non-hidden field matches, or failing that when an advanced table row matches. A
	 * hidden field never makes the tab visible on its own.
	 */
	public void applyFilter(FilterUtils.FilterParameter filterParameter) {
		if (filterParameter.validToCompare()) {
			this.visible = getConnectionFields()
					.stream()
					.anyMatch(cpt -> !cpt.getParameterDefinition().isHidden() && cpt.isFiltered(filterParameter));
			// The advanced rows are checked only when no field matched, so a field match skips
			// this scan.
			if (!this.visible) {
				this.visible = advancedParameterTableModel.getData()
						.stream()
						.anyMatch((kv) -> kv.isFiltered(filterParameter));

			}
		} else {
			this.visible = true;
		}
	}

	/**
	 * Create the connection fields
	 */
	private List<ConnectionFieldModel> createConnectionFields(Collection<ParameterType> parameters) {
		List<ConnectionFieldModel> connectionFields = parameters.stream()
				.map(ConnectionFieldModel::new)
				.collect(Collectors.toList());
		// returns immutable list
		return ImmutableList.copyOf(connectionFields);
	}

	public KeyValueEnabledTableModel getAdvancedParameterTableModel() {
		return advancedParameterTableModel;
	}

	public List<ParameterType> getParameterTypes() {
		return parameterTypes;
	}

	/**
	 * @return the tabKey
	 */
	public TabKey getTabKey() {
		return tabKey;
	}

	/**
	 * @return the connectionFields
	 */
	public List<ConnectionFieldModel> getConnectionFields() {
		return connectionFields;
	}

	/**
	 * @return the tests
	 */
	public Set<ObsavoTestType> getTests() {
		return tests;
	}

	/**
	 * Issues in the advanced table are not counted here.
	 */
	public boolean hasIssues() {
		return connectionFields.stream().anyMatch(ConnectionFieldModel::hasIssues);
	}

	/**
	 * Returns the first field with issues in parameter order, or null when no field has any.
	 */
	public ConnectionFieldModel getFirstIssue() {
		return connectionFields.stream().filter(ConnectionFieldModel::hasIssues).findFirst().orElse(null);
	}

	public void clearIssues() {
		connectionFields.forEach(ConnectionFieldModel::clearIssues);
	}

	private static String issueToHtmlListItem(final ConnectionFieldIssue i) {
		return "<li>"
				+ SwingTools.transformToolTipText(i.getMessage(), false, 120);
	}

	/**
	 * Builds one section per field with issues, such as "Label:<ul><li>a<li>b</ul>", then adds the
	 * advanced table's section. The result is wrapped once in html tags, and it is null when there
	 * are no issues at all.
	 */
	public String getAllIssuesAsHTML() {
		StringBuffer html = new StringBuffer();
		connectionFields.stream().filter(ConnectionFieldModel::hasIssues).forEach((m) -> {
			html.append(ConnectionEditorI18nUtil.getI18nLabel(m.getKey()))
					.append(":<ul>");
			m.getIssues().forEach((i) -> {
				html.append(issueToHtmlListItem(i));
			});
			html.append("</ul>");
		});
		// Passes false so the advanced section is not given a second pair of html tags inside the
		// outer one.
		String advancedTips = getAdvancedSettingsIssuesAsHTML(false);
		if (!Strings.isNullOrEmpty(advancedTips)) {
			html.append(advancedTips);
		}
		if (html.toString().isEmpty()) {
			return null;
		}
		return "<html>" + html + "</html>";
	}


	// collect all the advanced settings issues together in one place
	private String getAdvancedSettingsIssuesAsHTML(boolean addHtmlTags) {
		return getAdvancedSettingsIssuesAsHTML(advancedParameterTableModel, addHtmlTags);
	}


	/**
	 * Static, so it works with any table model. It returns null when the model has no issues, and
	 * addHtmlTags decides whether the section is wrapped in html tags.
	 */
	public static String getAdvancedSettingsIssuesAsHTML(KeyValueEnabledTableModel kveModel, boolean addHtmlTags) {
		StringBuffer html = new StringBuffer();

		if (kveModel.hasIssues()) {
			html.append(ConnectionEditorI18nUtil.getI18nLabel(kveModel.getKey()))
					.append(":<ul>");
			kveModel.getIssues().forEach((i) -> {
				html.append(issueToHtmlListItem(i));
			});
			html.append("</ul>");
		}

		if (html.toString().isEmpty()) {
			return null;
		}
		if (addHtmlTags) {
			return "<html>" + html + "</html>";
		}
		return html.toString();
	}


	/**
	 * Merges the levels of the advanced table's issues with each field's most severe level,
	 * dropping null levels, and takes the highest by SEVERITY_COMPARATOR. It returns null when
	 * neither source has an issue.
	 */
	public ConnectionFieldIssue.Level getMostSevereIssueLevel() {
		return Stream
				.concat(advancedParameterTableModel.getIssues().map(ConnectionFieldIssue::getLevel),
						connectionFields.stream().map(ConnectionFieldModel::getMostSevereIssueLevel).filter(Objects::nonNull))
				.max(ConnectionFieldIssue.Level.SEVERITY_COMPARATOR).orElse(null);
	}

	public String getTitle() {
		return I18N.getMessage(I18N.getGUIBundle(), TABS_I18N_KEY + tabKey.name());
	}

	public String getAdvancedParametersKey() {
		return tabKey.getAdvancedParametersKey();
	}

	public StyledDocument getTestLog() {
		return testLog;
	}

	/**
	 * The range from 0 to the current length always lies inside the document, so the
	 * BadLocationException is ignored.
	 */
	public void clearTestLog() {
		try {
			testLog.remove(0, testLog.getLength());
		} catch (BadLocationException e) {
			// should not happen
		}
	}

	/**
	 * A null text from the log handler is returned as null and is not trimmed.
	 */
	public String getTestLogText() {
		String styledDocumentLogText = StyledDocumentLogHandler.getText(testLog);
		if (styledDocumentLogText != null) {
			styledDocumentLogText = styledDocumentLogText.trim();
		}
		return styledDocumentLogText;
	}

	public void setAdvancedSettingsUserState(CollapsePanel.UserState state) {
		this.advancedSettingsUserState = state;
	}

	public CollapsePanel.UserState getAdvancedSettingsUserState() {
		return advancedSettingsUserState;
	}

	public void setTestLogUserState(CollapsePanel.UserState state) {
		this.testLogUserState = state;
	}

	public CollapsePanel.UserState getTestLogUserState() {
		return testLogUserState;
	}

	/**
	 * Stored and returned exactly as given, with no range check.
	 */
	public void setScrollPosition(int scrollPosition) {
		this.scrollPosition = scrollPosition;
	}

	public int getScrollPosition() {
		return scrollPosition;
	}

	public boolean isTestRunning() {
		return isTestRunning;
	}

	public void setTestRunning(boolean isTestRunning) {
		this.isTestRunning = isTestRunning;
	}



}
