/*
 * Java wraps repeated RequiredHiveAdvancedParameter annotations on one type in this container,
 * which is retained at runtime.
 */
package eu.obsavo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of repeated {@link RequiredHiveAdvancedParameter} annotations.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface RequiredHiveAdvancedParameters {
    /**
     * Holds the repeated annotations in source order.
     */
    RequiredHiveAdvancedParameter[] value();
}
