// Stand-in for the host application: something a licence does not allow.
package com.solrevex.license.violation;

import com.solrevex.license.License;

public interface LicenseViolation {

	License getLicense();

	/** The i18n key of the message and its arguments. */
	String getI18nKey();

	Object[] getI18nArguments();
}
