// Stand-in for the host application: a product given by its data.
package com.solrevex.license.product;

public class DefaultProduct implements Product {

	private final String productId;
	private final String productVersion;
	private final boolean extension;
	private final String signature;
	private final Constraint[] constraints;

	public DefaultProduct(String productId, String productVersion, boolean extension, String signature, Constraint[] constraints) {
		this.productId = productId;
		this.productVersion = productVersion;
		this.extension = extension;
		this.signature = signature;
		this.constraints = constraints.clone();
	}

	@Override
	public String getProductId() {
		return productId;
	}

	@Override
	public String getProductVersion() {
		return productVersion;
	}

	@Override
	public boolean isExtension() {
		return extension;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	@Override
	public Constraint[] getConstraints() {
		return constraints.clone();
	}
}
