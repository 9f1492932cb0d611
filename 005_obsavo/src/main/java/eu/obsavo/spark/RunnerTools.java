/*
 * Finds where a Spark job should read its input and loads job arguments from a file on the Hadoop
 * file system. readFromArgFile returns an argument file's contents as one string. resolveInputDir
 * tries two glob patterns in turn and returns the first one that matches at least one visible
 * file. The shared hiddenFileFilter and the optional job-configured filter are combined through
 * MultiPathFilter, so a path must pass both.
 */
package eu.obsavo.spark;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.spark.SparkException;
import org.apache.spark.api.java.JavaSparkContext;

public class RunnerTools {

	
	public static String readFromArgFile(String inputPath) throws SparkException {
		System.out.println("Input arguments are read from: " + inputPath);
		try {
			
			// The file system comes from a fresh default Configuration, not from the Spark
			// context, so it resolves against whatever default file system that configuration
			// carries.
			FileSystem hdfs = FileSystem.get(new org.apache.hadoop.conf.Configuration());
			
			Path path = new Path(inputPath);
			if (!hdfs.exists(path)) {
				throw new SparkException("Argument input file does not exists: " + path);
			}
			
			StringBuilder stringBuilder = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(hdfs.open(path)))) {
				String line = reader.readLine();
				while (line != null) {
					// Lines are appended without any separator, so a file with lines "a" and "b"
					// yields "ab"; the argument text must not rely on line breaks.
					stringBuilder.append(line);
					line = reader.readLine();
				}
			}
			
			return stringBuilder.toString();
		} catch (IOException e) {
			// Both a failed open and a failed read surface as SparkException, with the IOException
			// kept as the cause.
			throw new SparkException("Could not read arguments: " + e.toString(), e);
		}
	}
		
	/**
	 * Rejects any entry whose name starts with "_" or ".", so names such as "_SUCCESS" or ".crc"
	 * files never count as input.
	 */
	private static final PathFilter hiddenFileFilter = new PathFilter(){
	      public boolean accept(Path p){
	        String name = p.getName(); 
	        return !name.startsWith("_") && !name.startsWith("."); 
	      }
	    }; 
		    
		/**
		 * Resolve input dir.
		 */
		public static String resolveInputDir(JavaSparkContext sc, String inputDir) throws IOException {
			// Null or empty input is passed back unchanged rather than treated as an error.
			if (inputDir == null || inputDir.length() == 0) {
				return inputDir;
			}
			
			Configuration conf = sc.hadoopConfiguration();
			JobConf jobConf = new JobConf(conf);
			FileSystem fs = FileSystem.get(sc.hadoopConfiguration());
			
			List<PathFilter> filters = new ArrayList<>();
		    filters.add(hiddenFileFilter);
	        Class<? extends PathFilter> filterClass = jobConf.getClass("mapreduce.input.pathFilter.class", null, PathFilter.class);
	        // A filter class set under "mapreduce.input.pathFilter.class" is instantiated with the
	        // job configuration and added after the hidden-file filter.
	        PathFilter jobFilter = filterClass != null ? (PathFilter)ReflectionUtils.newInstance(filterClass, jobConf) : null;
            if (jobFilter != null) {
                filters.add(jobFilter);
            }
            PathFilter inputFilter = new MultiPathFilter(filters);

            // The nested pattern is tried first. For "/in" holding "/in/day1/part-0", it matches
            // and that pattern string is returned. For "/in" holding only "/in/part-0", nothing
            // lies two levels deep, so it matches 0 files and "/in" itself is returned next.
            List<String> pathsToCheck = Arrays.asList(inputDir + "/[^_.]*/[^_.]*", inputDir);   
            String result = null;

            List<String> messages = new ArrayList<>();
            
            for (String path : pathsToCheck) {
            	try {
	            	System.out.println("Check input path: " + path);
					FileStatus[] matches = fs.globStatus(new Path(path), inputFilter);
		            // globStatus gives null when a non-glob path does not exist, and an empty
		            // array when a pattern matches nothing or the filters reject every match.
		            if (matches == null) {
		            	System.out.println(path + ": input path does not exists");
		            	messages.add(path + ": input path does not exists");
		            	
		            } else if (matches.length == 0) {
		            	System.out.println(path + ": input pattern matches 0 files");
		            	messages.add(path + ": input pattern matches 0 files");
		            	
		            } else {
		                System.out.println("Resolved input: " + path);
		            	result = path;
		            	break;
		            }
				} catch (IOException e) {
					//we simply ignore the exception, and try the next pattern
					e.printStackTrace();
				}
            }
            
            if (result != null) {
            	return result;
            }
            

            // Reached only when neither pattern matched. The message joins the reason recorded for
            // each pattern that was checked.
            throw new IllegalStateException("Could not read Spark input: " + String.join(", ", messages));
		}
		
		
		
	    /**
	     * Accepts a path only if every wrapped filter accepts it, stopping at the first rejection;
	     * an empty list accepts everything.
	     */
	    private static class MultiPathFilter implements PathFilter {
	        private List<PathFilter> filters;
	        
	        public MultiPathFilter(List<PathFilter> filters) {
	          this.filters = filters;
	        }
	        
	        public boolean accept(Path path) {
	            for (PathFilter filter : filters) {
		            if (!filter.accept(path)) {
		            	return false;
		            }
	            }
	            return true;
	        }
	      }
		
		
}
