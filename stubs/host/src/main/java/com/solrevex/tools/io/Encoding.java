// Stand-in for the host application: the character encodings the host offers.
package com.solrevex.tools.io;

import java.nio.charset.Charset;

public final class Encoding {

	/** The names of the charsets this JVM supports. */
	public static final String[] CHARSETS = Charset.availableCharsets().keySet().toArray(new String[0]);

	private Encoding() {}
}
