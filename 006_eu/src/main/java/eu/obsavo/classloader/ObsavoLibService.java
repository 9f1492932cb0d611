/*
 * Application-wide singleton that forwards both lookups to one delegate ObsavoLibServiceInterface.
 * The delegate can be set once; a second set throws, and a lookup before any set fails with a
 * NullPointerException.
 */
package eu.obsavo.classloader;

public enum ObsavoLibService implements ObsavoLibServiceInterface {
    INSTANCE;

    private ObsavoLibServiceInterface delegateLibService = null;

    public synchronized void setDelegateLibService(ObsavoLibServiceInterface delegateLibService) {
        if (this.delegateLibService == null) {
            this.delegateLibService = delegateLibService;
        } else {
            throw new RuntimeException("Cannot reset this ObsavoLibService");
        }
    }

    @Override
    public ObsavoLibFile getUnsignedLib(String fileName) {
        return delegateLibService.getUnsignedLib(fileName);
    }

    @Override
    public ObsavoLibFile getLib(String fileName) {
        return delegateLibService.getLib(fileName);
    }

}
