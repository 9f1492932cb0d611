/*
 * Uploads the local file behind an incoming FileObject to HDFS and then passes the same FileObject
 * on unchanged. doWork checks the license, resets and initializes the connection holder, and
 * validates the path parameter. It then opens a Hadoop context and a proxy channel that stay open
 * for the whole transfer. It asks HDFS whether the parameter names a folder or a full file path,
 * refuses to replace an existing file unless overwrite is on, and uploads through the context's
 * upload service.
 */
package eu.obsavo.io.hdfs;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.HdfsConnectionHolder;
import eu.obsavo.NewObsavoLicense;
import eu.obsavo.ObsavoConnectionHolder;
import eu.obsavo.ObsavoConnectionProvider;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.proxy.channel.ObsavoProxyChannel;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HdfsUploadService;
import eu.obsavo.datahandler.mapreducehdfs.HdfsFileStatus;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * Writes a file (FileObject) to HDFS
 */
public class HdfsWriteOperator extends Operator implements ObsavoConnectionProvider,
        ObsavoConnectionHolder.ObsavoConnectionParameterHandler {
    private static final String PARAMETER_HDFS_PATH = "HDFS path";


    /**
     * This is also the parameter's default value, and doWork treats a path still equal to it as
     * not set.
     */
    private static final String HDFS_PATH_HINT = "hdfs://";

    private static final String PARAMETER_OVERWRITE = "overwrite";

    private final ObsavoConnectionHolder connectionHolder;


    /**
     * Object that is to be written.
     */
    public InputPort fileInputPort =  getInputPorts().createPort("file", FileObject.class);

    /**
     * Pass through the FileObject.
     */
    public OutputPort fileOutputPort = getOutputPorts().createPort("file");



    public HdfsWriteOperator(OperatorDescription description) {
        super(description);
        this.connectionHolder = new HdfsConnectionHolder(this);
        // Output metadata mirrors input metadata, which matches doWork delivering the input object
        // unchanged.
        getTransformer().addPassThroughRule(fileInputPort, fileOutputPort);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameters = new ArrayList<>();

        parameters.addAll(connectionHolder.getConnectionParameter());

        ParameterType path;
        parameters.add(path = new ParameterTypeString(PARAMETER_HDFS_PATH, "Hdfs path (file or folder)", HDFS_PATH_HINT));
        path.setOptional(false);

        ParameterType overwrite = new ParameterTypeBoolean(PARAMETER_OVERWRITE, "Owerwrite target file", true, false);
        parameters.add(overwrite);


        return parameters;
    }

    @Override
    public void doWork() throws OperatorException {
        logNote("Write HDFS start " + getName() + " " + hashCode());

        String error = NewObsavoLicense.getIncompatibleStudioLicenseErrorIfApplicable();
        if (error != null) {
            throw new UserError(this, 1403, error);
        }

        connectionHolder.resetHadoopContext();
        connectionHolder.initializeConnectionEntry();

        String hdfsParamString = getParameterAsString(PARAMETER_HDFS_PATH);
        if (HDFS_PATH_HINT.equals(hdfsParamString)) {
            throw new UndefinedParameterError(PARAMETER_HDFS_PATH);
        }
        Path hdfsParamPath = HdfsReadOperator.getSimplePath(hdfsParamString);

        // Resources close in reverse order, so the proxy channel is stopped before the context is
        // closed. Both close even when the upload throws.
        try (HadoopContext hadoopContext = getHadoopContext();
             ObsavoProxyChannel.ProxyHandle proxy = hadoopContext.startProxyChannel()) {

            MapReduceHDFSHandler hdfsHandler = hadoopContext.getMapReduceHDFSHandler();


            // Load the input data
            FileObject inputFileObject = fileInputPort.getData(FileObject.class);
            // A local file is required here. An HdfsInputStreamFileObject from this package throws
            // at this point, because its getFile always raises a UserError.
            File file = inputFileObject.getFile();


            boolean overwrite = getParameterAsBoolean(PARAMETER_OVERWRITE);


            // Check if target exists
            HdfsFileStatus targetStatus = null;
            boolean targetExists = false;
            try {
                // A missing path shows up as a FileNotFoundException, which is caught below so
                // that targetExists stays false. Any other IOException reaches the outer catch.
                targetStatus = hdfsHandler.getFileStatus(hdfsParamString);

                if(targetStatus.isDir()) {
                    // When the path is an existing directory, the real target is the local file's
                    // name inside it, for example "/data" plus "a.csv". A directory with that name
                    // is an error, and a file with that name counts as existing.
                    Path fullTargetPath = HdfsReadOperator.getSimplePath(hdfsParamString, file.getName());
                    try {
                        HdfsFileStatus targetFileStatus = hdfsHandler.getFileStatus(fullTargetPath.toString());
                        if(targetFileStatus.isDir()) {
                            throw new UserError(this, "hdfs_dir_exists", targetFileStatus.getHdfsPath());
                        }

                        targetExists = true;
                    } catch (FileNotFoundException e) {
                        // Nothing happened, exists still false
                    }
                } else {
                    targetExists = true;
                }
            } catch (FileNotFoundException e) {
                // Nothing happened, exists still false
            }

            String hdfsFolder;
            String hdfsFileName;
            // Folder mode applies when the path is an existing directory, or when nothing exists
            // there and the path ends with "/". For example, a missing "/data/out.csv" takes the
            // else branch and is uploaded under the name "out.csv" into its parent folder.
            if ( (targetStatus != null) && targetStatus.isDir() ||
                    !targetExists && isHdfsDir(hdfsParamString)) {
                hdfsFolder = hdfsParamPath.toString();
                hdfsFileName = file.getName();
            } else { // HDFS path has the file name too, either no such file exists, or it is forced to be overwritten
                hdfsFolder = hdfsParamPath.getParent().toString();
                hdfsFileName = hdfsParamPath.getName();
            }
            // Overwrite only matters when something already exists at the target. With it off, the
            // run stops before any upload.
            if(targetExists && !overwrite) {
                throw new UserError(this, "hdfs_already_exists", new Path(hdfsFolder, hdfsFileName));
            }
            // This is the last point where a stop request is honored before the transfer starts.
            checkForStop();
            hadoopContext.getUploadService().upload(file.getAbsolutePath(),
                    new HdfsUploadService.UploadConfiguration(hdfsFolder, hdfsFileName)
                            .withProgressLogger(getLogger()));
            // This is reached only after the upload has succeeded.
            connectionHolder.getConnectionSelector().passDataThrough();

            fileOutputPort.deliver(inputFileObject);

            logNote(String.format("'%s' uploaded to '%s/%s'", file.getAbsolutePath(), hdfsFolder, hdfsFileName));
            logNote("Write HDFS finished");

        } catch (IOException e) {
            logError(e.getMessage());
            // Any other IO failure, including one from the upload, becomes a UserError that names
            // the path parameter.
            throw new UserError(this, e, "hdfs_read_io", hdfsParamString);
        }
    }

    public static boolean isHdfsDir(String path) {
        return path.endsWith("/");
    }


    @Override
    public ObsavoConnectionEntry getCurrentConnection() {
        return connectionHolder.getCurrentConnection();
    }

    @Override
    public HadoopContext getHadoopContext() {
        return connectionHolder.getHadoopContext();
    }

    @Override
    public ObsavoConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

}
