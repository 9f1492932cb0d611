// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.example.table;

import java.io.Serializable;
import java.util.List;

/** The two-way mapping between the values of a nominal attribute and their indices (the stored numbers). */
public interface NominalMapping extends Serializable, Cloneable {

	/** The index of a value, -1 if unknown. */
	int getIndex(String value);

	/** The index of a value, adding the value if unknown; -1 for null. */
	int mapString(String value);

	/** The value of an index; an unknown index is an error. */
	String mapIndex(int index);

	/** Puts a value at an index. */
	void setMapping(String value, int index);

	/** The values in index order. */
	List<String> getValues();

	int size();

	/** The value at the negative index (0), null if none. */
	String getNegativeString();

	/** The value at the positive index (1), null if none. */
	String getPositiveString();

	default int getNegativeIndex() {
		return BinominalMapping.NEGATIVE_INDEX;
	}

	default int getPositiveIndex() {
		return BinominalMapping.POSITIVE_INDEX;
	}

	Object clone();
}
