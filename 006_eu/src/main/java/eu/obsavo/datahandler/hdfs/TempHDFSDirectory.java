package eu.obsavo.datahandler.hdfs;

import com.solrevex.operator.OperatorException;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;

import java.io.Closeable;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * A not yet existing directory on HDFS to be used as a temporary directory.
 */
public class TempHDFSDirectory implements Closeable {

	private final MapReduceHDFSHandler mapReduceHDFSHandler;
	private final boolean cleaning;

	private final String parentDir;
	private final String subDir;

	private ObsavoNest nest;

	public static final String USER_DIRECTORY_PREFIX = "tmp_";
	public static final String PERMISSIONS = "rwxrwxrwx";
	/**
	 * Accepts "tmp_" followed by exactly 13 digits, any number of 'a's, an underscore and exactly
	 * 7 non-whitespace characters. Escaping "_" as "\_" is valid Java regex and matches a plain
	 * underscore.
	 */
	public static final Pattern USER_DIRECTORY_PATTERN = Pattern.compile(USER_DIRECTORY_PREFIX.replace("_", "\\_") + "\\d{13,13}a*\\_\\S{7,7}");
	public static final Pattern COPYING_FILE_PATTERN = Pattern.compile(".*" + "_UPLOADING_".replace("_", "\\_") + "\\d{13,13}a*\\_\\S{7,7}" + ".*");


	public TempHDFSDirectory(MapReduceHDFSHandler mapReduceHDFSHandler, boolean cleaning) {
		this.mapReduceHDFSHandler = mapReduceHDFSHandler;
		this.cleaning = cleaning;

		// The parent is read once here, so getFullPath stays fixed even if the handler's user
		// directory changes later.
		this.parentDir = mapReduceHDFSHandler.getUserDirectory();
		// The trailing "/" lets getFullPath and callers append a child name with no separator,
		// e.g. userDir + "tmp_X/" + "part".
		this.subDir = USER_DIRECTORY_PREFIX + ObsavoTools.getRandomString() + "/";
		this.nest = null;
	}


	public TempHDFSDirectory(ObsavoNest nest, HadoopContext context) {
		this(context.getMapReduceHDFSHandler(), nest.isCleaningEnabled());
		this.nest = nest;
		// The nest records the full path. close removes it from that list only after a successful
		// delete.
		this.nest.addTemporaryUserDirToList(getFullPath());
	}


	public String getFullPath() {
		return parentDir + subDir;
	}

	public String getSubDir() {
		return subDir;
	}

	@Override
	public String toString() {
		return getFullPath();
	}


	/**
	 * HDFS operations take the path relative to the user directory. getFullPath is used only for
	 * logging and Hive.
	 */
	public void mkdir() throws IOException {
		mapReduceHDFSHandler.mkdirs(getSubDir());
	}

	public void setPermission() throws IOException {
		mapReduceHDFSHandler.setPermission(getSubDir(), "d" + PERMISSIONS);
	}


	public void cleanNonDataFiles() {
		cleanNonDataFiles(null);
	}


	public void cleanNonDataFiles(String subDirectory) {
		// Null targets the directory itself. Otherwise a trailing slash is ensured, so "part" and
		// "part/" both give "tmp_X/part/".
		String subDirectoryStr = subDirectory == null ? "" : (subDirectory + (subDirectory.endsWith("/") ? "" : "/"));
		mapReduceHDFSHandler.cleanNonDataFiles(getSubDir() + subDirectoryStr);
	}


	/**
	 * This method takes the contents of the directory and loads it into a Hive table.
	 * If cleanJobOutput is set, the non-data files will be deleted from the
	 * directory before loading it into the table.
	 *
	 * @throws OperatorException
	 */
	public void loadDataIntoHive(HiveHandler hiveHandler, String destTableName, boolean overwrite, boolean cleanJobOutput) throws OperatorException {
		loadDataIntoHive(hiveHandler, destTableName, overwrite, cleanJobOutput, null);
	}


	/**
	 * This method takes the contents of the directory and loads it into a Hive table.
	 * If sourceSubDir is provided, loads data from this sub directory.
	 * If cleanJobOutput is set, the non-data files will be deleted from the
	 * directory before loading it into the table.
	 *
	 * @throws OperatorException
	 */
	public void loadDataIntoHive(HiveHandler hiveHandler, String destTableName, boolean overwrite, boolean cleanJobOutput, String sourceSubDir) throws OperatorException {
		// Non-data files are removed first so that LOAD DATA moves only data files into the table.
		if (cleanJobOutput) {
			cleanNonDataFiles(sourceSubDir);
		}
		// A permission failure is logged at fine level and does not stop the load.
		try {
			setPermission();
		} catch (IOException e) {
			LogService.getRoot().fine("Could not set permissions (" + PERMISSIONS + ") for directory: " + getFullPath());
		}
		// The two arguments after the script are the source path and the table name. Without
		// overwrite, the load adds to existing rows.
		hiveHandler.runFastScript(null, false,
				"LOAD DATA INPATH '?' " + (overwrite ? "OVERWRITE" : "") + " INTO TABLE ?",
				getFullPath() + (sourceSubDir == null ? "" : sourceSubDir),
				destTableName);
	}


	@Override
	public void close() {
		// When cleaning is disabled, nothing is deleted and the nest entry stays.
		if (cleaning) {
			try {
				delete();
				if (nest != null) {
					nest.removeTemporaryUserDirFromList(getFullPath());
				}
			} catch (IOException e) {
				LogService.getRoot().finer("Could not remove directory, it may have already been removed: " + getFullPath());
			}
		} else {
			LogService.getRoot().fine("Cleaning is disabled, this directory will not be removed: " + getFullPath());
		}
	}


	public void delete() throws IOException {
		mapReduceHDFSHandler.deleteFile(getSubDir());
	}

}
