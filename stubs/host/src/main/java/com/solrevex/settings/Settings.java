// Stand-in for the host application: sets one host setting (kept in the ParameterService store).
package com.solrevex.settings;

import com.solrevex.tools.ParameterService;

public final class Settings {

	private Settings() {}

	public static void setSetting(String key, String value) {
		ParameterService.setParameterValue(key, value);
	}
}
