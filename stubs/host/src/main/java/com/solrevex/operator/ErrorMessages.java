// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator;

import java.util.Arrays;

import com.solrevex.tools.I18N;

/** Texts of setup errors: the I18N text of the error bundle, else the key with its arguments. */
public final class ErrorMessages {

	private ErrorMessages() {
	}

	public static String format(String key, Object... arguments) {
		String text = I18N.getMessageOrNull(I18N.getErrorBundle(), key, arguments);
		if (text != null) {
			return text;
		}
		if (arguments == null || arguments.length == 0) {
			return key;
		}
		String args = Arrays.deepToString(arguments);
		return key + ": " + args.substring(1, args.length() - 1);
	}
}
