// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

/** The parameter types of a handler and the values set for them; observers hear of each change. */
public class Parameters implements Observable<String> {

	private final Map<String, ParameterType> types = new LinkedHashMap<>();
	private final Map<String, String> values = new LinkedHashMap<>();
	private final LinkedList<Observer<String>> observers = new LinkedList<>();

	public Parameters() {
	}

	public Parameters(List<ParameterType> parameterTypes) {
		for (ParameterType type : parameterTypes) {
			addParameterType(type);
		}
	}

	public void addParameterType(ParameterType type) {
		types.put(type.getKey(), type);
	}

	public ParameterType getParameterType(String key) {
		return types.get(key);
	}

	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>(types.values());
	}

	/** Keys of all known types and of all values set. */
	public Set<String> getKeys() {
		Set<String> keys = new java.util.LinkedHashSet<>(types.keySet());
		keys.addAll(values.keySet());
		return keys;
	}

	/** Sets (or with null removes) a value, as its type transforms it; observers are told the key. */
	public void setParameter(String key, String value) {
		ParameterType type = types.get(key);
		if (value != null && type != null) {
			value = type.transformNewValue(value, null);
		}
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		for (Observer<String> o : new ArrayList<>(observers)) {
			o.update(this, key);
		}
	}

	/** The value as set, without falling back to the default. */
	public String getParameterAsSpecified(String key) {
		return values.get(key);
	}

	public boolean isSpecified(String key) {
		return values.containsKey(key);
	}

	/** The value set, else the type's default as string, else null. */
	public String getParameterOrNull(String key) {
		String value = values.get(key);
		if (value != null) {
			return value;
		}
		ParameterType type = types.get(key);
		return type == null ? null : type.getDefaultValueAsString();
	}

	/** Whether a value or default is there. */
	public boolean isSet(String key) {
		return getParameterOrNull(key) != null;
	}

	/**
	 * The value set, else the default. Without either, a mandatory parameter throws
	 * UndefinedParameterError and an optional one gives null.
	 */
	public String getParameter(String key) throws UndefinedParameterError {
		String value = getParameterOrNull(key);
		if (value == null) {
			ParameterType type = types.get(key);
			if (type != null && !type.isOptional()) {
				throw new UndefinedParameterError(key);
			}
		}
		return value;
	}

	public void addObserver(Observer<String> observer, boolean onEDT) {
		observers.add(observer);
	}

	public void addObserverAsFirst(Observer<String> observer, boolean onEDT) {
		observers.addFirst(observer);
	}

	public void removeObserver(Observer<String> observer) {
		observers.remove(observer);
	}

	/** Copies types and values. */
	public Parameters copy() {
		Parameters copy = new Parameters();
		copy.types.putAll(types);
		copy.values.putAll(values);
		return copy;
	}
}
