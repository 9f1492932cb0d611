// Stand-in for the host application: a licensed product (the host itself or an extension).
package com.solrevex.license.product;

public interface Product {

	String getProductId();

	String getProductVersion();

	boolean isExtension();

	String getSignature();

	Constraint[] getConstraints();
}
