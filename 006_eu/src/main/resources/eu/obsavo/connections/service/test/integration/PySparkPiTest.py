# The PySpark connection test's job: estimates pi with random points on the cluster.
import random
from operator import add
from pyspark.sql import SparkSession

spark = SparkSession.builder.appName("Obsavo-PySpark-PI-Test").getOrCreate()
samples = 100000


def inside(_):
    x = random.random() * 2 - 1
    y = random.random() * 2 - 1
    return 1 if x * x + y * y <= 1 else 0


count = spark.sparkContext.parallelize(range(samples), 2).map(inside).reduce(add)
print("Pi is roughly %f" % (4.0 * count / samples))
spark.stop()
