package eu.obsavo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for operators which require certain Hive versions to run. This annotation should be used to mark all the
 * operators which contain at least one query that is incompatible with certain Hive versions.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface RequiredHiveVersion {

	/**
	 * This annotation is not repeatable, so a type carries at most one version and function pair.
	 * The version is kept as plain text.
	 */
	String version();

	String function();

}
