// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

/** A list of IOObjects passed as one object; collections may nest. */
public class IOObjectCollection<T extends IOObject> extends AbstractIOObject {

	private static final long serialVersionUID = 1L;

	private final List<T> objects = new ArrayList<>();

	public IOObjectCollection() {
	}

	public IOObjectCollection(List<T> objects) {
		this.objects.addAll(objects);
	}

	public IOObjectCollection(T[] objects) {
		this.objects.addAll(java.util.Arrays.asList(objects));
	}

	public void add(T object) {
		objects.add(object);
	}

	public List<T> getObjects() {
		return objects;
	}

	public int size() {
		return objects.size();
	}

	/** The index-th element; with unfold, nested collections count by their elements. */
	@SuppressWarnings("unchecked")
	public T getElement(int index, boolean unfold) {
		if (!unfold) {
			return objects.get(index);
		}
		return (T) getObjectsRecursive().get(index);
	}

	/** All elements, nested collections replaced by their elements. */
	public List<IOObject> getObjectsRecursive() {
		List<IOObject> result = new ArrayList<>();
		for (T o : objects) {
			if (o instanceof IOObjectCollection) {
				result.addAll(((IOObjectCollection<?>) o).getObjectsRecursive());
			} else {
				result.add(o);
			}
		}
		return result;
	}

	/** The most specific class common to all (unfolded) elements; IOObject when empty. */
	public Class<? extends IOObject> getElementClass(boolean unfolded) {
		List<? extends IOObject> elements = unfolded ? getObjectsRecursive() : objects;
		Class<?> common = null;
		for (IOObject o : elements) {
			if (o == null) {
				continue;
			}
			Class<?> c = o.getClass();
			if (common == null) {
				common = c;
			} else {
				while (!common.isAssignableFrom(c)) {
					common = common.getSuperclass();
				}
			}
		}
		if (common == null || !IOObject.class.isAssignableFrom(common)) {
			return IOObject.class;
		}
		return common.asSubclass(IOObject.class);
	}

	@Override
	public String toString() {
		return "Collection of " + objects.size() + " objects: " + objects;
	}
}
