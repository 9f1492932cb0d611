package eu.obsavo.io.wizard.steps.datasource;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoTools;
import eu.obsavo.SimpleKillableOperation;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoDataType;
import eu.obsavo.io.ObsavoImportProcess;
import eu.obsavo.io.wizard.HiveOutputParameters;
import eu.obsavo.io.wizard.steps.SelectDataSourceSystemStep;
import eu.obsavo.nio.ObsavoImportCSV;
import eu.obsavo.tools.LogCollectionTools;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HDFSDataSourceSystem extends AbstractDataSourceSystem{

    private final JTextField fileTextField = new JTextField(30);
    private final JCheckBox createExternal = new JCheckBox("Create External Table (Do Not Copy the Data)");
    private final JLabel fileLabel = new JLabel("File: ");
    @Override
    public boolean supportsFirstLineAsAttributesNames() {
        if(isExternal()){
            return false;
        }
        if(mrhdfsHandler.exists(fileTextField.getText())){
            if(mrhdfsHandler.isFile(fileTextField.getText())){
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    public HDFSDataSourceSystem(){
        super();
    }

    public HDFSDataSourceSystem(int sampleSize, String fileName){
        super(sampleSize);
        this.fileTextField.setText(fileName);
    }

    public HDFSDataSourceSystem(int sampleSize, String fileName, boolean external){
        super(sampleSize);
        this.fileTextField.setText(fileName);
        this.createExternal.setSelected(external);
    }

    @Override
    public String getName() {
        return "Hadoop Distributed File System";
    }

    public String getFileName(){
        return fileTextField.getText();
    }

    @Override
    public byte[] loadSampleData(Charset CSVCharset) {
        String inputFile = "";
        // check if the entered path is a file
        if (!mrhdfsHandler.isFile(fileTextField.getText())) {
            //check if it's a directory and if it contains at least one file
            try {
                String[] rootFileList = mrhdfsHandler.getRootFileListAsStringArray(fileTextField.getText() + "/");
                if (rootFileList.length <= 0) {
                    LogService.getRoot().warning("Target directory contains no files!");
                    return null;
                }
                inputFile = rootFileList[0];
            } catch (IOException e) {
                return null;
            }
        } else {
            inputFile = fileTextField.getText();
        }
        //copy lines from source to buffer
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(mrhdfsHandler.getInputStream(inputFile), CSVCharset));
             BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(baos, CSVCharset))) {
            for (int i = 0; i < getSampleSize(); i++) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                bw.write(line + Tools.getLineSeparator());
            }
            bw.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    MapReduceHDFSHandler mrhdfsHandler = null;

    @Override
    public JComponent getComponents(SelectDataSourceSystemStep parent) {
        this.mrhdfsHandler = parent.parent.mrhdfsHandler;
        JPanel panel = getContentPanel();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.weighty = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 0, 0);

        JButton selectFileButton = new JButton("Choose HDFS File");
        selectFileButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                parent.parent.showHDFSFileSelect();
            }
        });
        fileTextField.setEditable(true);

        JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filePanel.add(fileLabel, c);
        filePanel.add(fileTextField);
        filePanel.add(selectFileButton);

        panel.add(createExternal,c);
        c.gridx=0;
        c.gridy=1;
        panel.add(filePanel,c);

        c.weightx = 1;
        c.weighty = 1;
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.gridx = 1;
        c.gridy = 2;

        panel.add(new JLabel(), c);

        fileTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // test the correctness of the path
                boolean ready = mrhdfsHandler.exists(fileTextField.getText());
                parent.setReady(ready);
                parent.fireStateChanged();
            }
        });

        fileTextField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                boolean ready = mrhdfsHandler.exists(fileTextField.getText());
                parent.setReady(ready);
                parent.fireStateChanged();
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        });

        createExternal.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if(createExternal.isSelected()){
                    selectFileButton.setText("Choose HDFS Directory");
                    fileLabel.setText("Directory: ");
                } else {
                    selectFileButton.setText("Choose HDFS File/Directory");
                    fileLabel.setText("File/Directory: ");
                }
            }
        });

        if(createExternal.isSelected()){
            selectFileButton.setText("Choose HDFS Directory");
            fileLabel.setText("Directory: ");
        } else {
            selectFileButton.setText("Choose HDFS File/Directory");
            fileLabel.setText("File/Directory: ");
        }

        return panel;
    }

    @Override
    public void doWork(ObsavoImportCSV op, HadoopContext hadoopContext, ObsavoCSVParserSettings parserSettings,
                       HiveOutputParameters hiveParams, ObsavoImportProcess process) throws OperatorException {
        // gets the hive and the hdfs handlers
        HiveHandler hiveHandler = hadoopContext.getHiveHandler();
        MapReduceHDFSHandler mrhdfsHandler = hadoopContext.getMapReduceHDFSHandler();

        if (process != null) {
            process.setState(ObsavoImportProcess.ProcessState.INITIALIZATION);
        }

        //create an operation if necessary
        KillableOperation killableOperation;
        if (op == null && process != null) {
            ObsavoImportProcess finalProcess = process;
            killableOperation = new SimpleKillableOperation("Obsavo Import Job", hiveHandler, mrhdfsHandler) {
                @Override
                public boolean isFinished() {
                    return finalProcess.isFinished();
                }

                @Override
                public void checkForOperationStop() throws OperationKilledException {
                    if (!finalProcess.isRunning()) {
                        throw new OperationKilledException();
                    }
                }
            };
        } else {
            killableOperation = op;
        }

        // check the Jar on hdfs
        if(!isExternal()) {
            mrhdfsHandler.checkObsavoJarOnHDFS(killableOperation);
        }

        // attached roles to the attributes
        // user can change individual attribute roles
        Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();

        // Build attributes meta data from the import configuration wizard.

        // no attributes set through the import configuration wizard
        if (parserSettings.getAttributes().size() == 0) {
            throw new OperatorException("Importer is not configured! Please open the configuration wizard.");
        }

        // copy properties (except attribute type) from the attributes defined during configuration wizard
        for (ObsavoAttribute attribute : parserSettings.getAttributes()) {
            int solreVexType;
            //set solreVex attributes
            if (attribute.getType() == ObsavoDataType.BIGINT) {
                solreVexType = Ontology.INTEGER;
            } else if (attribute.getType() == ObsavoDataType.DOUBLE) {
                solreVexType = Ontology.REAL;
            } else if (attribute.getType() == ObsavoDataType.BINOMINAL) {
                solreVexType = Ontology.BINOMINAL;
            } else if (attribute.getType() == ObsavoDataType.SKIP) {
                continue;
            } else {
                solreVexType = Ontology.NOMINAL;
            }
            attribute.setName(HiveStaticUtils.getCanonicalAttributeName(attribute.getName()));
            AttributeMetaData amd = new AttributeMetaData(attribute.getName(), solreVexType);
            if (!attribute.getRole().equals(Attributes.ATTRIBUTE_NAME)) {
                amd.setRole(attribute.getRole());
            }
            attributesWithRole.put(AttributeFactory.createAttribute(amd.getName(), amd.getValueType()), amd.getRole());
        }

        //find out the place where will the csv will be imported
        //Case I: Store in Existing Hive Table. Case II: Create New Hive Table. Case III: Skipping storage in Hive.
        //note: for impala write directly in the existing or new hive table
        boolean startJob = true;
        // if partitioning is enabled
        boolean partitioned = hiveParams.isPartitioned() && hiveParams.getPartitioningAttributeNames() != null && !hiveParams.getPartitioningAttributeNames().isEmpty();
        if (!partitioned) {
            // unpartitioned case
            if(mrhdfsHandler.isImpala()) {
                // impala

                String defaultFormat = hiveHandler.getFormattedDefaultFileFormat(mrhdfsHandler);
                if (hiveParams.isCustomStorage() && !hiveParams.isCustomStorageHandler() && hiveParams.getRowFormat() == 0) { // normal case
                    if (hiveParams.getFileFormat() == FileFormatImpala.DEFAULT && defaultFormat.equals(FileFormatImpala.TEXTFILE.name())) {
                        // 1. if the hive table will be created and the file format is TEXTFILE, then we don't need to use MRs
                        startJob = false;
                    } else if (hiveParams.getFileFormat() == FileFormatImpala.TEXTFILE) {
                        // 2. if the hive table exists or will be created and its file format is TEXTFILE then we don't need MR either
                        startJob = false;
                    }
                } else if (mrhdfsHandler.getConnectionEntry().getFileFormatImpala() == FileFormatImpala.TEXTFILE) { // single instance and the configured file format is TEXTFILE
                    startJob = false;
                } else if (mrhdfsHandler.getConnectionEntry().getFileFormatImpala() == FileFormatImpala.DEFAULT && defaultFormat.equals(FileFormatImpala.TEXTFILE.name())) {
                    // 3. if the configured file format is default and the default format is TEXTFILE
                    startJob = false;
                }
            } else {
                // hive

                String defaultFormat = hiveHandler.getFormattedDefaultFileFormat(mrhdfsHandler);
                if (hiveParams.isCustomStorage() && !hiveParams.isCustomStorageHandler() &&
                        hiveParams.getRowFormat() == 0) { // normal case
                    if (hiveParams.getFileFormat() == FileFormatHive.DEFAULT && defaultFormat.equals(FileFormatHive.TEXTFILE.name())) {
                        // 1. if the hive table will be created and the file format is TEXTFILE, then we don't need to use MRs
                        startJob = false;
                    } else if (hiveParams.getFileFormat() == FileFormatHive.TEXTFILE) {
                        // 2. if the hive table exists or will be created and its file format is TEXTFILE then we don't need MR either
                        startJob = false;
                    }
                } else if (mrhdfsHandler.getConnectionEntry().getFileFormatHive() == FileFormatHive.TEXTFILE) { // single instance and the configured file format is TEXTFILE
                    startJob = false;
                } else if (mrhdfsHandler.getConnectionEntry().getFileFormatHive() == FileFormatHive.DEFAULT && defaultFormat.equals(FileFormatHive.TEXTFILE.name())) {
                    // 3. if the configured file format is default and the default format is TEXTFILE
                    startJob = false;
                }
            }
        }

        String fileOrDir = fileTextField.getText();
		if(isExternal()){
			if(!mrhdfsHandler.exists(fileOrDir)){
				throw new UserError(null, 1014, fileOrDir);
			} else if (mrhdfsHandler.isFile(fileOrDir)){
				throw new UserError(null, 1015, fileOrDir);
			}
		}

        // find out temporary table name
        String newTableName = "";


        if (hiveParams.isPermanentTable()) {
            if (startJob) {
                // 1. if an import job started, first get a temporary name
                newTableName = ObsavoTools.getTempTableName(mrhdfsHandler);
            } else {
                // 2, 3. if no job starts

                // set new table name to hive table name
                newTableName = hiveParams.getTableName();

                // drop it if needed
                if (hiveParams.isDropFirst()) {
                    hiveHandler.dropIfExists(newTableName, hiveParams.isPurge());
                }
            }
        } else {
            // for temporary table get a temporary table name
            newTableName = op.getTempTableName();
        }

		// found out the row format
		String otherOptions;
        // external file
        if(isExternal()) {
            // need to set up row format
            String columnSeparator = (parserSettings.isUseRegexp() ? parserSettings.getRegexp() : "\\" + (int) parserSettings.getColumnSeparator());
            String lineSeparator = "\\n";
            otherOptions = "";
            String fieldFormat = columnSeparator.equals("\u0001") ? "" : "FIELDS TERMINATED BY '" + escapeStringLiteral(columnSeparator) + "' ";
            String lineFormat = lineSeparator.equals("\\n") ? "" : "LINES TERMINATED BY '" +
                    lineSeparator + "' ";
            if (!fieldFormat.isEmpty() || !lineFormat.isEmpty()) {
                otherOptions += "ROW FORMAT DELIMITED " + fieldFormat + lineFormat +
                        "STORED AS TEXTFILE";
            }

            otherOptions += " LOCATION '" + escapeStringLiteral(fileOrDir) + "' ";

        } else {
            otherOptions = "STORED AS TEXTFILE";
        }
        //create hive table
        HadoopExampleSetFactory.createHiveTable(hiveHandler, newTableName, attributesWithRole, isExternal(), otherOptions);


        if (!isExternal()){
            boolean sourceIsAFile = mrhdfsHandler.isFile(fileOrDir);
            if (!sourceIsAFile) {
                if (!mrhdfsHandler.exists(fileOrDir)) {
                    throw new UserError(null, 1014, fileOrDir);
                }
            }

            // create temporary output directory
            TempHDFSDirectory tempOutputDir;
            if (op == null) {//call from wizard
                tempOutputDir = new TempHDFSDirectory(mrhdfsHandler, true);
            } else {
                tempOutputDir = op.getTempHdfsDirectory();
            }


            List<String> list = parserSettings.toSerializedFormat();
            list.add(String.valueOf(isExternal()));

            if (sourceIsAFile) {
                if (process != null) {
                    try {
                        process.setMaxProgress(mrhdfsHandler.getFileSize(fileOrDir));
                    } catch (IOException e) {
                        // Rethrow exception
                        hiveHandler.dropIfExists(newTableName, true);
                        tempOutputDir.close();
                        throw ObsavoTools.formattedOperatorException("CSV import failed", e);
                    }
                }

                try {
                    String inputFile = fileOrDir;
                    String inputDir = inputFile.substring(0, inputFile.lastIndexOf("/"));
                    String inputFileName = inputFile.substring(inputFile.lastIndexOf("/") + 1);
                    Object job = mrhdfsHandler.importInvoke(
                            "startImportJob", null, inputDir, inputFileName, tempOutputDir.getFullPath(),
                            ObsavoTools.SimpleStringSerializer.serialize(list.toArray(new String[]{}))
                    );
                    while (true) {
                        Boolean isComplete = (Boolean) mrhdfsHandler.importInvoke("jobIsComplete", null, job);
                        if (isComplete) {
                            break;
                        }
                        if (process != null) {
                            Long progress = (Long) mrhdfsHandler.importInvoke("getByteCounterFromJob", null, job);
                            if (progress != null) {
                                process.setProgress(progress);
                            }
                            if (!process.isRunning()) {
                                //kill job
                                mrhdfsHandler.importInvoke("cancelJob", null, job);
                                break;
                            }
                        }
                        Thread.sleep(500);
                    }
                    // collect job logs if necessary
                    LogCollectionTools.logImportMRJob(job, hadoopContext, op);
                } catch (OperatorException e) {
                    // Before rethrow exception, make sure temporary table and dir is removed
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    throw e;
                } catch (Throwable e) {
                    // Before rethrow exception, make sure temporary table and dir is removed
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    throw ObsavoTools.formattedOperatorException("CSV import failed.", e);
                }

                if (process != null) {
                    if (!process.isRunning()) {
                        hiveHandler.dropIfExists(newTableName, true);
                        tempOutputDir.close();
                        process.setState(ObsavoImportProcess.ProcessState.FINISHED);
                        return;
                    }
                }

                //copy data into hive
                try {
                    tempOutputDir.loadDataIntoHive(hiveHandler, newTableName, false, true);
                } catch (OperatorException e) {
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    throw e;
                }
                tempOutputDir.close();

            } else {
                if (process != null) {
                    try {
                        // Get directory total size
                        long sumSize = 0;
                        String[] files = mrhdfsHandler.getRootFileListAsStringArray(fileTextField.getText() + '/');
                        for (String f : files) {
                            sumSize += mrhdfsHandler.getFileSize(f);
                        }
                        process.setMaxProgress(sumSize);
                    } catch (IOException e) {
                        // Rethrow exception
                        hiveHandler.dropIfExists(newTableName, true);
                        tempOutputDir.close();
                        throw ObsavoTools.formattedOperatorException("CSV import failed", e);
                    }
                }

                try {
                    Object job = mrhdfsHandler.importInvoke(
                            "startImportJob", null, fileTextField.getText() + "/", tempOutputDir.getFullPath(),
                            ObsavoTools.SimpleStringSerializer.serialize(list.toArray(new String[]{}))
                    );
                    while (true) {
                        Boolean isComplete = (Boolean) mrhdfsHandler.importInvoke("jobIsComplete", null, job);
                        if (isComplete) {
                            break;
                        }
                        if (process != null) {
                            Long progress = (Long) mrhdfsHandler.importInvoke("getByteCounterFromJob", null, job);
                            if (progress != null) {
                                process.setProgress(progress);
                            }
                            if (!process.isRunning()) {
                                //kill job
                                mrhdfsHandler.importInvoke("cancelJob", null, job);
                                break;
                            }
                        }
                        Thread.sleep(500);
                    }
                    // collect job logs if necessary
                    LogCollectionTools.logImportMRJob(job, hadoopContext, op);
                } catch (OperatorException e) {
                    // Before rethrow exception, make sure temporary table and dir is removed
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    throw e;
                } catch (Throwable e) {
                    // Before rethrow exception, make sure temporary table and dir is removed
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    throw ObsavoTools.formattedOperatorException("CSV import failed.", e);
                }

                if (process != null) {
                    if (!process.isRunning()) {
                        hiveHandler.dropIfExists(newTableName, true);
                        tempOutputDir.close();
                        process.setState(ObsavoImportProcess.ProcessState.FINISHED);
                        return;
                    }
                }


                //copy data into hive
                try {
                    tempOutputDir.setPermission();
                    tempOutputDir.loadDataIntoHive(hiveHandler, newTableName, false, true);
                } catch (IOException e) {
                    // Rethrow exception
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    throw ObsavoTools.formattedOperatorException("CSV import failed", e);
                } catch (OperatorException e) {
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    throw e;
                }
            }

            if (startJob) {

                if (process != null) {
                    process.setState(ObsavoImportProcess.ProcessState.CONVERTING);
                }

                //import data from temporary table to final hive table
                if (hiveParams.isPermanentTable()) {
                    //drop existing table if set
                    if (hiveParams.isDropFirst()) {
                        hiveHandler.dropIfExists(hiveParams.getTableName());
                    }
                } else{
                    String targetTableName = op.getTempTableName();
                    hiveParams.setTableName(targetTableName);
                }

                //import data into hive and drop the csv table
                try {

                    hiveHandler.storeHesAs(killableOperation, null, attributesWithRole, null, newTableName, null, hiveParams);
                } catch (OperationKilledException e) {
                    // make sure to clean up
                    hiveHandler.dropIfExists(hiveParams.getTableName());
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    if (process != null) {
                        process.setState(ObsavoImportProcess.ProcessState.FINISHED);
                    }
                    if (op == null) {
                        return;
                    }
                    throw ObsavoTools.formattedOperatorException("CSV import failed.", e);
                } catch (OperatorException e) {
                    hiveHandler.dropIfExists(newTableName, true);
                    tempOutputDir.close();
                    throw e;
                }
                hiveHandler.dropIfExists(newTableName, true);
                // set new Table name to hive table name
                newTableName = hiveParams.getTableName();
            }
            tempOutputDir.close();
        }

        //create exampleSet
        if (op != null) {
            op.createExampleSet(op.exampleSetOutput, newTableName, null, true, null, null, null, null, null);
        }

        if (process != null) {
            process.setState(ObsavoImportProcess.ProcessState.FINISHED);
        }
    }



    private static String escapeStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\\') {
                if (i + 1 < value.length()) {
                    sb.append(ch).append(value.charAt(++i));
                } else {
                    sb.append("\\\\");
                }
            } else if (ch == '\'') {
                sb.append("\\'");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public void initGui(SelectDataSourceSystemStep parent) {
        boolean ready = parent.parent.mrhdfsHandler.exists(fileTextField.getText());
        parent.setReady(ready);
        parent.fireStateChanged();
    }

    @Override
    public void setFile(String fileString) {
        this.fileTextField.setText(fileString);
        fileTextField.postActionEvent();
    }

    @Override
    public String getFile() {
        return this.fileTextField.getText();
    }

    @Override
    public AbstractDataSourceSystem copy() {
        return new HDFSDataSourceSystem(this.getSampleSize(), this.fileTextField.getText(), this.isExternal());
    }

    @Override
    public void setExternal(boolean external){
        createExternal.setSelected(external);
    }

    @Override
    public boolean isExternal(){
        return createExternal.isSelected();
    }
}
