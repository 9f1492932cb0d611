/*
 * Resolves the host names of the cluster services a connection uses, and reduces the per-service
 * results to the most severe one. NameNode, Resource Manager and ZooKeeper checks pass if any
 * candidate host resolves. Single-host services map a failure to a fixed severity: WARNING for
 * JobHistory, and ERROR for HiveServer, KDC and the proxy app server. When Hive high availability
 * is on, the ZooKeeper quorum is checked instead of HiveServer. KDC and proxy checks run only when
 * Kerberos or the proxy check server is enabled. Lookups go through a DNSResolver, which the
 * two-argument create lets a caller replace.
 */
package eu.obsavo.connections.service.test.connection;

import eu.obsavo.connections.ConfigurationMapBuilder;
import eu.obsavo.connections.ObsavoConnectionEntry;
import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.ConfigurationUtils;
import eu.obsavo.exception.ConnectionException;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Test for DNS resolution of the services Obsavo reaches directly.
 */
public class TestDNS extends AbstractObsavoTest {

	/**
	 * Only an UnknownHostException counts as a failed lookup; any other exception from the
	 * resolver escapes call.
	 */
	private final DNSResolver dnsResolver;

	private TestDNS(ObsavoTestContext testContext, DNSResolver dnsResolver) throws ConnectionException {
		super(ObsavoTestType.DNS_RESOLUTION, testContext);
		this.dnsResolver = dnsResolver;
	}

	public static ObsavoTest create(ObsavoTestContext testContext) throws ConnectionException {
		return create(testContext, new TestDNS.DefaultDNSResolver());
	}

	public static ObsavoTest create(ObsavoTestContext testContext, TestDNS.DNSResolver dnsResolver) throws ConnectionException {
		return new TestDNS(testContext, dnsResolver);
	}

	@Override
	public ObsavoTestStatus call() throws Exception {
		ObsavoConnectionEntry connection = getTestContext().getConnection();
		ConfigurationMapBuilder.ConfigurationMap configuration = connection.getConfiguration();

		List<ObsavoTestStatus> statuses = new ArrayList<>();

		// Ports are stripped from the discovered addresses, and the Set drops duplicates, so a
		// host listed twice is resolved once.
		Set<String> nameNodeAddresses = new HashSet<>(List.of(removePort(ConfigurationUtils.getNameNodeAddresses(configuration))));
		nameNodeAddresses.add(connection.getNameNodeAddress()); // add un-resolved value as that can be ip or hostname
		statuses.add(resolveAtLeastOne(nameNodeAddresses.toArray(String[]::new), "NameNode DNS resolution failed"));

		Set<String> addresses = new HashSet<>(Collections.singleton(connection.getJobTrackerAddress()));
		// This can be null, in which case only the job tracker address, used as given, is checked.
		String[] resourceManagerAddresses = ConfigurationUtils.getResourceManagerAddresses(configuration); // get discovered one
		if (resourceManagerAddresses != null) {
			addresses.addAll(List.of(removePort(resourceManagerAddresses)));
		}

		statuses.add(resolveAtLeastOne(addresses.toArray(String[]::new), "Resource Manager DNS resolution failed"));

		statuses.add(resolveDNS(connection.getJobHistoryServerAddress(), ObsavoTestStatus.WARNING, "JobHistory Server DNS resolution failed"));
		if (connection.isHiveHighAvailability()) {
			// For example, "a:2181,b:2181" becomes hosts a and b after removePort; spaces around
			// the commas are not trimmed.
			String[] zkAddresses = connection.getZookeeperQuorum().split(",");
			statuses.add(resolveAtLeastOne(removePort(zkAddresses), "ZooKeeper DNS resolution failed"));
		} else {
			statuses.add(resolveDNS(connection.getHiveAddress(), ObsavoTestStatus.ERROR, "HiveServer DNS resolution failed"));
		}


		if (connection.isKerberosSecurityEnabled()) {
			statuses.add(resolveDNS(connection.getKdc(), ObsavoTestStatus.ERROR, "KDC DNS resolution failed"));
		}

		if (connection.shouldUseObsavoProxyCheckServer()) {
			// Only the host part of the proxy app server URI is looked up.
			statuses.add(resolveDNS(URI.create(connection.getProxyAppServer()).getHost(), ObsavoTestStatus.ERROR, "Proxy App Server DNS resolution failed"));
		}

		// The list is never empty, because four statuses are always added above, so get() cannot
		// throw here.
		return statuses.stream()
				.reduce(this::getMoreSevere)
				.get();
	}

	@FunctionalInterface
	public interface DNSResolver {
		/**
		 * Returns normally when the host resolves and throws UnknownHostException when it does
		 * not.
		 */
		void resolveDNS(String host) throws UnknownHostException;
	}

	public static class DefaultDNSResolver implements DNSResolver {
		@Override
		public void resolveDNS(String host) throws UnknownHostException {
			InetAddress.getByName(host);
		}
	}

	/**
	 * @param hostnames    hostnames to resolve
	 * @param errorMessage the error message to show in case of failure
	 * @return ERROR if none of the hostnames resolves, SUCCESS if all resolve, WARNING otherwise
	 */
	protected ObsavoTestStatus resolveAtLeastOne(String[] hostnames, String errorMessage) {
		// Each failure maps to WARNING, so the set holds only SUCCESS and WARNING. For example,
		// {SUCCESS, WARNING} gives WARNING, while {WARNING} gives ERROR. An empty hostnames array
		// gives an empty set; allMatch is then true, so the result is ERROR.
		Set<ObsavoTestStatus> statuses = Arrays.stream(hostnames)
				.map(hostname -> resolveDNS(hostname, ObsavoTestStatus.WARNING, errorMessage))
				.collect(Collectors.toSet());
		if (statuses.stream().allMatch(ObsavoTestStatus.WARNING::equals)) {
			return ObsavoTestStatus.ERROR;
		}
		if (statuses.stream().allMatch(ObsavoTestStatus.SUCCESS::equals)) {
			return ObsavoTestStatus.SUCCESS;
		}
		return ObsavoTestStatus.WARNING;
	}

	private String[] removePort(String[] hostPorts) {
		// Keeps the text before the first colon, so "host:8020" becomes "host"; a value without a
		// colon is kept whole.
		return Arrays.stream(hostPorts)
				.map(hostPort -> hostPort.split(":")[0])
				.toArray(String[]::new);
	}

	/**
	 * Every failure is logged as a warning with its stack trace, whatever severity is returned.
	 */
	private ObsavoTestStatus resolveDNS(String hostname, ObsavoTestStatus severity, String errorMessage) {
		try {
			this.dnsResolver.resolveDNS(hostname);
			return ObsavoTestStatus.SUCCESS;
		} catch (UnknownHostException e) {
			logWarningWithStackTrace(errorMessage, e);
			return severity;
		}
	}

	/**
	 * Serves as the reduce operator, ranking ERROR above WARNING above SUCCESS. Any other status
	 * value is rejected with IllegalArgumentException.
	 */
	private ObsavoTestStatus getMoreSevere(ObsavoTestStatus a, ObsavoTestStatus b) {
		List<ObsavoTestStatus> expectedStatuses = List.of(ObsavoTestStatus.ERROR, ObsavoTestStatus.WARNING, ObsavoTestStatus.SUCCESS);
		if (!expectedStatuses.contains(a) || !expectedStatuses.contains(b)) {
			throw new IllegalArgumentException("Allowed arguments are ERROR, WARNING and SUCCESS"
					+ " but received " + a + " and " + b);
		}
		if (a == ObsavoTestStatus.ERROR || b == ObsavoTestStatus.ERROR) {
			return ObsavoTestStatus.ERROR;
		}
		if (a == ObsavoTestStatus.WARNING || b == ObsavoTestStatus.WARNING) {
			return ObsavoTestStatus.WARNING;
		}
		return ObsavoTestStatus.SUCCESS;
	}

	private void logWarningWithStackTrace(String message, Exception e) {
		log(5, message);
		logStackTrace(e);
	}

}
