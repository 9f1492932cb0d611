/*
 * Wraps one parameter definition for the editor: it resolves the translated label and help text
 * for its key, holds validation issues, and tests whether the field matches a text filter. The
 * filter text joins the label, the help text and the parameter's current value, read from the
 * editor model's handler at check time, so matches follow edits. Issues added through addIssue and
 * addIssues stay until clearIssues empties the list, and the severity helpers rank them with the
 * level's comparator.
 */
package eu.obsavo.connections.editor.model;

import com.google.common.base.MoreObjects;
import com.solrevex.parameter.ParameterType;

import eu.obsavo.connections.editor.event.FilterUtils;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.view.ConnectionEditorI18nUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Model for a connection field.
 */
public class ConnectionFieldModel {

    /**
     * Kept in insertion order; getIssues returns this list itself, so changes made by callers show
     * up here.
     */
    private final List<ConnectionFieldIssue> issues = new ArrayList<>();
    private final ParameterType parameterDefinition;
    private final String label;
    private final String helpText;

    public ConnectionFieldModel(ParameterType parameterDefinition) {
        this.parameterDefinition = parameterDefinition;
        // Label and help text are resolved once from the key and reused for every filter check.
        this.label = ConnectionEditorI18nUtil.getI18nLabel(parameterDefinition.getKey());
        this.helpText = ConnectionEditorI18nUtil.getI18nTooltip(parameterDefinition.getKey());
    }

    /**
     * The editor model is taken from the filter parameter, and its handler supplies the current
     * value matched along with label and help text.
     */
    public boolean isFiltered(FilterUtils.FilterParameter filterParameter) {
        return filterParameter.textMatch(getFilterText(filterParameter.model));
    }

    private String getFilterText(ConnectionEditorModel model) {
        String value = "";
        try {
            // If reading the parameter throws, value stays empty and only label and help text are
            // matched.
            value = model.getParameterHandler().getParameter(parameterDefinition.getKey());
        } catch (Exception e) {
            // keep the empty value if the parameter cannot be read
        }
        return FilterUtils.constructFilterText(label, helpText, value);
    }

    public ParameterType getParameterDefinition() {
        return parameterDefinition;
    }

    public List<ConnectionFieldIssue> getIssues() {
        return issues;
    }

    public boolean hasIssues() {
        return !issues.isEmpty();
    }

    /**
     * @return the highest severity level of the added issues, or null if there are no issues.
     */
    public ConnectionFieldIssue.Level getMostSevereIssueLevel() {
        return issues.stream()
                .map(ConnectionFieldIssue::getLevel)
                .max(ConnectionFieldIssue.Level.SEVERITY_COMPARATOR)
                .orElse(null);
    }

    /**
     * @return the first issue with the highest severity level, or null if there are no issues.
     */
    public ConnectionFieldIssue getMostSevereIssue() {
        // Sorting with the reversed comparator puts the most severe level first, and the stable
        // sort keeps the earliest added issue first among equal levels. Example: levels added as
        // low, high, high return the first high issue.
        return issues.stream()
                .sorted((a, b) -> Objects.compare(a.getLevel(), b.getLevel(),
                        ConnectionFieldIssue.Level.SEVERITY_COMPARATOR.reversed()))
                .findFirst().orElse(null);
    }

    public String getKey() {
        return parameterDefinition.getKey();
    }

    /**
     * Removes the validation errors from the model.
     */
    public void clearIssues() {
        issues.clear();
    }

    public void addIssue(ConnectionFieldIssue connectionFieldIssue) {
        Objects.requireNonNull(connectionFieldIssue);
        issues.add(connectionFieldIssue);
    }

    public void addIssues(List<ConnectionFieldIssue> connectionFieldIssues) {
        Objects.requireNonNull(connectionFieldIssues);
        // A null list throws NullPointerException; an empty one returns without touching the
        // issues.
        if (connectionFieldIssues.isEmpty()) {
            return;
        }
        issues.addAll(connectionFieldIssues);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("parameterDefinition", parameterDefinition)
                .toString();
    }
}
