// Stand-in for the host application: marks an operator as needing a licence of the product.
package com.solrevex.license.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LicenseLevel {

	String productId();

	int precedence();

	String i18nKey();
}
