package eu.obsavo.connections.service.test;

/**
 * Pairs a ObsavoTest with its status; both fields are package-visible and can be replaced after
 * construction.
 */
public class ObsavoTestResult {

    ObsavoTest test;
    ObsavoTest.ObsavoTestStatus status;

    public ObsavoTestResult(ObsavoTest test,
                            ObsavoTest.ObsavoTestStatus status) {
        this.test = test;
        this.status = status;
    }

    public ObsavoTest getTest() {
        return test;
    }

    public void setTest(ObsavoTest test) {
        this.test = test;
    }

    public ObsavoTest.ObsavoTestStatus getStatus() {
        return status;
    }

    public void setStatus(ObsavoTest.ObsavoTestStatus status) {
        this.status = status;
    }

}
