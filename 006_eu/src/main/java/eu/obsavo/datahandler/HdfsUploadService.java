package eu.obsavo.datahandler;

import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoTools;
import eu.obsavo.ObsavoVersion;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.tools.DataTransferMeasure;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

/**
 * Handles file upload to HDFS, using {@link MapReduceHDFSHandler}.
 *
 */
public class HdfsUploadService {

    /**
     * If an upload is in progress, it has &#95;UPLOADING&#95; suffix.
     */
    public static final String FILE_UPLOADING_PREFIX = "_UPLOADING_";

    /**
     * The interval in which we check the stop signal during upload.
     */
    public static final int CHECK_FOR_STOP_INTERVAL = 1000;

    /**
     * Bytes moved per read and write in upload.
     */
    private static final int UPLOAD_BYTE_BUFFER_SIZE = 100000;

    private static final boolean OVERWRITE = true;

    /**
     * Marks a size that could not be read. It is neither null, meaning missing, nor zero, meaning
     * empty.
     */
    private static final Long FILE_SIZE_NOT_RETRIEVED = -123l;

    /**
     * When this parameter is exactly "true", checkHdfsFile always answers false, forcing a fresh
     * upload.
     */
    private static final String SOLREVEX_RELOAD_JARS = "solrevex.obsavo.alwaysupload.studio.obsavo.jars";

    public enum HdfsFileCheckOption {
	EXISTS, UP_TO_DATE, SIZE
    }

    /**
     * Release builds only need the file to exist; snapshot builds also need it modified within the
     * last 24 hours.
     */
    private static final EnumSet<HdfsFileCheckOption> RELEASE_CHECK_OPTIONS = EnumSet.of(HdfsFileCheckOption.EXISTS);
    private static final EnumSet<HdfsFileCheckOption> SNAPSHOT_CHECK_OPTIONS = EnumSet.of(HdfsFileCheckOption.EXISTS,
	    HdfsFileCheckOption.UP_TO_DATE);

    private final MapReduceHDFSHandler hdfsHandler;
    private final Logger logger = LogService.getRoot();

    /**
     * Creates a transfer service using the given handler.
     *
     * @param hdfsHandler
     *            the hadoop handler
     */
    public HdfsUploadService(MapReduceHDFSHandler hdfsHandler) {
	this.hdfsHandler = hdfsHandler;
    }

    /**
     * @return the default check options based on version (for snapshot versions the
     *         file should also be newer than 1 day)
     */
    static public HdfsFileCheckOption[] defaultCheckOptions() {
	if (ObsavoVersion.isSnapshotVersion()) {
	    // toArray builds a new array on each call, so callers cannot alter the shared sets.
	    return SNAPSHOT_CHECK_OPTIONS.toArray(new HdfsFileCheckOption[0]);
	} else {
	    return RELEASE_CHECK_OPTIONS.toArray(new HdfsFileCheckOption[0]);
	}
    }

    /**
     *
     * @param localFilePath
     *            checked against the hdfs file size, has no effect if checkOptions
     *            not include size
     * @param hdfsFileName
     *            the file to check on hdfs
     * @param checkOptions
     *            to check options exists, up to date or size.
     * @return true if file exists and check is successful, false if the file needs
     *         to be uploaded
     */
    public boolean checkHdfsFile(String localFilePath, String hdfsFileName, HdfsFileCheckOption... checkOptions) {
	return checkHdfsFile(localFilePath, hdfsHandler.getUserDirectory(), hdfsFileName, checkOptions);
    }

    /**
     *
     * @param localFilePath
     *            checked against the hdfs file size, has no effect if checkOptions
     *            not include size
     * @param hdfsLocation
     * @param hdfsFileName
     * @param checkOptions
     * @return true if file exists and check is successful, false if the file needs
     *         to be uploaded
     */
    public boolean checkHdfsFile(String localFilePath, String hdfsLocation, String hdfsFileName, HdfsFileCheckOption... checkOptions) {
	Objects.requireNonNull(hdfsFileName);

	// always upload if the parameter is set to true
	if ("true".equals(ParameterService.getParameterValue(SOLREVEX_RELOAD_JARS))) {
	    return false;
	}
	// An empty varargs list means the version-dependent defaults.
	if (checkOptions.length == 0) {
	    checkOptions = HdfsUploadService.defaultCheckOptions();
	}

	// Joined with a single slash, e.g. location /user/a and name x.jar give /user/a/x.jar.
	String hdfsFilePath = hdfsLocation + "/" + hdfsFileName;
	Long hdfsFileSize = FILE_SIZE_NOT_RETRIEVED;
	try {
	    hdfsFileSize = hdfsHandler.getFileSize(hdfsFilePath);
	} catch (IOException e) {
	    logger.warning("Error checking hdfs file size: " + hdfsFileName + " " + e.getMessage());
	    return false;
	}

	// check existence
	if (hdfsFileSize == null) {
	    logger.fine("Hdfs file does not exist: " + hdfsFileName);
	    return false;
	}

	// check if file is not empty
	if (hdfsFileSize == 0) {
	    logger.fine("Hdfs file is empty: " + hdfsFileName);
	    return false;
	}

	// check if file size same
	if (Arrays.asList(checkOptions).contains(HdfsFileCheckOption.SIZE)) {
	    Objects.requireNonNull(localFilePath);

	    // If the local size cannot be read, -1 stays here and cannot match the HDFS size, so the
	    // file is reported as needing upload.
	    long localSize = -1;
	    try {
		localSize = Files.size(Paths.get(localFilePath));
	    } catch (IOException e) {
		logger.fine("Could not get local file size for " + localFilePath);
	    }

	    // hdfsFileSize is unboxed here, so this is a numeric comparison, not a reference
	    // comparison.
	    if (localSize != hdfsFileSize) {
		return false;
	    }
	}

	// check if updated recently
	if (Arrays.asList(checkOptions).contains(HdfsFileCheckOption.UP_TO_DATE)) {
	    try {
		long hdfsLastModified = hdfsHandler.getLastModified(hdfsFilePath);
		// The hour count is truncated: 24 h 59 min converts to 24 and still passes, while 25 h
		// fails. This check returns directly, so it must stay the last one.
		return TimeUnit.HOURS.convert(new Date().getTime() - hdfsLastModified, TimeUnit.MILLISECONDS) <= 24;
	    } catch (IOException e) {
		logger.fine("Could not get Hdfs file last modified time : " + hdfsFileName);
		return false;
	    }
	}

	// Every selected check passed.
	return true;

    }

    /**
     * Uploads the given file to the home directory of the current HDFS user. The file
     * is uploaded to an intermediate name, to be sure that the final destination
     * will only appear fully uploaded. If the process is cancelled, the upload gets
     * cancelled, the partial file removed.
     *
     * @param localFilePath
     *            the path to the file on the client (with disk access)
     * @param hdfsFileName
     *            name of the destination file on Hadoop (file name only, without
     *            directory path)
     * @param operation
     *            to check whether operation is killed
     * @return true if the final file already existed or just uploaded
     * @throws IOException
     *             if an I/O error occurs during the upload
     */
    public boolean upload(String localFilePath, String hdfsFileName, KillableOperation operation) throws IOException {
	return upload(localFilePath, hdfsFileName, operation, null);
    }

    /**
     * Uploads the given file to the home directory of the current HDFS user. The file
     * is uploaded to an intermediate name, to be sure that the final destination
     * will only appear fully uploaded. If the process is cancelled, the upload gets
     * cancelled, the partial file removed.
     *
     * @param localFilePath
     *            the path to the file on the client (with disk access)
     * @param hdfsFileName
     *            name of the destination file on Hadoop (file name only, without
     *            directory path)
     * @param operation
     *            to check whether operation is killed
     * @param progressLogger
     *            if specified, additional log messages indicating the progress will be written to this logger under FINE
     * @return true if the final file already existed or just uploaded
     * @throws IOException
     *             if an I/O error occurs during the upload
     */
    public boolean upload(String localFilePath, String hdfsFileName, KillableOperation operation, Logger progressLogger) throws IOException {
	return upload(localFilePath, new UploadConfiguration(hdfsHandler.getUserDirectory(), hdfsFileName).withOperation(operation).withProgressLogger(progressLogger));
    }

    /**
     * The upload configuration class.
     */
    public static class UploadConfiguration {

	/**
	 * upload reads these fields directly. A null operation means no cancellation checks, and a
	 * null progressLogger means no extra progress messages.
	 */
	private String hdfsLocation;
	private String hdfsFileName;
	private KillableOperation operation = null;
	private Logger progressLogger = null;
	private String permissions = null;

	/**
	 * Creates an upload configuration with default progress and no cancellation.
	 *
	 * @param hdfsLocation
	 *            where to upload the file
	 * @param hdfsFileName
	 *            path of the destination file on HDFS, relative to hdfsLocation
	 */
	public UploadConfiguration(String hdfsLocation, String hdfsFileName) {
	    this.hdfsLocation = hdfsLocation;
	    this.hdfsFileName = hdfsFileName;
	}

	/**
	 * Sets the operation called for cancellation.
	 *
	 * @param operation
	 *            the operation that can be cancelled
	 * @return this configuration for method chaining
	 */
	public UploadConfiguration withOperation(KillableOperation operation) {
	    this.operation = operation;
	    return this;
	}

	/**
	 * Sets the optional logger that additional progress messages will be written to.
	 *
	 * @param progressLogger
	 *            the logger
	 * @return this configuration for method chaining
	 */
	public UploadConfiguration withProgressLogger(Logger progressLogger) {
	    this.progressLogger = progressLogger;
	    return this;
	}

    /**
     * Sets the HDFS -rwxrwxrwx permission, i.e. everybody can read, write and execute the file.
     *
     * @return this configuration for method chaining
     */
    public UploadConfiguration withPublicPermissions() {
        this.permissions = "-rwxrwxrwx";
        return this;
    }

    }

    /**
     * Uploads the given file to the given directory in HDFS. The file is uploaded to
     * an intermediate name, to be sure that the final destination will only appear
     * fully uploaded. If the process is cancelled, the upload gets cancelled, the
     * partial file removed.
     *
     * @param localFilePath
     *            the path to the file on the client (with disk access)
     * @param configuration
     *            the configuration for the upload
     * @return true if the final file already existed or just uploaded
     * @throws IOException
     *             if an I/O error occurs during the upload
     */
    public boolean upload(String localFilePath, UploadConfiguration configuration) throws IOException {
	Objects.requireNonNull(localFilePath);
	Objects.requireNonNull(configuration.hdfsFileName);

	// HDFS file name may be a complete path
	String hdfsFileName = configuration.hdfsFileName;
	// Local file name is the complete path
	Path localFile = Paths.get(localFilePath);

	// The random suffix keeps concurrent uploads of the same name from sharing a temporary path,
	// e.g. lib/a.jar is written as lib/a_UPLOADING_<random>.jar before the rename.
	String copyingSuffix = FILE_UPLOADING_PREFIX + ObsavoTools.getRandomString();
	String uploadFileName = FilenameUtils.getPath(hdfsFileName) + FilenameUtils.getBaseName(hdfsFileName) + copyingSuffix + "."
		+ FilenameUtils.getExtension(hdfsFileName);
	final String hdfsUploadPath = configuration.hdfsLocation + "/" + uploadFileName;

	byte[] buffer = new byte[UPLOAD_BYTE_BUFFER_SIZE];
	int bytesRead = -1;
	// Both streams are closed when this block ends, before the rename below, so only a completed
	// file is ever moved to the final name.
	try (FileInputStream fis = new FileInputStream(localFilePath);
		OutputStream outputStream = hdfsHandler.getOutputStream(hdfsUploadPath, OVERWRITE);) {

	    DataTransferMeasure.Measure measure = DataTransferMeasure.INSTANCE.initMeasure(this, Files.size(localFile));
	    measure.setNotifier(30000L, new DataTransferMeasure.ProgressNotifier() {

		@Override
		public void doNotify() {
		    HdfsUploadService.this.logger.info(measure.toString());
		    if (configuration.progressLogger != null) {
			configuration.progressLogger.fine(String.format("%s , %s", hdfsUploadPath, measure));
		    }
		}

	    });

	    long startTime = System.currentTimeMillis();
	    // read returns -1 only at end of stream; a zero-length read just loops again.
	    while ((bytesRead = fis.read(buffer)) > -1) {
		outputStream.write(buffer, 0, bytesRead);
		long timeDiffMs = System.currentTimeMillis() - startTime;
		// The stop check runs at most about once per CHECK_FOR_STOP_INTERVAL milliseconds since
		// the last check, not once per buffer.
		if (configuration.operation != null && timeDiffMs > CHECK_FOR_STOP_INTERVAL) {
		    try {
			configuration.operation.checkForOperationStop();
		    } catch (OperationKilledException e) {
			// The partial temporary file is removed before rethrowing; the final path has not been
			// touched at this point.
			hdfsHandler.deleteFile(hdfsUploadPath);
			throw e;
		    }
		    startTime = System.currentTimeMillis();
		}

		measure.record(bytesRead);
		measure.notifyProgress();
	    }
	    logger.info("File uploaded: " + measure);
	    logger.fine(String.format("File %s uploaded to %s", localFilePath, hdfsUploadPath));
	    if (configuration.progressLogger != null) {
		configuration.progressLogger.fine("File uploaded: " + measure);
	    }
	    measure.stop();
	}

	String hdfsFinalPath = configuration.hdfsLocation + "/" + hdfsFileName;
	// Any previous file at the final path is removed first, so the rename moves the new upload
	// into a free destination.
	hdfsHandler.deleteFile(hdfsFinalPath);

	boolean renameFailed = false;
	// If the rename fails, the temporary file is deleted and the result depends on whether a
	// remote file exists at the final path.
	if (!hdfsHandler.renameFile(hdfsUploadPath, hdfsFinalPath)) {
	    renameFailed = true;
	    logger.info("Failed to rename " + hdfsUploadPath + " to " + hdfsFinalPath);
        if (configuration.progressLogger != null) {
            configuration.progressLogger.fine("Failed to rename " + hdfsUploadPath + " to " + hdfsFinalPath);
        }
	    hdfsHandler.deleteFile(hdfsUploadPath);
	    logger.info("Remote file already created");
	}

    // Permissions are set on the final path after the rename, and only when withPublicPermissions
    // was called.
    if (configuration.permissions != null) {
        hdfsHandler.setPermission(hdfsFinalPath, configuration.permissions);
    }

	if (renameFailed) {
	    return hdfsHandler.getFileSize(hdfsFinalPath) != null;
	} else {
	    logger.info("Upload succeeded");
	    return true;
	}
    }

}
