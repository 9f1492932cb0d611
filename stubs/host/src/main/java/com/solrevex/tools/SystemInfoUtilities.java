// Stand-in for the host application: facts about the machine the host runs on.
package com.solrevex.tools;

import java.util.Locale;

public final class SystemInfoUtilities {

	public enum OperatingSystem {
		WINDOWS, OSX, UNIX, OTHER
	}

	private SystemInfoUtilities() {}

	public static OperatingSystem getOperatingSystem() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		if (os.startsWith("windows")) {
			return OperatingSystem.WINDOWS;
		} else if (os.startsWith("mac")) {
			return OperatingSystem.OSX;
		} else if (os.contains("nux") || os.contains("nix") || os.contains("aix") || os.contains("bsd") || os.contains("sunos")) {
			return OperatingSystem.UNIX;
		}
		return OperatingSystem.OTHER;
	}
}
