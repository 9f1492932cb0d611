package eu.obsavo.tools;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/** Collectors the JDK lacks. */
public final class ObsavoCollectors {

	private ObsavoCollectors() {
	}

	/** Collects into the map the supplier gives (e.g. an ordered one); a repeated key is an error. */
	public static <T, K, U, M extends Map<K, U>> Collector<T, ?, M> toMap(Function<? super T, ? extends K> keyMapper,
			Function<? super T, ? extends U> valueMapper, Supplier<M> mapSupplier) {
		return Collectors.toMap(keyMapper, valueMapper, (a, b) -> {
			throw new IllegalStateException("Duplicate key for values " + a + " and " + b);
		}, mapSupplier);
	}
}
