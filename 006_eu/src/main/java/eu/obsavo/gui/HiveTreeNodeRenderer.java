/*
 * Draws each node of the Hive object tree as a label with the node's name and an icon chosen from
 * the node's class and state. Text is black, or white when the row is selected. Icon paths come
 * from the GUI message bundle through getIconKey. getIcon loads them once into static fields when
 * the class loads. getTreeCellRendererComponent reuses the superclass label, resets its font and
 * size on every call, then sets the icon for object, attribute, connection and repository-list
 * nodes.
 */
package eu.obsavo.gui;

import com.solrevex.connection.util.ConnectionI18N;
import com.solrevex.gui.tools.IconSize;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.repository.gui.RepositoryTreeCellRenderer;
import com.solrevex.tools.I18N;

import eu.obsavo.connection.ObsavoConnectionHandler;
import eu.obsavo.datahandler.hive.HiveHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree renderer for Hive tree.
 */
public class HiveTreeNodeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 8100081287574499639L;

	private static final String HIVE_TREE_OBJECTS_KEY_PREFIX = "gui.action.hive.";

	private static ImageIcon ICON_ATTRIBUTE_INT = getIcon(getIconKey("attribute.int"));

	private static ImageIcon ICON_ATTRIBUTE_FLOAT = getIcon(getIconKey("attribute.float"));

	private static ImageIcon ICON_ATTRIBUTE_STRING = getIcon(getIconKey("attribute.string"));

	private static ImageIcon ICON_ATTRIBUTE_PARTITION = getIcon(getIconKey("attribute.partition"));

	private static ImageIcon ICON_TABLE = getIcon(getIconKey("table"));

	private static ImageIcon ICON_TABLE_EXTERNAL = getIcon(getIconKey("table.external"));

	private static ImageIcon ICON_VIEW = getIcon(getIconKey("view"));

	private static ImageIcon ICON_OBJECT = getIcon(getIconKey("object"));

	private static ImageIcon ICON_CONNECTION = getIcon(getIconKey("connection"));

	private static ImageIcon ICON_WAIT = getIcon(getIconKey("wait"));

	private static ImageIcon ICON_UNKNOWN = getIcon(getIconKey("object.unknown"));
	

	public HiveTreeNodeRenderer() {
		super();
		// Leaves get the closed-folder icon, so a HiveTreeNode of a class not matched below keeps
		// whichever default icon the superclass picks.
		setLeafIcon(getDefaultClosedIcon());
	}
	
	/**
	 * Tries to load an {@link ImageIcon} from {@link SwingTools}, first at resolution 16x16, then at 24x24.
	 * @param iconName The resource path, not including the resolution 
	 */
	public static ImageIcon getIcon(String iconName) {
		ImageIcon icons[] = new ImageIcon[] {	SwingTools.createIcon("16/" + iconName), 
												SwingTools.createIcon("24/" + iconName) };
		// Both sizes are requested up front. The 24 version is used only when the 16 one is
		// missing, and the result is null if neither loads.
		return icons[0] != null ? icons[0] : icons[1];
	}
	
	/**
	 * For example, "table" becomes the key gui.action.hive.table.icon, and the bundle message for
	 * that key is the path getIcon loads.
	 */
	public static String getIconKey(String type) {
		return I18N.getMessage(I18N.getGUIBundle(), HIVE_TREE_OBJECTS_KEY_PREFIX + type + ".icon");
	}

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
		// Only HiveTreeNode values are drawn; anything else yields no component.
		if (!(value instanceof HiveTreeNode)) {
			return null;
		}

		String str = ((HiveTreeNode) value).getName();
		
		// The node's name, not the node, goes to the superclass so that the name becomes the label
		// text.
		final JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, str, selected, expanded, leaf, row, hasFocus);
		// The label is shared by every row, so the font is reset to plain here. Otherwise the bold
		// set for a connected connection node would carry over to later rows.
		label.setFont(new Font(label.getFont().getName(), Font.PLAIN, label.getFont().getSize()));

		if (value instanceof HiveObjectNode) {
			final HiveObjectNode hiveObjectNode = (HiveObjectNode) value;
			
			// A loading node shows the wait icon before any type test. After that only an explicit
			// YES from isTable, isView or isUnkown picks an icon, and a node with none of them
			// gets the generic object icon.
			if (hiveObjectNode.isLoading()) {
				label.setIcon(ICON_WAIT);
			} else if (hiveObjectNode.isTable() == MetaDataInfo.YES) {
				if (hiveObjectNode.isExternal() == MetaDataInfo.YES) {					
					label.setIcon(ICON_TABLE_EXTERNAL);
				} else {
					label.setIcon(ICON_TABLE);
				}
			} else if (hiveObjectNode.isView() == MetaDataInfo.YES) {
				label.setIcon(ICON_VIEW);
			} else if (hiveObjectNode.isUnkown() == MetaDataInfo.YES) {
				label.setIcon(ICON_UNKNOWN);
			} else {
				label.setIcon(ICON_OBJECT);
			}
		} else if (value instanceof HiveAttributeNode) {
			final HiveAttributeNode hiveAttributeNode = (HiveAttributeNode) value;
			ImageIcon icon;
			
			if (hiveAttributeNode.isLoading()) {
				icon = ICON_WAIT;
			} else
			if (hiveAttributeNode.isPartitionKey()) {
				icon = ICON_ATTRIBUTE_PARTITION;
			} else {
				// The converted type code picks the icon: 3 gives the int icon, 4 the float icon,
				// and every other code the string icon.
				final int type = HiveHandler.convertHiveAttributeToSolreVexAttribute(hiveAttributeNode.getType(), hiveAttributeNode.getComment());
				switch (type) {
				case 3:
					icon = ICON_ATTRIBUTE_INT;
					break;
				case 4:
					icon = ICON_ATTRIBUTE_FLOAT;
					break;
				case 1:
				case 6:
					icon = ICON_ATTRIBUTE_STRING;
					break;
				default:
					icon = ICON_ATTRIBUTE_STRING;
					break;
				}
			} 
			label.setIcon(icon);
		} else if (value instanceof HiveConnectionNode) {
			HiveConnectionNode hcn = (HiveConnectionNode)value;
			if (hcn.isLoading()) {	
				label.setIcon(ICON_WAIT);
			} else {
				if (hcn.isRepositoryConnection()) {
					// A repository-backed connection uses the small icon for the connection type
					// of the handler singleton; any other connection uses the plain connection
					// icon.
					label.setIcon(ConnectionI18N.getConnectionIcon(ObsavoConnectionHandler.INSTANCE.getType(), IconSize.SMALL));
				} else {
					label.setIcon(ICON_CONNECTION);
				}
			}
			if (((HiveConnectionNode) value).isConnected()) {
				label.setFont(new Font(label.getFont().getName(), Font.BOLD, label.getFont().getSize()));
			}
		} else if (value instanceof RepositoryConnectionListNode) {
			Icon icon = RepositoryTreeCellRenderer.getRepositoryIcon(((RepositoryConnectionListNode) value).getRepository().getIconName());
			label.setIcon(icon);
		}
			
		int grayLevel = 0;
		// Unselected rows get black text, since grayLevel is 0.
		if (selected) {
			label.setForeground(Color.WHITE);
		} else {
			label.setForeground(new Color(grayLevel  , grayLevel  , grayLevel));

		}
		// Clearing fixed sizes lets the reused label size itself from its current text, icon and
		// font.
		label.setMinimumSize(null);
		label.setPreferredSize(null);

		return label;
	}
}
