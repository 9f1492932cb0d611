/*
 * Connection test that writes TEST_DATA to a new temporary HDFS file, reads the file back and
 * requires the same text. TEST_DATA is read once from a classpath resource when the class is
 * initialised. Only on success does call store the file and the CSV settings in the test context,
 * where later tests such as TestSpark look them up in their preconditions. cleanUp closes the file
 * if call created it.
 */
package eu.obsavo.connections.service.test.integration;

import com.solrevex.example.Attributes;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestContextProperty;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.ConnectionException.ErrorType;
import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoDataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the Iris data as a ';'-separated file (four real values, an id and a label per line) to a temporary
 * HDFS file and reads it back. TestHiveLoad and TestHdfsImport use the file and its CSV settings.
 */
public class TestUpload extends AbstractObsavoTest {

	/**
	 * Keys under which this test's results are stored in the shared test context for later tests.
	 */
	public static enum Property implements ObsavoTestContextProperty {
		IMPORT_SOURCE_FILE, CSV_SETTINGS
	}

	/** The Iris data (150 lines): TestDistributedCache scores all of them with the model in model_skeleton. */
	static final String TEST_DATA = readTestData();

	/**
	 * Created in call and closed in cleanUp. It is null until call creates it, hence the null
	 * check in cleanUp.
	 */
	private TempHDFSFile uploadedFile;

	private TestUpload(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.UPLOAD, context);
	}

	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestUpload(context);
	}

	@Override
	public boolean checkPreconditions() {
		return getTestContext().getMapReduceHDFSHandler() != null;
	}

	@Override
	public ObsavoTestStatus call() throws ConnectionException {
		MapReduceHDFSHandler mrhdfsHandler = getTestContext().getMapReduceHDFSHandler();
		// UTF-8 bytes, matching how the read-back text is decoded; their length is reported if the
		// comparison fails.
		byte[] data = TEST_DATA.getBytes(StandardCharsets.UTF_8);
		uploadedFile = new TempHDFSFile(mrhdfsHandler, getType().isCleaningEnabled());
		try {
			try (OutputStream out = mrhdfsHandler.getOutputStream(uploadedFile.getFullPath(), true)) {
				out.write(data);
			}
			// The whole file is read into memory and compared as text, so a file of equal size but
			// different content also fails.
			ByteArrayOutputStream readBack = new ByteArrayOutputStream();
			try (InputStream in = mrhdfsHandler.getInputStream(uploadedFile.getFullPath())) {
				in.transferTo(readBack);
			}
			if (!TEST_DATA.equals(readBack.toString(StandardCharsets.UTF_8))) {
				throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.HDFS_UPLOAD,
						"The uploaded file " + uploadedFile.getFullPath() + " reads back " + readBack.size()
								+ " bytes instead of the " + data.length + " bytes written.");
			}
		} catch (ConnectionException e) {
			// Rethrown unchanged so that its message is not wrapped a second time; any other
			// exception, such as an IOException, becomes an HDFS_UPLOAD error.
			throw e;
		} catch (Exception e) {
			throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.HDFS_UPLOAD, e);
		}
		// Reached only after a successful comparison, so a failed upload leaves both properties
		// unset, and the dependent tests' preconditions see no file.
		setTestContextProperty(Property.IMPORT_SOURCE_FILE, uploadedFile);
		setTestContextProperty(Property.CSV_SETTINGS, createCsvSettings());
		return ObsavoTestStatus.SUCCESS;
	}

	private static String readTestData() {
		// A read failure becomes an UncheckedIOException inside the static initialiser, so it
		// surfaces when the class is first initialised.
		try (InputStream in = ObsavoTools.getResourceInputStream("eu/obsavo/connections/service/test/integration/iris.csv")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The settings the import job reads the uploaded file with: no header row, ';' as separator.
	 */
	static ObsavoCSVParserSettings createCsvSettings() {
		ObsavoCSVParserSettings settings = new ObsavoCSVParserSettings();
		settings.setUseFirstRow(false);
		settings.setColumnSeparator(';');
		settings.setEncoding(StandardCharsets.UTF_8.name());
		List<ObsavoAttribute> attributes = new ArrayList<>();
		// The four DOUBLE columns come first, then id and label, in the column order of each line.
		for (String name : new String[] { "a1", "a2", "a3", "a4" }) {
			attributes.add(attribute(name, ObsavoDataType.DOUBLE, "attribute"));
		}
		// The last two columns are read as strings and given the id and label roles.
		attributes.add(attribute("id0", ObsavoDataType.STRING, Attributes.ID_NAME));
		attributes.add(attribute("label0", ObsavoDataType.STRING, Attributes.LABEL_NAME));
		settings.setAttributes(attributes);
		return settings;
	}

	private static ObsavoAttribute attribute(String name, ObsavoDataType type, String role) {
		ObsavoAttribute attribute = new ObsavoAttribute();
		attribute.setName(name);
		attribute.setType(type);
		attribute.setRole(role);
		return attribute;
	}

	@Override
	public boolean cleanUp() {
		if (uploadedFile != null) {
			close(uploadedFile);
		}
		// Always reports success, whether or not there was a file to close.
		return true;
	}

}
