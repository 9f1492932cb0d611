/*
 * Holds the options for an HDFS file listing: a base path, an optional name glob, an optional
 * earliest modification time and a recursion flag. Instances are created directly or through the
 * nested Builder and are read by the file provider through the getters. All fields are final and
 * the class is Serializable. Equality and hashing cover all four options, so two parameter objects
 * describing the same listing compare equal.
 */
package eu.obsavo.datahandler.mapreducehdfs;

import java.io.Serializable;
import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HdfsListFilesParameters implements Serializable {

    @Nonnull
    private final String path;

    @Nullable
    private final String filterName;

    @Nullable
    private final Instant filterModificationTimeFrom;

    private final boolean isRecursive;

    /**
     * Equality and hashing read this copy instead of path. For a String, toString returns the same
     * text.
     */
    private final String pathString; // just for the hashCode() and equals()

    public HdfsListFilesParameters(
            String path,
            String filterName,
            Instant filterModificationTimeFrom,
            boolean isRecursive) {
        this.path = path;
        this.filterName = filterName;
        this.filterModificationTimeFrom = filterModificationTimeFrom;
        this.isRecursive = isRecursive;
        // A null path throws NullPointerException here, so a Builder that never had withPath
        // called fails in build().
        this.pathString = path.toString(); // just for the hashCode() and equals()
    }

    public String getPath() {
        return path;
    }

    public String getFilterName() {
        return filterName;
    }

    public Instant getFilterModificationTimeFrom() {
        return filterModificationTimeFrom;
    }

    public boolean isRecursive() {
        return isRecursive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HdfsListFilesParameters that = (HdfsListFilesParameters) o;

        if (!pathString.equals(that.pathString)) return false;
        // A null name equals only another null. Null and an empty name differ here, although the
        // provider treats both as having no name filter.
        if (filterName != null ? !filterName.equals(that.filterName) : that.filterName != null) return false;
        if (!Objects.equals(filterModificationTimeFrom, that.filterModificationTimeFrom))
            return false;
        return isRecursive == that.isRecursive;
    }

    @Override
    public int hashCode() {
        int result = pathString.hashCode();
        result = 31 * result + (filterName != null ? filterName.hashCode() : 0);
        result = 31 * result + (filterModificationTimeFrom != null ? filterModificationTimeFrom.hashCode() : 0);
        // The fields are combined with the multiplier 31, in the same order and with the same null
        // handling as equals, so equal instances get equal hashes.
        result = 31 * result + (isRecursive ? 1 : 0);
        return result;
    }

    /**
     * A mutable builder. Unset fields stay null and the recursion flag stays false. Each build()
     * call creates a new instance from the current values, so one builder can produce several
     * parameter objects.
     */
    public static class Builder {

        private String path;

        private String filterName;

        private Instant filterModificationTimeFrom;

        private boolean isRecursive;

        public Builder withPath(String path) {
            this.path = path;
            return this;
        }

        public Builder withFilterName(String filterName) {
            this.filterName = filterName;
            return this;
        }

        public Builder withFilterModificationTimeFrom(Instant filterModificationTimeFrom) {
            this.filterModificationTimeFrom = filterModificationTimeFrom;
            return this;
        }

        public Builder withRecursive(boolean isRecursive) {
            this.isRecursive = isRecursive;
            return this;
        }

        public HdfsListFilesParameters build() {
            return new HdfsListFilesParameters(path, filterName, filterModificationTimeFrom, isRecursive);
        }

    }
}
