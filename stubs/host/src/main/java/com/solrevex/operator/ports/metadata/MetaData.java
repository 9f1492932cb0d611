// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;

/** What is known before running about the object a port will carry: at least its class. */
public class MetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final Class<? extends IOObject> dataClass;
	private transient List<OutputPort> generationHistory = new LinkedList<>();

	public MetaData() {
		this(IOObject.class);
	}

	public MetaData(Class<? extends IOObject> dataClass) {
		this.dataClass = dataClass;
	}

	public Class<? extends IOObject> getObjectClass() {
		return dataClass;
	}

	/** Records a port the meta data passed through (newest first). */
	public void addToHistory(OutputPort generator) {
		if (generationHistory == null) {
			generationHistory = new LinkedList<>();
		}
		((LinkedList<OutputPort>) generationHistory).addFirst(generator);
	}

	public List<OutputPort> getGenerationHistory() {
		return generationHistory;
	}

	/** Whether this meta data can stand where the expected one is asked for. */
	public boolean isCompatible(MetaData expected, CompatibilityLevel level) {
		return expected == null || expected.getObjectClass().isAssignableFrom(dataClass);
	}

	public String getDescription() {
		return dataClass.getSimpleName();
	}

	@Override
	public MetaData clone() {
		try {
			MetaData clone = (MetaData) super.clone();
			clone.generationHistory = new LinkedList<>(generationHistory == null ? List.of() : generationHistory);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
