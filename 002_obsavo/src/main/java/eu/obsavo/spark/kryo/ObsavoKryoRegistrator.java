/*
 * Spark calls registerClasses on a Kryo instance. It registers a fixed set of attribute classes
 * plus LogRecord, followed by any classes named in a comma-separated system property, all with one
 * shared JavaSerializer. Custom names are loaded through the registrator's own class loader. Any
 * that cannot be found abort registration with an IllegalStateException, after all missing names
 * have been reported.
 */
package eu.obsavo.spark.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.serializers.JavaSerializer;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.table.BinominalAttribute;
import com.solrevex.example.table.DateAttribute;
import com.solrevex.example.table.NominalAttribute;
import com.solrevex.example.table.NumericalAttribute;
import com.solrevex.example.table.PolynominalAttribute;
import com.solrevex.example.table.ViewAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import org.apache.spark.serializer.KryoRegistrator;

/**
 * Registers classes with Kryo that have to be serialized with Java serialization,
 * including custom classes configured via a system property.
 */
public class ObsavoKryoRegistrator implements KryoRegistrator {

	protected static final Set<Class<?>> MUST_USE_JAVA_SERIALIZATION = Set.of(
			BinominalAttribute.class,
			DateAttribute.class,
			NominalAttribute.class,
			NumericalAttribute.class,
			PolynominalAttribute.class,
			ViewAttribute.class,
			AttributeRole.class,
			SimpleAttributes.class,
			LogRecord.class);

	/**
	 * Names are used exactly as split, without trimming, so "a, b" looks up " b". Every missing
	 * name is collected before the single exception lists them all.
	 */
	protected static Set<Class<?>> loadConfiguredCustomClasses(final String customClasses, final ClassLoader classLoader) {
		// LinkedHashSet keeps the configured order and drops duplicate names that resolve to the
		// same class.
		Set<Class<?>> classSet = new LinkedHashSet<>();
		List<String> couldNotLoadCassList = new ArrayList<>();
		// splitting can yield empty names (e.g. "a,,b"), which are skipped
		Arrays.stream(customClasses.split(","))
				.filter(Predicate.not(String::isEmpty))
				.forEach(className -> {
					try {
						classSet.add(classLoader.loadClass(className));
					} catch (ClassNotFoundException e) {
						System.err.println("ClassNotFoundException: " + e.getMessage());
						couldNotLoadCassList.add(className);
					}
				});

		if (!couldNotLoadCassList.isEmpty()){
			String message = "ObsavoKryoRegistrator could not find following classes on classpath: '" + String.join(", ", couldNotLoadCassList) + "'";
			System.err.println(message);
			throw new IllegalStateException(message);
		}

		return classSet;
	}

	@Override
	public void registerClasses(Kryo kryo) {
		// With the property unset, the default empty string splits into one empty name, which the
		// filter removes, so only the fixed set is registered.
		String customClasses = System.getProperty("solrevex.obsavo.spark.kryo.java.classes", "");
		ClassLoader classLoader = this.getClass().getClassLoader();
		if (!customClasses.isBlank()){
			System.out.println("Kryo is configured to use Java serialization for custom classes: " + customClasses);
		}
		// a single JavaSerializer instance is shared by all registered classes
		Serializer javaSerializer = new JavaSerializer();
		// loadConfiguredCustomClasses runs as an argument before forEach starts, so a missing
		// custom class stops the method before any class is registered.
		Stream.concat(MUST_USE_JAVA_SERIALIZATION.stream(), loadConfiguredCustomClasses(customClasses, classLoader).stream())
				.forEach(c -> {
					System.out.println("Configuring Kryo to use java serialization for class '" + c.getCanonicalName() + "'");
					kryo.register(c, javaSerializer);
				});
	}

}
