// Stand-in for the host application: answers which licence is active for a product.
package com.solrevex.license;

import com.solrevex.license.location.LicenseLoadingException;
import com.solrevex.license.product.Product;

public interface LicenseManager {

	void registerProduct(Product product) throws AlreadyRegisteredException, LicenseLoadingException, InvalidProductException;

	License getActiveLicense(Product product);
}
