package eu.obsavo.spark.accumulator;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.util.AccumulatorV2;

import scala.Tuple2;

/**
 * Collects key-value pairs from the executors into one map on the driver. A key added again, by
 * another task or a retried one, keeps the last value merged.
 */
public class MapAccumulator<K, V> extends AccumulatorV2<Tuple2<K, V>, Map<K, V>> {

	private static final long serialVersionUID = 1L;

	private final HashMap<K, V> values = new HashMap<>();

	/**
	 * Creates the accumulator and registers it under the given name with the Spark context.
	 */
	public static <K, V> MapAccumulator<K, V> create(JavaSparkContext sc, String name) {
		MapAccumulator<K, V> accumulator = new MapAccumulator<>();
		sc.sc().register(accumulator, name);
		return accumulator;
	}

	public void addElement(K key, V value) {
		add(new Tuple2<>(key, value));
	}

	public synchronized Map<K, V> getValues() {
		return new HashMap<>(values);
	}

	@Override
	public synchronized boolean isZero() {
		return values.isEmpty();
	}

	@Override
	public synchronized AccumulatorV2<Tuple2<K, V>, Map<K, V>> copy() {
		MapAccumulator<K, V> copy = new MapAccumulator<>();
		copy.values.putAll(values);
		return copy;
	}

	@Override
	public synchronized void reset() {
		values.clear();
	}

	@Override
	public synchronized void add(Tuple2<K, V> element) {
		values.put(element._1(), element._2());
	}

	@Override
	public void merge(AccumulatorV2<Tuple2<K, V>, Map<K, V>> other) {
		Map<K, V> otherValues = other.value();
		synchronized (this) {
			values.putAll(otherValues);
		}
	}

	@Override
	public Map<K, V> value() {
		return getValues();
	}

	@Override
	public String toString() {
		return getValues().toString();
	}
}
