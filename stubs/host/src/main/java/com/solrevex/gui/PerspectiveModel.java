// Stand-in for the host application: the perspectives of the main window and the one shown.
package com.solrevex.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PerspectiveModel {

	private final List<Perspective> perspectives = new CopyOnWriteArrayList<>();
	private final List<PerspectiveChangeListener> listeners = new CopyOnWriteArrayList<>();
	private Perspective selected;

	/** A new perspective with an empty layout. */
	public Perspective addPerspective(String name, boolean userDefined) {
		if (!isValidName(name)) {
			throw new IllegalArgumentException("Invalid or used perspective name: " + name);
		}
		Perspective perspective = new Perspective(name, userDefined);
		perspectives.add(perspective);
		return perspective;
	}

	/** A name is valid when it is made of letters, digits and underscores and no perspective has it yet. */
	public boolean isValidName(String name) {
		return name != null && name.matches("\\w+") && getPerspective(name) == null;
	}

	public Perspective getPerspective(String name) {
		return perspectives.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	public List<Perspective> getAllPerspectives() {
		return Collections.unmodifiableList(new ArrayList<>(perspectives));
	}

	public Perspective getSelectedPerspective() {
		return selected;
	}

	void setSelectedPerspective(Perspective perspective) {
		selected = perspective;
		listeners.forEach(l -> l.perspectiveChangedTo(perspective));
	}

	public void addPerspectiveChangeListener(PerspectiveChangeListener listener) {
		listeners.add(listener);
	}
}
