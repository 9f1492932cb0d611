/*
 * Checks whether a running Hive job can be killed, using the import table that the Hive load test
 * leaves in the test context. checkPreconditions has to run before call, because it stores the
 * table name that call hands to the Hive handler. On Impala the check is skipped and reports
 * SUCCESS, and without the sleep UDF it reports WARNING. Otherwise a killable test object goes to
 * the Hive handler's job kill test. An OperationKilledException from that run means success, while
 * a normal return means WARNING.
 */
package eu.obsavo.connections.service.test.integration;

import com.google.common.base.Strings;
import com.solrevex.gui.tools.ProgressThread;

import eu.obsavo.connections.service.test.AbstractObsavoTest;
import eu.obsavo.connections.service.test.KillableIntegrationTest;
import eu.obsavo.connections.service.test.ObsavoTest;
import eu.obsavo.connections.service.test.ObsavoTestContext;
import eu.obsavo.connections.service.test.ObsavoTestType;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDFSleep;
import eu.obsavo.datahandler.mapreducehdfs.MapReduceHDFSHandler;
import eu.obsavo.exception.ConnectionException;
import eu.obsavo.exception.OperationKilledException;

public class TestJobKill extends AbstractObsavoTest {

    /**
     * Set only by checkPreconditions and read by call, so it stays null if call runs first.
     */
    private String tableName;

    protected TestJobKill(ObsavoTestContext context) throws ConnectionException {
        super(ObsavoTestType.JOB_KILL, context);
    }

    public static ObsavoTest create(ObsavoTestContext context) throws ConnectionException {
        return new TestJobKill(context);
    }

    @Override
    public boolean checkPreconditions() {
        // The cast assumes the property holds a String when present. A missing property gives
        // null, which fails the check below.
        tableName = (String) getContextProperty(TestHiveLoad.Property.IMPORT_TABLE);
        return !Strings.isNullOrEmpty(tableName) && getTestContext().getMapReduceHDFSHandler() != null;
    }

    @Override
    public ObsavoTestStatus call() throws Exception {
        // Impala returns SUCCESS without running anything, so this test never warns there.
        if (getTestContext().getMapReduceHDFSHandler().isImpala()) {
            log(4, getType().getName() + " is skipped in Impala");
            return ObsavoTestStatus.SUCCESS;
        }

        HiveHandler hiveHandler = getTestContext().getHiveHandler();
        MapReduceHDFSHandler mrhdfsHandler = getTestContext().getMapReduceHDFSHandler();

        // The kill test depends on GenericUDFSleep being available on the cluster. When it is
        // missing the result is WARNING rather than ERROR.
        if (!getTestContext().getUDFHandler().supportsFunctions(new UDFSet(GenericUDFSleep.class), null)) {
            log(5, getType().getName() + " is skipped because the required UDF is not available on the cluster.");
            return ObsavoTestStatus.WARNING;
        }

        // This progress thread's run does nothing. It exists only to be passed into
        // KillableIntegrationTest.
        ProgressThread pt = new ObsavoTestContext.ObsavoTestProgressThread() {

            @Override
            public void run() {
                // intentionally empty
            }
        };

        KillableIntegrationTest killTest = new KillableIntegrationTest(
                getTestContext(),
                getType(),
                pt,
                getType().getName(),
                hiveHandler,
                mrhdfsHandler,
                getTimeout());

        try {
            // The timeout is scaled by 1000 here, but KillableIntegrationTest gets it unscaled.
            // For example, 60 is passed here as 60000.
            hiveHandler.runJobKillTest(killTest, tableName, getTimeout() * 1000);
        } catch (OperationKilledException e) {
            return ObsavoTestStatus.SUCCESS;
        }

        // Reaching this line means the job finished without being killed.
        log(5, "The Hive job could not be killed! Obsavo will not be able to kill the running "
            + "Hive job when you stop a process.");
        return ObsavoTestStatus.WARNING;
    }
}
