// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/** Base of IOObjects: source, annotations, history and user data; copy() copies by serialization. */
public abstract class AbstractIOObject implements ResultObject {

	private static final long serialVersionUID = 1L;

	private String source;
	private Annotations annotations = new Annotations();
	private List<String> processingHistory = new ArrayList<>();
	private Map<String, Object> userData = new HashMap<>();
	private transient Logger log;

	@Override
	public String getSource() {
		return source;
	}

	@Override
	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public Annotations getAnnotations() {
		return annotations;
	}

	@Override
	public Logger getLog() {
		return log;
	}

	@Override
	public void setLoggingHandler(Logger log) {
		this.log = log;
	}

	@Override
	public List<String> getProcessingHistory() {
		return processingHistory;
	}

	@Override
	public Map<String, Object> getAllUserData() {
		return userData;
	}

	@Override
	public void setAllUserData(Map<String, Object> userData) {
		this.userData = userData == null ? new HashMap<>() : new HashMap<>(userData);
	}

	@Override
	public IOObject copy() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			// classes are resolved through the object's own class loader (a plug-in's object has the plug-in's)
			ClassLoader loader = getClass().getClassLoader();
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(description.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(description);
					}
				}
			}) {
				return (IOObject) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cannot copy " + getClass().getName() + ": " + e, e);
		}
	}
}
