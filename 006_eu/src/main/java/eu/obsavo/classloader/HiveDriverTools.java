package eu.obsavo.classloader;

import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Utility class to deregister Hive Drivers.
 */
public class HiveDriverTools {

	/**
	 * @param className list of classes in String to find and deregister the found Driver
	 * @see java.sql.DriverManager#deregisterDriver(java.sql.Driver)
	 */
	public static void deregisterDrivers(String... className) throws Exception {
		// A null or empty argument does nothing.
		if (null == className || className.length < 1) {
			return;
		}
		DriverManager.getDrivers();
		Enumeration<Driver> drivers1 = DriverManager.getDrivers();
		List<String> classNames = Arrays.asList(className);
		List<Driver> driversToRemove = new ArrayList<>();
		while (drivers1.hasMoreElements()) {
			Driver driver = drivers1.nextElement();
			// Matches exact runtime class names, so subclasses of a listed driver are not removed.
			if (classNames.contains(driver.getClass().getName())) {
				driversToRemove.add(driver);
			}
		}

		// deregister after iterating over the registered drivers
		for (Driver driver : driversToRemove) {
			DriverManager.deregisterDriver(driver);
		}
	}

}
