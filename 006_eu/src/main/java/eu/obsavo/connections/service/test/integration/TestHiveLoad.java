/*
 * Copies the CSV file uploaded by TestUpload to a new temporary HDFS file, creates a six-column
 * Hive text table delimited by ';' and loads the copy into it. The table name is published under
 * Property.IMPORT_TABLE, where the distributed cache, export and query tests read it.
 * checkPreconditions must run first to pick up the source file. cleanUp schedules the table drop
 * and closes the copy.
 */
package eu.obsavo.connections.service.test.integration;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestContextProperty;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks whether the user is able to move data into Hive. Therefore this test uses the result of {@link TestUpload}.
 * 
 */
public class TestHiveLoad extends AbstractObsavoTest {

	/**
	 * Temporary table name that is shared with later tests through the context.
	 */
	private String importTable;

	/**
	 * Owned by the upload test and never closed here.
	 */
	private TempHDFSFile tempImportSourceFile;

	/**
	 * The copy that is loaded into the table; closed in cleanUp.
	 */
	private TempHDFSFile targetTempFile;

	public static enum Property implements ObsavoTestContextProperty {
		IMPORT_TABLE
	}
	
	private TestHiveLoad(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.HIVE_LOAD, context);
	}

	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestHiveLoad(context);
	}

	@Override
	public boolean checkPreconditions() {
		tempImportSourceFile = (TempHDFSFile) getContextProperty(TestUpload.Property.IMPORT_SOURCE_FILE);
		// The handler is needed to make the copy.
		return tempImportSourceFile != null && getTestContext().getMapReduceHDFSHandler() != null;
	}

	@Override
	public ObsavoTestStatus call() throws OperatorException, IOException {
		MapReduceHDFSHandler mrhdfsHandler = getTestContext().getMapReduceHDFSHandler();
		HiveHandler hiveHandler = getTestContext().getHiveHandler();

		// Copy the file from the 'TestUpload' and use that copy for all the later tasks.
		targetTempFile = new TempHDFSFile(mrhdfsHandler, getType().isCleaningEnabled());
		mrhdfsHandler.copyFile(tempImportSourceFile.getFullPath(), targetTempFile.getFullPath());

		importTable = ObsavoTools.getTempTableName(mrhdfsHandler);
		// Delimited text is read by position, so the order matters: four real columns, then the
		// nominal id and label columns with their roles.
		Map<Attribute, String> attributesWithRole = new LinkedHashMap<>();
		attributesWithRole.put(AttributeFactory.createAttribute("a1", Ontology.REAL), null);
		attributesWithRole.put(AttributeFactory.createAttribute("a2", Ontology.REAL), null);
		attributesWithRole.put(AttributeFactory.createAttribute("a3", Ontology.REAL), null);
		attributesWithRole.put(AttributeFactory.createAttribute("a4", Ontology.REAL), null);
		attributesWithRole.put(AttributeFactory.createAttribute("id0", Ontology.NOMINAL), Attributes.ID_NAME);
		attributesWithRole.put(AttributeFactory.createAttribute("label0", Ontology.NOMINAL), Attributes.LABEL_NAME);
		// Fields are split on ';', so this separator has to match the one used in the uploaded
		// file.
		HadoopExampleSetFactory.createHiveTable(hiveHandler, importTable, attributesWithRole, false,
				"ROW FORMAT DELIMITED FIELDS TERMINATED BY ';' STORED AS TEXTFILE");
		// The load receives the copy's parent directory, not the file path.
		targetTempFile.getParent().loadDataIntoHive(hiveHandler, importTable, true, true);
		setTestContextProperty(Property.IMPORT_TABLE, importTable);

		return ObsavoTestStatus.SUCCESS;
	}

	@Override
	public boolean cleanUp() {
		// drop hive table
		getTestContext().getHiveHandler().dropLater(Collections.singletonList(importTable));
		close(targetTempFile);

		return true;
	}

}
