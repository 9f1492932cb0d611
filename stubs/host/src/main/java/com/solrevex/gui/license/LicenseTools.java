// Stand-in for the host application: display texts for licences.
package com.solrevex.gui.license;

import com.solrevex.license.License;
import com.solrevex.tools.I18N;

public final class LicenseTools {

	private LicenseTools() {}

	public static String translateProductEdition(License license) {
		return I18N.getGUILabel("license.edition." + license.getProductEdition());
	}
}
