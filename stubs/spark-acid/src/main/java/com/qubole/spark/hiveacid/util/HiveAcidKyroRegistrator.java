/*
 * Stand-in for the Kryo registrator of the Hive ACID data source for Spark, which is not to be had: the Spark model
 * applier (SparkSqlModelApplier) names it as spark.kryo.registrator for its job.
 */
package com.qubole.spark.hiveacid.util;

import org.apache.spark.serializer.KryoRegistrator;

import com.esotericsoftware.kryo.Kryo;

/**
 * Registers with Kryo the classes the model applier's job serializes that Spark does not register itself: none (its
 * rows, broadcast configuration and write results are Spark's; the job runs with spark.kryo.registrationRequired).
 */
public class HiveAcidKyroRegistrator implements KryoRegistrator {

    @Override
    public void registerClasses(Kryo kryo) {
        // nothing beyond Spark's own registrations
    }
}
