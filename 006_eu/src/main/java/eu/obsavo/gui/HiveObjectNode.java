/*
 * Wraps one Hive table or view as a node under its connection node in the object tree, exposing
 * the table's columns as child attribute nodes. Only the described factory fetches metadata, using
 * the parent connection's Hive handler, and only that path builds the attribute list. The dummy
 * and unknown factories store placeholder metadata by name alone and leave the attribute list
 * unset, so child accessors need refreshMetaData first. A lazily built, cached example set is kept
 * alongside the metadata, and equality, hashing and ordering all go by the object name.
 */
package eu.obsavo.gui;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.MetaDataInfo;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.gui.actions.HiveOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Node of the {@link HiveTreePanel} to represent DBMS tables/views. 
 *
 */
public class HiveObjectNode implements Comparable<HiveObjectNode>, HiveTreeNode {
	
	/**
	 * The owning connection node; it supplies the Hive handler and Hadoop context and is told when
	 * this node changes.
	 */
	private HiveConnectionNode root;
	private HiveTableExtendedMetaData metaData;
	/**
	 * Attribute nodes in the order the metadata lists its columns; built only by setMetaData.
	 */
	private List<HiveAttributeNode> attributes;
	/**
	 * Cached result of exploreHadoopExampleSet; null means not yet explored or cleared.
	 */
	private HadoopExampleSet hadoopExampleSet;
	
	private boolean expanded = false;
	private boolean loading = false;
	
	/**
	 * Caps how many columns getDetails lists before summarising the rest in one line.
	 */
	public static final int DETAILS_MAX_ATTRS = 100;

	
	/**
	 * Hive objects are created with
	 * {@link HiveObjectNode#createDescribedHiveObjectNode(HiveConnectionNode, String) createDescribedHiveObjectNode} or 
	 * {@link HiveObjectNode#createDummyHiveObjectNode(HiveConnectionNode, String) createDummyHiveObjectNode} 
	 * factory methods.
	 */
	private HiveObjectNode(HiveConnectionNode root) {
		this.root = root;
	}
	
	
	
	public static HiveObjectNode createDescribedHiveObjectNode(HiveConnectionNode root, String hiveObjectName) throws OperatorException, HiveTableException {
		HiveObjectNode node = new HiveObjectNode(root);
		node.setMetaData(hiveObjectName);
		return node;
	}
	
	public static HiveObjectNode createDummyHiveObjectNode(HiveConnectionNode root, String hiveObjectName){
		HiveObjectNode node = new HiveObjectNode(root);
		// No server call is made here, so this factory cannot fail on connection errors, unlike
		// the described variant.
		node.metaData = HiveTableExtendedMetaData.createUndescribedHiveTableExtendedMetaData(hiveObjectName);
		return node;
	}
	
	public static HiveObjectNode createUnknownHiveObjectNode(HiveConnectionNode root, String hiveObjectName){
		HiveObjectNode node = new HiveObjectNode(root);
		node.metaData = HiveTableExtendedMetaData.createUnkownHiveTableExtendedMetaData(hiveObjectName);
		return node;
	}
	
	
	
	
	
	
	/**
	 * Replaces the metadata with an unknown placeholder but keeps the existing attribute list and
	 * cached example set.
	 */
	public void setToUnknown(String hiveObjectName) {
		this.metaData = HiveTableExtendedMetaData.createUnkownHiveTableExtendedMetaData(hiveObjectName);
	}
	
	private void setMetaData(String hiveObjectName) throws OperatorException, HiveTableException {
		// Needs root, which the constructor sets, because the handler comes from the parent
		// connection node.
		this.metaData = this.getParent().getHiveHandler().getTableExtendedMetaData(hiveObjectName);
		// A fresh list replaces any previous one, so a refresh drops attribute nodes for removed
		// columns.
		attributes = new ArrayList<HiveAttributeNode>();
		
		for (HiveTableExtendedMetaData.StorageDescriptor.Columns.Column attr: metaData.getColumnList()) {
			attributes.add(new HiveAttributeNode(this, attr));
		}
	}


	public void refreshMetaData() throws OperatorException, HiveTableException {
		setMetaData(getName());
	}
	
	public void ensureMetaData(HiveTreePanel.RunnableEDT runnableEDT) throws OperatorException, HiveTableException {
		// Hands the work to the connection node, passing this node and its current expansion
		// state.
		root.refresh(metaData.getName(), isExpanded(), this, true, runnableEDT);
	}
	
	
	public boolean isVisible(String filter) {
		// Case-insensitive substring match, and a null filter shows every node; for example,
		// filter "sal" matches a table named "SALES_2".
		return (filter == null)? true: metaData.getName().toUpperCase().contains(filter.toUpperCase());
	}
	
	public MetaDataInfo isView(){
		return metaData.isView(); 
	}
	
	public MetaDataInfo isTable(){
		return metaData.isTable(); 
	}
	
	public MetaDataInfo isExternal(){
		return metaData.isExternal(); 
	}
	
	public MetaDataInfo isPartitioned() {
		return metaData.isPartitioned();
	}
	
	public String getPartitionKeyList() {
		return metaData.getPartitionKeyList();
	}
	
	
	public MetaDataInfo isUnkown(){ 
		return metaData.isUnknown(); 
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 * Compare lexicographically after the object names.
	 */
	@Override
	public int compareTo(HiveObjectNode o) {
		// Case-sensitive ordering by name, which agrees with equals since that also compares names
		// only.
		return this.metaData.getName().compareTo(o.getMetaData().getName());
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the name only, so two nodes for the same object land in the same bucket; a null
		// metadata gives 31.
		result = prime * result + ((metaData == null)? 0: metaData.getName().hashCode());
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
		HiveObjectNode other = (HiveObjectNode) obj;
		if (metaData == null) {
			if (other.metaData != null)
				return false;
		} else if (!metaData.getName().equals(other.metaData.getName()))
			return false;
		return true;
	}
	
	
	
	/**
	 * Returns the DB meta data corresponding to the represented HiveObject.
	 */
	public HiveTableExtendedMetaData getMetaData() {
		return metaData;
	}
	
	public List<HiveAttributeNode> getAttributes() {
		return attributes;
	}
	
	
	/**
	 * Builds {@link #hadoopExampleSet} if not yet done or if re-exploration is forced.
	 */
	public HadoopExampleSet exploreHadoopExampleSet(HiveOperation<?,?> op, boolean forceReexplore) throws OperatorException, HiveTableException {
		// Passes -1 as the row count.
		return exploreHadoopExampleSet(op, forceReexplore, -1);
	}
	
	public HadoopExampleSet exploreHadoopExampleSet(HiveOperation<?,?> op, boolean forceReexplore, int rows) throws OperatorException, HiveTableException {
		// Reuses the cached set unless forced; the new set is stored only after explore returns,
		// so a failing explore leaves the previous cache in place.
		if (hadoopExampleSet == null || forceReexplore) {
			// The table flag is true only when the metadata answers YES for isTable.
			HadoopExampleSet hes = HadoopExampleSetFactory.getHiveTable(getParent().getHiveHandler(), getName(), isTable() == MetaDataInfo.YES, null, null);
			hes.setExplored(false);
			hes.explore(op, rows, false);
			hadoopExampleSet = hes;
		}
		return hadoopExampleSet;
	}
	
	
	
	public boolean isExplored() {
		return hadoopExampleSet != null;
	}
	
	
	public void clearExplored() {
		this.hadoopExampleSet = null;
	}


	@Override
	public HiveConnectionNode getParent() {
		return root;
	}



	@Override
	public String getName() {
		return metaData.getName();
	}



	@Override
	public int getChildCount() {
		return metaData.getColumnCount();
	}



	@Override
	public HiveAttributeNode getChild(int i) {
		return attributes.get(i);
	}



	@Override
	public int getIndexOfChild(HiveTreeNode i) {
		return attributes.indexOf(i);
	}



	@Override
	public HiveTreeNode getRoot() {
		return root;
	}



	@Override
	public boolean isLeaf() {
		return false;
	}



	@Override
	public void refresh() {
		// Asks the parent to rename this node to its own current name, making the parent
		// re-process it.
		root.renameChild(this, getName());
	}



	@Override
	public String toString() {
		return getName();
	}



	@Override
	public void sortChildren() {
		Collections.sort(attributes);
	}



	@Override
	public void renameChild(HiveTreeNode i, String newName) {
		// Both arguments are ignored; renaming an attribute just triggers the same refresh as this
		// node.
		refresh();
	}


	@Override
	public HiveAttributeNode getChildByName(String name) {
		for (HiveAttributeNode o: attributes) {
			// Exact, case-sensitive match; the first attribute with that name wins.
			if (o.getName().equals(name)) {
				return o;
			}
		}
		return null;
	}



	@Override
	public boolean isExpanded() {
		return expanded;
	}



	@Override
	public void setExpanded(boolean expanded) {
		this.expanded  = expanded;
	}



	@Override
	public boolean isLoading() {
		return this.loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	
	@Override
	public String getDetails() {
		StringBuilder str = new StringBuilder("<table>");
		// Columns are listed only for described objects with at least one column; otherwise the
		// table is empty.
		if (metaData.isDescribed() && metaData.getColumnCount() > 0) {
			int index = 0;
			for (HiveTableExtendedMetaData.StorageDescriptor.Columns.Column column: metaData.getColumnList()) {
				str.append("<tr><td>" + column.getName() + "</td><td>" + column.getType() + "</td></tr>");
				// Stops after DETAILS_MAX_ATTRS columns only when at least two more remain: with
				// 150 columns it lists 100 and reports 50 more, while with 101 it lists all 101
				// rather than a "1 more" line.
				if (++index >= DETAILS_MAX_ATTRS && metaData.getColumnCount() > DETAILS_MAX_ATTRS + 1) {
					str.append("<tr><td> ... " + (metaData.getColumnCount() - index) + " more attributes left </td><td> ... </td></tr>");				
					break;
				}
			}
		}
		str.append("</table>");
		
		// Builds HTML with the external prefix, type and name as the heading, followed by the
		// partition keys and location only when present.
		return "<html>" +
				"<h3>Hive " + ((isExternal() == MetaDataInfo.YES)? "external ": "") + metaData.getTypeString() + " " + getName() + "</h3>" +
				"<br>Attributes:<br>" + str +
				((isPartitioned() == MetaDataInfo.YES)? "<br>Partitioned by:<br>" + getPartitionKeyList() + "<br>" : "") +
				((metaData.getLocation() != null)? "<br>Location:<br><i>" + metaData.getLocation() + "</i>" : "") +
				"</html>";
	}


	@Override
	public HadoopContext getHadoopContext() {
		return getParent().getHadoopContext();
	}
	
	
}
