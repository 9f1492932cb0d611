// Stand-in for the host application: Base64 text of bytes (on java.util.Base64).
package com.solrevex.io;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Base64 {

	private Base64() {}

	public static String encodeBytes(byte[] bytes) {
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/** Line breaks and blanks in the text are skipped. */
	public static byte[] decode(String text) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			throw new IOException("Not Base64: " + e.getMessage(), e);
		}
	}
}
