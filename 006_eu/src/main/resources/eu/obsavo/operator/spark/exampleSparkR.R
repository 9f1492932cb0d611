# The Spark Script's default script (SparkR). rm_main gets one SparkDataFrame per connected input port,
# in port order, and returns the DataFrames of the connected output ports as a list.
rm_main <- function(data) {
  list(data)
}
