package eu.obsavo.gui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * The main difference between {@link ObsavoButtonDependency} and {@link ObsavoComboBoxDependency} is that the second
 * handles children according to the index of the parent combobox. In case of {@link ObsavoButtonDependency} it only
 * matters if the parent button is selected or not, while this class has to select the right child based on the
 * comboBox's selected index. Based on this every child has a required index for the parent to be selected, which we
 * handle with the inner class: {@link ComboChild}.
 * <p>
 * The basic logic is as follows:
 * <ul>
 * <li>if a component has multiple dependencies with the same direction, it is left untouched when another of its
 * indices is selected.</li>
 * <li>when we apply some effect for a child, every child bound to another index (and not sharing the component with a
 * child of the selected index) gets the opposite value.</li>
 * <li>We handle all mandatory checks with rules for children, and not the component itself. That means that a
 * component needs to pass only the rules of the children bound to the selected index.</li>
 * </ul>
 */
public class ObsavoComboBoxDependency extends ObsavoGUIComponentDependency {
	/**
	 * Index last seen by any listener. It stays -1 until the first action event and is what
	 * fireMandatoryChecks filters on.
	 */
	int selectedIndex = -1;
	
	/**
	 * Child that takes effect when the combo box selects its bound index.
	 */
	protected class ComboChild extends DependencyChild {
		
		private int selectedIndex;
		
		public ComboChild(JComponent child, boolean handleMandatory, ObsavoGUIComponentDependency.DependencyType type, boolean dir, int i) {
			super(child, handleMandatory, type, dir);
			this.selectedIndex = i;
		}
		
		public ComboChild(JComponent child, ObsavoGUIComponentDependency.DependencyType type, int i) {
			super(child, type);
			this.selectedIndex = i;
		}
		
		public int getSelectedIndex() {
			return selectedIndex;
		}
		
		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}
	}
	
	public ObsavoComboBoxDependency(JComboBox<?> parent) {
		super(parent);
	}
	
	public ObsavoComboBoxDependency(JComboBox<?> parent, MandatoryHandler mh) {
		super(parent, mh);
	}
	
	public void addSetVisibleDependency(JComponent child, int i) {
		// Defaults: direction true, no mandatory handling.
		addSetVisibleDependency(child, true, false, i);
	}
	
	public void addSetEnabledDependency(JComponent child, int i) {
		addSetEnabledDependency(child, true, false, i);
	}
	
	public void addSetVisibleDependency(JComponent child, boolean dir, boolean handleMandatory, int i) {
		ComboChild cb = new ComboChild(child ,handleMandatory, DependencyType.Visible, dir, i);
		children.add(cb);
		addDependency(cb);
	}
	
	public void addSetEnabledDependency(JComponent child, boolean dir, boolean handleMandatory, int i) {
		ComboChild cb = new ComboChild(child, handleMandatory, DependencyType.Enable, dir, i);
		children.add(cb);
		addDependency(cb);
	}
	
	@Override
	protected void addDependency(DependencyChild child) {
		final JComboBox<?> p = (JComboBox<?>)parent;
		final ComboChild cc = (ComboChild)child; 
		
		// One listener per child, so every selection runs all of them. For a component shared by
		// several children, the final state can depend on the order the listeners run in.
		p.addActionListener(
			new java.awt.event.ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selectedIndex = p.getSelectedIndex();
					if (p.getSelectedIndex() == cc.getSelectedIndex()){
						switch (cc.getType()) {
							case Visible:
								cc.getChild().setVisible(cc.getDir());
								break;
							case Enable:
								enable(cc.getChild(), cc.getDir());
								break;
						}
						// Children of other components at other indices are forced to their
						// opposite state. This repeats for every child bound to the selected
						// index.
						setHostileSiblings(cc.getChild(), cc.getSelectedIndex());
						setMandatory(cc, cc.getDir());
					} else {		// unselected 
						// The child is left untouched if its component has a same-direction rule
						// for the newly selected index. Otherwise the revert here could undo that
						// rule.
						if (handleOthersChild(cc, p.getSelectedIndex())) {
							switch (cc.getType()) {
								case Visible:
									cc.getChild().setVisible(!cc.getDir());
									break;
								case Enable:
									enable(cc.getChild(), !cc.getDir());
									break;
							}
							setMandatory(cc, !cc.getDir());
						}
					}
				}
			}
		);
	}
	
	/*
	 * Sets the hostile siblings of the component to the opposite of their direction
	 */
	private void setHostileSiblings(JComponent child, int i) {
		for (ComboChild c : getAllHostileSiblings(child, i)) {
			switch (c.getType()) {
				case Visible: 
					c.getChild().setVisible(!c.getDir());
					break;
				case Enable:
					enable(c.getChild(), !c.getDir());
					break;
			}
			setMandatory(c, !c.getDir());
		}
	}
	
	/**
	 * Without a handler nothing changes. A child that does not handle mandatory gets the inverse
	 * value: on = true makes it non-mandatory.
	 */
	protected void setMandatory(ComboChild cc, boolean on) {
		if (mandatoryHandler != null) {
			if (cc.isHandleMandatory()){
				cc.setMandatory(on);
				mandatoryHandler.fireChildMandatory(cc.getChild(), on);
			} else {
				cc.setMandatory(!on);
				mandatoryHandler.fireChildMandatory(cc.getChild(), !on);
			}
		}
	}
	
	/*
	 * Gets all children bound to another index, except self and the components of the friendly siblings
	 */
	private List<ComboChild> getAllHostileSiblings(JComponent self, int i){
		List<ComboChild> sib = new ArrayList<ComboChild>();
		ComboChild c;
		for (DependencyChild dc : children) {
			c = (ComboChild)dc;
			if (	!self.equals(c.getChild()) &&
					c.getSelectedIndex() != i &&
					!getAllFriendlySiblings(self, i).contains(c.getChild())){
				sib.add(c);
			}
		}
		return sib;
	}
	
	/*
	 * Gets the components of all children bound to the same index, except self
	 */
	private List<JComponent> getAllFriendlySiblings(JComponent self, int i){
		List<JComponent> sib = new ArrayList<JComponent>();
		ComboChild c;
		for (DependencyChild dc : children) {
			c = (ComboChild)dc;
			if ( c.getSelectedIndex() == i && !self.equals(c.getChild())) {
				sib.add(c.getChild());
			}
		}
		return sib;
	}
	
	/*
	 * Returns false if the same component has a rule with the same direction for the given index
	 */
	private boolean handleOthersChild(ComboChild cc, int i){
		for (DependencyChild dc : children) {
			ComboChild c = (ComboChild)dc;
			if (cc.getChild().equals(c.getChild()) && cc.getDir() == c.getDir() && c.getSelectedIndex() == i){
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean fireMandatoryChecks() {
		ComboChild cc;
		for (DependencyChild dc : children) {
			cc = (ComboChild)dc;
			if (cc.isMandatory() && cc.getSelectedIndex() == selectedIndex) { 
				if (!mandatoryHandler.performMandatoryChecks(cc.getChild())){
					return false;
				}
			}
		}
		return true;
	}
}
