package eu.obsavo.datahandler.hive;

import eu.obsavo.datahandler.hive.udf.ObsavoUDF;
import eu.obsavo.datahandler.hive.udf.UDFUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Simple set wrapper for managing User Defined Function sets.
 *
 */
public class UDFSet {

    /**
     * Utility for storing Hive {@link UDF} or {@link UDAF} class name and function name pairs
     */
    public static class UDFPair {

        /**
         * Public and mutable; both fields feed hashCode, so changing one while the pair sits in a
         * HashSet makes contains and remove miss it.
         */
        public String className;

        public String functionName;

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Consistent with equals: both fields compared, and null fields are allowed on either
            // side.
            result = prime * result + ((className == null) ? 0 : className.hashCode());
            result = prime * result + ((functionName == null) ? 0 : functionName.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj instanceof UDFPair) {
                UDFPair other = (UDFPair) obj;
                return Objects.equals(className, other.className) && Objects.equals(functionName, other.functionName);
            }
            return false;
        }

        /**
         * Creates a name-class pair with the supplied values as name and class values respectively.
         */
        public UDFPair(String functionName, String className) {
            super();
            this.className = className;
            this.functionName = functionName;
        }
    }

    private Set<UDFPair> userDefinedUDFs = new HashSet<>();

    private Set<Class<? extends ObsavoUDF>> obsavoUDFs = new HashSet<>();

    /**
     * Constructs a set containing the supplied user defined UDF.
     */
    public UDFSet(UDFPair udf) {
        // A null argument is stored as a null element; removeNulls drops it.
        userDefinedUDFs.add(udf);
    }

    /**
     * Constructs a set containing the supplied Obsavo UDF.
     */
    public UDFSet(Class<? extends ObsavoUDF> udf) {
        obsavoUDFs.add(udf);
    }

    /**
     * Constructs a set containing the two supplied Obsavo UDF.
     */
    public UDFSet(Class<? extends ObsavoUDF> udf1, Class<? extends ObsavoUDF> udf2) {
        obsavoUDFs.add(udf1);
        obsavoUDFs.add(udf2);
    }

    /**
     * Constructs a set containing the elements of the given Obsavo UDF collection.
     */
    public UDFSet(Collection<Class<? extends ObsavoUDF>> udfs) {
        obsavoUDFs.addAll(udfs);
    }

    /**
     * Constructs a new set with the elements of the given {@link UDFSet}.
     */
    public UDFSet(UDFSet udfset) {
        // Copies the elements into this object's own sets; the UDFPair instances themselves stay
        // shared.
        addAll(udfset);
    }

    /**
     * Constructs an empty set.
     */
    public UDFSet() {
    }

    public void addUserDefinedUDFs(Collection<UDFPair> udfs) {
        userDefinedUDFs.addAll(udfs);
    }

    /**
     * Accepts only collections typed exactly as Class<ObsavoUDF>, not ones declared over a
     * subclass type.
     */
    public void addRaddopUDFs(Collection<Class<ObsavoUDF>> udfs) {
        obsavoUDFs.addAll(udfs);
    }

    /**
     * Returns all UDF names in this set.
     */
    public Set<String> getNames() {
        // Duplicate names collapse, so a user pair and a Obsavo UDF with the same public name give
        // one entry.
        Set<String> result = new HashSet<>();
        for (UDFPair udf : userDefinedUDFs) {
            result.add(udf.functionName);
        }
        for (Class<? extends ObsavoUDF> udf : obsavoUDFs) {
            result.add(UDFUtils.getPublicName(udf));
        }
        return result;
    }

    /**
     * Returns a set of the name-class pairs of all user defined UDFs in this {@link UDFSet}.
     */
    public Set<UDFPair> getUserDefinedUDFs() {
        // Returns the live internal set; changes made through it change this UDFSet.
        return userDefinedUDFs;
    }

    /**
     * Returns a set containing all Obsavo UDFs in this {@link UDFSet}.
     */
    public Set<Class<? extends ObsavoUDF>> getObsavoUDFs() {
        // Returns the live internal set; changes made through it change this UDFSet.
        return obsavoUDFs;
    }

    /**
     * Returns {@code true} if this set contains no elements.
     */
    public boolean isEmpty() {
        // A set holding only a null element counts as non-empty.
        return userDefinedUDFs.isEmpty() && obsavoUDFs.isEmpty();
    }

    public void clear() {
        userDefinedUDFs.clear();
        obsavoUDFs.clear();

    }

    /**
     * Adds the elements of the supplied UDF set to this set.
     */
    public void addAll(UDFSet udfset) {
        userDefinedUDFs.addAll(udfset.getUserDefinedUDFs());
        obsavoUDFs.addAll(udfset.getObsavoUDFs());
    }

    /**
     * Returns the number of elements in this set with {@code null} elements counted as well.
     */
    public int size() {
        // Duplicate names across the two inner sets are counted twice, so this can exceed
        // getNames().size().
        return userDefinedUDFs.size() + obsavoUDFs.size();
    }

    public void addUserDefinedUDF(UDFPair udf) {
        userDefinedUDFs.add(udf);
    }

    /**
     * Removes all {@code null} elements from this set.
     */
    public void removeNulls() {
        userDefinedUDFs.remove(null);
        obsavoUDFs.remove(null);
    }

    /**
     * Returns {@code true} if this {@link UDFSet} contains all the elements in the supplied set.
     */
    public boolean containsAll(UDFSet udfset) {
        // Obsavo UDFs match by Class equality; pairs match only when both function and class names
        // are equal.
        return this.getObsavoUDFs().containsAll(udfset.getObsavoUDFs()) && this.getUserDefinedUDFs().containsAll(udfset.getUserDefinedUDFs());
    }

    /**
     * Neither argument is modified, and nulls from either side are dropped; either argument may be
     * empty but not null.
     */
    public static UDFSet merge(UDFSet udfSet1, UDFSet udfSet2) {
        UDFSet result = new UDFSet(udfSet1);
        result.addAll(udfSet2);
        result.removeNulls();
        return result;
    }

    /**
     * Removes the given user defined UDF from this set.
     */
    public void removeUserDefinedUDF(UDFPair udf) {
        userDefinedUDFs.remove(udf);
    }

    /**
     * Removes all elements from this {@link UDFSet} that are contained in the supplied set.
     */
    public void removeAll(UDFSet udfSet) {
        userDefinedUDFs.removeAll(udfSet.userDefinedUDFs);
        obsavoUDFs.removeAll(udfSet.obsavoUDFs);
    }

    /**
     * Adds the given Obsavo UDF to this set.
     */
    public void addObsavoUDF(Class<? extends ObsavoUDF> udf) {
        obsavoUDFs.add(udf);
    }

    @Override
    public String toString() {
        // Only names are printed, in HashSet order, so the output order is not stable.
        return getNames().toString();
    }

    /**
     * Returns the class names of all user defined UDFs and all Obsavo UDFs in this set.
     */
    public Set<String> getClassNames() {
        Set<String> result = new HashSet<>();
        for (UDFPair udf : userDefinedUDFs) {
            // A pair with a null class name adds a null entry.
            result.add(udf.className);
        }
        for (Class<? extends ObsavoUDF> udf : obsavoUDFs) {
            result.add(udf.getName());
        }
        return result;
    }
}
