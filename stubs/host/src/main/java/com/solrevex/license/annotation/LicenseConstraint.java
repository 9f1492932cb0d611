// Stand-in for the host application: marks an operator as needing a licence constraint of the product to have a value.
package com.solrevex.license.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LicenseConstraint {

	String productId();

	String constraintId();

	String value();

	String i18nKey();
}
