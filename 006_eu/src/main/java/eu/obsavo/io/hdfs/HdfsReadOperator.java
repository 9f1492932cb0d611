/*
 * Lists the files under an HDFS path and delivers them on the "files" port, either as open HDFS
 * input streams or as copies downloaded to a temporary folder, a local folder or a repository
 * folder. doWork reads the parameters, resets and initializes the connection holder, opens the
 * Hadoop context and its proxy channel, and asks the handler for matching file statuses. It then
 * either opens one stream per file or calls downloadFiles, which runs downloadToFile or
 * downloadToRepository for each file on a ten-thread pool. Inside a nest the connection and Hadoop
 * context come from the nest, and doWork lists nothing: it delivers a collection that carries only
 * the path, filter, date and recursion settings.
 */
package eu.obsavo.io.hdfs;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BinaryEntryFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.versioned.BasicBinaryEntry;

import eu.obsavo.HdfsConnectionHolder;
import eu.obsavo.NewObsavoLicense;
import eu.obsavo.ObsavoConnectionHolder;
import eu.obsavo.ObsavoConnectionProvider;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.mapreducehdfs.HdfsFileStatus;
import eu.obsavo.datahandler.mapreducehdfs.HdfsListFilesParameters;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.NestNotFoundException;
import eu.obsavo.spark.IOTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HdfsReadOperator extends Operator implements ObsavoConnectionProvider, ObsavoConnectionHolder.ObsavoConnectionParameterHandler {

    /**
     * Name of the subfolder under java.io.tmpdir that TEMP_FILE downloads are written to.
     */
    private static final String DOWNLOAD_TEMP_DIR = "obsavo_hdfs_download";

    /**
     * Parameter keys, read back through the getParameterAs* calls below.
     */
    private static final String PARAMETER_HDFS_PATH = "HDFS path";
    private static final String PARAMETER_FILTER = "Filename filter";
    private static final String PARAMETER_FILTER_MODIFICATION_DATE_FROM = "Modified after";
    private static final String PARAMETER_RECURSIVE = "Recursive";
    private static final String PARAMETER_ALWAYS_RETURN_COLLECTION = "Result is collection";

    /**
     * Default value of the path parameter; getHdfsPathParameter treats this exact value as unset.
     */
    private static final String HDFS_PATH_HINT = "hdfs://";
    /**
     * Default filter value; getFilterParameter turns it into an empty string, and an empty filter
     * is one condition for delivering a single file instead of a collection.
     */
    private static final String FILTER_HINT = "*";

    /**
     * Pattern that date parameters are parsed with in parseToInstant; it includes a zone offset,
     * so the result is an absolute Instant.
     */
    private static final DateTimeFormatter FORMATTER_GUI_EDITOR = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss Z");

    private static final String PARAMETER_DOWNLOAD = "Download";
    private static final String PARAMETER_DOWNLOAD_TYPE = "Download destination";

    /**
     * The download type parameter stores an index into DOWNLOAD_TYPES, and getDownloadType maps it
     * back with values()[index], so the constant order is what a stored index means.
     */
    private enum DownloadType {
        TEMP_FILE("Temporary file"),
        LOCAL("Local folder"),
        REPOSITORY("Repository folder");

        private final String label;

        DownloadType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Labels are kept in enum order, so category index i always matches DownloadType.values()[i]
     * and the ordinals used in the EqualTypeCondition checks.
     */
    private static final String[] DOWNLOAD_TYPES = Arrays.stream(DownloadType.values()).map(DownloadType::getLabel).toArray(String[]::new);
    private static final DownloadType DEFAULT_DOWNLOAD_TYPE = DownloadType.TEMP_FILE;

    private static final String PARAMETER_DOWNLOAD_FOLDER = "Download folder";
    private static final String PARAMETER_DOWNLOAD_REPOSITORY_LOCATION = "Repository folder";

    /**
     * Expected entry type for every repository location built or looked up here.
     */
    private static final Class<BasicBinaryEntry> BASIC_BINARY_ENTRY_CLASS = BasicBinaryEntry.class;
    /**
     * Static, so all instances and pool threads share one sequence of suffixes for temporary
     * repository entry names in getDownloadLocation.
     */
    private static final AtomicLong downloadCounter = new AtomicLong(0);
    /**
     * Only used outside a nest; inside a nest, getConnectionHolder and getHadoopContext return the
     * nest's objects instead.
     */
    private final ObsavoConnectionHolder connectionHolder;

    public OutputPort fileOutputPort = getOutputPorts().createPort("files");

    public HdfsReadOperator(OperatorDescription description) {
        super(description);
        this.connectionHolder = new HdfsConnectionHolder(this);

        // Metadata rule that predicts the port's output type from the parameters alone, without
        // touching HDFS.
        getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class) {
            @Override
            public void transformMD() {
                try {
                    // Without download the files are streamed, so the element type is the
                    // stream-backed file object; LOCAL and TEMP_FILE give plain files and
                    // REPOSITORY gives repository entries.
                    Class<? extends IOObject> resultClass = HdfsInputStreamFileObject.class;
                    if (isDownload()) {
                        switch (getDownloadType()) {
                            case LOCAL:
                            case TEMP_FILE:
                                resultClass = FileObject.class;
                                break;
                            case REPOSITORY:
                                resultClass = BinaryEntryFileObject.class;
                                break;
                            default:
                                break;
                        }
                    }

                    MetaData singleFileMetaData = new MetaData(resultClass);

                    // Single-file metadata only when collection output is off and
                    // HdfsWriteOperator.isHdfsDir does not report the path as a directory; for
                    // example, with "Result is collection" left at true the metadata is always a
                    // collection.
                    MetaData toDeliver = !isReturnCollection() && isExactFileHintByParameters() ? singleFileMetaData
                            : new CollectionMetaData(singleFileMetaData);

                    toDeliver.addToHistory(fileOutputPort);
                    fileOutputPort.deliverMD(toDeliver);
                } catch (UndefinedParameterError ignored) {
                }
            }
        });
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Required; a value equal to the hint is later rejected by getHdfsPathParameter.
        ParameterType path = new ParameterTypeString(PARAMETER_HDFS_PATH, "Hdfs path (file or folder)", HDFS_PATH_HINT);
        path.setOptional(false);

        ParameterType filter = new ParameterTypeString(PARAMETER_FILTER, "filename filter (glob)", FILTER_HINT);
        filter.setExpert(false);

        ParameterType filterModificationDateForm = new ParameterTypeDate(PARAMETER_FILTER_MODIFICATION_DATE_FROM, "Modification date filter");
        // No default, so an untouched date yields null and no modification-time filter.
        filterModificationDateForm.setDefaultValue(null);
        filterModificationDateForm.setExpert(true);
        filterModificationDateForm.setOptional(true);

        ParameterType recursive = new ParameterTypeBoolean(PARAMETER_RECURSIVE, "recursive", false, true);

        ParameterType resultCollection = new ParameterTypeBoolean(PARAMETER_ALWAYS_RETURN_COLLECTION, "Always return the result as a collection, even if no files are found (empty collection).", true, true);

        ParameterType download = new ParameterTypeBoolean(PARAMETER_DOWNLOAD, "download files", false, false);

        // Defaults to TEMP_FILE via its ordinal and is shown only while Download is on.
        ParameterType downloadType = new ParameterTypeCategory(PARAMETER_DOWNLOAD_TYPE, "destination", DOWNLOAD_TYPES, DEFAULT_DOWNLOAD_TYPE.ordinal(), false);
        downloadType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DOWNLOAD, true, true));

        // Shown only when the destination index equals REPOSITORY's ordinal; the folder parameter
        // below is shown only for LOCAL.
        ParameterType repositoryLocation = new ParameterTypeRepositoryLocation(PARAMETER_DOWNLOAD_REPOSITORY_LOCATION,
                "Repository folder", false, true, false, true, false, true);
        repositoryLocation.setExpert(false);
        repositoryLocation.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_DOWNLOAD_TYPE,
                DOWNLOAD_TYPES, true, DownloadType.REPOSITORY.ordinal()));

        ParameterType downloadFolder = new ParameterTypeDirectory(PARAMETER_DOWNLOAD_FOLDER, "Download directory", false);
        downloadFolder.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_DOWNLOAD_TYPE,
                DOWNLOAD_TYPES, true, DownloadType.LOCAL.ordinal()));

        List<ParameterType> parameters = new ArrayList<>();

        // Connection parameters come first and, like the download parameters, are offered only
        // outside a nest, where this operator opens its own connection.
        if (outsideNest()) {
            parameters.addAll(connectionHolder.getConnectionParameter());
        }

        parameters.add(path);
        parameters.add(filter);
        parameters.add(filterModificationDateForm);
        parameters.add(recursive);
        parameters.add(resultCollection);

        if (outsideNest()) {
            parameters.add(download);
            parameters.add(downloadType);
            parameters.add(repositoryLocation);
            parameters.add(downloadFolder);
        }

        return parameters;
    }

    @Override
    public void doWork() throws OperatorException {

        logNote("Read HDFS start " + getName() + " " + hashCode());

        // The license check runs before any parameter is read; error 1403 stops the operator.
        String error = NewObsavoLicense.getIncompatibleStudioLicenseErrorIfApplicable();
        if (error != null) {
            throw new UserError(this, 1403, error);
        }

        String hdfsPathParam = getHdfsPathParameter();
        String filterParam = getFilterParameter();
        Instant filterModificationTimeFromParam = getFilterModificationTimeFrom();
        boolean isRecursive = getParameterAsBoolean(PARAMETER_RECURSIVE);

        // Stays false inside a nest, so a nested run always delivers the collection.
        boolean isExactFileSpecified = false;

        ParametrizedFileObjectCollection resultCollection = new ParametrizedFileObjectCollection(hdfsPathParam.toString(), filterParam, filterModificationTimeFromParam, isRecursive);

        // Streams opened for non-download results are tracked so they can be closed on an IO
        // failure or a stop; on success they stay open inside the delivered objects.
        List<InputStream> openedStreams = new ArrayList<>();
        if (outsideNest()) {
            // The holder is reset before initializing, so each run builds a fresh Hadoop context
            // from the current parameters.
            connectionHolder.resetHadoopContext();
            connectionHolder.initializeConnectionEntry();
            connectionHolder.getConnectionSelector().passDataThrough();
            // Try-with-resources closes the proxy channel first and the Hadoop context second, on
            // both success and failure.
            try (HadoopContext hadoopContext = getHadoopContext();
                 ObsavoProxyChannel.ProxyHandle proxy = hadoopContext.startProxyChannel()
            ) {
                HdfsListFilesParameters listParams = new HdfsListFilesParameters(hdfsPathParam, filterParam, filterModificationTimeFromParam, isRecursive);
                MapReduceHDFSHandler hdfsHandler = hadoopContext.getMapReduceHDFSHandler();
                HdfsFileStatus[] files = hdfsHandler.listHdfsFilesStatus(listParams);

                // Will be used if not returning a collection
                isExactFileSpecified = filterParam.isBlank() && files.length == 1 && files[0].isFile()
                        && getSimplePath(hdfsPathParam).equals(getSimplePath(files[0].getHdfsPath()));

                if (isDownload()) {
                    List<FileObject> downloadedFiles = downloadFiles(hdfsPathParam, hdfsHandler, files);
                    resultCollection.addAll(downloadedFiles);
                } else {
                    // Each stream is registered before it is wrapped, so closeStreams can reach it
                    // if a later getInputStream call fails.
                    for (HdfsFileStatus file : files) {
                        InputStream in = hdfsHandler.getInputStream(file.getHdfsPath());
                        openedStreams.add(in);
                        resultCollection.add(new HdfsInputStreamFileObject(in, file));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                closeStreams(openedStreams);
                throw new UserError(this, e, "hdfs_read_io", hdfsPathParam);
            }

        }

        // A stop is checked once more before delivery; if the process was stopped, open streams
        // are closed, nothing is delivered and doWork still returns normally.
        if (!isProcessStopped()) {
            if (isExactFileSpecified && !isReturnCollection()) {
                // An exact file means the listing had exactly one entry, so element 0 is that
                // file.
                fileOutputPort.deliver(resultCollection.getElement(0, false));
            } else {
                fileOutputPort.deliver(resultCollection);
            }
        } else {
            closeStreams(openedStreams);
        }

        logNote("Read HDFS finished");
    }

    /**
     * Close failures are ignored so one bad stream does not keep the rest open.
     */
    private static void closeStreams(List<InputStream> streams) {
        for (InputStream stream : streams) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Turns checkForStop's exception into a boolean so it can be passed as a stop callback to the
     * IOTools copy loops.
     */
    private boolean isProcessStopped() {
        try {
            checkForStop();
        } catch (ProcessStoppedException e) {
            return true;
        }
        return false;
    }

    /**
     * Files found to be already downloaded are added at once, and downloaded files are appended
     * afterwards in submission order, so the result order can differ from the listing order. A
     * download that fails is logged and left out of the result.
     */
    private List<FileObject> downloadFiles(String hdfsPathParam, MapReduceHDFSHandler hdfsHandler, HdfsFileStatus[] files) throws OperatorException {
        int nThreads = 10;
        ExecutorService executor = Executors.newFixedThreadPool(
                nThreads,
                new ThreadFactoryBuilder().setNameFormat("hdfs-download-%d").build()
        );
        List<FileObject> downloadedFiles = new ArrayList<>(files.length);
        try {
            List<Future<FileObject>> futures = new ArrayList<>(files.length);

            DownloadType downloadType = getDownloadType();
            for (HdfsFileStatus hdfsFile : files) {
                checkForStop();

                Path paramPath = Paths.get(getSimplePath(hdfsPathParam).toString()).normalize();
                Path hdfsFilePath = Paths.get(getSimplePath(hdfsFile.getHdfsPath()).toString());
                Path relativePath = paramPath.equals(hdfsFilePath) ? hdfsFilePath.getFileName() : paramPath.relativize(hdfsFilePath);
                if (DownloadType.REPOSITORY.equals(downloadType)) {
                    // Segments are rejoined with the repository separator, so "sub/a.csv" keeps
                    // its folder structure whatever the local path separator is.
                    String subPath = toRepositoryPath(relativePath);

                    RepositoryLocation targetFolder = getParameterAsRepositoryLocationFolder(PARAMETER_DOWNLOAD_REPOSITORY_LOCATION);
                    RepositoryLocation finalLocation = getBinaryEntryLocation(targetFolder, subPath);

                    try {
                        // The target folder is refreshed before the already-downloaded check;
                        // failures are ignored.
                        Folder existingTarget = targetFolder.locateFolder();
                        if (existingTarget != null) {
                            existingTarget.refresh();
                        }
                    } catch (RepositoryException ignored) {
                        // refreshing the target folder is best effort only
                    }

                    // A matching entry with the same name, modification time and size is reused
                    // instead of being copied again.
                    if (isAlreadyDownloaded(hdfsFile, finalLocation)) {
                        logNote(String.format("Already downloaded '%s' to '%s', skipping, using local file", hdfsFile.getHdfsPath(), finalLocation));
                        FileObject resultObject = new BinaryEntryFileObject(finalLocation);
                        resultObject.getAnnotations().putAll(HdfsInputStreamFileObject.HdfsFileAnnotations.getHdfsAnnotations(hdfsFile));
                        downloadedFiles.add(resultObject);
                    } else {
                        // The copy runs on the pool; its result is collected in the loop over
                        // futures below.
                        futures.add(executor.submit(() -> downloadToRepository(hdfsHandler, hdfsFile, finalLocation)));
                    }
                } else {
                    // Temporary downloads go under java.io.tmpdir/obsavo_hdfs_download and are
                    // never checked for a previous copy, so they are always downloaded again.
                    String targetFolder = DownloadType.LOCAL == downloadType ? getParameterAsString(PARAMETER_DOWNLOAD_FOLDER)
                            : Paths.get(System.getProperty("java.io.tmpdir"), DOWNLOAD_TEMP_DIR).toString();
                    // The relative HDFS path is kept below the target folder, so subfolders are
                    // recreated locally.
                    Path finalLocalPath = Paths.get(targetFolder, relativePath.toString());

                    // Only LOCAL targets are checked for an existing copy.
                    if (DownloadType.LOCAL == downloadType
                            && isAlreadyDownloaded(hdfsFile, finalLocalPath)) {
                        logNote(String.format("Already downloaded '%s' to from '%s', skipping, using local file", hdfsFile.getHdfsPath(), finalLocalPath));
                        FileObject resultObject = new SimpleFileObject(finalLocalPath.toFile());
                        resultObject.getAnnotations().putAll(HdfsInputStreamFileObject.HdfsFileAnnotations.getHdfsAnnotations(hdfsFile));
                        downloadedFiles.add(resultObject);
                    } else {
                        futures.add(executor.submit(() -> downloadToFile(hdfsHandler, hdfsFile, finalLocalPath)));
                    }
                }
            }
            // Futures are awaited in submission order; checkForStop after each one lets a stop be
            // noticed between completed downloads.
            for (Future<FileObject> future : futures) {
                try {
                    FileObject result = future.get();
                    checkForStop();
                    downloadedFiles.add(result);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    logWarning("Download exception: " + e);
                }
            }
        } catch (ProcessStoppedException e) {
            logNote("Process stopped, cancelling downloads");
            throw e;
        } finally {
            if (executor != null) {
                // shutdownNow interrupts downloads still running after a stop or an exception, and
                // releases the pool threads after normal completion.
                executor.shutdownNow();
            }
        }
        return downloadedFiles;
    }

    /**
     * Writes to a temporary file in the target folder, named like "a.csv_<random>_downloading",
     * then atomically moves it over the final path, so the final name only ever holds a complete
     * copy. The temporary file sits in the same folder because ATOMIC_MOVE needs source and target
     * on one file system.
     */
    private FileObject downloadToFile(MapReduceHDFSHandler hdfsHandler, HdfsFileStatus hdfsFile, Path finalLocalPath) throws IOException, InterruptedIOException {
        Path downloadFolder = Files.createDirectories(finalLocalPath.getParent());
        Path downloadTempFile = Files.createTempFile(downloadFolder, finalLocalPath.getFileName().toString() + "_", "_downloading");
        try (InputStream in = hdfsHandler.getInputStream(hdfsFile.getHdfsPath())) {
            logNote(String.format("Started downloading '%s' to '%s'", hdfsFile.getHdfsPath(), downloadTempFile));

            // The stop callback is passed so a stopped process can abort a long copy.
            IOTools.forceWriteFile(in, downloadFolder, downloadTempFile, this::isProcessStopped);

            Files.move(downloadTempFile, finalLocalPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            logNote(String.format("Finished downloading '%s' to '%s'", hdfsFile.getHdfsPath(), finalLocalPath));

            try {
                // Copying the HDFS modification time onto the local file is what lets
                // isAlreadyDownloaded recognise this copy on a later run; a failure here is logged
                // and rethrown, and the file stays at its final path.
                Files.setLastModifiedTime(finalLocalPath, FileTime.fromMillis(hdfsFile.getLastModified()));
            } catch (IOException e) {
                logWarning("Could not set last modification time for " + finalLocalPath);
                throw e;
            }

            FileObject resultObject = new SimpleFileObject(finalLocalPath.toFile());
            resultObject.getAnnotations().putAll(HdfsInputStreamFileObject.HdfsFileAnnotations.getHdfsAnnotations(hdfsFile));
            return resultObject;
        } catch (InterruptedIOException e) {
            logWarning("Interrupted during downloading local file: " + finalLocalPath);
            throw e;
        } finally {
            try {
                Files.deleteIfExists(downloadTempFile);
            } catch (IOException e) {
                logWarning("Error during removing temp file: " + e);
            }
        }
    }

    /**
     * Copies into a temporary sibling entry, then replaces any existing entry by deleting it and
     * renaming. A failed copy removes the partial entry here.
     */
    private FileObject downloadToRepository(MapReduceHDFSHandler hdfsHandler, HdfsFileStatus hdfsFile, RepositoryLocation finalLocation) throws MalformedRepositoryLocationException, RepositoryException, IOException, InterruptedIOException {
        // Temporary name from getDownloadLocation, for example "a.csv_download", or a suffixed
        // variant if that name is taken.
        RepositoryLocation downloadingLocation = getDownloadLocation(finalLocation);
        BinaryEntry downloadingEntry = RepositoryManager.getInstance(getProcess().getRepositoryAccessor()).getOrCreateBinaryEntry(downloadingLocation);
        try (InputStream in = hdfsHandler.getInputStream(hdfsFile.getHdfsPath());
             OutputStream out = downloadingEntry.openOutputStream()) {
            logNote(String.format("Started downloading '%s' to '%s'", hdfsFile.getHdfsPath(), downloadingEntry.getLocation()));

            // Copies through the entry's output stream and checks isProcessStopped while copying.
            IOTools.copyStreamSynchronously(in, out, this::isProcessStopped);
        } catch (IOException e) {
            logWarning("Failed during downloading to repository path: " + finalLocation);
            try {
                downloadingEntry.delete();
            } catch (RepositoryException re) {
                logWarning("Error during removing temporay download file: " + re);
            }
            throw e;
        }
        try {
            // An existing entry at the final name is deleted before the rename, since the rename
            // targets that name.
            BasicBinaryEntry existing = finalLocation.locateData();
            if (existing != null) {
                existing.delete();
            }
            downloadingEntry.rename(finalLocation.getName());
            BasicBinaryEntry finalEntry = finalLocation.locateData();

            logNote(String.format("Finished downloading '%s' to '%s'", hdfsFile.getHdfsPath(), finalLocation));
            // The HDFS modification time is written to the entry's backing file; the repository
            // check in isAlreadyDownloaded compares it with the entry's date.
            Files.setLastModifiedTime(finalEntry.getRepositoryAdapter().getRealPath(finalEntry), FileTime.fromMillis(hdfsFile.getLastModified()));
            // The parent folder is refreshed after the rename.
            finalLocation.parent().locateFolder().refresh();

            FileObject resultObject = new BinaryEntryFileObject(finalLocation);
            resultObject.getAnnotations().putAll(HdfsInputStreamFileObject.HdfsFileAnnotations.getHdfsAnnotations(hdfsFile));
            return resultObject;
        } catch (Exception e) {
            logWarning("Error during downloading to repository path: " + finalLocation);
            throw e;
        }
    }

    private boolean isDownload() {
        return getParameterAsBoolean(PARAMETER_DOWNLOAD);
    }

    /**
     * Always true inside a nest, whatever the parameter says.
     */
    private boolean isReturnCollection() {
        return getParameterAsBoolean(PARAMETER_ALWAYS_RETURN_COLLECTION) || insideNest();
    }

    private boolean isExactFileHintByParameters() throws UndefinedParameterError {
        return !isReturnCollection() && !HdfsWriteOperator.isHdfsDir(getParameterAsString(PARAMETER_HDFS_PATH));
    }

    /**
     * Returns null when Download is off; both callers only use the result when Download is on.
     */
    private DownloadType getDownloadType() throws UndefinedParameterError {
        if (isDownload()) {
            return DownloadType.values()[getParameterAsInt(PARAMETER_DOWNLOAD_TYPE)];
        }
        return null;
    }

    /**
     * The copy counts as current only if it exists and its name, modification time in milliseconds
     * and size in bytes all equal the HDFS values. An IOException returns false, so the file is
     * downloaded again.
     */
    private boolean isAlreadyDownloaded(HdfsFileStatus hdfsFile, Path localPath) {
        try {
            return Files.exists(localPath)
                    && new org.apache.hadoop.fs.Path(hdfsFile.getHdfsPath()).getName().equals(localPath.getFileName().toString())
                    && hdfsFile.getLastModified() == localPath.toFile().lastModified()
                    && hdfsFile.getSize() == Files.size(localPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same test against a repository entry: missing entry, differing name, date or size, or a
     * RepositoryException all return false.
     */
    private boolean isAlreadyDownloaded(HdfsFileStatus hdfsFile, RepositoryLocation location) {
        try {
            BasicBinaryEntry repoFile = location.locateData();
            return repoFile != null
                    && new org.apache.hadoop.fs.Path(hdfsFile.getHdfsPath()).getName().equals(repoFile.getName())
                    && hdfsFile.getLastModified() == repoFile.getDate()
                    && hdfsFile.getSize() == repoFile.getSize();
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * The "*" hint means "no filter" and is sent to the listing as an empty string.
     */
    private String getFilterParameter() throws UndefinedParameterError {
        String paramValue = getParameterAsString(PARAMETER_FILTER);
        if (FILTER_HINT.equals(paramValue)) {
            return "";
        } else {
            return paramValue;
        }
    }

    @Nullable
    private Instant getFilterModificationTimeFrom() throws UndefinedParameterError {
        return getParameterAsInstant(PARAMETER_FILTER_MODIFICATION_DATE_FROM);
    }

    /**
     * An unset parameter gives null; a set value is parsed and throws IllegalArgumentException if
     * it does not match the pattern.
     */
    @Nullable
    private Instant getParameterAsInstant(@Nonnull String key) throws UndefinedParameterError {
        return Optional.ofNullable(getParameter(key))
                .map(this::parseToInstant)
                .orElse(null);
    }

    @Nonnull
    private Instant parseToInstant(@Nonnull String dateStr) {
        try {
            return ZonedDateTime.parse(dateStr, FORMATTER_GUI_EDITOR).toInstant();
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Invalid date format: " + dateStr + " must match " + FORMATTER_GUI_EDITOR);
    }

    private String getHdfsPathParameter() throws UndefinedParameterError {
        String hdfsPathParam = getParameterAsString(PARAMETER_HDFS_PATH);
        if (HDFS_PATH_HINT.equals(hdfsPathParam)) {
            throw new UndefinedParameterError(PARAMETER_HDFS_PATH);
        }
        return hdfsPathParam;
    }

    /**
     * Joins each segment of a relative path with RepositoryLocation.SEPARATOR.
     */
    private static String toRepositoryPath(Path path) {
        return StreamSupport.stream(path.spliterator(), false)
                .map(Path::toString)
                .collect(Collectors.joining(Character.toString(RepositoryLocation.SEPARATOR)));
    }

    /**
     * Builds a data-entry location of the binary entry type under the given parent.
     */
    private RepositoryLocation getBinaryEntryLocation(RepositoryLocation parent, String fileName) throws MalformedRepositoryLocationException {
        return new RepositoryLocationBuilder()
                .withExpectedDataEntryType(BASIC_BINARY_ENTRY_CLASS)
                .withLocationType(RepositoryLocationType.DATA_ENTRY)
                .buildFromParentLocation(parent, fileName);
    }

    private RepositoryLocation getBinaryEntryLocation(String absolutLocation) throws MalformedRepositoryLocationException {
        return new RepositoryLocationBuilder()
                .withExpectedDataEntryType(BASIC_BINARY_ENTRY_CLASS)
                .withLocationType(RepositoryLocationType.DATA_ENTRY)
                .buildFromAbsoluteLocation(absolutLocation);
    }

    /**
     * Synchronized on the operator, so pool threads pick temporary names one at a time. The
     * counter is appended cumulatively: if "a.csv_download" exists, the name becomes
     * "a.csv_download_0", and if that exists too, "a.csv_download_0_1". Numbers may skip because
     * the counter is static.
     */
    private synchronized RepositoryLocation getDownloadLocation(RepositoryLocation location) throws MalformedRepositoryLocationException, RepositoryException {
        RepositoryManager repositoryManager = RepositoryManager.getInstance(getProcess().getRepositoryAccessor());
        RepositoryLocation parent = location.parent();
        String tempName = location.getName() + "_download";
        RepositoryLocation tempLocation = getBinaryEntryLocation(parent, tempName);

        while (repositoryManager.locateData(tempLocation.getRepository(), tempLocation.getPath(), BASIC_BINARY_ENTRY_CLASS, false, false) != null) {
            tempName += "_" + downloadCounter.getAndIncrement();
            tempLocation = getBinaryEntryLocation(parent, tempName);
        }
        return tempLocation;
    }

    public static org.apache.hadoop.fs.Path getSimplePath(String pathString) {
        return org.apache.hadoop.fs.Path.getPathWithoutSchemeAndAuthority(new org.apache.hadoop.fs.Path(pathString));
    }

    public static org.apache.hadoop.fs.Path getSimplePath(String parent, String file) {
        return org.apache.hadoop.fs.Path.getPathWithoutSchemeAndAuthority(new org.apache.hadoop.fs.Path(parent, file));
    }

    @Override
    public ObsavoConnectionEntry getCurrentConnection() {
        if (insideNest()) {
            return ObsavoOperator.getHadoopContext(this).getConnectionEntry();
        }
        return connectionHolder.getCurrentConnection();
    }

    @Override
    public HadoopContext getHadoopContext() {
        if (insideNest()) {
            try {
                return ObsavoOperator.checkObsavoNest(this).getHadoopContext();
            } catch (NestNotFoundException e) {
                throw new IllegalStateException("Nonest insidenest");
            }
        }
        return connectionHolder.getHadoopContext();
    }

    @Override
    public ObsavoConnectionHolder getConnectionHolder() {
        if (insideNest()) {
            try {
                return ObsavoOperator.checkObsavoNest(this).getConnectionHolder();
            } catch (NestNotFoundException e) {
                throw new IllegalStateException("Nonest insidenest");
            }
        }
        return connectionHolder;
    }

    private boolean insideNest() {
        return ObsavoOperator.isInsideObsavoNest(this);
    }

    private boolean outsideNest() {
        return !insideNest();
    }

}
