// Stand-in for the host application: the host product's licence and the licence listeners. With the
// stand-in's licence manager the active licence never changes, so listeners are kept but never called.
package com.solrevex.core.license;

import com.solrevex.license.License;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Constraint;
import com.solrevex.license.product.DefaultProduct;
import com.solrevex.license.product.Product;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public enum ProductConstraintManager {

	INSTANCE;

	/** The host product itself. */
	private static final Product HOST_PRODUCT = new DefaultProduct("solrevex-studio", "10.4", false, null, new Constraint[0]);

	private final List<LicenseManagerListener> listeners = new CopyOnWriteArrayList<>();

	public License getActiveLicense() {
		return LicenseManagerRegistry.INSTANCE.get().getActiveLicense(HOST_PRODUCT);
	}

	public void registerLicenseManagerListener(LicenseManagerListener listener) {
		listeners.add(listener);
	}
}
