package eu.obsavo.classloader;

import java.io.File;

/**
 * A library jar of the plug-in (by its file name in the lib folder) and where it lies on the local
 * file system.
 */
public class ObsavoLibFile {

    private final String name;
    private final String path;

    public ObsavoLibFile(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public File asFile() {
        return new File(path);
    }
}
