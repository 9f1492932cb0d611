// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.set;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.AbstractIOObject;

/** Base of the example sets: examples are the rows of the example table, read through the set's attributes. */
public abstract class AbstractExampleSet extends AbstractIOObject implements ExampleSet {

	/** A shallow copy; subclasses that are Cloneable copy what they must not share. */
	@Override
	public AbstractExampleSet clone() throws CloneNotSupportedException {
		return (AbstractExampleSet) super.clone();
	}


	private static final long serialVersionUID = 1L;

	@Override
	public int size() {
		return getExampleTable().size();
	}

	public Example getExample(int index) {
		return new Example(getExampleTable().getDataRow(index), this);
	}

	@Override
	public Iterator<Example> iterator() {
		return new Iterator<Example>() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < size();
			}

			@Override
			public Example next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getExample(next++);
			}
		};
	}

	/** This stand-in keeps no attribute statistics, so there is nothing to recompute. */
	@Override
	public void recalculateAllAttributeStatistics() {
	}

	@Override
	public String getName() {
		return "ExampleSet";
	}

	@Override
	public String toString() {
		return getName() + " (" + size() + " examples, " + getAttributes().size() + " regular attributes, "
				+ getAttributes().specialSize() + " special attributes)";
	}
}
