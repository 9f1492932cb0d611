/*
 * Immutable serializable pair. toString calls toString on both values, so (a, 1) prints "a: 1" and
 * a null element throws NullPointerException.
 */
package eu.obsavo.spark;

import java.io.Serializable;

/**
 * Serializable pair of two values.
 */
public class Tuple2<X extends Serializable, Y extends Serializable> implements Serializable {
	private static final long serialVersionUID = 1L;
	public final X _1;
	public final Y _2;

	public Tuple2(X _1, Y _2) {
		this._1 = _1;
		this._2 = _2;
	}

	@Override
	public String toString() {
		return _1.toString() + ": " + _2.toString();
	}
}
