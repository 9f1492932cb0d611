// Stand-in for the host application: the licence manager. There is no paid licence here: for every
// product the active licence is the free starter licence, always.
package com.solrevex.license.internal;

import com.solrevex.license.AlreadyRegisteredException;
import com.solrevex.license.InvalidProductException;
import com.solrevex.license.License;
import com.solrevex.license.LicenseManager;
import com.solrevex.license.product.Product;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultLicenseManager implements LicenseManager {

	private final Set<String> products = ConcurrentHashMap.newKeySet();

	@Override
	public void registerProduct(Product product) throws AlreadyRegisteredException, InvalidProductException {
		if (product == null || product.getProductId() == null || product.getProductId().isEmpty()) {
			throw new InvalidProductException("Product without id");
		}
		if (!products.add(product.getProductId())) {
			throw new AlreadyRegisteredException("Product already registered: " + product.getProductId());
		}
	}

	@Override
	public License getActiveLicense(Product product) {
		return new License(product == null ? null : product.getProductId());
	}
}
