package eu.obsavo.datahandler;

import java.util.EnumSet;

public enum FileSystemSpec {
	HDFS("Hadoop Distributed File System"),
	WASB("Azure Blob Storage"),
	WASBS("Azure Blob Storage (Secured)"),
	ADL("Azure Data Lake Store"),
	LOCAL("Local"),
	FILE("File");

	private String longName;

	FileSystemSpec(String longName) {
		this.longName = longName;
	}

	/**
	 * @return the default HDInsight file system, WASB
	 */
	public static FileSystemSpec getDefaultHDInsightSpec() {
		return WASB;
	}

	public String getLongName() {
		return longName;
	}

	public String urlScheme() {
		return name().toLowerCase() + "://";
	}

	public static final EnumSet<FileSystemSpec> HDInsight = EnumSet.of(FileSystemSpec.WASB, FileSystemSpec.WASBS, FileSystemSpec.ADL);

	public boolean isHDInsight() {
		return HDInsight.contains(this);
	}

	public static boolean isHDInsight(String url) {
		return getHDInsightSchemeOrNull(url) != null;
	}

	public static String getHDInsightSchemeOrNull(String url) {
		FileSystemSpec hdinsightSpec = getHDInsightSpecOrNull(url);
		return (hdinsightSpec != null ? hdinsightSpec.urlScheme() : null);
	}

	/**
	 * Returns the HDInsight FileSystemSpec of the url. If url is not HDInsight (or null), then returns null.
	 *
	 * @return HDInsight FileSystemSpec
	 */
	public static FileSystemSpec getHDInsightSpecOrNull(String url) {
		if (url == null) {
			return null;
		}
		for (FileSystemSpec fss : HDInsight) {
			// Lowercasing the url makes the scheme match case-insensitive.
			if (url.toLowerCase().startsWith(fss.urlScheme())) {
				return fss;
			}
		}
		return null;
	}

	/**
	 * Returns the FileSystemSpec of the url. If url has no known scheme (or is null), then returns null.
	 *
	 * @return FileSystemSpec
	 */
	public static FileSystemSpec getFileSystemSpecOrNull(String url) {
		if (url == null) {
			return null;
		}
		FileSystemSpec[] values = FileSystemSpec.values();
		for (FileSystemSpec fss : values) {
			if (url.toLowerCase().startsWith(fss.urlScheme())) {
				return fss;
			}
		}
		return null;
	}
}
