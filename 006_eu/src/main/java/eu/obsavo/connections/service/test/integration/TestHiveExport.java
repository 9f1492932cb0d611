/*
 * Reads the table published by TestHiveLoad back as a Hadoop example set, writes it as text into a
 * temporary HDFS directory and publishes the example set for later tests. checkPreconditions
 * fetches the table name and must pass before call runs. cleanUp takes the example set back from
 * the context to drop its Hive table, then closes the directory.
 */
package eu.obsavo.connections.service.test.integration;

import com.google.common.base.Strings;
import com.solrevex.operator.OperatorException;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestContextProperty;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.HadoopExampleSetFactory;
import eu.obsavo.datahandler.hdfs.TempHDFSDirectory;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.ConnectionException.ErrorType;
import eu.obsavo.exception.HiveTableException;

import java.util.Collections;

/**
 * Tests whether Hive tables can be accessed by SolreVex. Therefore this test uses the result of {@link TestHiveLoad}.
 * 
 */
public class TestHiveExport extends AbstractObsavoTest {

	/**
	 * Source table name from TestHiveLoad, set in checkPreconditions.
	 */
	private String tableName;

	/**
	 * Temporary directory that receives the text copy; closed in cleanUp.
	 */
	private TempHDFSDirectory newTableHesDirectory;

	/**
	 * The table created by this test visible to other tests.
	 */
	public static enum Property implements ObsavoTestContextProperty {
		HADOOP_EXAMPLESET
	}

	protected TestHiveExport(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.HIVE_EXPORT, context);
	}

	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestHiveExport(context);
	}

	@Override
	public boolean checkPreconditions() {
		tableName = (String) getContextProperty(TestHiveLoad.Property.IMPORT_TABLE);
		return !Strings.isNullOrEmpty(tableName);
	}

	@Override
	public ObsavoTestStatus call() throws Exception {
		HiveHandler hh = getTestContext().getHiveHandler();
		MapReduceHDFSHandler mrhdfsHandler = getTestContext().getMapReduceHDFSHandler();

		newTableHesDirectory = new TempHDFSDirectory(mrhdfsHandler, getType().isCleaningEnabled());
		HadoopExampleSet hadoopExampleSet;
		try {
			// Either lookup failure is reported as a HIVE_LOAD error, since both mean the loaded
			// table could not be read.
			hadoopExampleSet = HadoopExampleSetFactory.getHiveTable(hh, tableName, true, null, null);
		} catch (HiveTableException e1) {
			throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.HIVE_LOAD, e1);
		} catch (OperatorException e1) {
			throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.HIVE_LOAD, e1);
		}

		// Runs as a test operation from createTestOperation, so this step can be cancelled like
		// the other test steps.
		hadoopExampleSet.materializeAsText(createTestOperation(), newTableHesDirectory);

		setTestContextProperty(Property.HADOOP_EXAMPLESET, hadoopExampleSet);

		return ObsavoTestStatus.SUCCESS;
	}

	@Override
	public boolean cleanUp() {
		// Read from the context rather than from a field, so nothing is dropped when call failed
		// before publishing.
		HadoopExampleSet hes = (HadoopExampleSet) getContextProperty(Property.HADOOP_EXAMPLESET);
		if (hes != null) {
			getTestContext().getHiveHandler().dropLater(Collections.singletonList(hes.getHiveExampleTable().getTableName()));
		}
		close(newTableHesDirectory);

		return true;
	}
}
