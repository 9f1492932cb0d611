/*
 * Holds the editor's tabs twice: rawList keeps every tab for lookups and streams, while the Swing
 * list model content holds only the tabs currently shown. filter rebuilds the shown content from
 * rawList, removeTabKey drops a tab from both, and fireIt makes list views redraw.
 */
package eu.obsavo.connections.editor.model;

import com.google.common.collect.Lists;

import eu.obsavo.connections.editor.event.FilterUtils;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;
import eu.obsavo.connections.editor.model.tabs.TabKey;

import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.DefaultListModel;

/**
 * List model containing {@link ConnectionEditorTabModel}s.
 */
public class ConnectionEditorTabListModel extends DefaultListModel<ConnectionEditorTabModel> {

	private static final long serialVersionUID = 5939701769310174881L;

	/**
	 * Holds the list passed to the constructor itself, not a copy. filter and stream read every
	 * tab from it, whatever is displayed.
	 */
	private List<ConnectionEditorTabModel> rawList;

	public ConnectionEditorTabListModel(List<ConnectionEditorTabModel> values) {
		for (ConnectionEditorTabModel v : values) {
			// indexOf gives each tab's position in values, so the displayed order matches the
			// input order.
			this.add(values.indexOf(v), v);
		}
		rawList = values;
	}

	/**
	 * Removes the tab.
	 *
	 * @param key the model's {@link TabKey}
	 */
	public void removeTabKey(TabKey key) {
		int removeIndex = -1;
		Enumeration<ConnectionEditorTabModel> enumeration = this.elements();
		// The search stops at the first tab with the key, which is removed from rawList here and
		// from the displayed list below.
		while(enumeration.hasMoreElements() && removeIndex==-1) {
			ConnectionEditorTabModel connectionEditorTabModel = enumeration.nextElement();
			if(connectionEditorTabModel.getTabKey()==key) {
				removeIndex = this.indexOf(connectionEditorTabModel);
				rawList.remove(connectionEditorTabModel);
			}
		}

		// When no tab has the key, removeIndex stays -1 and the displayed list is left unchanged.
		if(removeIndex>-1){
			this.removeElementAt(removeIndex);
		}
	}

	/**
	 * Notifies all listeners about a change in the list model.
	 */
	public void fireIt() {
		this.fireContentsChanged(this, 0, getSize() - 1);
	}

	public ConnectionEditorTabModel filter(FilterUtils.FilterParameter filterParameter) {
		List<ConnectionEditorTabModel> adjustElements = Lists.newArrayList(rawList);
		// When the filter is not valid to compare, every tab in rawList is shown again and no
		// tab's own filter is applied.
		if(filterParameter.validToCompare()) {
			for (ConnectionEditorTabModel r : rawList) {
				r.applyFilter(filterParameter);
				if (!r.isVisible()) {
					adjustElements.remove(r);
				}
			}
		}
		//Add or remove tabs
		clear();
		for (ConnectionEditorTabModel t : adjustElements) {
			addElement(t);
		}
		fireIt();
		// Returns the first visible tab in rawList order, or null when the filter hides every tab.
		if(adjustElements.size()>0){
			return adjustElements.iterator().next();
		}
		return null;
	}

	public Stream<ConnectionEditorTabModel> stream() {
		return rawList.stream();
	}
}
