/*
 * Swing table model whose rows are editable elements with a key, a value and an enabled flag, plus
 * a border and validation issues for each row. Rows live in rowList, and rowBorders holds one
 * border per row at the same index; every method that adds or removes rows updates both lists.
 * Row-bound issues are kept twice: in the issues list and in rowIssueMap under each row they name.
 * deleteRows moves those row numbers up so each issue stays on the same element. Missing-parameter
 * issues are held in a separate list and are not tied to any row.
 */
package eu.obsavo.connections.editor.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.solrevex.gui.look.borders.Borders;

import eu.obsavo.connections.KeyValueEnableElement;
import eu.obsavo.connections.editor.model.issues.AdvancedParameterIssue;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.model.issues.MissingAdvancedParameterIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;

/**
 * Table model of key-value pairs with enabled elements
 *
 */
public class KeyValueEnabledTableModel extends AbstractTableModel {

	/**
	 * The serial ID
	 */
	private static final long serialVersionUID = 5L;
	
	/**
	 * Column positions used by setValueAt, getTooltip and getColumnName; getValueAt and
	 * getColumnClass test the same positions with literal 0, 1 and 2.
	 */
	public static final int KEY_INDEX = 0;
	public static final int VALUE_INDEX = 1;
	public static final int ENABLED_INDEX = 2;
	/**
	 * Returned by getFirstIssueRow when no issue names any row.
	 */
	public static final int NO_SUCH_ROW = -1;

	private final List<KeyValueEnableElement> rowList;
	/**
	 * One border per row, at the same index as its element in rowList.
	 */
	private final List<Border> rowBorders;
	private final List<AdvancedParameterIssue> issues = new ArrayList<>();
	private final List<MissingAdvancedParameterIssue> missingParameters = new ArrayList<>();
	/**
	 * Row number to each issue whose own row set contains that row; an issue naming several rows
	 * appears under each of them.
	 */
	private final Multimap<Integer, AdvancedParameterIssue> rowIssueMap = ArrayListMultimap.create();
	private final String i18nKey;


	/**
	 * The constructor
	 *
	 */
	public KeyValueEnabledTableModel(List<KeyValueEnableElement> list, String i18nKey) {
		// The list is copied, so adding or removing rows here does not change the caller's list,
		// but the elements are the same objects and setValueAt edits them in place.
		this.rowList = new ArrayList<>(list);
		this.rowBorders = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			rowBorders.add(Borders.EMPTY_BORDER);
		}
		this.i18nKey = i18nKey;
	}

	public KeyValueEnabledTableModel(String i18nKey) {
		this(Collections.emptyList(), i18nKey);
	}

	public String getKey() {
		return this.i18nKey;
	}

	/**
	 * The copy holds the same element objects, so indexOf on it gives a row's table index.
	 */
	public List<KeyValueEnableElement> getData() {
		return new ArrayList<>(this.rowList);
	}

	public void setRowBorder(int row, Border b) {
		// Rows past the end are ignored, and no update event is fired.
		if (row < this.rowBorders.size()) {
			this.rowBorders.set(row, b);
			this.fireTableRowsUpdated(row, row);
		}
	}

	public Border getRowBorder(int row) {
		if (row < this.rowBorders.size()) {
			return this.rowBorders.get(row);
		}
		return Borders.EMPTY_BORDER;
	}

	/**
	 * 
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return this.rowList.size();
	}

	/**
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 3;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Rows past the end are ignored; KEY and VALUE expect a String, and ENABLED expects a
		// non-null Boolean because the cast unboxes it.
		if (rowIndex >= this.rowList.size()) {
			return;
		}

		boolean valueChanged = false;

		if (columnIndex == KEY_INDEX) {
			valueChanged = !Objects.equals(this.rowList.get(rowIndex).key, aValue);
			this.rowList.get(rowIndex).key = (String) aValue;

		} else if (columnIndex == VALUE_INDEX) {
			valueChanged = !Objects.equals(this.rowList.get(rowIndex).value, aValue);
			this.rowList.get(rowIndex).value = (String) aValue;

		} else if (columnIndex == ENABLED_INDEX) {
			// The old flag is read before the assignment so the change can be detected afterwards.
			boolean currentValue = this.rowList.get(rowIndex).enabled;
			this.rowList.get(rowIndex).enabled = (boolean) aValue;
			valueChanged = currentValue != this.rowList.get(rowIndex).enabled;
		}

		// An event is fired only when the value really changed, so writing back the same value
		// causes no update.
		if (valueChanged) {
			this.fireTableCellUpdated(rowIndex, columnIndex);
		}
	}

	/**
	 * 
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int row, int col) {
		return true;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Any column other than 0 and 1 reports Boolean.
		if (columnIndex == 0) {
			return String.class;
		} else if (columnIndex == 1) {
			return String.class;
		} else {
			return Boolean.class;
		}
	}

	/**
	 * 
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Rows past the end and unknown columns give null.
		if (rowIndex >= this.rowList.size()) {
			return null;
		}

		if (columnIndex == 0) {
			return this.rowList.get(rowIndex).key;
		} else if (columnIndex == 1) {
			return this.rowList.get(rowIndex).value;
		} else if (columnIndex == 2) {
			return this.rowList.get(rowIndex).enabled;
		} else {
			return null;
		}
	}

	public String getTooltip(int column) {
		if (column == KEY_INDEX) {
			return "Property key";
		} else if (column == VALUE_INDEX) {
			return "Property value";
		} else if (column == ENABLED_INDEX) {
			return "Is property enabled";
		}
		return "";
	}

	/**
	 * 
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(int col) {
		if (col == KEY_INDEX) {
			return "Key";
		} else if (col == VALUE_INDEX) {
			return "Value";
		} else {
			// Any column index other than KEY_INDEX and VALUE_INDEX is named "Enabled".
			return "Enabled";
		}
	}

	public void clear() {
		this.rowBorders.clear();
		this.rowList.clear();
		this.fireTableDataChanged();
	}

	public void addRow(KeyValueEnableElement row) {
		this.rowList.add(row);
		this.rowBorders.add(Borders.EMPTY_BORDER);
		// The new row is always last, so the inserted range is the single index size - 1.
		this.fireTableRowsInserted(this.rowList.size() - 1, this.rowList.size() - 1);
	}

	void addAllRows(Collection<KeyValueEnableElement> rows) {
		this.rowList.addAll(rows);
		for (int i = 0; i < rows.size(); i++) {
			this.rowBorders.add(Borders.EMPTY_BORDER);
		}
		this.fireTableDataChanged();
	}

	/**
	 * Indexes are handled in ascending order, and after each removal the later ones are
	 * decremented; this sorts and changes the caller's array. Example with 5 rows and {3, 1}:
	 * sorted to {1, 3}, row 1 is removed and 3 becomes 2, then row 2 is removed, which was
	 * originally row 3.
	 */
	synchronized public void deleteRows(int[] rowIndexes) {
		Arrays.sort(rowIndexes);
		for (int rowIndex : rowIndexes) {
			if (rowIndex >= 0 && rowIndex < rowList.size()) {
				// Issue entries for the deleted row are dropped both from the map and from each
				// issue's own row set.
				rowIssueMap.removeAll(rowIndex);
				issues.forEach(issue -> issue.removeRow(rowIndex));
				// Each later row moves up by one, in both the issue row sets and the map keys. The
				// ascending order means index - 1 has already been emptied when index moves into
				// it.
				IntStream.range(rowIndex + 1, rowList.size())
						.forEachOrdered(index -> {
							rowIssueMap.get(index).stream()
									.filter(rowIssue -> rowIssue.containsRow(index))
									.forEach(rowIssue -> {
										rowIssue.removeRow(index);
										rowIssue.addRow(index - 1);
									});
							// removeAll empties key index and returns its issues, which are then
							// filed under index - 1.
							rowIssueMap.putAll(index - 1, rowIssueMap.removeAll(index));
						});
				rowList.remove(rowIndex);
				rowBorders.remove(rowIndex);
				for (int j = 0; j < rowIndexes.length; j++) {
					if (rowIndexes[j] > rowIndex) {
						rowIndexes[j] -= 1;
					}
				}
			}
		}
		// Any issue that no longer appears under any row in the map is dropped from the issues
		// list.
		issues.removeIf(issue -> !rowIssueMap.containsValue(issue));
		fireTableDataChanged();
	}
	
	/**
	 * Returns true if the table model has any issues at all.
	 */
	public boolean hasIssues() {
		// Counts only row-bound issues; missing-parameter issues are checked by
		// hasMissingParameters.
		return !issues.isEmpty();
	}
	
	boolean hasMissingParameters() {
		return !missingParameters.isEmpty();
	}

	/**
	 * Removes all the issues 
	 */
	public void clearIssues() {
		// All three issue stores are emptied together so the list and the map stay consistent; no
		// table event is fired.
		issues.clear();
		missingParameters.clear();
		rowIssueMap.clear();
	}

	public void addIssue(AdvancedParameterIssue connectionFieldIssue) {
		Objects.requireNonNull(connectionFieldIssue);
		issues.add(connectionFieldIssue);
		connectionFieldIssue.getRowStream().forEach(row -> rowIssueMap.put(row, connectionFieldIssue));
	}

	public void addIssues(List<AdvancedParameterIssue> connectionFieldIssues) {
		Objects.requireNonNull(connectionFieldIssues);
		// A null list throws, and an empty list adds nothing.
		if (connectionFieldIssues.isEmpty()) {
			return;
		}
		connectionFieldIssues.forEach(this::addIssue);
	}

	public Stream<AdvancedParameterIssue> getIssues(int row) {
		// Most severe first: ERROR (2), then WARNING (1), then OVERRIDE (-1).
		return rowIssueMap.get(row).stream()
				.sorted((a, b) -> Objects.compare(a.getLevel(), b.getLevel(),
						ConnectionFieldIssue.Level.SEVERITY_COMPARATOR.reversed()));
	}

	public Stream<AdvancedParameterIssue> getIssues() {
		return issues.stream().sorted((a, b) -> Objects.compare(a.getLevel(), b.getLevel(),
				ConnectionFieldIssue.Level.SEVERITY_COMPARATOR.reversed()));
	}

	public Stream<AdvancedParameterIssue> getErrors() {
		// Unlike getIssues, these filtered streams keep insertion order.
		return issues.stream().filter(i -> i.getLevel() == ConnectionFieldIssue.Level.ERROR);
	}

	public Stream<AdvancedParameterIssue> getWarnings() {
		return issues.stream().filter(i -> i.getLevel() == ConnectionFieldIssue.Level.WARNING);
	}

	public int getFirstIssueRow() {
		// Lowest row named by any issue; issues on {4} and {2, 7} give 2.
		return issues.stream().flatMapToInt(i -> i.getRowStream().mapToInt(Integer::valueOf)).min().orElse(NO_SUCH_ROW);
	}

	public Stream<AdvancedParameterIssue> getOverrides() {
		return issues.stream().filter(i -> i.getLevel() == ConnectionFieldIssue.Level.OVERRIDE);
	}

	public List<MissingAdvancedParameterIssue> getMissingIssues() {
		// Returns the live list, so changes made by the caller change the model.
		return this.missingParameters;
	}

	public void addMissingIssue(MissingAdvancedParameterIssue mapi) {
		missingParameters.add(mapi);
	}

}
