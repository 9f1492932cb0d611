// Stand-in for the host application: where licences of a product are read from and stored to.
package com.solrevex.license.location;

import java.time.LocalDate;
import java.util.List;

public interface LicenseLocation {

	List<String> loadLicenses(String productId) throws LicenseLoadingException;

	void storeLicense(String productId, String productVersion, String edition, LocalDate startLicenseDate, LocalDate endLicenseDate,
			String licenseKey) throws LicenseStoringException;
}
