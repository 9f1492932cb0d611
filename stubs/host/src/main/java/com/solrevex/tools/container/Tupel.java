// Stand-in for the host application: two values, ordered by the first.
package com.solrevex.tools.container;

import java.util.Objects;

public class Tupel<T extends Comparable<? super T>, K> implements Comparable<Tupel<T, K>> {

	private final T first;
	private final K second;

	public Tupel(T first, K second) {
		this.first = first;
		this.second = second;
	}

	public T getFirst() {
		return first;
	}

	public K getSecond() {
		return second;
	}

	/** Ordered by the first value only: a sorted set keeps one tupel per first value. */
	@Override
	public int compareTo(Tupel<T, K> o) {
		return first.compareTo(o.first);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tupel && Objects.equals(first, ((Tupel<?, ?>) o).first) && Objects.equals(second, ((Tupel<?, ?>) o).second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return first + " : " + second;
	}
}
