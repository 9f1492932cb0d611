package eu.obsavo.io.hdfs;

import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.nio.file.FileObject;

import java.time.Instant;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Holds FileObjects listed from HDFS together with the listing parameters that produced them: base
 * path, filter, an optional lower bound on modification time and a recursion flag. The parameters
 * are fixed at construction and only read afterwards. File objects can be added later, one at a
 * time or in bulk.
 */
public class ParametrizedFileObjectCollection extends IOObjectCollection<FileObject> {

    private static final long serialVersionUID = 3362663931405485983L;

    private final String path;
    private final String filter;
    @Nullable
    private final Instant filterModificationTimeFrom;
    private final boolean isRecursive;


    ParametrizedFileObjectCollection(final String path, final String filter, @Nullable final Instant filterModificationTimeFrom, final boolean isRecursive) {
        this.path = path;
        this.filter = filter;
        this.filterModificationTimeFrom = filterModificationTimeFrom;
        this.isRecursive = isRecursive;
    }

    @Override
    public String toString() {
        return "HDFS files from " + path;
    }

    public String getPath() {
        return path;
    }

    public String getFilter() {
        return filter;
    }

    @Nullable
    public Instant getFilterModificationTimeFrom() {
        return filterModificationTimeFrom;
    }

    public boolean isRecursive() {
        return isRecursive;
    }

    public void addAll(Collection<FileObject> collection) {
        // Adds the elements one at a time, in the collection's iteration order, through the
        // inherited add.
        collection.forEach(this::add);
    }

}
