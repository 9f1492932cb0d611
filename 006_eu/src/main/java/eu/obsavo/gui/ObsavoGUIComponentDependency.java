package eu.obsavo.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * This abstract class handles the dependencies between the child components (e.g. JPanel)
 * and parent components (e.g. JCheckBox). Components represent the switches for children.
 * The setting {"parent" (e.g. JCheckBox, mandatory=false, visible=true)} means that {"child" (e.g. JPanel)} 
 * should be visible if {"parent"} is selected.
 *
 */
public abstract class ObsavoGUIComponentDependency {
	
	/**
	 * The switch component whose state drives every registered child.
	 */
	protected JComponent parent;
	protected List<DependencyChild> children;
	/**
	 * Stays null with the single-argument constructor. fireMandatoryChecks dereferences it for
	 * every mandatory child, so a handler is needed whenever handleMandatory is requested.
	 */
	protected MandatoryHandler mandatoryHandler = null;
	
	public ObsavoGUIComponentDependency(JComponent parent) {
		this.parent = parent;
		children = new ArrayList<DependencyChild>();
	}

	/**
	 * This constructor lets the user to define the mandatoryHandler for the parent.
	 * @param parent
	 * @param mh
	 */
	public ObsavoGUIComponentDependency(JComponent parent, MandatoryHandler mh) {
		mandatoryHandler = mh;
		this.parent = parent;
		children = new ArrayList<DependencyChild>();
	}
	
	
	/**
	 * Enable toggles setEnabled on the child tree; Visible toggles visibility.
	 */
	protected enum DependencyType {
		Enable,
		Visible
	}
	
	
	public class DependencyChild {
		private JComponent child;
		private boolean mandatory;
		private boolean handleMandatory;
		private DependencyType type;
		/* dependency direction
		 * if true, the item will show when switch selected
		 * if false, the item will show when switch not selected */
		private boolean dir;

		public DependencyChild(JComponent child, boolean handleMandatory, DependencyType type, boolean dir) {
			this.child = child;
			this.handleMandatory = handleMandatory;
			this.type = type;
			this.dir = dir;
			// A child starts mandatory only when mandatory handling is requested and it appears
			// while the switch is selected (dir true). With dir false it starts non-mandatory even
			// if handled.
			if (handleMandatory && dir) {
				this.mandatory = true;
			}
		}
		
		// Overloaded constructor
		public DependencyChild(JComponent child, DependencyType type) {
			this.child = child;
			this.mandatory = false;
			this.handleMandatory = false;
			this.type = type;
			this.dir = true;
		}
		
		public JComponent getChild() {
			return child;
		}
		public void setChild(JComponent child) {
			this.child = child;
		}
		
		public boolean isMandatory() {
			return mandatory;
		}
		public void setMandatory(boolean mandatory) {
			this.mandatory = mandatory;
		}
		public boolean isHandleMandatory() {
			return handleMandatory;
		}
		
		public DependencyType getType() {
			return type;
		}
		
		public boolean getDir() {
			return dir;
		}
	}
	
	
	/**
	 * Shorthand: visible while the switch is selected, with no mandatory handling.
	 */
	public void addSetVisibleDependency(JComponent child) {
		addSetVisibleDependency(child, true, false);
	}
	
	
	public void addSetEnabledDependency(JComponent child) {
		addSetEnabledDependency(child, true, false);
	}
	
	
	// Add dependency which shows/hides panels / components 
	public void addSetVisibleDependency(JComponent child, boolean dir, boolean handleMandatory) {
		
		// The child is in the list before the subclass hook runs, so addDependency can already see
		// it through getChildren.
		DependencyChild dc = new DependencyChild(child, handleMandatory, DependencyType.Visible, dir);
		children.add(dc);
		addDependency(dc);
	}
	
	
	// Add dependency which enables/disables panels / components 
	public void addSetEnabledDependency(JComponent child, boolean dir, boolean handleMandatory) {
		
		DependencyChild dc = new DependencyChild(child, handleMandatory, DependencyType.Enable, dir);
		children.add(dc);
		addDependency(dc);
	}
	
	
	/**
	 * Subclasses bind the child's state to the parent switch here.
	 */
	abstract protected void addDependency(DependencyChild child);
	
	
	public List<DependencyChild> getChildren() {
		return children;
	}
	
	
	/**
	 * Decides if the given component is registered as a mandatory child.
	 * @param child
	 */
	public boolean isMandatoryChild(JComponent child) {
		for (DependencyChild depChild : children) {
			// Matching uses equals. The same component may be registered more than once, for
			// example as both Visible and Enable, and any mandatory entry counts.
			if (depChild.getChild().equals(child) && depChild.isMandatory()) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Checks if the given component is registered as a dependency child.
	 * @param child
	 */
	public boolean containsChild(JComponent child) {
		for (DependencyChild depChild : children) {
			if (depChild.getChild().equals(child)) {
				return true;
			}
		}
		return false;
	}
	
	

	/**
	 * Function enables / disables all components inside the container.
	 * @param container 
	 * @param enabled
	 */
	void enable(JComponent container, boolean enabled) {

		// Covers the container itself and every nested component, parents before their children.
		for (Component c : ObsavoGUIComponentDependency.getAllDescendantsAndSelf(container)) {
			c.setEnabled(enabled);
			
			// Change JTextFields's colors
			if (c instanceof JTextField) {
				if (enabled) {
					// White when enabled, light grey when disabled: 0.85f per channel is about 217
					// of 255.
					c.setBackground(new Color(1f, 1f, 1f));
				} else {
					c.setBackground(new Color(0.85f, 0.85f, 0.85f));
				}
			}
		}
	}
	
	
	/**
	 * Get all items which is related to the given 'self' item's sibling.
	 * @param self
	 */
	public List<JComponent> getAllSiblings(JComponent self) {
		List<JComponent> sib = new ArrayList<JComponent>();
		for (DependencyChild c : children) {
			// Every registered child except self. A child registered twice appears twice.
			if (!self.equals(c.child)) {
				sib.add(c.child);
			}
		}
		
		return sib;
	}
	
	
	/**
	 * Get all items which is related to the given 'self' item's all descendants.
	 * @param self
	 */
	public static List<Component> getAllDescendants(Container self) {
		// Post-order and without self: for a panel holding a sub-panel that holds a label, the
		// result is [label, sub-panel].
		List<Component> desc = new ArrayList<Component>();
		for (int i = 0 ; i < self.getComponentCount() ; i++) {
			// Every child must be a Container, otherwise this cast throws ClassCastException.
			Container c = (Container) self.getComponent(i);
			desc.addAll(getAllDescendants(c));
			desc.add(c);
		}
		
		return desc;
	}
	
	
	/**
	 * Get all items which is related to the given 'self' item's all descendants including itself too.
	 * @param self
	 */
	public static List<Component> getAllDescendantsAndSelf(Container self) {
		List<Component> desc = new ArrayList<Component>();
		// Pre-order: self first, then each child followed by its own descendants.
		desc.add(self);
		for (int i = 0 ; i < self.getComponentCount() ; i++) {
			Container c = (Container) self.getComponent(i);
			desc.addAll(getAllDescendantsAndSelf(c));
		}
		
		return desc;
	}
	
	
	/**
	 * Performs mandatory check on all mandatory children.
	 */
	public boolean fireMandatoryChecks() {
		// Stops at the first mandatory child that fails, so later children are not checked.
		// Returns true when there are no children or none are mandatory.
		for (DependencyChild dc : children) {
			
			if (dc.isMandatory()) {
				boolean isSet = mandatoryHandler.performMandatoryChecks(dc.getChild());
				if(!isSet) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Looks for a JLabel inside the component. If more JLabel inside the component
	 * then returns with the first one.
	 * @param c
	 */
	public static String getComponentName(JComponent c) {
		
		// The order is post-order and excludes c itself, so a label nested inside the first child
		// wins over later siblings. A JLabel passed as c is never found.
		for (Component comp : ObsavoGUIComponentDependency.getAllDescendants(c)) {
			if (comp instanceof JLabel) {
				JLabel j = (JLabel) comp;
				return j.getText();
			}
		}
		
		// A fixed text is returned when no label is found, never null.
		return "Label not found";
	}
	
}
