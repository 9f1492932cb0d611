package eu.obsavo.io.mr;

import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParser;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;

public class ObsavoImportJob {
	
	/**
	 * Counter for counting readed bytes.
	 */
	public static enum MyCounter{
		ReadedByteCounter
	};	
	
	private final Configuration conf;

	/**
	 * conf must be a Hadoop Configuration, or the cast throws ClassCastException.
	 */
	public ObsavoImportJob(Object conf){
		this.conf = (Configuration)conf;
	}
	
	/**
     * A class with static serialize and deserialize methods for serializing 
     * and deserializing String array.
     */
	
    public static class SimpleStringSerializer{

        /** 
        * Serializes string array.
        * The format of the output.
        * LENGTH_OF_STRING1+"_"+STRING1+LENGTH_OF_STRING2+"_"+STRING2...
        * Length of string should be represent like integer in string format.
        * Example:
        *    3_abc5_hello
        */
        public static String serialize( String[] stringArray ){

            String output = "";

            for ( String s : stringArray )
                output += ""+s.length()+"_"+s;

            return output;
        }

        /** 
        * Deserializes string array.
        */
        public static String[] deserialize(String string){
        	
            // Format is a length, then '_', then exactly that many characters, so values may
            // themselves contain '_'. Example: "3_abc5_hello" gives {"abc", "hello"}.
            String input = new String(string);
            List<String> list = new ArrayList<>();

            while( input.length() != 0 ){
            
                int lengthLength = 0; 
                for(int i = 0; i < input.length(); i++)
                    if(input.charAt(i) == '_'){
                        lengthLength = i;
                        break;
                    }

                int length = 0;
                String lengthSub = input.substring(0,lengthLength);
                
                // A prefix that is not a number counts as length 0, which adds an empty string.
                // With no '_' left, the prefix is empty and each pass drops one character.
                try{
                    length = Integer.parseInt(lengthSub);
                }catch( NumberFormatException nfe ){
                    length = 0; 
                }
                
                input = input.substring(lengthSub.length()+1);
				list.add(input.substring(0, length));
				input = input.substring(length);
            }

            return list.toArray(new String[0]);
        }

    }
    
	
	
	/**
	 * Map class that parse data.
	 */
	public static class DataParserMapper extends Mapper<Object, Text, Text,
	NullWritable>{
		
		/**
		 * Settings for serialization/deserialization of data.
		 */
		ObsavoCSVParserSettings csvSettings = null;
		
		Text output = new Text();
		
		boolean firstLine = true;

		/** 
         * Called once at the beginning of the task. 
         * We read the csv_parser.settings value from the Hadoop configuration
         * and use it for parsing raw data.
         * Parameters are serialized in string array which can be represented
         * like serialized array in String.
         */
		protected void setup(Mapper.Context context) throws IOException,
		InterruptedException{

            // Get serialized string array from Hadoop configuration.
            String parserSettingsString 
                = context.getConfiguration().get("csv_parser.settings");
            // Deserialize string array
            String[] stringArray 
                = SimpleStringSerializer.deserialize(parserSettingsString);
            // Create CSV parser settings 
            csvSettings = new ObsavoCSVParserSettings();
            // Set settings
		    csvSettings.setTrimLines(Boolean.valueOf(stringArray[0]));
		    csvSettings.setSkipComments(Boolean.valueOf(stringArray[1]));
		    csvSettings.setCommentChars(stringArray[2]);
		    csvSettings.setUseFirstRow(Boolean.valueOf(stringArray[3]));
		    csvSettings.setUseRegexp(Boolean.valueOf(stringArray[4]));
		    // Entries 5, 8 and 9 must be non-empty, since only their first character is used.
		    csvSettings.setColumnSeparatorSerializable(stringArray[5].charAt(0));
		    csvSettings.setRegexp(stringArray[6]);
		    csvSettings.setUseQuote(Boolean.valueOf(stringArray[7]));
		    csvSettings.setQuoteChar(stringArray[8].charAt(0));
		    csvSettings.setEscapeChar(stringArray[9].charAt(0));
		    csvSettings.setEncoding(stringArray[10]);
		    
		    // We get number of attributes from serialized string array
            int attributeCount = 0;
            
            // Layout: entries 0 to 10 are parser settings and 11 is the attribute count. Each
            // attribute then takes three entries (name, type, role) from index 12, so a count of 2
            // uses indexes 12 to 17.
            int arrayIndex = 12;

            try{
                attributeCount = Integer.parseInt(stringArray[11]);
            }catch( NumberFormatException nfe ){
                attributeCount = 0;
            }
            
            // We deserialize each attribute from string array
            for(int i = 0; i < attributeCount; i++){
                
                ObsavoAttribute attribute = new ObsavoAttribute();

		        attribute.setName(stringArray[arrayIndex]);
		        attribute.setType(ObsavoDataType
                                  .getFromString(stringArray[arrayIndex+1]));
		        attribute.setRole(stringArray[arrayIndex+2]); ; 

		        csvSettings.getAttributes().add(attribute);
                
                arrayIndex += 3;
            }
            		    		    
            // Only task 0 may treat its first line as a header. Every other task parses all of its
            // lines as data.
            if(context.getTaskAttemptID().getTaskID().getId() != 0)
                    csvSettings.setUseFirstRow(false);
		}

		@Override
		public void map(Object key, Text value, Mapper.Context context) throws
		IOException, InterruptedException {

		    try{
		    // Build the value.
		    String input = value.toString();
		    ByteArrayInputStream bais = new ByteArrayInputStream(input
		            .getBytes(csvSettings.getEncoding()));
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // Each line gets a new process, but all of them feed the same task counter.
            MapReduceImporterProcess process = new MapReduceImporterProcess(
                context.getCounter(MyCounter.ReadedByteCounter));

            ObsavoCSVParser.parse(csvSettings, bais, baos, process, 
                    csvSettings.getEncoding(), true);
           // The header line is still parsed, so its bytes are counted, and then it is dropped.
           // The flag is cleared so only one line is skipped.
           if(firstLine){
               firstLine = false;
               if(csvSettings.isUseFirstRow()){
                   csvSettings.setUseFirstRow(false);
                   return;
               }
           }
		   String s = baos.toString(csvSettings.getEncoding());
		   // The last character of the parser output is removed. Output of one character or less
		   // writes nothing.
		   if(s.length() > 1){
			   context.write(new Text(s.substring(0, s.length() - 1)),
					   NullWritable.get());
		   }
		}catch(RuntimeException e){
		    // The exception is printed to the task's stdout and then rethrown, so the task still
		    // fails.
		    e.printStackTrace(System.out);
		    throw e;
		}catch(IOException e){
		    e.printStackTrace(System.out);
		    throw e;
		}catch(InterruptedException e){
		    e.printStackTrace(System.out);
		    throw e;
		}
		}
	}

	/**
	 * Function that start job for importing data.
	 * @param inputDir
	 * @param outputDir
	 * @param parserSettings
	 * @return A Job object
	 * @throws Exception
	 */
	public Object startImportJob(String inputDir, String outputDir,
			String parserSettings) throws Exception {
		return startImportJob(inputDir, null, outputDir, parserSettings);
	}
	
	/**
	 * Function that start job for importing data.
	 * @param inputDir
	 * @param inputFile input file to import, null if the whole input directory should be imported
	 * @param outputDir
	 * @param parserSettings
	 * @return A Job object
	 * @throws Exception
	 */
	public Object startImportJob(String inputDir, String inputFile, String outputDir, String parserSettings) throws Exception {


		// These must be set before the Job is built, because the Job works on its own copy of the
		// configuration. conf is shared, so an earlier filename setting stays in it.
		conf.set("csv_parser.settings", parserSettings);
		if(inputFile != null){
			conf.set("obsavo.input.filename", inputFile);
		}
		Job job = new Job(conf, "Obsavo Import CSV job");

		job.setJarByClass(ObsavoImportJob.class);

		job.setMapperClass(DataParserMapper.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);

		// A map-only job: mapper output goes straight to outputDir.
		job.setNumReduceTasks(0);

		FileInputFormat.addInputPath(job, new Path(inputDir));
		FileOutputFormat.setOutputPath(job, new Path(outputDir));
		if(inputFile != null){
			job.setInputFormatClass(OnlyFileTextInputFormat.class);
		}

		// Returns without waiting. Use jobIsComplete and jobIsSuccesful to poll.
		job.submit();

		return job;
	}

	
	/**
	 * Returns null when counters are unavailable or the lookup fails.
	 */
	public Long getByteCounterFromJob(Job job){
		try{
			Counters counters = job.getCounters();
			if(counters == null)
				return null;
			Counter c = counters.findCounter(MyCounter.ReadedByteCounter);
			return (c == null) ? null : c.getValue();
		}catch(Exception e){
			logUnexpectedError(job, e);
			return null;
		}
	}
	
	public Boolean jobIsComplete(Job job){
		try {
			return job.isComplete();
		} catch (Exception e) {
			logUnexpectedError(job, e);
			// The FINISHED, FAILED and KILLED states all count as complete here.
			return isCompleteByYarn(job);
		}
	}
	
	public Boolean jobIsSuccesful(Job job){
		try {
			return job.isSuccessful();
		} catch (Exception e) {
			logUnexpectedError(job, e);
			return isSuccessfulByYarn(job);
		}
	}
	
	// Fallback: ask YARN directly for the state of the job's application
	private boolean isCompleteByYarn(Job job) {
		YarnApplicationState state = getApplicationReport(job).getYarnApplicationState();
		return (YarnApplicationState.FINISHED == state || YarnApplicationState.FAILED == state
				|| YarnApplicationState.KILLED == state);
	}
	
	private boolean isSuccessfulByYarn(Job job) {
		return (FinalApplicationStatus.SUCCEEDED == getApplicationReport(job).getFinalApplicationStatus());
	}
	
	/**
	 * A new client is made for each call and always stopped. Any failure becomes a
	 * RuntimeException.
	 */
	private ApplicationReport getApplicationReport(Job job){
		
		YarnClient yarnClient = null;
		try {
			yarnClient = YarnClient.createYarnClient();
			yarnClient.init(job.getConfiguration());
			yarnClient.start();
			return yarnClient.getApplicationReport(getApplicationId(job));
		} catch (Exception e) {
			logUnexpectedError(job, e);
			throw new RuntimeException("Could not get YARN Application Report for Job: " + job.getJobID());
		} finally {
			if (yarnClient != null) yarnClient.stop();
		}		
	}
	private ApplicationId getApplicationId(Job job){
		// Example: job_1400000000000_0005 gives cluster timestamp 1400000000000 and id 5, that is
		// application_1400000000000_0005.
		return ApplicationId.newInstance(Long.parseLong(job.getJobID().getJtIdentifier()), job.getJobID().getId());
	}
	
	public void cancelJob(Job job){
		try {
			job.killJob();
		} catch (Exception e) {
			logUnexpectedError(job, e);
		}
	}

	public String getJobID(Job job) {
		try {
			if(job.getJobID() == null){
				return null;
			}
			return job.getJobID().toString();
		} catch (Exception e) {
			logUnexpectedError(job, e);
			return null;
		}
	}
	
	// Unexpected errors per job, keyed by message; each message is printed only once
	private Map<Job, Map<String, Throwable>> unexpectedErrors = new ConcurrentHashMap<Job, Map<String, Throwable>>();
	/**
	 * Stack traces are printed once per job and message. A null message counts as one key, and
	 * entries are kept for the life of this object.
	 */
	private void logUnexpectedError(Job job, Throwable t){
		if(! unexpectedErrors.containsKey(job)){
			unexpectedErrors.put(job, new HashMap<String, Throwable>());
		}
		if(! unexpectedErrors.get(job).containsKey(t.getMessage())){
			t.printStackTrace(System.err);
			unexpectedErrors.get(job).put(t.getMessage(), t);
		}		
	}
	
	public Map<String,Throwable> getErrors(Job job){
		return unexpectedErrors.getOrDefault(job, Collections.emptyMap());
	}
	
}
