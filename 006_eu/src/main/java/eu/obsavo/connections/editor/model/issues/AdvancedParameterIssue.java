/*
 * Validation issue bound to a set of table row numbers. KeyValueEnabledTableModel files it under
 * each of these rows through getRowStream, and rewrites the rows through removeRow and addRow when
 * rows are deleted.
 */
package eu.obsavo.connections.editor.model.issues;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Validation errors and warnings for advanced parameters (key-value pairs in the Advanced tab)
 *
 */
public class AdvancedParameterIssue extends ConnectionFieldIssue {

	/**
	 * A set, so duplicate rows given to the constructor collapse and the stream order is
	 * unspecified.
	 */
	private final Set<Integer> wrongRowNumbers;

	public AdvancedParameterIssue(ConnectionFieldIssue.Level level, List<Integer> wrongRowNumbers, String i18nKey, Object... i18nArguments) {
		super(level, i18nKey, i18nArguments);
		this.wrongRowNumbers = new HashSet<>();
		this.wrongRowNumbers.addAll(wrongRowNumbers);
	}

	public AdvancedParameterIssue(ConnectionFieldIssue.Level level, Integer wrongRowNumber, String i18nKey, Object... i18nArguments) {
		super(level, i18nKey, i18nArguments);
		this.wrongRowNumbers = new HashSet<>();
		this.wrongRowNumbers.add(wrongRowNumber);
	}

	public Stream<Integer> getRowStream() {
		return wrongRowNumbers.stream();
	}

	/**
	 * Returns false when the row was already present.
	 */
	public boolean addRow(Integer row) {
		return wrongRowNumbers.add(row);
	}

	public boolean removeRow(Integer row) {
		return wrongRowNumbers.remove(row);
	}

	public boolean containsRow(Integer row) {
		return wrongRowNumbers.contains(row);
	}

	public int getRowSize() {
		return wrongRowNumbers.size();
	}
}
