// Stand-in for the host application: while suppressed (counted), the host asks the user for no passwords.
package com.solrevex.gui.tools;

import java.util.concurrent.atomic.AtomicInteger;

public final class PasswordDialog {

	private static final AtomicInteger SUPPRESSIONS = new AtomicInteger();

	private PasswordDialog() {}

	public static void addSuppression() {
		SUPPRESSIONS.incrementAndGet();
	}

	public static void removeSuppression() {
		SUPPRESSIONS.updateAndGet(n -> Math.max(0, n - 1));
	}
}
