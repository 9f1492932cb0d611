// Stand-in for the host application: two values, ordered by the first, then by the second.
package com.solrevex.tools.container;

public class ComparablePair<T extends Comparable<? super T>, K extends Comparable<? super K>> extends Pair<T, K>
		implements Comparable<ComparablePair<T, K>> {

	public ComparablePair(T first, K second) {
		super(first, second);
	}

	@Override
	public int compareTo(ComparablePair<T, K> o) {
		int c = getFirst().compareTo(o.getFirst());
		return c != 0 ? c : getSecond().compareTo(o.getSecond());
	}
}
