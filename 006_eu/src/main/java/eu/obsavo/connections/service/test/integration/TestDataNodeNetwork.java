package eu.obsavo.connections.service.test.integration;

import com.solrevex.operator.OperatorException;

import eu.obsavo.TempDir;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.hdfs.TempHDFSFile;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.tools.Log4jPropertiesProvider;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Tests connections to the DataNodes from the local machine.
 */
public class TestDataNodeNetwork extends TestNetworking {

	/**
	 * Both temp files are created in call() and released in cleanUp(). They stay null if call()
	 * never got that far.
	 */
	private TempHDFSFile tempHdfsFile; // this is our test upload
	private File tempLogFile; // this is for logging our DataNode socket logs

	/**
	 * Written by the upload thread and read only after join(), so the thread's additions are
	 * visible by then.
	 */
	private final List<String> uploadWarnings = new ArrayList<>();

	/**
	 * This string serves both as the log4j filter text and as the regex prefix in
	 * parseAddressFromLogLine. The trailing space is part of the match.
	 */
	public static final String LOG_LINE_PART = "Connecting to datanode ";
	public static final String DN_TEST_APPENDER = "datanode_test_appender";

	protected TestDataNodeNetwork(ObsavoTestContext context) throws ConnectionException {
		super(ObsavoTestType.DATANODE_NETWORK, context);
	}

	public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
		return new TestDataNodeNetwork(context);
	}

	@Override
	public ObsavoTestStatus call() throws Exception {
		boolean successResult = true;

		// The Optional is always present once the thread is assigned below.
		Optional<Thread> t1 = Optional.empty();

		List<InetSocketAddress> testDataNodeAddresses = new ArrayList<>();

		MapReduceHDFSHandler mrhdfsHandler = getTestContext().getMapReduceHDFSHandler();
		tempHdfsFile = new TempHDFSFile(mrhdfsHandler, getType().isCleaningEnabled());
		tempLogFile = TempDir.INSTANCE.createTempFile("datanode_", ".log");
		final String tempLogFilePath = tempLogFile.getAbsolutePath();

		// When writing a HDFS file, the client chooses a DataNode to write to based on the client's
		// location. The chosen first DataNode will forward the content to the second one and so on
		// (data pipeline).
		//
		// So this inner thread monitors and captures the network addresses of the data pipeline,
		// while a very simple test file is uploaded to the cluster.

		t1 = Optional.of(new Thread() {

			@Override
			public void run() {
				try {
					// We set up a log4j appender just for the duration of the check
					Properties props =
							Log4jPropertiesProvider.setupAppenderForRoot(DN_TEST_APPENDER, tempLogFilePath,
									1, 0);

					// It seems we have identified the single log line we are interested in, so we filter on
					// a String that just appears in that log line.
					props.setProperty("log4j.appender." + DN_TEST_APPENDER + ".filter.1",
							"org.apache.log4j.varia.StringMatchFilter");
					props.setProperty("log4j.appender." + DN_TEST_APPENDER + ".filter.1.StringToMatch", LOG_LINE_PART);
					props.setProperty("log4j.appender." + DN_TEST_APPENDER + ".filter.1.AcceptOnMatch", "true");
					// This is to be on the safe side to reduce log lines:
					props.setProperty("log4j.appender." + DN_TEST_APPENDER + ".filter.2",
							"org.apache.log4j.varia.DenyAllFilter");

					Log4jPropertiesProvider.getInstance().addRuntimeLog4jProperties(props);

					// After setting up the logger, we just create our tiny file, but its content does not matter:
					mrhdfsHandler.pushParameterTempFile(tempHdfsFile, "tmp");
				} catch (OperatorException e) {
					// An upload failure is only recorded here. It is reported after join() and
					// turns the result into a warning.
					uploadWarnings.add(e.toString());
				}
			}
		});
		t1.get().start();

		// Wait for the log lines:
		List<String> log4jLogLines = new ArrayList<>();
		long start = System.currentTimeMillis();
		// The wait is 90% of the timeout, rounded down to whole seconds. For example, 15 gives
		// floor(13.5) = 13, so 13000 ms.
		long maxDuration = (long) (Math.floor(getTimeout() * 0.9)) * 1000; // ensure the timeout watchdog
		// will have time to cancel the check.
		while (true) {
			long diff = System.currentTimeMillis() - start;
			if (diff > maxDuration) {
				log(5, "Could not find DataNode connection attempt.");
				successResult = false;
				break;
			}
			try {
				// The log file is polled every 200 ms.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				log(5, "DataNode networking test cancelled.");
				// The interrupt flag is restored and the uploader is interrupted, so it may end
				// early; join() below still waits for it.
				Thread.currentThread().interrupt();
				t1.get().interrupt();
				successResult = false;
				break;
			}
			try {
				// The whole file is reread on each pass. Duplicates cannot build up, because blank
				// lines are removed and the loop exits at the first non-blank read.
				log4jLogLines.addAll(Files.readAllLines(Paths.get(tempLogFilePath), StandardCharsets.UTF_8));
				// remove possibly empty lines:
				log4jLogLines.removeIf(StringUtils::isBlank);
			} catch (NoSuchFileException ex) {
				// The appender may not have created the file yet. Polling continues, still bounded
				// by maxDuration.
				continue;
			}
			if (!log4jLogLines.isEmpty()) {
				log(2, String.format("DataNode networking test produced log4j lines %s",
						Arrays.toString(log4jLogLines.toArray())));
				break;
			}
		}
		// The first unparsable line stops parsing and marks the result failed, so none of the
		// parsed addresses are probed.
		for (String logLine : log4jLogLines) {
			try {
				testDataNodeAddresses.add(parseAddressFromLogLine(logLine));
			} catch (Exception e) {
				log(5, String.format("Could not parse DataNode ip:port from logLine '%s'", logLine));
				successResult = false;
				break;
			}
		}

		if (successResult) {
			if (testDataNodeAddresses.isEmpty()) {
				log(5, "Failed to obtain DataNode information for testing.");
				successResult = false;
			} else {
				// Each address gets both the DNS and the TCP check even after a failure, so every
				// problem is logged.
				for (InetSocketAddress isa : testDataNodeAddresses) {
					if (!testDNS(isa)) {
						successResult = false;
					}
					if (!testTCPConnectivity(isa)) {
						successResult = false;
					}
				}
			}
		}

		if (t1.isPresent()) {
			// Interrupts do not end the wait; the flag is restored once the upload thread finishes.
			boolean interrupted = Thread.interrupted();
			while (t1.get().isAlive()) {
				try {
					// join() has no timeout, so call() returns only after the upload thread finishes.
					t1.get().join(); // this can become a zombie thread if we do not wait for this.
				} catch (InterruptedException e) {
					interrupted = true;
					t1.get().interrupt();
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
		if (uploadWarnings.size() > 0) {
			for (String warning : uploadWarnings) {
				log(5, warning);
			}
			successResult = false;
		}
		return successResult ? ObsavoTestStatus.SUCCESS : ObsavoTestStatus.WARNING;
	}

	public static InetSocketAddress parseAddressFromLogLine(String log4jLogLine) {
		String hostGroup = "ip";
		String portGroup = "port";
		// The host part excludes whitespace and colons, so bracketed IPv6 literals do not match.
		// The port allows up to 5 digits.
		String hostPortRegex = String.format("^.*%s(?<%s>[^\\s:]+):(?<%s>\\d{1,5})(\\s+.*)?$", LOG_LINE_PART, hostGroup, portGroup);
		Pattern pattern = Pattern.compile(hostPortRegex, Pattern.CASE_INSENSITIVE);
		Matcher addressMatcher = pattern.matcher(log4jLogLine.trim());
		if (addressMatcher.matches()) {
			String hostName = addressMatcher.group(hostGroup);
			String portStr = addressMatcher.group(portGroup);
			int port = Integer.parseInt(portStr);
			// A port above 65535 makes the constructor throw IllegalArgumentException. The
			// constructor also tries to resolve the host name.
			return new InetSocketAddress(hostName, port);
		} else {
			throw new IllegalArgumentException("Couldn't parse DataNode address");
		}
	}

	private boolean testDNS(InetSocketAddress addressToTest) throws OperatorException {
		try {

			return isDNSLookupOk(addressToTest.getHostString());

		} catch (UnknownHostException ex) {
			String basicMsg =
					String.format("DNS lookup failed for one of the DataNodes (%s). "
									+ "Please check that you can access the DataNodes of your cluster.",
							addressToTest.getHostString());
			log(5, basicMsg);
			return false;
		}

	}

	private boolean testTCPConnectivity(InetSocketAddress addressToTest) throws OperatorException {
		String hostName = addressToTest.getHostString();
		int port = addressToTest.getPort();
		String basicMsg;
		try {
			// Reachability is judged only by whether an exception is thrown; the return value is
			// not used.
			isPortInUse(hostName, port);
			return true;
		} catch (SocketException e) {
			basicMsg =
					String.format("TCP port %s on the ip/hostname %s is not listening. Please make sure that you can access the DataNodes (check firewall settings, etc.)", port, hostName);
			log(5, basicMsg);
			return false;
		} catch (IOException e) {
			basicMsg =
					String.format("DataNode TCP port %s  on the ip/hostname %s cannot be reached. Please check that you can access the DataNodes of your cluster.", port, hostName);
			log(5, basicMsg);
			return false;
		}

	}

	@Override
	public boolean cleanUp() {
		Log4jPropertiesProvider.getInstance().removeRuntimeLog4jProperties(DN_TEST_APPENDER);
		if (tempLogFile != null) {
			tempLogFile.delete();
		}
		if (tempHdfsFile != null) {
			tempHdfsFile.close();
		}
		return true;
	}
}
