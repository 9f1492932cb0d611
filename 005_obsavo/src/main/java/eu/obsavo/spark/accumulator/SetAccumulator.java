package eu.obsavo.spark.accumulator;

import java.util.HashSet;
import java.util.Set;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.AccumulatorV2;

/**
 * Collects the distinct elements seen by the executors into one set on the driver.
 */
public class SetAccumulator<T> extends AccumulatorV2<T, Set<T>> {

	private static final long serialVersionUID = 1L;

	private final HashSet<T> values = new HashSet<>();

	/**
	 * Creates the accumulator and registers it under the given name with the Spark context.
	 */
	public static <T> SetAccumulator<T> create(JavaSparkContext sc, String name) {
		SetAccumulator<T> accumulator = new SetAccumulator<>();
		sc.sc().register(accumulator, name);
		return accumulator;
	}

	public void addElement(T element) {
		add(element);
	}

	public synchronized Set<T> getValues() {
		return new HashSet<>(values);
	}

	@Override
	public synchronized boolean isZero() {
		return values.isEmpty();
	}

	@Override
	public synchronized AccumulatorV2<T, Set<T>> copy() {
		SetAccumulator<T> copy = new SetAccumulator<>();
		copy.values.addAll(values);
		return copy;
	}

	@Override
	public synchronized void reset() {
		values.clear();
	}

	@Override
	public synchronized void add(T element) {
		values.add(element);
	}

	@Override
	public void merge(AccumulatorV2<T, Set<T>> other) {
		Set<T> otherValues = other.value();
		synchronized (this) {
			values.addAll(otherValues);
		}
	}

	@Override
	public Set<T> value() {
		return getValues();
	}
}
