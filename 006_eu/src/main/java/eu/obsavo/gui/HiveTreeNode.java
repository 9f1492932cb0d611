/*
 * Common contract for every node in the Hive object tree, used by the tree model for navigation,
 * name-based lookup, renaming, refresh, expansion and loading state, HTML details, and access to
 * the Hadoop context.
 */
package eu.obsavo.gui;

import eu.obsavo.datahandler.HadoopContext;

public interface HiveTreeNode {

	public HiveTreeNode getParent();

	public String getName();

	public int getChildCount();

	public HiveTreeNode getChild(int i);

	public int getIndexOfChild(HiveTreeNode i);

	public HiveTreeNode getRoot();
	
	public void sortChildren();

	public boolean isLeaf();

	public void refresh();

	public void renameChild(HiveTreeNode i, String newName);

	public HiveTreeNode getChildByName(String name);
	
	public boolean isExpanded();
	
	public void setExpanded(boolean expanded);
	
	public boolean isLoading();
	
	public String getDetails();
	
	public HadoopContext getHadoopContext();
	
}
