/*
 * Scores the rows of the Hive table published by TestHiveLoad with the naive Bayes scoring UDF and
 * checks the output against fixed values. The UDF reads a model file that this test first pushes
 * to HDFS. checkPreconditions reads the table name from the shared test context and must succeed
 * before call runs. call keeps the temporary model file in a field so that cleanUp can close it.
 * On Impala the check is skipped and reported as success, because it depends on a UDF.
 */
package eu.obsavo.connections.service.test.integration;

import com.google.common.base.Strings;

import eu.obsavo.KillableOperation;
import eu.obsavo.ObsavoTools;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFScoreNaiveBayes;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.ConnectionException.ErrorType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks whether the user is able to run Distributed Cache jobs through a UDF that reads a model file from HDFS.
 * 
 */
public class TestDistributedCache extends AbstractObsavoTest {

	/**
	 * Table name published by TestHiveLoad; set in checkPreconditions and used as the query's
	 * source table.
	 */
	private String tableName;

	/**
	 * Created in call and closed in cleanUp; it stays null when call returns early on Impala.
	 */
	private TempHDFSFile tempModelSkeletonFile;

	private TestDistributedCache(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.DISTRIBUTED_CACHE, context);
	}

	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestDistributedCache(context);
	}

	@Override
	public boolean checkPreconditions() {
		tableName = (String) getContextProperty(TestHiveLoad.Property.IMPORT_TABLE);
		// A null or empty name means no table was published, so the test cannot run.
		return !Strings.isNullOrEmpty(tableName);
	}

	@Override
	public ObsavoTestStatus call() throws Exception {
		HiveHandler hiveHandler = getTestContext().getHiveHandler();
		MapReduceHDFSHandler mrhdfsHandler = getTestContext().getMapReduceHDFSHandler();

		if (mrhdfsHandler.isImpala()) {
			log(4, getType().getName() + " is skipped in Impala as it uses a UDF (see Impala limitations in documentation).");
			return ObsavoTestStatus.SUCCESS;
		}

		String skeleton;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(ObsavoTools.getResourceInputStream("model_skeleton")));
			// Only the first line of the bundled model_skeleton resource is used as the model
			// content.
			skeleton = in.readLine();
		} finally {
			if (in != null) {
				in.close();
			}
		}
		tempModelSkeletonFile = new TempHDFSFile(mrhdfsHandler, getType().isCleaningEnabled());
		String parameterFile = mrhdfsHandler.pushParameterTempFile(tempModelSkeletonFile, skeleton).getSubPath();
		// The UDF needs a full path, built from the file system spec, the user's directory and the
		// sub path returned by the push.
		String fileName = mrhdfsHandler.getFileSystemSpec() + mrhdfsHandler.getUserDirectory() + parameterFile;

		// The model path is quoted as a string literal and passed as the first UDF argument,
		// followed by the four columns a1 to a4.
		String naiveBayesCall = ObsavoUDFRepository.getTemplateString(GenericUDFScoreNaiveBayes.class, "'" + fileName + "'", "a1", "a2", "a3",
				"a4");
		// The table is left as '?' in the text; tableName is handed to runQueryKillable along with
		// it.
		String query = "SELECT " + naiveBayesCall + " a FROM ?";

		// Five accepted triples; each checked result row must equal one of them.
		Set<Object[]> expectedResultRows = new HashSet<>();
		expectedResultRows.add(new Object[] { 0.9999999999036184, 9.638153303173654E-11, 3.3318834712252854E-18 });
		expectedResultRows.add(new Object[] { 0.9999999999702207, 2.9779283813978764E-11, 7.73528604349615E-19 });
		expectedResultRows.add(new Object[] { 0.9999999999986289, 1.3711966626677678E-12, 1.7254747737798635E-19 });
		expectedResultRows.add(new Object[] { 0.9999999999999603, 3.9735771757173796E-14, 1.5596608481401516E-21 });
		expectedResultRows.add(new Object[] { 0.999999999999968, 3.199725958681061E-14, 1.0474797841772953E-21 });

		ResultSet rs = null;
		try {
			KillableOperation op = createTestOperation();

			rs = hiveHandler.runQueryKillable(new UDFSet(GenericUDFScoreNaiveBayes.class), null, op, query, tableName);
			Double[][] res = new Double[5][3];

			List<String> unorderedRowsList = new ArrayList<>();
			while (rs.next()) {
				unorderedRowsList.add(rs.getString(1));
			}
			// The source table must give exactly 150 rows; any other count fails before any value
			// is checked.
			if (unorderedRowsList.size() != 150) {
				throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.DISTRIBUTED_CACHE,
						"Expected ResultSet size: 150, actual: " + unorderedRowsList.size());
			}
			// Rows arrive in no fixed order, so the raw strings are sorted to make the same five
			// rows the checked ones on every run.
			Collections.sort(unorderedRowsList);

			for (int i = 0; i < 5; i++) {
				if (unorderedRowsList.get(i) == null) {
					throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.DISTRIBUTED_CACHE,
							"Query returned null for row " + i);
				}
				String row = unorderedRowsList.get(i);
				// The first and last characters of the string are dropped before the rest is split
				// into its escaped parts.
				String[] splittedRow = ObsavoTools.splitEscapedStringArray(row.substring(1, row.length() - 1));
				if (splittedRow.length != 3) {
					throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.DISTRIBUTED_CACHE,
							"Row " + i + " contains " + splittedRow.length + " columns! Expected: 3");
				}
				for (int j = 0; j < splittedRow.length; j++) {
					try {
						res[i][j] = Double.parseDouble(splittedRow[j]);
					} catch (NumberFormatException ex) {
						throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.DISTRIBUTED_CACHE,
								"Could not convert query result to double! String value: " + splittedRow[j]);
					}
				}
			}

			for (Double[] r : res) {
				boolean contains = false;
				for (Object[] expectedRow : expectedResultRows) {
					// Double.equals compares exactly, with no tolerance, so a value that differs
					// in its last bit from the expected one fails.
					if (expectedRow[0].equals(r[0]) && expectedRow[1].equals(r[1]) && expectedRow[2].equals(r[2])) {
						contains = true;
						break;
					}
				}
				if (!contains) {
					throw new ConnectionException(getTestContext().getHadoopContext(), ErrorType.DISTRIBUTED_CACHE,
							"Query result contains invalid row: " + StringUtils.join(r, ','));
				}
			}
		} catch (SQLException e) {
			// On an SQL error the result set and its connection are force-closed before
			// rethrowing; the finally block's closeRes still runs afterwards.
			JdbcConnectionTools.forceCloseResAndConnection(rs);
			throw ObsavoTools.formattedOperatorException(e);
		} finally {
			JdbcConnectionTools.closeRes(rs);
		}

		// test was successful
		return ObsavoTestStatus.SUCCESS;
	}

	@Override
	public boolean cleanUp() {
		// Only the model file is released here; the source table belongs to the load test.
		close(tempModelSkeletonFile);

		return true;
	}
}
