package eu.obsavo.datahandler.hive.udf;

/**
 * Marker of the functions Obsavo carries in its UDF jar. The repository and the UDF sets name
 * them by class ({@code Class<? extends ObsavoUDF>}); each one is registered in Hive under its
 * public name (see {@link UDFUtils#getPublicName(Class)}).
 */
public interface ObsavoUDF {
}
