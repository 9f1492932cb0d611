// Stand-in for the host application: the character encodings the host offers.
package com.solrevex.tools.io;

import java.nio.charset.Charset;

public final class Encoding {

	/** "SYSTEM" (the JVM's default charset) and the names of the charsets this JVM supports. */
	public static final String[] CHARSETS = java.util.stream.Stream.concat(java.util.stream.Stream.of("SYSTEM"),
			Charset.availableCharsets().keySet().stream()).toArray(String[]::new);

	private Encoding() {}
}
