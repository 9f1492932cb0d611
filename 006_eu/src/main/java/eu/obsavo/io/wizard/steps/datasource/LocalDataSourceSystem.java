/*
 * Imports a CSV file from the local disk into a Hive or Impala table, and supplies the wizard
 * panel that selects the file. The panel, the file listeners, initGui and setFile all set the
 * wizard step's ready flag by checking that the path names an existing regular file.
 * loadSampleData reads the first lines of the file for previews. doWork parses the file into a
 * temporary HDFS file and loads it into a text-format table. When the target storage format is not
 * plain text, or the table is partitioned, it converts that staging table into the target table.
 * Either an operator (op) or a process may drive the import, and doWork checks each for null.
 */
package eu.obsavo.io.wizard.steps.datasource;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.tools.LogService;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoTools;
import eu.obsavo.SimpleKillableOperation;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.OperationKilledException;
import eu.obsavo.gui.HiveLogService;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParser;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoDataType;
import eu.obsavo.io.ObsavoImportProcess;
import eu.obsavo.io.wizard.HiveOutputParameters;
import eu.obsavo.io.wizard.steps.SelectDataSourceSystemStep;
import eu.obsavo.nio.ObsavoImportCSV;
import eu.obsavo.tools.DataTransferMeasure;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Single field state: the file path lives only in the text field, which getFileName, getFile,
 * loadSampleData and doWork all read.
 */
public class LocalDataSourceSystem extends AbstractDataSourceSystem {

	private final JTextField fileTextField = new JTextField(30);

	public LocalDataSourceSystem() {
	}

	public LocalDataSourceSystem(int sampleSize, String fileName) {
		super(sampleSize);
		fileTextField.setText(fileName);
	}

	@Override
	public String getName() {
		return "Local File System";
	}

	public String getFileName() {
		return fileTextField.getText();
	}

	@Override
	public byte[] loadSampleData(Charset encoding) {
		// Returns up to getSampleSize() lines, re-encoded with the same charset and each ended
		// with the platform line separator. For example, a sample size of 5 on a 3-line file gives
		// all 3 lines. A sample size of 0 or an empty file gives an empty array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileTextField.getText()), encoding))) {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(baos, encoding));
			for (int i = 0; i < getSampleSize(); i++) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				bw.write(line + System.getProperty("line.separator"));
			}
			br.close();
			// Closing the writer flushes its buffer into baos; without it the returned array could
			// be missing text.
			bw.close();
			return baos.toByteArray();
		} catch (IOException e) {
			// Any read failure, including a missing file, yields null rather than an exception.
			return null;
		}
	}

	@Override
	public JComponent getComponents(SelectDataSourceSystemStep parent) {
		JPanel panel = getContentPanel();

		GridBagConstraints c = new GridBagConstraints();
		// The file row sits at column 0 with zero weight and is anchored top-left. The empty label
		// at column 1 takes all spare space, so the row stays in the corner.
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0,0,0,0);
		JButton selectFileButton = new JButton("Choose Local File");
		JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filePanel.add(new JLabel("File: "));
		filePanel.add(fileTextField);
		filePanel.add(selectFileButton);
		panel.add(filePanel, c);
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.SOUTHEAST;
		c.gridx = 1;
		c.gridy = 0;
		panel.add(new JLabel(), c);

		selectFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				parent.parent.showLocalFileSelect();
			}
		});

		// The field cannot be typed into; the path arrives through setFile or the construction
		// argument.
		fileTextField.setEditable(false);

		fileTextField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Readiness check shared with keyReleased and initGui: ready only when the path
				// names an existing regular file, not a directory.
				File f = new File(fileTextField.getText());
				if (f.exists() && f.isFile()) {
					parent.setReady(true);
					parent.fireStateChanged();
				} else {
					parent.setReady(false);
					parent.fireStateChanged();
				}
			}
		});

		fileTextField.addKeyListener(new KeyListener() {

			@Override
			public void keyTyped(KeyEvent e) {

			}

			@Override
			public void keyReleased(KeyEvent e) {
				File f = new File(fileTextField.getText());
				if (f.exists() && f.isFile()) {
					parent.setReady(true);
					parent.fireStateChanged();
				} else {
					parent.setReady(false);
					parent.fireStateChanged();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {

			}
		});

		return panel;
	}

	@Override
	public void doWork(ObsavoImportCSV op, HadoopContext hadoopContext, ObsavoCSVParserSettings parserSettings, HiveOutputParameters hiveParams, ObsavoImportProcess process) throws OperatorException {
		HiveHandler hiveHandler = hadoopContext.getHiveHandler();
		MapReduceHDFSHandler mrhdfsHandler = hadoopContext.getMapReduceHDFSHandler();
		// process is optional; every state or progress update is guarded for null.
		if (process != null) {
			process.setState(ObsavoImportProcess.ProcessState.INITIALIZATION);
		}
		Map<Attribute,String> attributesWithRole = new LinkedHashMap<>();
		// A wizard that was never run leaves no attributes; this is reported before any table work
		// starts.
		if (parserSettings.getAttributes().size() == 0) {
			throw new OperatorException("Importer is not configured! Please open the configuration wizard.");
		}
		for (ObsavoAttribute attribute : parserSettings.getAttributes()) {
			// Maps the import data types to the value type codes given to AttributeMetaData. SKIP
			// columns are left out of the table entirely.
			int solreVexType = 1;
			if (attribute.getType() == ObsavoDataType.BIGINT) solreVexType = 3;
			else if (attribute.getType() == ObsavoDataType.DOUBLE) solreVexType = 4;
			else if (attribute.getType() == ObsavoDataType.BINOMINAL) solreVexType = 6;
			else if (attribute.getType() == ObsavoDataType.SKIP) continue;
			// The canonical name is written back into the parser settings attribute, so later uses
			// see the same name as the table column.
			attribute.setName(HiveStaticUtils.getCanonicalAttributeName(attribute.getName()));
			AttributeMetaData amd = new AttributeMetaData(attribute.getName(), solreVexType);
			// A role is set only when it differs from the plain "attribute" role; otherwise the
			// metadata's own role is stored in the map.
			if (!attribute.getRole().equals("attribute")) {
				amd.setRole(attribute.getRole());
			}
			attributesWithRole.put(AttributeFactory.createAttribute(amd.getName(), amd.getValueType()), amd.getRole());
		}

		boolean startJob = true;
		// Counts as partitioned only when the flag is set and at least one partitioning attribute
		// name is given.
		boolean partitioned = hiveParams.isPartitioned() && hiveParams.getPartitioningAttributeNames() != null && !hiveParams.getPartitioningAttributeNames().isEmpty();
		// startJob becomes false when the target format resolves to TEXTFILE. That happens through
		// custom storage without a storage handler and row format 0, or else through the
		// connection's configured format, either as TEXTFILE itself or as DEFAULT when the server
		// default is TEXTFILE. The Impala and Hive branches are identical apart from their enums.
		// Partitioned imports always keep startJob true.
		if (!partitioned) {
			if (mrhdfsHandler.isImpala()) {
				String defaultFormat = hiveHandler.getFormattedDefaultFileFormat(mrhdfsHandler);
				if (hiveParams.isCustomStorage() && !hiveParams.isCustomStorageHandler() && hiveParams.getRowFormat() == 0) {
					if (hiveParams.getFileFormat() == FileFormatImpala.DEFAULT && defaultFormat.equals(FileFormatImpala.TEXTFILE.name())) {
						startJob = false;
					} else if (hiveParams.getFileFormat() == FileFormatImpala.TEXTFILE) {
						startJob = false;
					}
				} else if (mrhdfsHandler.getConnectionEntry().getFileFormatImpala() == FileFormatImpala.TEXTFILE) {
					startJob = false;
				} else if (mrhdfsHandler.getConnectionEntry().getFileFormatImpala() == FileFormatImpala.DEFAULT && defaultFormat.equals(FileFormatImpala.TEXTFILE.name())) {
					startJob = false;
				}
			} else {
				String defaultFormat = hiveHandler.getFormattedDefaultFileFormat(mrhdfsHandler);
				if (hiveParams.isCustomStorage() && !hiveParams.isCustomStorageHandler() && hiveParams.getRowFormat() == 0) {
					if (hiveParams.getFileFormat() == FileFormatHive.DEFAULT && defaultFormat.equals(FileFormatHive.TEXTFILE.name())) {
						startJob = false;
					} else if (hiveParams.getFileFormat() == FileFormatHive.TEXTFILE) {
						startJob = false;
					}
				} else if (mrhdfsHandler.getConnectionEntry().getFileFormatHive() == FileFormatHive.TEXTFILE) {
					startJob = false;
				} else if (mrhdfsHandler.getConnectionEntry().getFileFormatHive() == FileFormatHive.DEFAULT && defaultFormat.equals(FileFormatHive.TEXTFILE.name())) {
					startJob = false;
				}
			}
		}

		// Permanent with conversion loads into a temporary staging name. Permanent without
		// conversion loads straight into the final table, dropping it first if asked.
		// Non-permanent uses the operator's temp table name.
		String newTableName = "";
		if (hiveParams.isPermanentTable()) {
			if (startJob) {
				newTableName = ObsavoTools.getTempTableName(mrhdfsHandler);
			} else {
				newTableName = hiveParams.getTableName();
				if (hiveParams.isDropFirst()) {
					hiveHandler.dropIfExists(newTableName, hiveParams.isPurge());
				}
			}
		} else {
			newTableName = op.getTempTableName();
		}
		// Always a text table, matching the CSV lines written to HDFS. When startJob is false this
		// table is the final result.
		HadoopExampleSetFactory.createHiveTable(hiveHandler, newTableName, attributesWithRole, false, "STORED AS TEXTFILE");
		TempHDFSFile tempFile = new TempHDFSFile(mrhdfsHandler, true);

		// File.length gives 0 for a missing file, so progress then has a maximum of 0.
		long fileLength = new File(fileTextField.getText()).length();
		if (process != null) {
			process.setMaxProgress(fileLength);
		}

		Exception exception = null;
		final DataTransferMeasure.Measure measure = DataTransferMeasure.INSTANCE.initMeasure(this, fileLength);
		// Logs transfer progress every 30000 ms through the operator's log, or through the Hive
		// log when there is no operator.
		measure.setNotifier(30000L, new DataTransferMeasure.ProgressNotifier() {
			@Override
			public void doNotify() {
				if (op == null) {
					HiveLogService.getHiveLog().log("CSV import: " + measure);
				} else {
					LogService.getRoot().info(op.getName() + ": " + measure);
				}
			}

		});
		try (FileInputStream fis = new FileInputStream(fileTextField.getText())) {
			// Parsed rows stream into the temporary HDFS file. Lines that fail to parse are
			// returned as a map rather than stopping the import.
			Map<String,String> badLines = ObsavoCSVParser.parse(parserSettings,
					fis,
					mrhdfsHandler.getOutputStream(tempFile.getFullPath(), true),
					process,
					com.solrevex.Process.getEncoding(parserSettings.getEncoding()).name(),
					false);

			if (!badLines.isEmpty()) {
				LogService.getRoot().log(Level.WARNING, "Skipping the following line(s) as they cannot be parsed:");

				for (Map.Entry<String,String> e : badLines.entrySet()) {
					LogService.getRoot().log(Level.WARNING, e.getKey() + " (" + e.getValue() + ")");
				}
			}
		} catch (IOException e) {
			// The IOException is held rather than rethrown so that the finally block logs the
			// final measure and stops it before cleanup.
			exception = e;
		} finally {
			if (op == null) {
				HiveLogService.getHiveLog().log("CSV import: " + measure);
			} else {
				LogService.getRoot().info(op.getName() + ": " + measure);
			}
			measure.stop();
		}

		// On failure the created table is dropped, the process is marked finished and the temp
		// file is closed before the exception is thrown.
		if (exception != null) {
			hiveHandler.dropIfExists(newTableName, true);
			if (process != null) {
				process.setState(ObsavoImportProcess.ProcessState.FINISHED);
			}
			tempFile.close();
			throw ObsavoTools.formattedOperatorException("CSV import failed", exception);
		}

		// A process that is no longer running means the user stopped it. Same cleanup, but the
		// import returns without an error.
		if (process != null && !process.isRunning()) {
			hiveHandler.dropIfExists(newTableName, true);
			process.setState(ObsavoImportProcess.ProcessState.FINISHED);
			tempFile.close();
			return;
		}

		try {
			// A permission failure only logs a warning; loading continues.
			tempFile.setPermission();
		} catch (IOException e) {
			if (op != null) {
				op.logWarning("Problem with Obsavo temp file (" + e.getMessage() + ")");
			} else {
				LogService.getRoot().log(Level.WARNING, "Problem with Obsavo temp file (" + e.getMessage() + ")");
			}
		}

		// Loads from the temp file's parent directory into the text table.
		tempFile.getParent().loadDataIntoHive(hiveHandler, newTableName, true, false);
		tempFile.close();

		if (startJob) {
			KillableOperation killableOperation;
			// The operator itself can be killed. A process-only import gets a wrapper that
			// finishes with the process and throws once it stops running.
			if (op != null) {
				killableOperation = op;
			} else {
				final ObsavoImportProcess finalProcess = process;
				killableOperation = new SimpleKillableOperation("Obsavo Import Job", hiveHandler, mrhdfsHandler) {
					@Override
					public boolean isFinished() {
						return finalProcess.isFinished();
					}
					@Override
					public void checkForOperationStop() throws OperationKilledException {
						if (!finalProcess.isRunning()) throw new OperationKilledException();
					}
				};
			}
			if (process != null) {
				process.setState(ObsavoImportProcess.ProcessState.CONVERTING);
			}

			if(hiveParams.isPermanentTable()) {
				if(hiveParams.isDropFirst()) {
					hiveHandler.dropIfExists(hiveParams.getTableName());
				}
			} else {
				// For a non-permanent import the conversion target becomes the operator's temp
				// table, which assumes op is set here.
				String targetTableName = op.getTempTableName();
				hiveParams.setTableName(targetTableName);
			}

			try {
				// Converts the staging table newTableName into the table named in hiveParams,
				// using the chosen storage format.
				hiveHandler.storeHesAs(killableOperation, null, attributesWithRole, null, newTableName, null, hiveParams);
			} catch (OperationKilledException e) {
				hiveHandler.dropIfExists(hiveParams.getTableName());
				hiveHandler.dropIfExists(newTableName, true);
				if (process != null) {
					process.setState(ObsavoImportProcess.ProcessState.FINISHED);
				}
				// Without an operator, a stop ends quietly after dropping both tables. With one,
				// it is reported as an OperatorException.
				if (op == null) {
					return;
				}
				throw ObsavoTools.formattedOperatorException("CSV import was stopped", e);
			}
			hiveHandler.dropIfExists(newTableName, true);
			// The staging table is gone, so the example set below is built from the converted
			// table.
			newTableName = hiveParams.getTableName();
		}

		if (op != null) {
			op.createExampleSet(op.exampleSetOutput, newTableName, null, true, null, null, null, null, null);
		}
		if (process != null) {
			process.setState(ObsavoImportProcess.ProcessState.FINISHED);
		}
	}

	@Override
	public void initGui(SelectDataSourceSystemStep parent) {
		File f = new File(fileTextField.getText());
		if (f.exists() && f.isFile()) {
			parent.setReady(true);
			parent.fireStateChanged();
		} else {
			parent.setReady(false);
			parent.fireStateChanged();
		}
	}

	@Override
	public void setFile(String file) {
		this.fileTextField.setText(file);
		this.fileTextField.postActionEvent();
	}

	@Override
	public String getFile() {
		return this.fileTextField.getText();
	}

	@Override
	public AbstractDataSourceSystem copy() {
		return new LocalDataSourceSystem(getSampleSize(), fileTextField.getText());
	}
}
