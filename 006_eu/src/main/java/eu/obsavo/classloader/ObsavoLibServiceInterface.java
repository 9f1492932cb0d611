package eu.obsavo.classloader;

/**
 * Resolves a library file name to a local ObsavoLibFile. The unsigned variant yields a copy with
 * its signature removed.
 */
public interface ObsavoLibServiceInterface {
    ObsavoLibFile getUnsignedLib(String fileName);

    ObsavoLibFile getLib(String fileName);
}
