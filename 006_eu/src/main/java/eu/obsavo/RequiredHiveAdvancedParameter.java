package eu.obsavo;

import eu.obsavo.datahandler.hive.HiveVersion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for operators which require certain Hive advanced parameters. This annotation should be used to mark all
 * those operators having at least one parameter that is valid only at specific Hive versions.
 */
@Repeatable(RequiredHiveAdvancedParameters.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface RequiredHiveAdvancedParameter {

	String advancedParameter();

	String advancedParameterValue();

	HiveVersion hiveVersion();

}
