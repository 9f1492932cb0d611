/*
 * Represents one column of a Hive object as a leaf in the object-browser tree, holding the parent
 * object node and the column metadata that supplies its name, type and comment. Identity, hashing
 * and ordering all use only the column's index, so sorted sibling attributes follow table column
 * order. Refresh, root lookup and the Hadoop context are forwarded to the parent object node, and
 * getDetails renders the parent's column list as an HTML table with this column in bold.
 */
package eu.obsavo.gui;

import com.solrevex.operator.ports.metadata.MetaDataInfo;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData.StorageDescriptor.Columns.Column;

/**
 * Hive tree model node to represent a column of a Hive object.
 *
 */
public class HiveAttributeNode implements Comparable<HiveAttributeNode>, HiveTreeNode {

	private HiveObjectNode hiveObject;
	private Column column;
	private boolean expanded = false;

	public HiveAttributeNode(HiveObjectNode hiveObject, Column column) {
		this.hiveObject = hiveObject;
		this.column = column;
	}

	public int getIndex() {
		return column.getIndex();
	}

	@Override
	public HiveObjectNode getParent() {
		return hiveObject;
	}

	@Override
	public int compareTo(HiveAttributeNode o) {
		// Orders ascending by column index, so index 2 sorts before index 5.
		return Integer.compare(column.getIndex(), o.getIndex());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash comes from the index alone, matching equals; two columns of different objects
		// that share an index hash and compare equal.
		result = prime * result + ((column == null) ? 0 : column.getIndex());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HiveAttributeNode other = (HiveAttributeNode) obj;
		if (column == null) {
			if (other.column != null)
				return false;
		} else if (column.getIndex() != other.column.getIndex())
			return false;
		return true;
	}

	@Override
	public String getName() {
		return column.getName();
	}

	public String getType() {
		return column.getType();
	}

	public String getComment() {
		return column.getComment();
	}

	@Override
	public int getChildCount() {
		return 0;
	}

	@Override
	public HiveTreeNode getChild(int index) {
		return null;
	}

	@Override
	public int getIndexOfChild(HiveTreeNode child) {
		// A leaf has no children, so 0 is returned for any argument.
		return 0;
	}

	@Override
	public HiveTreeNode getRoot() {
		return hiveObject.getRoot();
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public void refresh() {
		// The column has no state of its own to reload, so the whole parent object node is
		// refreshed.
		hiveObject.refresh();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void sortChildren() {
		// no children
	}

	@Override
	public void renameChild(HiveTreeNode child, String newName) {
		// no children
	}

	@Override
	public HiveTreeNode getChildByName(String name) {
		return null;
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
		return false;
	}

	@Override
	public String getDetails() {

		StringBuilder html = new StringBuilder("<table>");
		int index = 0;
		// Records whether this column was already drawn in bold among the listed rows, so the
		// later search past the cut-off is skipped.
		boolean thisAttr = false;
		// If the parent is not described or has no columns, the table stays empty and only the
		// header, partition and location parts appear.
		if (getParent().getMetaData().isDescribed() && getParent().getMetaData().getColumnCount() > 0) {
			// the column list is only shortened for tables with more than 101 columns
			boolean truncated = false;
			for (Column column : getParent().getMetaData().getColumnList()) {
				String name, type;
				// This column is found by a case-insensitive name match, not by index.
				if (getName().equalsIgnoreCase(column.getName())) {
					name = "<b>" + column.getName() + "</b>";
					type = "<b>" + column.getType() + "</b>";
					thisAttr = true;
				} else {
					name = column.getName();
					type = column.getType();
				}
				html.append("<tr><td>" + name + "</td><td>" + type + "</td></tr>");
				index++;
				// The check runs after appending, so exactly 100 rows are listed before the break;
				// objects with 101 columns or fewer are listed in full. For 150 columns, rows 0 to
				// 99 are shown and index ends at 100.
				if (index >= 100 && getParent().getMetaData().getColumnCount() > 101) {
					truncated = true;
					break;
				}
			}
			if (truncated) {
				// When this column lies past the first 100, an ellipsis row is added and the
				// remaining columns are searched for it; a match is added in bold and counted in
				// index.
				if (!thisAttr) {
					html.append("<tr><td> ... </td><td> ... </td></tr>");
					for (int i = index; i < getParent().getMetaData().getColumnCount(); i++) {
						if (getParent().getMetaData().getColumnList().get(i).getName().equalsIgnoreCase(getName())) {
							html.append(
									"<tr><td><b>" + getName() + "</b></td><td><b>" + getParent().getMetaData().getColumnList().get(i).getType() + "</b></td></tr>");
							index++;
							break;
						}
					}
				}
				// Remaining count is total minus rows shown: with 150 columns and this column at
				// position 120, index is 101, giving "49 more attributes left".
				html.append("<tr><td> ... " + (getParent().getMetaData().getColumnCount() - index) + " more attributes left </td><td> ... </td></tr>");
			}
		}
		html.append("</table>");

		// Partition keys are added only when the parent reports YES, and the location only when it
		// is non-null.
		return "<html><h3>Hive " + getParent().getMetaData().getTypeString() + ": " + getParent().getName() + "</h3><br>Attributes:<br>" + html.toString()
				+ (getParent().isPartitioned() == MetaDataInfo.YES ? "<br>Partitioned by:<br>" + getParent().getPartitionKeyList() + "<br>" : "")
				+ (getParent().getMetaData().getLocation() != null ? "<br>Location:<br><i>" + getParent().getMetaData().getLocation() + "</i>" : "") + "</html>";

	}

	public boolean isPartitionKey() {
		return column.isPartitionKey();
	}

	@Override
	public HadoopContext getHadoopContext() {
		return getParent().getHadoopContext();
	}

}
