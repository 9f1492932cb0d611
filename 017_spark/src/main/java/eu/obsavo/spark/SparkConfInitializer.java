/*
 * Copies the Kerberos principal and keytab from the spark.kerberos settings into the spark.yarn
 * keys, but only when both are set; the same SparkConf is returned either way.
 */
package eu.obsavo.spark;

import java.io.Serializable;

import org.apache.spark.SparkConf;

public class SparkConfInitializer implements Serializable {

    public static SparkConf initializeSparkConf(SparkConf sparkConf) {

        String principal = sparkConf.get("spark.kerberos.principal", null);
        String keytab = sparkConf.get("spark.kerberos.keytab", null);

        if (principal != null && keytab != null) {
            sparkConf.set("spark.yarn.principal", principal);
            sparkConf.set("spark.yarn.keytab", keytab);
        }
        return sparkConf;
    }
}
