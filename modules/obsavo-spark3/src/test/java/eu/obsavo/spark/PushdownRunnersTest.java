package eu.obsavo.spark;

import static eu.obsavo.spark.SparkJobs.lines;
import static eu.obsavo.spark.SparkJobs.row;
import static eu.obsavo.spark.SparkJobs.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.Process;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.tools.Ontology;

import eu.obsavo.transfer.BlobTransferObject;
import eu.obsavo.transfer.ProcessOutputTO;
import eu.obsavo.transfer.PushdownOutputAttributeMetaData;
import eu.obsavo.spark.hdfs.loop.LoopHdfsRunner;
import eu.obsavo.transfer.BlobParameterTransferObject;
import eu.obsavo.transfer.BlobTO;
import eu.obsavo.transfer.parameter.ProcessPushdownParameter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pushdown runners on the local master with the host stand-in as the host library: a process
 * as the client exports it, the input as the client's Hive text table, the parameters as
 * PushdownOperator sets them; the output table and the process output object read back as the
 * client reads them.
 */
class PushdownRunnersTest {

	@TempDir
	Path dir;

	@BeforeAll
	static void localMaster() throws Exception {
		SparkJobs.useLocalMaster();
		// the process runner sets up its extensions under ./tmp, which a YARN container's working directory has
		Files.createDirectories(Path.of(System.getProperty("user.dir"), "tmp"));
	}

	/** A process whose example set input goes straight to its first output, as the client exports it. */
	private static String passThroughProcess(boolean connected) {
		Process process = new Process();
		ExecutionUnit unit = process.getRootOperator().getSubprocess(0);
		unit.getInnerSources().createPort("input 1");
		unit.getInnerSinks().createPort("result 1");
		if (connected) {
			unit.getInnerSources().getPortByIndex(0).connectTo(unit.getInnerSinks().getPortByIndex(0));
		}
		return new SerializableOperator(process.getRootOperator()).getXML();
	}

	/** Input columns id (integer), group (nominal), score (real), in that order. */
	private BlobParameterTransferObject<ProcessPushdownParameter> params(String processXml, boolean exaOutputConnected) throws Exception {
		String input = table(dir.resolve("in"), row(1, "a", 0.5), row(2, "b", null), row(3, "a", 2.0));
		BlobParameterTransferObject<ProcessPushdownParameter> pto = new BlobParameterTransferObject<>();
		pto.setParameter(ProcessPushdownParameter.OBSAVO_VERSION, "9.0.0");
		pto.setParameter(ProcessPushdownParameter.PROCESS_XML, new BlobTO<>(processXml));
		pto.setParameter(ProcessPushdownParameter.IOOBJECTS, new BlobTO<>(new ArrayList<>()));
		pto.setParameter(ProcessPushdownParameter.OUTPUT_DIRS, new String[] { dir.resolve("out").toString() });
		pto.setParameter(ProcessPushdownParameter.TEMP_DIR, dir.resolve("tmp").toString());
		pto.setParameter(ProcessPushdownParameter.POTO_DIR, dir.resolve("poto").toString());
		pto.setParameter(ProcessPushdownParameter.EXA_OUTPUT_CONNECTED, exaOutputConnected);
		pto.setParameter(ProcessPushdownParameter.MONITOR_EXECUTOR_GC, false);
		pto.setParameter(ProcessPushdownParameter.GCMONITOR_LOOKBACK_SECONDS, 60);
		pto.setParameter(ProcessPushdownParameter.GCMONITOR_GCTRESHOLD, 0.5);
		pto.setParameter(ProcessPushdownParameter.FILE_FORMAT, "TEXTFILE");
		pto.setParameter(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_KEYS, new String[0]);
		pto.setParameter(ProcessPushdownParameter.ADDITIONAL_PROCESS_CONFIGURATION_VALUES, new String[0]);
		pto.setParameter(ProcessPushdownParameter.MACRO_NAMES, new String[] { "customer" });
		pto.setParameter(ProcessPushdownParameter.MACRO_VALUES, new String[] { "acme" });
		pto.setParameter(ProcessPushdownParameter.EXTENSIONS_USED, new String[0]);
		pto.setParameter(ProcessPushdownParameter.LOG_LIMIT, 100);
		pto.setParameter(ProcessPushdownParameter.BOOTSTRAP, false);
		pto.setParameter(ProcessPushdownParameter.BOOTSTRAP_MODE, "relative");
		pto.setParameter(ProcessPushdownParameter.BOOTSTRAP_SIZE, 1);
		pto.setParameter(ProcessPushdownParameter.BOOTSTRAP_PROBABILITY, 1.0);
		pto.setParameter(ProcessPushdownParameter.SEED, 1L);
		pto.setParameter(ProcessPushdownParameter.NUMBER_OF_BOOTSTRAPS, 1);
		pto.setParameter(ProcessPushdownParameter.UNCONNECTED_EXA_SOURCE, false);
		pto.setParameter(ProcessPushdownParameter.INPUT_DIR, input);
		pto.setParameter(ProcessPushdownParameter.ATTRIBUTE_NAMES, new String[] { "id", "group", "score" });
		pto.setParameter(ProcessPushdownParameter.ATTRIBUTE_ROLES, new String[] { "id", null, null });
		pto.setParameter(ProcessPushdownParameter.ONTOLOGY_TYPES, new Integer[] { Ontology.INTEGER, Ontology.POLYNOMINAL, Ontology.REAL });
		pto.setParameter(ProcessPushdownParameter.POSITIVE_VALUES, new String[3]);
		pto.setParameter(ProcessPushdownParameter.NEGATIVE_VALUES, new String[3]);
		pto.setParameter(ProcessPushdownParameter.DISTRIBUTE_NOMINAL_MAPPINGS, true);
		pto.setParameter(ProcessPushdownParameter.ADD_PARTITION_INDEX, false);
		pto.setParameter(ProcessPushdownParameter.SET_PARTITION_MACRO, false);
		pto.setParameter(ProcessPushdownParameter.MERGE_OUTPUT, true);
		pto.setParameter(ProcessPushdownParameter.RESOLVE_SCHEMA_CONFLICTS, false);
		pto.setParameter(ProcessPushdownParameter.MAX_COLLECTION_SIZE, 100);
		return pto;
	}

	private String argFile(BlobParameterTransferObject<ProcessPushdownParameter> pto) throws Exception {
		return SparkJobs.argFile(dir, "pushdown", pto);
	}

	/** The process output object as PushdownOperator reads it: all lines joined. */
	private ProcessOutputTO poto() {
		return BlobTransferObject.fromJson(String.join("", lines(dir.resolve("poto"))), ProcessOutputTO.class);
	}

	/** The output table's rows as maps by attribute name; the names, in field order, from the attribute meta data. */
	private static List<Map<String, String>> outputRows(Path out, List<PushdownOutputAttributeMetaData> amd) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines(out)) {
			String[] fields = line.split("\u0001");
			Map<String, String> row = new TreeMap<>();
			for (int i = 0; i < amd.size(); i++) {
				row.put(amd.get(i).getAttributeName(), fields[i]);
			}
			rows.add(row);
		}
		rows.sort((x, y) -> x.get("id").compareTo(y.get("id")));
		return rows;
	}

	@Test
	void singleNodeRunsTheProcessOverTheTextTable() throws Throwable {
		SingleNodePushdownRunner.main(new String[] { argFile(params(passThroughProcess(true), true)) });

		ProcessOutputTO poto = poto();
		List<PushdownOutputAttributeMetaData> amd = poto.getAMDForPartition("");
		assertEquals(List.of(Map.of("id", "1", "group", "a", "score", "0.5"), Map.of("id", "2", "group", "b", "score", "\\N"),
				Map.of("id", "3", "group", "a", "score", "2.0")), outputRows(dir.resolve("out"), amd));
		Map<String, PushdownOutputAttributeMetaData> byName = amd.stream().collect(Collectors.toMap(PushdownOutputAttributeMetaData::getAttributeName, m -> m));
		assertEquals("id", byName.get("id").getRole());
		assertEquals(Ontology.REAL, byName.get("score").getType());
		assertEquals(Ontology.POLYNOMINAL, byName.get("group").getType());
		assertEquals("acme", poto.getMacros().get("customer"));
		assertTrue(poto.getLogRecords().containsKey("0"));
	}

	/** An integer id beyond the 32-bit range, such as a timestamp in milliseconds, comes back as it is. */
	@Test
	void anIntegerBeyondThe32BitRangeKeepsItsValue() throws Throwable {
		BlobParameterTransferObject<ProcessPushdownParameter> pto = params(passThroughProcess(true), true);
		pto.setParameter(ProcessPushdownParameter.INPUT_DIR, table(dir.resolve("big"), row(1700000000000L, "a", 0.5)));
		SingleNodePushdownRunner.main(new String[] { argFile(pto) });

		assertEquals(List.of(Map.of("id", "1700000000000", "group", "a", "score", "0.5")),
				outputRows(dir.resolve("out"), poto().getAMDForPartition("")));
	}

	@Test
	void theClientsBinominalValuesKeepTheirOrderThroughTheProcess() throws Throwable {
		BlobParameterTransferObject<ProcessPushdownParameter> pto = params(passThroughProcess(true), true);
		// group as binominal with "b" negative and "a" positive, whatever order the data has
		pto.setParameter(ProcessPushdownParameter.ONTOLOGY_TYPES, new Integer[] { Ontology.INTEGER, Ontology.BINOMINAL, Ontology.REAL });
		pto.setParameter(ProcessPushdownParameter.NEGATIVE_VALUES, new String[] { null, "b", null });
		pto.setParameter(ProcessPushdownParameter.POSITIVE_VALUES, new String[] { null, "a", null });

		SingleNodePushdownRunner.main(new String[] { argFile(pto) });

		List<PushdownOutputAttributeMetaData> amd = poto().getAMDForPartition("");
		PushdownOutputAttributeMetaData group = amd.stream().filter(m -> m.getAttributeName().equals("group")).findFirst().orElseThrow();
		assertEquals(List.of("b", "a"), group.getNominalMapping());
		assertEquals(List.of("a", "b", "a"), outputRows(dir.resolve("out"), amd).stream().map(r -> r.get("group")).collect(Collectors.toList()));
	}

	@Test
	void multiNodeRunsTheProcessOncePerValueOfThePartitioningAttribute() throws Throwable {
		BlobParameterTransferObject<ProcessPushdownParameter> pto = params(passThroughProcess(true), true);
		pto.setParameter(ProcessPushdownParameter.PARTITIONING_MODE, "attribute");
		pto.setParameter(ProcessPushdownParameter.PARTITIONING_ATTRIBUTE, "group");
		pto.setParameter(ProcessPushdownParameter.ADD_PARTITION_INDEX, true);

		MultiNodePushdownRunner.main(new String[] { argFile(pto) });

		ProcessOutputTO poto = poto();
		assertEquals(1, poto.getPartitionToAMD().size(), poto.getPartitionToAMD().keySet().toString());
		List<Map<String, String>> rows = outputRows(dir.resolve("out"), poto.getPartitionToAMD().values().iterator().next());
		assertEquals(3, rows.size());
		for (Map<String, String> row : rows) {
			// every row was processed in the partition of its group, and carries it as the partition index
			assertEquals(row.get("group"), row.get("partition_id"), row.toString());
		}
		// each partition sends its own log records, under its partition value
		assertTrue(poto.getLogRecords().keySet().containsAll(Set.of("a", "b")), poto.getLogRecords().keySet().toString());
	}

	@Test
	void loopRunsTheProcessOncePerMatchingFile() throws Throwable {
		Path files = Files.createDirectories(dir.resolve("files"));
		Files.writeString(files.resolve("a.csv"), "x,1\n");
		Files.writeString(files.resolve("b.csv"), "y,2\n");
		Files.writeString(files.resolve("notes.txt"), "not looped over\n");
		BlobParameterTransferObject<ProcessPushdownParameter> pto = params(passThroughProcess(true), true);
		// as LoopHdfsOperator sets them for a parametrized file collection
		pto.setParameter(ProcessPushdownParameter.HANDLE_ERROR, "FAST_FAIL");
		pto.setParameter(ProcessPushdownParameter.LOG_RETRIVAL_TYPE, "ALL");
		pto.setParameter(ProcessPushdownParameter.LOOP_HDFSPATH, files.toString());
		pto.setParameter(ProcessPushdownParameter.LOOP_FILTER, "*.csv");
		pto.setParameter(ProcessPushdownParameter.LOOP_RECURSIVE, false);
		pto.setParameter(ProcessPushdownParameter.NUMBER_OF_PARTITIONS, 2);

		// the partition results travel with Kryo, with the registrator SparkHandler sets for pushdown jobs
		System.setProperty("spark.serializer", "org.apache.spark.serializer.KryoSerializer");
		System.setProperty("spark.kryo.registrator", "eu.obsavo.spark.kryo.ObsavoKryoRegistrator");
		try {
			LoopHdfsRunner.main(new String[] { argFile(pto) });
		} finally {
			System.clearProperty("spark.serializer");
			System.clearProperty("spark.kryo.registrator");
		}

		ProcessOutputTO poto = poto();
		assertEquals(2, poto.getJobStats().getInputSize());
		assertEquals(0, poto.getJobStats().getErrorCount());
		// one collection per output port, holding each file's result, marked with the file it came from
		assertEquals(1, poto.getIOObjects().size());
		Map<String, String> contentByFile = new TreeMap<>();
		for (IOObject result : ((IOObjectCollection<?>) poto.getIOObjects().get(0)).getObjects()) {
			String partition = result.getAnnotations().getAnnotation("partition");
			try (InputStream in = ((FileObject) result).openStream()) {
				contentByFile.put(partition.substring(partition.lastIndexOf('/') + 1), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		assertEquals(Map.of("a.csv", "x,1\n", "b.csv", "y,2\n"), contentByFile);
	}

	@Test
	void aFailingProcessSendsItsExceptionBackAndFailsTheJob() throws Exception {
		// the client says the example set output is connected, but the process delivers nothing
		String args = argFile(params(passThroughProcess(false), true));

		assertThrows(Throwable.class, () -> SingleNodePushdownRunner.main(new String[] { args }));

		ProcessOutputTO poto = poto();
		assertNotNull(poto.getProcessExceptionTO());
		assertTrue(String.valueOf(poto.getProcessExceptionTO().getProcessException().getMessage()).contains("produced no result"),
				String.valueOf(poto.getProcessExceptionTO().getProcessException()));
	}
}
