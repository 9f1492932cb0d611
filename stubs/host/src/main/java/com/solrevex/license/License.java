// Stand-in for the host application: a licence. The stand-in knows only the licence that holds without a
// paid one: a starter licence of edition "free" whose constraints keep their free values.
package com.solrevex.license;

import com.solrevex.license.product.Constraint;

public final class License {

	private final String productId;

	public License(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public String getLicenseID() {
		return "none";
	}

	public String getProductEdition() {
		return "free";
	}

	public boolean isStarterLicense() {
		return true;
	}

	public Constraints getConstraints() {
		return new Constraints();
	}

	/** The values the licence sets for the constraints. */
	public static final class Constraints {

		private Constraints() {}

		/** @throws ConstraintNotRestrictedException when the licence does not limit it (never for this licence) */
		public String getConstraintValue(Constraint constraint) throws ConstraintNotRestrictedException {
			return constraint.getFreeValue();
		}
	}
}
