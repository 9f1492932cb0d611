// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered, read-only group of IOObjects (e.g. the results of a process). */
public class IOContainer {

	private final List<IOObject> objects;

	public IOContainer(List<? extends IOObject> objects) {
		this.objects = new ArrayList<>(objects);
	}

	public IOContainer(IOObject... objects) {
		this.objects = new ArrayList<>(List.of(objects));
	}

	public List<IOObject> asList() {
		return Collections.unmodifiableList(objects);
	}

	public IOObject getElementAt(int index) {
		return objects.get(index);
	}

	public int size() {
		return objects.size();
	}

	/** The first object of the class. */
	public <T extends IOObject> T get(Class<T> cls) throws MissingIOObjectException {
		for (IOObject o : objects) {
			if (cls.isInstance(o)) {
				return cls.cast(o);
			}
		}
		throw new MissingIOObjectException(cls);
	}

	@Override
	public String toString() {
		return objects.toString();
	}
}
