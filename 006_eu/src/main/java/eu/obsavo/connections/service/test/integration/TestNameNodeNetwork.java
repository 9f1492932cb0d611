/*
 * Checks network access to the NameNode addresses in the connection configuration. It first does a
 * DNS lookup for each distinct host, then connects to every host and port pair. DNS problems
 * always lead to WARNING. Port failures lead to WARNING only when no distinct host had all of its
 * ports reachable, so one reachable NameNode is enough. The lookup and connect helpers are
 * inherited and may run locally or through the proxy.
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

public class TestNameNodeNetwork extends TestNetworking {

    private TestNameNodeNetwork(ObsavoTestContext context) throws ConnectionException {
        super(ObsavoTestType.NAMENODE_NETWORK, context);
    }

    public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
        return new TestNameNodeNetwork(context);
    }

    @Override
    public ObsavoTest.ObsavoTestStatus call() throws Exception {
        boolean warningResult = false;

        Set<String> distinctHostnames = new HashSet<>();
        String[] nnHosts = null;
        Integer[] nnPorts = null;
        // Each address must be "host:port" with a numeric port, otherwise the split or valueOf
        // below fails. For example, "nn1:8020" becomes host "nn1" at index i and port 8020 at the
        // same index in the parallel array.
        String[] nnAddresses = ConfigurationUtils.getNameNodeAddresses(getTestContext().getConnection().getConfiguration());
        nnHosts = new String[nnAddresses.length];
        nnPorts = new Integer[nnAddresses.length];
        for (int i = 0; i < nnAddresses.length; i++) {
            nnHosts[i] = nnAddresses[i].split(":")[0];
            nnPorts[i] = Integer.valueOf(nnAddresses[i].split(":")[1]);
        }

        // Deduplicating means a host listed with several ports is looked up only once.
        for (String host : nnHosts) {
            distinctHostnames.add(host);
        }
        for (String host : distinctHostnames) {
            try {
                // The OR-assignment keeps a warning once it is set, so a later good host cannot
                // clear it.
                warningResult |= !isDNSLookupOk(host);
            } catch (UnknownHostException ex) {
                log(5, "DNS lookup failed for the specified NameNode host (" + host + "). "
                        + "Please check that the specified NameNode host can be accessed. "
                        + "If necessary, add a corresponding entry to your hosts file.");
                warningResult = true;
            }
        }

        // Each distinct host is treated as a candidate for the active NameNode. A candidate passes
        // only if every configured port for that host answers.
        boolean testPassedForAnyHost = false;
        // A set, so identical messages are logged only once and in no fixed order.
        Set<String> warningMessageQueue = new HashSet<>();
        for (String activeCandidate : distinctHostnames) {
            boolean wrongActiveCandidate = false;
            for (int i = 0; i < nnHosts.length; i++) {
                if (nnHosts[i].equals(activeCandidate)) {
                    try {
                        // This method returns nothing. A normal return means the port answered,
                        // and failure arrives only as an exception.
                        isPortInUse(nnHosts[i], nnPorts[i]);
                    } catch (SocketException e) {
                        warningMessageQueue.add("Port " + nnPorts[i] + " on the host " + nnHosts[i] + " is not listening. "
                                + "Please check the specified NameNode host and port in your connection.");
                        wrongActiveCandidate = true;
                    } catch (IOException e) {
                        warningMessageQueue.add("NameNode port " + nnPorts[i] + " on the host " + nnHosts[i] + " cannot be reached. "
                                + "Please check your network connection. Message: " + e.getMessage());
                        wrongActiveCandidate = true;
                    }
                }
            }
            if (!wrongActiveCandidate) {
                testPassedForAnyHost = true;
            }
        }

        // Port messages are logged only when no host passed. If any host is good, the other hosts'
        // failures are dropped.
        if (!testPassedForAnyHost) {
            for (String message : warningMessageQueue) {
                log(5, message);
                warningResult = true;
            }
        }

        return warningResult ? ObsavoTestStatus.WARNING : ObsavoTestStatus.SUCCESS;
    }
}
