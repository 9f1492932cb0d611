/*
 * Marks an operator type that the nest check lets run without an enclosing ObsavoNest.
 */
package eu.obsavo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ObsavoOperatorOutsideTheNest {
}
