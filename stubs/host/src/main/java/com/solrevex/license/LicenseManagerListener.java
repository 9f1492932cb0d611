// Stand-in for the host application: told about licence events.
package com.solrevex.license;

public interface LicenseManagerListener {

	<S, C> void handleLicenseEvent(LicenseEvent<S, C> event);
}
