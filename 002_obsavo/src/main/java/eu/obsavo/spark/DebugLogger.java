/*
 * Prints debug lines to standard output while the static flag is on, each tagged with the Spark
 * executor id, host name and thread name. The Supplier overload builds its message lazily and
 * reports any Throwable instead of passing it on.
 */
package eu.obsavo.spark;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.function.Supplier;

import org.apache.spark.SparkEnv;

public class DebugLogger implements Serializable {
        /**
         * Static, so it is not serialized with instances: each JVM uses its own copy, shared by
         * every logger in it.
         */
        public static boolean debug = true;

        public void debug(Object o) {
            if (debug) {
            	try {
					System.out.printf("obsavo_out [%s, %s, %s] - %s%n", getExecutorId(), InetAddress.getLocalHost().getHostName(), Thread.currentThread().getName(), o.toString());
				} catch (UnknownHostException e) {
					e.printStackTrace(System.out);
				}
            }
        }

        public void debug(Supplier<String> supplier) {
            try {
                debug(supplier.get());
            } catch (Throwable t) {
                System.out.println("DEBUG ERROR: " + t);
                t.printStackTrace(System.out);
            }
        }
    
        /**
         * Maps the id as follows: "3" gives "executor_3", "driver" stays as is, and null gives
         * "null"; anything thrown during the lookup gives "undefined".
         */
        public static String getExecutorId() {
        	try {
				String id = SparkEnv.get().executorId();
				if (id == null) {
					return "null";
				}
				else if ("driver".equals(id)) {
					return "driver";
				}
				else {
					return "executor_" + id;
				}
			} catch (Throwable t) {
				return "undefined";
			}
        }

    }
