// Stand-in for the host application: holds the licence manager (a DefaultLicenseManager unless one was set first).
package com.solrevex.license;

import com.solrevex.license.internal.DefaultLicenseManager;

public enum LicenseManagerRegistry {

	INSTANCE;

	private LicenseManager manager;

	public synchronized LicenseManager get() {
		if (manager == null) {
			manager = new DefaultLicenseManager();
		}
		return manager;
	}

	/** @throws IllegalStateException when a manager is already in use */
	public synchronized void set(LicenseManager licenseManager) {
		if (manager != null) {
			throw new IllegalStateException("A license manager is already registered");
		}
		manager = licenseManager;
	}
}
