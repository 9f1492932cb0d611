# The Spark Script's default script (PySpark). rm_main gets one Spark DataFrame per connected input port,
# in port order, and returns one DataFrame per connected output port (a tuple for several).
def rm_main(data):
    return data
