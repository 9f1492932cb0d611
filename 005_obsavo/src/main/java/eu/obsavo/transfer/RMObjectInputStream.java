package eu.obsavo.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Object input stream that resolves classes through the thread's context class loader first, so
 * payloads holding classes of the plug-in or of the Spark job's user jars can be read where the
 * default loader does not see them.
 */
public class RMObjectInputStream extends ObjectInputStream {

	public RMObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		if (contextClassLoader != null) {
			try {
				return Class.forName(desc.getName(), false, contextClassLoader);
			} catch (ClassNotFoundException e) {
				// primitives and classes only the default loader sees
			}
		}
		return super.resolveClass(desc);
	}
}
