package eu.obsavo.gui;

import java.awt.event.ItemEvent;

import javax.swing.AbstractButton;

public class ObsavoButtonDependency extends ObsavoGUIComponentDependency {
	
	public ObsavoButtonDependency(AbstractButton parent) {
		super(parent);
	}
	
	public ObsavoButtonDependency(AbstractButton parent, MandatoryHandler mh) {
		super(parent, mh);
	}

	private Boolean initialState;

	public ObsavoButtonDependency(AbstractButton parent, MandatoryHandler mh, boolean initialState) {
		super(parent, mh);
		this.initialState = initialState;
	}

	/**
	 * Each item event applies dir to the child when the parent is selected and !dir when it is
	 * not. When an initial state was given, it is applied as soon as the child is added;
	 * otherwise nothing is applied until the first event.
	 */
	@Override
	protected void addDependency(DependencyChild child) {
		final AbstractButton p = (AbstractButton)parent;
		java.awt.event.ItemListener listener =
			new java.awt.event.ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e == null ? initialState : p.isSelected()){
						switch (child.getType()) {
							case Visible:
								child.getChild().setVisible(child.getDir());
								break;
							case Enable:
								enable(child.getChild(), child.getDir());
								break;
						}
						// The mandatory flag follows the same value, but only if the child handles
						// mandatory and a handler is set.
						if (child.isHandleMandatory() && mandatoryHandler != null){
							child.setMandatory(child.getDir());
							mandatoryHandler.fireChildMandatory(child.getChild(), child.getDir());
						}
					} else {
						switch (child.getType()) {
							case Visible:
								child.getChild().setVisible(!child.getDir());
								break;
							case Enable:
								enable(child.getChild(), !child.getDir());
								break;
						}
						if (child.isHandleMandatory() && mandatoryHandler != null){
							child.setMandatory(!child.getDir());
							mandatoryHandler.fireChildMandatory(child.getChild(), !child.getDir());
						}
					}
				}
			};
		p.addItemListener(listener);
		if (initialState != null) {
			listener.itemStateChanged(null);
		}
	}

}
