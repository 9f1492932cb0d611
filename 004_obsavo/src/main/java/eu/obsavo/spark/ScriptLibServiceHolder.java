/*
 * Enum singleton that holds one script-library service for the whole JVM.
 * establishSparkScriptLibService must run first, and each later call replaces the service. The
 * lookups then pass their arguments straight to it.
 */
package eu.obsavo.spark;

import eu.obsavo.spark.script.SparkScriptLanguage;

import java.util.Set;

public enum ScriptLibServiceHolder {
	INSTANCE;

	private ScriptLibService sparkScriptLibService;

	public void establishSparkScriptLibService(ScriptLibService sparkScriptLibService) {
		this.sparkScriptLibService = sparkScriptLibService;
	}

	/**
	 * Unlike getSparkScriptDefaultSearchPath, neither find method checks the field. An unset
	 * service therefore surfaces as a NullPointerException rather than an IllegalStateException.
	 */
	protected Set<String> findScriptDependencies(String hadoopId, SparkVersion sparkVersion, SparkScriptLanguage language, String usePath) {
		return sparkScriptLibService.getLibs(hadoopId, sparkVersion, language, usePath);
	}

	protected Set<String> findScriptGenericDependencies(String hadoopId, SparkVersion sparkVersion, SparkScriptLanguage language) {
		return sparkScriptLibService.getGenericLibs(hadoopId, sparkVersion, language);
	}

	/**
	 * @throws IllegalStateException
	 * when {@link #establishSparkScriptLibService(ScriptLibService)} is not executed before
	 */
	public Set<String> getSparkScriptDefaultSearchPath() {
		if (sparkScriptLibService == null) {
			throw new IllegalStateException("Please use ScriptLibServiceHolder.establishSparkScriptLibService() before");
		}
		return sparkScriptLibService.getDefaultSearchPath();
	}

	/**
	 * Interface for library searching
	 */
	public static interface ScriptLibService {
		Set<String> getLibs(String hadoopId, SparkVersion sparkVersion, SparkScriptLanguage language, String usePath);
		Set<String> getGenericLibs(String hadoopId, SparkVersion sparkVersion, SparkScriptLanguage language);
		Set<String> getDefaultSearchPath();
	}

}
