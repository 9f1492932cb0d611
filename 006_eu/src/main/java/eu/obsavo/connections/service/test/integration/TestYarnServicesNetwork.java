/*
 * Checks that the cluster's ResourceManager and JobHistoryServer addresses resolve in DNS and that
 * their ports accept connections, and reports WARNING or SUCCESS. ResourceManager addresses are
 * split into host and port, and each distinct host gets one DNS lookup. Port checks run per host
 * and stop at the first host whose ports all answer; failure messages are queued and logged only
 * if no host passes. The JobHistoryServer host and port are then checked on their own. All
 * findings go to the inherited log at level 5 and set one shared warning flag.
 */
package eu.obsavo.connections.service.test.integration;

import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.ConfigurationUtils;
import eu.obsavo.exception.ConnectionException;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

/**
 * Tests Yarn services network.
 */
public class TestYarnServicesNetwork extends TestNetworking {

    /**
     * Private, so instances come only from create.
     */
    private TestYarnServicesNetwork(ObsavoTestContext context) throws ConnectionException {
        super(ObsavoTestType.YARN_SERVICES_NETWORK, context);
    }

    public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
        return new TestYarnServicesNetwork(context);
    }

    @Override
    public ObsavoTestStatus call() throws Exception {

        // A null result skips the whole ResourceManager check and is reported as a warning.
        String[] rmAddresses = ConfigurationUtils.getResourceManagerAddresses(getTestContext().getHadoopContext().getHadoopConfiguration());

        boolean warningResult = false;

        if (rmAddresses != null) {

            String[] rmHosts = new String[rmAddresses.length];
            Integer[] rmPorts = new Integer[rmAddresses.length];

            for (int i = 0; i < rmAddresses.length; i++) {
                // Each address is read as host:port, so "rm1:8032" gives host "rm1" and port 8032;
                // the two arrays stay index-aligned.
                rmHosts[i] = rmAddresses[i].split(":")[0];
                rmPorts[i] = Integer.valueOf(rmAddresses[i].split(":")[1]);
            }

            // Several addresses can share a host with different ports, so hosts are deduplicated
            // before the DNS and port loops; HashSet iteration order is unspecified, so which host
            // is tried first is not fixed.
            Set<String> distinctHostnames = new HashSet<>();

            for (String host : rmHosts) {
                distinctHostnames.add(host);
            }

            boolean atLeastOneOk = false;
            // Checking if the Resource Manager hostnames can be resolved
            for (String host : distinctHostnames) {
                try {
                    // The |= means one resolvable host is enough; a host whose lookup throws is
                    // logged and counts as not resolved.
                    atLeastOneOk |= isDNSLookupOk(host);
                } catch (UnknownHostException ex) {
                    log(5, "DNS lookup failed for the specified ResourceManager host (" + host + ")." +
                            " Please check that the specified ResourceManager host can be accessed." +
                            " If necessary, add a corresponding entry to your hosts file.");
                }
            }
            if (!atLeastOneOk) {
                warningResult = true;
            }

            // Checking if the Resource Manager host & ports are listening
            boolean testPassedForAnyHost = false;
            // A set, so identical failure messages are logged once.
            Set<String> warningMessageQueue = new HashSet<>();
            // We are testing the ports for one host first, and if they are OK, then we skip testing for additional hosts
            for (String activeCandidate : distinctHostnames) {
                boolean wrongActiveCandidate = false;
                // Every port configured for this candidate host is tried, even after one fails, so
                // all its failures get queued.
                for (int i = 0; i < rmHosts.length; i++) {
                    if (rmHosts[i].equals(activeCandidate)) {
                        try {
                            // The return value is ignored; only the exceptions count as failures.
                            isPortInUse(rmHosts[i], rmPorts[i]);
                        } catch (SocketException e) {
                            warningMessageQueue.add("Port " + rmPorts[i] + " on the host " + rmHosts[i]
                                    + " is not listening. Please check the specified ResourceManager host and port in your connection.");
                            wrongActiveCandidate = true;
                        } catch (IOException e) {
                            warningMessageQueue.add("ResourceManager port " + rmPorts[i] + " on the host " + rmHosts[i]
                                    + " cannot be reached. Please check your network connection. Message: " + e.getMessage());
                            wrongActiveCandidate = true;
                        }
                    }
                }
                // If every port of this host answered, the remaining hosts are not tested and the
                // queued messages are dropped.
                if (!wrongActiveCandidate) {
                    testPassedForAnyHost = true;
                    break;
                }
            }

            // An empty address array leaves no host to test, so nothing is logged here, but the
            // DNS step above has already set the warning.
            if (!testPassedForAnyHost) {
                for (String message : warningMessageQueue) {
                    log(5, message);
                    warningResult = true;
                }
            }
        } else {
            log(5,
                    "Retrieving Resource Manager addresses failed." +
                            " Please check the Advanced Hadoop Parameters in your connection entry." +
                            " Resource Manager network test skipped.");
            warningResult = true;
        }

        String jobHistoryServerHost = getTestContext().getHadoopContext().getJobHistoryServerHost();
        Integer jobHistoryServerPort = getTestContext().getHadoopContext().getJobHistoryServerPort();

        if (jobHistoryServerHost != null && jobHistoryServerPort != null) {
            try {
                // Negated, so a lookup that returns false adds a warning, and |= keeps any earlier
                // ResourceManager warning.
                warningResult |= !isDNSLookupOk(jobHistoryServerHost);
            } catch (UnknownHostException ex) {
                log(5, "DNS lookup failed for the specified JobHistoryServer host (" + jobHistoryServerHost + ")." +
                        " Please check the mapreduce.jobhistory.address property in your connection or in the cluster configuration");
                warningResult = true;
            }

            try {
                // The port is probed even when the DNS lookup above failed.
                isPortInUse(jobHistoryServerHost, jobHistoryServerPort);
            } catch (SocketException e) {
                log(5, "Port " + jobHistoryServerPort + " on the host " + jobHistoryServerHost + " is not listening."
                        + " Please check the mapreduce.jobhistory.address property in your connection or in the cluster configuration");
                warningResult = true;
            } catch (IOException e) {
                log(5, "JobHistoryServer port " + jobHistoryServerPort + " on the host " + jobHistoryServerHost
                        + " cannot be reached. Please check your network connection. Message: " + e.getMessage());
                warningResult = true;
            }

            return warningResult ? ObsavoTestStatus.WARNING : ObsavoTestStatus.SUCCESS;
        } else {
            // Returns WARNING at once, whatever the ResourceManager checks found.
            log(5, "JobHistoryServer address cannot be determined. Please check the mapreduce.jobhistory.address property in your cluster configuration.");
            return ObsavoTestStatus.WARNING;
        }

    }
}
