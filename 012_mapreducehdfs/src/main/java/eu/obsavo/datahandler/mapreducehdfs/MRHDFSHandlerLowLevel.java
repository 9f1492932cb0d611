package eu.obsavo.datahandler.mapreducehdfs;

import eu.obsavo.security.LoginTools;
import eu.obsavo.security.PrincipalWithCredentials;
import eu.obsavo.security.UgiRegistry;
import eu.obsavo.security.UgiWrapper;
import eu.obsavo.security.exception.KerberosNameException;
import eu.obsavo.tools.CommonUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.mapred.ClusterStatus;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.security.HadoopKerberosName;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.DataType;
import org.apache.pig.impl.logicalLayer.schema.Schema;
import org.apache.pig.tools.pigstats.JobStats;
import org.apache.pig.tools.pigstats.PigStats;

import sun.security.krb5.KrbException;

/**
 * Class for handling MapReduce and HDFS operations.
 */
public class MRHDFSHandlerLowLevel {
	private final String obsavoMrJarFileName;
	private final String obsavoSparkJarFileName;
	private final String obsavoCommonJarFileName;
	private final String clientPrincipal;
	private final String keytabFile;
	private final String realm;
	private final String kdc;
	private final String krbConfFile;
	private final String impersonatedUser;
	/**
	 * Shared with the creator and read anew on each node count check; the value is in seconds.
	 */
	public final AtomicInteger timeout;
	/**
	 * Only the Kerberos constructor sets this. Otherwise it stays false and no secure UGI is ever
	 * created.
	 */
	private boolean kerberosSecurityEnabled;

	/** Subdirectory under Obsavo's root directory created for the current user. */
	private final String baseDirectory;

	/** Temp directory used by Obsavo. */
	private final String tempDir;

	/** Hadoop configuration. */
	private final Configuration configuration;

	/** Hadoop classpath */
	private final String hadoopClasspath;

	/** A flag that shows whether Kerberos login already happened */
	private volatile boolean loggedIn = false;

	/** UserGroupInformation of the securely logged in user */
	private volatile UgiWrapper secureUserGroupInformation = null;

	// executor service used for running calls to the Hadoop API with a timeout
	private final ExecutorService executor = Executors.newCachedThreadPool();

	// task used for getting the number of task trackers in the cluster
	private Callable<Integer> getNumberOfNodesTask = new Callable<Integer>() {
		@Override
		public Integer call() throws IOException {
			JobClient jobClient = new JobClient(new JobConf(getHadoopConfiguration()));
			try {
				// Asks for the detailed status; only the task tracker count is used.
				ClusterStatus clusterStatus = jobClient.getClusterStatus(true);
				return clusterStatus.getTaskTrackers();
			} finally {
				jobClient.close();
			}
		}
	};
	
	/**
	 * No security.
	 * @param obsavoMrJarFileName File name of the MapReduce library JAR.
	 * @param obsavoSparkJarFileName File name of the Spark library JAR.
	 * @param obsavoCommonJarFileName File name of the Common library JAR
	 * @param rootDirectory Obsavo's root directory.
	 * @param userDirectory Subdirectory under Obsavo's root directory created for the current user.
	 * @param tempDirectory Temp directory used by Obsavo.
	 * @param configurationProperties Hadoop configuration properties.
	 * @param hadoopClasspath Hadoop classpath.
	 * @param timeout Timeout value (for checking number of nodes in a cluster).
	 */
	public MRHDFSHandlerLowLevel(String obsavoMrJarFileName, String obsavoSparkJarFileName, String obsavoCommonJarFileName,
								 String rootDirectory, String userDirectory, String tempDirectory, Map<String, String> configurationProperties,
								 String hadoopClasspath, AtomicInteger timeout) {
		this.configuration = new Configuration();
		for (Map.Entry<String, String> entry : configurationProperties.entrySet()) {
			this.configuration.set(entry.getKey(), entry.getValue());
		}
		this.hadoopClasspath= hadoopClasspath;
		this.obsavoMrJarFileName = obsavoMrJarFileName;
		this.obsavoSparkJarFileName = obsavoSparkJarFileName;
		this.obsavoCommonJarFileName = obsavoCommonJarFileName;
		// Taken verbatim. Relative-path methods append to it, so it should end with "/".
		this.baseDirectory = userDirectory;
		this.tempDir = tempDirectory;
		this.clientPrincipal = "";
		this.keytabFile = "";
		this.realm = "";
		this.kdc = "";
		this.krbConfFile = "";
		this.impersonatedUser = null;
		this.timeout = timeout;
	}

	/**
	 * Kerberos security.
	 * @param obsavoMrJarFileName File name of the MapReduce library JAR.
	 * @param obsavoSparkJarFileName File name of the Spark library JAR.
	 * @param obsavoCommonJarFileName File name of the Common library JAR
	 * @param rootDirectory Obsavo's root directory.
	 * @param tempDirectory Temp directory used by Obsavo.
	 * @param clientPrincipal Principal of the currently logged in Kerberos user.
	 * @param keytabFile Path of the Kerberos keytab file.
	 * @param realm Kerberos realm.
	 * @param kdc Host (or IP and optionally port) of the Kerberos KDC.
	 * @param krbConfFile Path of the krb5.conf file (for overriding global settings).
	 * @param impersonatedUser The impersonated user.
	 * @param configurationProperties Hadoop configuration properties.
	 * @param hadoopClasspath Hadoop classpath.
	 * @param timeout Timeout value (for checking number of nodes in a cluster).
	 * @param kerberosSecurityEnabled A flag indicating whether the security is enabled (Kerberos). 
	 */
	public MRHDFSHandlerLowLevel(String obsavoMrJarFileName, String obsavoSparkJarFileName, String obsavoCommonJarFileName,
								 String rootDirectory, String tempDirectory, String clientPrincipal,
							  String keytabFile, String realm, String kdc, String krbConfFile, String impersonatedUser,
							  Map<String,String> configurationProperties, String hadoopClasspath, AtomicInteger timeout, boolean kerberosSecurityEnabled) {
		this.configuration = new Configuration();
		for (Map.Entry<String, String> entry : configurationProperties.entrySet()) {
			this.configuration.set(entry.getKey(), entry.getValue());
		}
		this.hadoopClasspath= hadoopClasspath;
		this.tempDir = tempDirectory;
		this.obsavoMrJarFileName = obsavoMrJarFileName;
		this.obsavoSparkJarFileName = obsavoSparkJarFileName;
		this.obsavoCommonJarFileName = obsavoCommonJarFileName;
		this.clientPrincipal = clientPrincipal;
		this.keytabFile = keytabFile;
		this.realm = realm;
		this.kdc = kdc;
		this.krbConfFile = krbConfFile;
		this.impersonatedUser = impersonatedUser;
		this.timeout = timeout;

		this.kerberosSecurityEnabled = kerberosSecurityEnabled;

		// kerberosSecurityEnabled must already be assigned above. getSecuredEffectiveUsername
		// throws IllegalStateException when it is false, which makes this constructor fail. The
		// lookup goes through invokeAs, so building this handler also performs the Kerberos login.
		String baseDirectory = null;
		try {
			String subDirectory = null;
			subDirectory = getSecuredEffectiveUsername();
			if (!subDirectory.endsWith("/")) {
				subDirectory += "/";
			}
			// rootDirectory is used as is, so it needs its own trailing slash. Example:
			// "/user/obsavo/" with a short name of "analyst" gives "/user/obsavo/analyst/".
			baseDirectory = rootDirectory + subDirectory;
		}
		catch (IOException e) {
			throw new RuntimeException("Could not translate client principal to Hadoop username: " + e.getMessage(), e);
		}
		catch (Throwable e) {
			throw new RuntimeException("Could not translate client principal to Hadoop username: " + e.getMessage(), e);
		}
		this.baseDirectory = baseDirectory;
	}

	/**
	 * Calls getKerberosHadoopUsername_invoke with reflection through invokeAs.
	 * @return User's Hadoop username.
	 * @throws NoSuchMethodException If getKerberosHadoopUsername_invoke cannot be found.
	 * @throws Throwable If getKerberosHadoopUsername_invoke fails.
	 */
	private String getSecuredEffectiveUsername() throws NoSuchMethodException, Throwable {
		if (kerberosSecurityEnabled) {
			// Found by name through getMethod, so the target must stay public and keep this exact
			// name and its single String parameter.
			Method m = this.getClass().getMethod("getKerberosHadoopUsername_invoke", String.class);
			return (String)invokeAs(m, this, "", new Object[]{clientPrincipal});
		} else {
			throw new IllegalStateException("Security is not enabled.");
		}
	}

	/**
	 * Getter for the directory used by the current user.
	 * @return The directory used by the current user.
	 */
	public String getBaseDirectory() {
		// A null base directory is reported as a KerberosNameException.
		if (baseDirectory == null)
			throw new KerberosNameException();
		return baseDirectory;
	}

	/**
	 * Gets the Hadoop username of the currently logged in Kerberos user.
	 * @param clientPrincipal Principal of the currently logged in Kerberos user.
	 * @return Hadoop username of the currently logged in Kerberos user, or the impersonated user if one is set.
	 * @throws IOException If Kerberos error occurs.
	 */
	public String getKerberosHadoopUsername_invoke(String clientPrincipal) throws IOException {
		// A set impersonated user replaces the principal's short name, so the base directory is
		// named after the impersonated user.
		if (impersonatedUser != null) {
			return impersonatedUser;
		} else {
			// The short name follows the auth_to_local mapping in the Hadoop configuration. A
			// principal that cannot be mapped raises an IOException.
			HadoopKerberosName kerberosName = new HadoopKerberosName(clientPrincipal);
			return kerberosName.getShortName();
		}
	}

	/**
	 * Getter for the MapReduce library JAR file name.
	 * @return The MapReduce library JAR file name.
	 */
	public String getObsavoMrJarFileName() {
		return obsavoMrJarFileName;
	}

	/**
	 * Getter for the Spark library JAR file name.
	 * @return Spark library JAR file name.
	 */
	public String getObsavoSparkJarFileName() {
		return obsavoSparkJarFileName;
	}

	/**
	 * Getter for the Common library JAR file name.
	 * @return Common library JAR file name.
	 */
	public String getObsavoCommonJarFileName() {
		return obsavoCommonJarFileName;
	}

	/**
	 * Getter for the temp directory.
	 * @return The temp directory.
	 */
	public String getTempDir() {
		return tempDir;
	}

	public String getHadoopClasspath() {
		return hadoopClasspath;
	}

	// *** Pig operations ***
	
	/**
	 * Executes a Pig script.
	 * @param propertyNameValuePairs Property name-value pairs.
	 * @param pigLines The lines of the Pig script.
	 * @param outputAliases Aliases of the output relations. Their schema will be returned.
	 * @return {schema, jobIds}: schema is a String[] with, for each alias, String.valueOf(numberOfFields), alias1, type1, alias2, type2, ...,
	 *         or "-1", errorMessage if the schema could not be dumped,
	 *         or "-2", "" if no schema was found;
	 *         jobIds is a String[] of the job ids of the executed jobs.
	 * @throws IOException If there is an error while executing the Pig script.
	 */
	public Object[] runPig_invoke(String[] propertyNameValuePairs, String[] pigLines, String[] outputAliases) throws IOException {
		Properties props = new Properties();
		// configurationProperties must be set earlier than other properties!!
		Configuration hadoopConfiguration = getHadoopConfiguration();
		Iterator<Map.Entry<String,String>> iter = hadoopConfiguration.iterator();
		while(iter.hasNext()) {
			Map.Entry<String,String> confEntry = iter.next();
			props.setProperty(confEntry.getKey(), confEntry.getValue());
		}
		if (propertyNameValuePairs != null) {
			// Pairs are read as name then value. With an odd-length array the last element is
			// ignored, so 5 entries give 2 properties. These override the configuration entries
			// copied above.
			for (int i = 0; i < propertyNameValuePairs.length / 2; i++) {
					props.setProperty(propertyNameValuePairs[i*2], propertyNameValuePairs[i*2+1]);
			}
		}
                // use the HDFS file system implementation if none is set
		if (!props.containsKey("fs.hdfs.impl")){
			props.setProperty("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
		}
		// Pig runs on these properties (the connection's configuration), not on Hadoop files of its class path
		props.setProperty("pig.use.overriden.hadoop.configs", "true");
		// Lines are registered in order. The server is shut down in the finally block, also when
		// registration or a schema dump fails.
		PigServer pigServer = new PigServer(ExecType.MAPREDUCE, props);
		try {
			for (int i = 0; i < pigLines.length; i++) {		
				pigServer.registerQuery(pigLines[i]);		
			}

			// get result schemas
			List<String> schemaResult = new ArrayList<String>();
			// Every alias adds at least two entries, so the array can be walked alias by alias.
			// Fields (a:int, b:chararray) add "2","a","int","b","chararray". A missing schema adds
			// "-2","", and a dump failure adds "-1" followed by the exception text.
			if (outputAliases != null && outputAliases.length > 0) {
				for (String outputAlias : outputAliases) {
					List<Schema.FieldSchema> fields;
					try {
						Schema schema = pigServer.dumpSchema(outputAlias);
						if (schema == null) {
							schemaResult.add(String.valueOf(-2));
							schemaResult.add("");
							continue;
						}
						fields = schema.getFields();
					}
					catch (IOException e) {
						schemaResult.add(String.valueOf(-1));
						schemaResult.add(e.toString());
						continue;
					}
	
					schemaResult.add(String.valueOf(fields.size()));
					for (Schema.FieldSchema f : fields) {
						String type = DataType.findTypeName(f.type);
						schemaResult.add(f.alias);
						schemaResult.add(type);
					}
				}
			}
			
			// get all completed jobs
			Object[] result = new Object[2];
			result[0] = schemaResult.toArray(new String[]{});
			List<String> jobIds = new ArrayList<String>();
			// If there are no stats, job graph or job list, the job id array is empty.
			PigStats stats = PigStats.get();
			if (stats != null) {
				PigStats.JobGraph graph = stats.getJobGraph();
				if (graph != null) {
					List<JobStats> statList = graph.getJobList();
					if (statList != null) {
						for (JobStats stat : statList) {
							jobIds.add(stat.getJobId());
						}
					}
				}	
			}
			result[1] = jobIds.toArray(new String[]{});
			return result;
		} finally {
			pigServer.shutdown();
		}
	}

	
	// *** General file utils ***
	
	/**
	 * Test if we have read permission on the first non-hidden file under a directory.
	 * @param fullDirName Directory name.
	 * @return true if a non-hidden file was found and could be read, false otherwise.
	 * @throws IOException if getting the file system fails.
	 */
	public Boolean testReadPermission_invoke(String fullDirName) throws IOException {
		Path path = new Path(fullDirName);	
		FileSystem fs = FileSystem.get(getHadoopConfiguration());
		BufferedReader testInputStream = null;
		try {
			Path firstPath = null;
			// The listing is recursive. The hidden filter checks only the file's own name, so a
			// visible file inside "_tmp/" is accepted. Only the first accepted file is opened, and
			// only one line is read.
			RemoteIterator<LocatedFileStatus> locatedFiles = fs.listFiles(path, true);
			while (locatedFiles.hasNext()) {
				Path locatedFilePath = locatedFiles.next().getPath();
				if (hiddenFileFilter.accept(locatedFilePath)) {
					firstPath = locatedFilePath;
					break;
				}
			}
			if (firstPath == null) {
				return false;
			}
			testInputStream = new BufferedReader(new InputStreamReader(fs.open(firstPath), StandardCharsets.UTF_8));
			testInputStream.readLine();
			
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			if (testInputStream != null) {
				try {
					testInputStream.close();
				} catch (IOException e) {
					// just close it
				}
			}
		}
	}
	
	/**
	 * Reads the job.xml file, and returns the sought property.
	 * @param jobFile Name of the job.xml file.
	 * @param property Required property name.
	 * @return The sought property value.
	 * @throws IOException If there is an error while reading the job.xml file.
	 */
	public String getJobProperty_invoke(String jobFile, String property) throws IOException {
		Path path = new Path(jobFile);	
		FileSystem fs = FileSystem.get(getHadoopConfiguration());	
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fs.open(path), StandardCharsets.UTF_8));
		try {
		for (String row = bufferedReader.readLine(); row != null; row = bufferedReader.readLine()) {
			// A match needs the whole property element at the start of one line. The name includes
			// its closing tag, so "a.b" does not match "a.b.c". The value is returned without
			// decoding XML entities. Returns null when the property is absent.
			if (row.startsWith("<property><name>" + property + "</name>")) {
				int beginIndex = row.indexOf("<value>");
				int endIndex = row.indexOf("</value>");
				if (beginIndex >= 0 && endIndex >= 0) {
					bufferedReader.close();
					return row.substring(beginIndex + "<value>".length(), endIndex);
				}
			}
		}
		bufferedReader.close();
		return null;
		} finally {
			bufferedReader.close();
		}
	}
	
	/**
	 * Computes the target paths for moving all files from sourceDir to targetDir: each new name is derived
	 * from the last file name in targetDir by incrementing its last character (or appending "a").
	 * @param sourceDir
	 * @param targetDir
	 * @return String[] {sourceDir_path_1, targetDir_path_1, sourceDir_path_2, targetDir_path_2, ...}.
	 * @throws IOException
	 */
	public String[] moveFiles_invoke(String sourceDir, String targetDir) throws IOException {
		// Nothing is moved here; only the source and target pairs are computed. targetDir must
		// contain at least one entry, because the first new name comes from its last sorted entry.
		// Each new name bumps the last character from a..y, or else appends "a". From
		// ".../part-00000" the targets become ".../part-00000a", ".../part-00000b" and so on.
		// After a name ending in "z" comes "...za".
		List<String> moveCmds = new ArrayList<String>();
		FileSystem fileSystem = FileSystem.get(getHadoopConfiguration());
		FileStatus[] sourceFileStatus = fileSystem.listStatus(new Path(sourceDir));
		// FileStatus sorts by path, so the sorted source order decides which source gets which
		// generated name.
		Arrays.sort(sourceFileStatus);
		FileStatus[] fileStatus = fileSystem.listStatus(new Path(targetDir));
		Arrays.sort(fileStatus);
		Path lastFilePath = fileStatus[fileStatus.length-1].getPath();
		for (int i=0; i < sourceFileStatus.length; i++) {
			String lastFilePathStr;
			char[] lastFilePathChars = lastFilePath.toUri().toString().toCharArray();
			char lastChar = lastFilePathChars[lastFilePathChars.length-1];
			if (lastChar >= 'a' && lastChar <= 'y') {
				lastFilePathChars[lastFilePathChars.length-1] = (char) (lastChar+1);
				lastFilePathStr = String.valueOf(lastFilePathChars);
			}
			else {
				lastFilePathStr = String.valueOf(lastFilePathChars) + "a";
			}
			lastFilePath = new Path(lastFilePathStr);
			
			moveCmds.add(sourceFileStatus[i].getPath().toString());
			moveCmds.add(lastFilePath.toString());
		}
		
		String[] result = new String[moveCmds.size()];
		int index = 0;
		for (String s : moveCmds)
			result[index++] = s;
		return result;
	}

	/**
	 * Renames a file.
	 */
	public boolean renameFile_invoke(String sourcePath, String targetPath) throws IOException {
		FileSystem fileSystem = FileSystem.get(getHadoopConfiguration());

		return fileSystem.rename(new Path(sourcePath), new Path(targetPath));
	}

	/**
	 * Cleans the contents of the user's Hadoop directory: deletes directories and files starting with "_",
	 * sets the permission of the other files.
	 * @param subDir
	 * @param permission
	 * @throws IOException
	 */
	public void cleanDir_invoke(String subDir, String permission) throws IOException {
		FileSystem fs = FileSystem.get(getHadoopConfiguration());
		
		try {
			// subDir is joined raw before "*". With a trailing "/" it matches the directory's
			// contents; "tmp" instead matches "tmp", "tmp2" and the like at the base level.
			String subDirectory = subDir == null || subDir.isEmpty() ? "" : subDir;
			for (FileStatus file : fs.globStatus(new Path(baseDirectory + subDirectory + "*"))) {
				String fileName = file.getPath().getName();
				fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
				// Every directory is deleted recursively whatever its name. Files whose names
				// start with "_" are deleted. Other files only get the permission, and only when
				// one is given.
				boolean delete = file.isDir() || fileName.startsWith("_");
				if (delete) {
					fs.delete(file.getPath(), true);
				} else if (permission != null && !permission.isEmpty()) {
					// FsPermission.valueOf expects the 10-character ls -l form, such as
					// "-rw-r--r--" or "drwxr-xr-x".
					fs.setPermission(file.getPath(), FsPermission.valueOf(permission));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// *** Kerberos utils ***

	/**
	 * Kerberos login.
	 */
	private void kerberosLogin() {
		// Logging in with caching.
		PrincipalWithCredentials principal = PrincipalWithCredentials.get(clientPrincipal, keytabFile, impersonatedUser, realm, kdc, krbConfFile);

		// Double-checked locking: loggedIn is volatile, so the unlocked first check sees a
		// finished login. The lock comes from UgiWrapper and is shared by all handlers, so their
		// first logins run one at a time.
		if (!loggedIn) {
			synchronized (UgiWrapper.getLock()) {
				if (!loggedIn) {
					try {
						// The Kerberos settings are updated even when security is disabled.
						LoginTools.updateKerberosConfig(getHadoopConfiguration(), realm, kdc, krbConfFile);
					} catch (KrbException e) {
						throw new RuntimeException("Kerberos error occured during secure login: " + e.getMessage(), e);
					}
					if (kerberosSecurityEnabled) {
						// Logins are cached in UgiRegistry per principal and credentials, so
						// handlers with the same credentials share one UGI instead of logging in
						// again.
						UgiWrapper ugi = UgiRegistry.get(principal);
						if (ugi == null) {
							ugi = UgiWrapper.doSecureLogin(clientPrincipal, keytabFile, impersonatedUser);
							UgiRegistry.put(principal, ugi);
						}
						secureUserGroupInformation = ugi;
					}
				}
				// Set even when security is off, so the configuration update above runs only once
				// per handler.
				loggedIn = true;
			}
			if (kerberosSecurityEnabled) {
				// Started once per handler, on its first login, outside the lock.
				UgiRegistry.startRenewalThread(LogManager.getRootLogger());
			}
		}
		// Runs on every call, not only the first, so each invokeAs checks whether renewal is due.
		if (kerberosSecurityEnabled) {
			try {
				UgiRegistry.renewTokenIfNecessary(principal, LogManager.getRootLogger());
			} catch (IOException e) {
				throw new RuntimeException("Error occured during secure relogin: " + e.getMessage(), e);
			}
		}
	}

	// *** Methods for multiuser support ***

	public Configuration getHadoopConfiguration() {
		return this.configuration;
	}

	/**
	 * The archive is added to the handler's own Configuration, not a copy. Every later user of
	 * getHadoopConfiguration sees it too.
	 */
	public Configuration getHadoopConfigurationWithObsavoClasspath() throws IOException {
		Configuration hadoopConfiguration = getHadoopConfiguration();
		// The MapReduce JAR is expected directly under baseDirectory.
		DistributedCache.addArchiveToClassPath(new Path(baseDirectory + getObsavoMrJarFileName()), hadoopConfiguration);
		return hadoopConfiguration;
	}

	/**
	 * Runs m on object as the Kerberos login user if one exists, else as a remote user named
	 * username, else directly as the JVM's current user. A secure login always wins over the
	 * username argument. Exceptions thrown by m are unwrapped so callers see the original;
	 * anything else is wrapped in a RuntimeException.
	 */
	public Object invokeAs(final Method m, final Object object, final String username, final Object[] parameters)
			throws Throwable {
		// apply the token service use_ip setting before logging in
		CommonUtils.setUseIpForTokenService(this.getClass().getClassLoader(), configuration.getBoolean("hadoop.security.token.service.use_ip", true));
		
		// Login has to come before the check below, because it is what fills
		// secureUserGroupInformation when security is enabled.
		kerberosLogin();
		// An empty username counts like null, so passing "" with no secure login calls m without
		// any doAs.
		if (secureUserGroupInformation == null && (username == null || username.length() <= 0)) {
			try {
				return m.invoke(object, parameters);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		} else {
			UgiWrapper ugi;
			if(secureUserGroupInformation != null)
				ugi = secureUserGroupInformation;
			else
				ugi = UgiWrapper.createRemoteUser(username);

			try {
				return ugi.doAs(new PrivilegedExceptionAction<Object>() {
					@Override
					public Object run() throws Exception {
						return m.invoke(object, parameters);
					}
				});
			} catch (UndeclaredThrowableException e) {
				// The exception from m can arrive wrapped once or twice. PrivilegedActionException
				// is peeled first, then InvocationTargetException, so the caller gets the
				// exception m itself threw.
				Throwable t = e.getUndeclaredThrowable();
				if (t instanceof PrivilegedActionException) {
					Throwable t1 = ((PrivilegedActionException) t).getException();
					if (t1 instanceof InvocationTargetException) {
						throw ((InvocationTargetException) t1)
								.getTargetException();
					} else if (t1 != null) {
						throw new RuntimeException(t1);
					} else {
						// fall through below
					}
				} else if (t instanceof InvocationTargetException) {
					throw ((InvocationTargetException) t).getTargetException();
				} else {
					// fall through below
				}
				if (t != null) {
					throw new RuntimeException(t);
				} else {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	
	// *** General connection utils ***

	/**
	 * Simple function for testing MapReduce connection
	 * @throws IOException
	 */

	public void testMapReduce_invoke() throws IOException {
		Configuration hadoopConfiguration = getHadoopConfiguration();


		// check connection
		JobConf jobConf = new JobConf(hadoopConfiguration);
		try (JobClient jobClient = new JobClient(jobConf)) {
			@SuppressWarnings("unused")
			ClusterStatus clusterStatus = jobClient.getClusterStatus();
		}
	}

	/**
	 * Simple function for testing HDFS connection
	 * @throws IOException
	 */
	public void testHDFS_invoke() throws IOException {
		Configuration hadoopConfiguration = getHadoopConfiguration();

		try {
			FileSystem fs = FileSystem.get(hadoopConfiguration);
			// list files (for HDFS connection check)
			fs.listFiles(new Path("/tmp"), false);
		}
		catch (FileNotFoundException e) {
			// No problem here
		}
		catch (IOException e) {
			// A permission denial on /tmp still shows that the file system answered. It is matched
			// by text, so a RemoteException that names that class also counts.
			if (!e.toString().contains("AccessControlException")) {
				throw e;
			}
		}
	}


	public void testTempPermission_invoke(String obsavoTmpDir, String userSubDir, String sharedSubDir, String sharedDbSubDir) throws IOException {
		//create tmp dir if needed
		Configuration hadoopConfiguration = getHadoopConfiguration();
		// Set with setPermission after mkdirs because mkdirs applies the umask. These shared
		// directories are writable by every user.
		FsPermission permission = FsPermission.valueOf("drwxrwxrwx");
		FileSystem hdfs = FileSystem.get(hadoopConfiguration);

		Path userDir = new Path (obsavoTmpDir, userSubDir);
		// The parent is only created and opened up when the user subdirectory is missing. A parent
		// that already exists keeps its permissions.
		if (!hdfs.exists(userDir)) {
			Path obsavoTmpPath = new Path (obsavoTmpDir);
			if (!hdfs.exists(obsavoTmpPath)){ 
				hdfs.mkdirs(obsavoTmpPath);
				hdfs.setPermission(obsavoTmpPath, permission);
			}
			hdfs.mkdirs(userDir);
			hdfs.setPermission(userDir, permission);
		}

		Path sharedDbDir = new Path (obsavoTmpDir, sharedDbSubDir);
		if (!hdfs.exists(sharedDbDir)) {
			Path sharedDir = new Path (obsavoTmpDir, sharedSubDir);
			if (!hdfs.exists(sharedDir)){ 
				hdfs.mkdirs(sharedDir);
				hdfs.setPermission(sharedDir, permission);
			}
			hdfs.mkdirs(sharedDbDir);
			hdfs.setPermission(sharedDbDir, permission);
		}
	}

	/**
	 * Returns {true} if permission is sufficient on the MapReduce staging directory
	 * @param randomPostFix - Used extension of the temporary test file 
	 * @return {true, null, null} - if access is sufficient
	 * @return {false, fileOrDirString, errorMessage} - if access is insufficient
	 */
	public Object[] testMrHdfsStagingPermission_invoke(String randomPostFix) {
		// Stays "", so a failure before the staging path is resolved reports an empty path.
		String stagingDir = "";
		try {
			Configuration hadoopConfiguration = getHadoopConfiguration();

			Path stagingPath;
			try (JobClient jobClient = new JobClient(new JobConf(hadoopConfiguration))) {
				stagingPath = jobClient.getStagingAreaDir();
			}
			return testDirPermission(hadoopConfiguration, stagingPath, randomPostFix);
		} catch (IOException e) {
			return new Object[] {false, stagingDir, e.getMessage()};
		}
	}

	public Object[] testSparkStagingPermission_invoke(String randomPostFix, String userName) {
		Configuration hadoopConfiguration = getHadoopConfiguration();
		String userDir = hadoopConfiguration.get("dfs.user.home.dir.prefix");
		Path stagingPath = new Path(userDir, userName);
		return testDirPermission(hadoopConfiguration, stagingPath, randomPostFix);
	}

	/**
	 * Returns {true} if permission is sufficient on the given directory
	 * @param conf - Hadoop Configuration object
	 * @param dirPath - Path of evaluated directory
	 * @param randomPostFix - Used extension of the temporary test file
	 * @return {true, null, null} - if access is sufficient
	 * @return {false, fileOrDirString, errorMessage} - if access is insufficient
	 */
	private Object[] testDirPermission(Configuration conf, Path dirPath, String randomPostFix) {
		String dirStr = dirPath.toString();
		try {
			//create staging dir if needed
			FileSystem hdfs = FileSystem.get(conf);
			// Owner-only permission, applied only when the directory has to be created.
			FsPermission targetPermission = FsPermission.valueOf("drwx------");
			if (!hdfs.exists(dirPath)) {
				hdfs.mkdirs(dirPath, targetPermission);
			}

			//check file or dir creation
			Path newFile = new Path (dirPath + "/obsavo" + randomPostFix);
			hdfs.create(newFile, true).close();
			hdfs.delete(newFile, true);

		} catch (IOException e) {
			return new Object[] {false, dirStr, e.getMessage()};
		}
		// The result is always {Boolean, String, String}; the two strings are null on success.
		return new Object[] {true, null, null};
	}

	/**
	 * Test if we have read permission for a file or directory (should be applied on a binary file).
	 * @param pathToFile File name or directory.
	 * @return true if read permission can be verified, false otherwise.
	 * @throws IOException if getting the file system fails.
	 */
	public Boolean testBinaryFileReadPermission_invoke(String pathToFile) throws IOException {
		Path path = new Path(pathToFile);
		FileSystem fs = FileSystem.get(getHadoopConfiguration());
		BufferedReader testInputStream = null;
		try {
			FileStatus file = fs.getFileStatus(path);
			testInputStream = new BufferedReader(new InputStreamReader(fs.open(file.getPath()), StandardCharsets.UTF_8));
			// Reading one character proves read access. Binary bytes that are not valid UTF-8 are
			// replaced by the decoder rather than raising an error.
			int res = testInputStream.read();
			// Emptyness is not caught with exception.
			if (res == -1) {
				return false;
			}
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			if (testInputStream != null) {
				try {
					testInputStream.close();
				} catch (IOException e) {
					// just close it
				}
			}
		}
	}
	
	
	// *** Other HDFS utils for Obsavo ***

	/**
	 * Deletes file.
	 * @param fileName File name.
	 *                 If the File name starts with '/' the file name is used otherwise 
	 *                 the base directory is used in front of the filename.
	 * @throws IOException If there is an error while deleting the file.
	 */
	public void deleteFile_invoke(String fileName) throws IOException {
		String base = null;
		// Absolute names are used as given. Relative names are appended raw to baseDirectory, so
		// "data/x" becomes baseDirectory + "data/x". The delete is recursive.
		if (fileName.startsWith("/"))
			base = "";
		else
			base = baseDirectory;
		FileSystem fs = FileSystem.get(getHadoopConfiguration());
		fs.delete(new Path(base+fileName), true);
	}

	/**
	 * Deletes a directory. The directory is not necessarily located under the base directory.
	 * @throws IOException If there is an error while deleting the directory.
	 * @return true if the directory was deleted, false otherwise
	 */
	public boolean deleteExternalDirectory_invoke(String directory) throws IOException {
		FileSystem fs = FileSystem.get(getHadoopConfiguration());
		return fs.delete(new Path(directory), true);
	}

	/**
	 * Deletes a list of directories. The directories are not necessarily located under the base directory.
	 * @throws IOException If there is an error while deleting the directory.
	 */
	public void deleteDirectories_invoke(String[] directoryList) throws IOException {
		FileSystem fs = FileSystem.get(getHadoopConfiguration());
		// Return values are ignored, so missing directories are skipped silently. The first
		// IOException stops the remaining deletes.
		for (String directory : directoryList) {
			fs.delete(new Path(directory), true);
		}
	}
	
	/**
	 * List directory contents.
	 * @param dirName Relative directory name  (relative to baseDirectory).
	 * @return List of directory contents.
	 * @throws IOException
	 */
	public String[] getFileListAsStringArray_invoke(String dirName) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		// dirName is joined before "*" and again in the returned names. The names match real paths
		// only when dirName ends with "/" or is empty. Directories are left out.
		FileStatus[] fileStatuses = hdfs.globStatus(new Path(baseDirectory + dirName + "*"));

		List<String> files = new ArrayList<String>();
		for (int i = 0; i < fileStatuses.length; i++) {
			if (!fileStatuses[i].isDir()) {
				files.add(baseDirectory + dirName + fileStatuses[i].getPath().getName());
			}
		}
		return files.toArray(new String[]{});
	}

	/**
	 * List directory contents (top level).
	 * @param dirName Directory name.
	 * @return List of directory contents.
	 * @throws IOException
	 */
	public String[] getRootFileListAsStringArray_invoke(String dirName) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		FileStatus[] fileStatuses = hdfs.globStatus(new Path(dirName + "*"));

		List<String> files = new ArrayList<String>();
		for (int i = 0; i < fileStatuses.length; i++) {
			if (!fileStatuses[i].isDir()) {
				files.add(dirName + fileStatuses[i].getPath().getName());
			}
		}
		return files.toArray(new String[]{});
	}

	/**
	 * List directory contents (top level).
	 * @param dirName Directory name.
	 * @return List of directory contents.
	 * @throws IOException
	 */
	public String[] getRootFileAndDirListAsStringArray_invoke(String dirName) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		// Unlike the two listings before it, this one keeps both files and directories.
		FileStatus[] fileStatuses = hdfs.globStatus(new Path(dirName + "*"));

		List<String> arrayList = new ArrayList<String>();
		for (int i = 0; i < fileStatuses.length; i++) {
			arrayList.add(dirName + fileStatuses[i].getPath().getName());
		}
		return arrayList.toArray(new String[]{});
	}
	
	/**
	 * Check if directory is empty
	 * @param directory
	 * @return true if directory is empty, else false
	 * @throws IOException
	 */
	public boolean isDirectoryEmpty_invoke(String directory) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		FileStatus[] statuses = hdfs.listStatus(new Path(directory));
		return statuses.length == 0;
	}
	
	/**
	 * Returns the list of files under a directory.
	 * @param dirName Relative directory name.
	 * @return List of files in the specified directory.
	 * @throws IOException
	 */
	public FileStatus[] getFileList(String dirName) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		// No wildcard is added, so dirName may itself be a glob, relative to baseDirectory.
		// globStatus returns null for a plain path that does not exist.
		return hdfs.globStatus(new Path(baseDirectory + dirName));
	}

	/**
	 * Opens getting data from a file in HDFS.
	 * @param file File name.
	 * @return InputStream.
	 * @throws IOException If there is an error while getting the InputStream.
	 */
	public InputStream getInputStream_invoke(String file) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		// The caller owns the returned stream and must close it.
		return hdfs.open(new Path(file));
	}

	/**
	 * Opens writing data to a file in HDFS.
	 * @param file File name.
	 * @param overwrite Whether an existing file is overwritten.
	 * @return OutputStream.
	 * @throws IOException If there is an error while getting the OutputStream.
	 */
	public OutputStream getOutputStream_invoke(String file, Boolean overwrite) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		// If overwrite is false, an existing file makes create throw. The caller must close the
		// stream.
		return hdfs.create(new Path(file), overwrite);
	}

	/**
	 * Setup Log4j logger.
	 * @param log4jProperties
	 */
	public void setupLog4jLogger_invoke(Properties log4jProperties) {
		// Reset first so earlier appenders do not survive. Empty properties leave log4j with no
		// configuration.
		LogManager.resetConfiguration();
		if (!log4jProperties.isEmpty()) {
			PropertyConfigurator.configure(log4jProperties);
		}	
	}

	/**
	 * List directory contents (top level).
	 * @param dirName Directory name.
	 * @return List of directory contents.
	 * @throws IOException
	 */
	public String[] getDirectoryListAsStringArray_invoke(String dirName) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		FileStatus[] fileStatuses = hdfs.globStatus(new Path(dirName + "*"));

		List<String> directories = new ArrayList<String>();
		for (int i = 0; i < fileStatuses.length; i++) {
			if (fileStatuses[i].isDir()) {
				directories.add(dirName + fileStatuses[i].getPath().getName());
			}
		}
		return directories.toArray(new String[]{});
	}	
	
	/**
	 * Checks if a specified file exists in HDFS.
	 * @param fileName File name to check.
	 * @return True if the specified file exists in HDFS, false otherwise.
	 * @throws IOException If there is an error while checking.
	 */
	public Boolean isFileExists_invoke(String fileName) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		Path f = new Path(fileName);
		if (hdfs.exists(f) && hdfs.isFile(f)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Gets the size of a specified file.
	 * @param file File name.
	 * @return Size of the specified file or null. 
	 * @throws IOException If there is an error while getting the size of the file.
	 */
	public Long getFileSize_invoke(String file) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		Path f = new Path(file);
		// Returns null for a missing path or a directory, whereas getLength_invoke throws
		// FileNotFoundException for a missing path.
		if (hdfs.exists(f) && hdfs.isFile(f)) {
			return hdfs.getFileStatus(f).getLen();
		}
		return null;
	}
	
	/**
	 * Checks if a specified file exists in HDFS.
	 * @param fileName File name.
	 * @return True if the specified file exists in HDFS, false otherwise.
	 * @throws IOException If there is an error while checking.
	 */
	public Boolean isFile_invoke(String fileName) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		Path f = new Path(fileName);	
		if (hdfs.exists(f) && hdfs.isFile(f)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks if a file exists in HDFS.
	 * @param fileName File name.
	 * @return True if the file exists in HDFS, false otherwise.
	 * @throws IOException If there is an error while checking.
	 */
	public Boolean exists_invoke(String fileName) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		Path f = new Path(fileName);
		if (hdfs.exists(f)) {
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Gets the length of a specified file.
	 * @param file File name.
	 * @return Length of the specified file.
	 * @throws IOException If there is an error while getting the length of the file.
	 */
	public Long getLength_invoke(String file) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		Path f = new Path(file);
		return hdfs.getFileStatus(f).getLen();
	}
	
	/**
	 * Gets the last modified time of a specified file.
	 * @param file File name.
	 * @return Last modified time of the specified file
	 * @throws IOException If there is an error while getting the last modified time of the file.
	 */
	public Long getLastModified_invoke(String file) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		Path f = new Path(file);
		return hdfs.getFileStatus(f).getModificationTime();
	}

	/**
	 * Gets the number of task trackers/nodemanagers in the MapReduce framework.
	 * @return The number of task trackers in the MapReduce framework, -1 if interrupted, -2 on timeout.
	 * @throws IOException If there is an error while getting the number of task trackers.
	 */
	public Integer getNumberOfTaskTrackers_invoke() throws IOException {
		// The timeout is read on every call and is in seconds, so changing the shared
		// AtomicInteger affects the next check. On timeout the submitted task is not cancelled and
		// may keep running on the cached pool.
		Future<Integer> future = executor.submit(getNumberOfNodesTask);
		try {
			Integer res = future.get(timeout.get(), TimeUnit.SECONDS);
			return res;
		} catch (InterruptedException e) {
			System.out.println("Checking the number of YARN nodes cancelled.");
			return -1;
		} catch (ExecutionException e) {
			// IOException and RuntimeException from the task are rethrown unchanged; any other
			// cause is wrapped.
			Throwable t = e.getCause();
			if (t instanceof IOException) {
				throw (IOException)t;
			} else if (t instanceof RuntimeException) {
				throw (RuntimeException)t;
			} else {
				throw new RuntimeException(t);
			}
		} catch (TimeoutException e) {
			System.out.println("Timeout occured during checking the number of MRv1 nodes.");
			return -2;
		}
	}

	/**
	 * Set permission of a file in HDFS.
	 * @param fileOrDirName File or directory name.
	 *                 If the File name starts with '/' the file name is used otherwise
	 *                 the base directory is used in front of the filename.
	 * @param permissionCode Permission code.
	 * @param filesInDir Boolean value which indicates if the files in the directory get the
	 * 						 desired permission instead of the directory itself.
	 * @throws IOException If there is an error while updating permission.
	 */
	public void setPermission_invoke(String fileOrDirName, String permissionCode, Boolean filesInDir) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		String base = null;
		if (fileOrDirName.startsWith("/"))
			base = "";
		else
			base = baseDirectory;
		if (filesInDir) {
			for (FileStatus file : hdfs.globStatus(new Path(base + (fileOrDirName.endsWith("/") ? fileOrDirName : (fileOrDirName + "/")) + "*"))) {
				hdfs.setPermission(file.getPath(), FsPermission.valueOf(permissionCode));
			}
		} else
			hdfs.setPermission(new Path(base + fileOrDirName), FsPermission.valueOf(permissionCode));
	}

	/**
	 * Create directory in HDFS.
	 * @param directory Directory to create (relative to the base directory).
	 * @param permission Permission of the directory.
	 * @throws IOException If there is an error while creating the directory.
	 */
	public void mkdirs_invoke(String directory, String permission) throws IOException {
		mkdirsExternal_invoke(baseDirectory + directory, permission);
	}
	
	/**
	 * Create external directory in HDFS (not necessarily under the base directory).
	 * @param directory Directory to create (full path).
	 * @param permission Permission of the directory.
	 * @throws IOException If there is an error while creating the directory.
	 */
	public void mkdirsExternal_invoke(String directory, String permission) throws IOException {
		mkdirsExternal_invoke(directory, permission, false);
	}

	/**
	 * Create external directory in HDFS (not necessarily under the base directory).
	 * @param directory Directory to create (full path).
	 * @param permission Permission of the directory.
	 * @param checkExistence true if the directory should not be created again when it already exists
	 * @throws IOException If there is an error while creating the directory.
	 */
	public void mkdirsExternal_invoke(String directory, String permission, Boolean checkExistence) throws IOException {
		FileSystem hdfs = FileSystem.get(getHadoopConfiguration());
		Path path = new Path(directory);
		boolean exists = false;
		// checkExistence only skips mkdirs for an existing directory. A file at the path does not
		// count, and the permission is still applied.
		if (checkExistence) {
			try {
				FileStatus fileStatus = hdfs.getFileStatus(path);
				if (fileStatus.isDir())
					exists = true;
			} catch (FileNotFoundException e) {
				// do nothing
			}
		}
		if (permission != null && !permission.isEmpty()) {
			if (!exists)
				hdfs.mkdirs(path);
			// Set after mkdirs so the exact permission applies instead of one masked by the umask.
			// It also resets an existing directory.
			hdfs.setPermission(path, FsPermission.valueOf(permission));
		} else {
			if (!exists)
				hdfs.mkdirs(path);
		}
	}
	
	/**
	 * Sets the owner and/or group of a directory or single file on HDFS. 
	 * @param target Target file/directory name
	 * @param owner Desired owner of the file/directory. If (owner == null) then owner will not be changed.
	 * @param group Desired group of the file/directory. If (group == null) then group will not be changed.
	 * @throws IOException If there is an error while setting owner/group.
	 */
	public void setOwnerExternal_invoke(String target, String owner, String group) throws IOException {
		FileSystem hdfs = null;
		hdfs = FileSystem.get(getHadoopConfiguration());

		Path path = new Path(target);
		// Empty strings become null, which setOwner treats as leaving that attribute unchanged.
		String username = (owner == null || owner.isEmpty()) ? null : owner;
		String groupname = (group == null || group.isEmpty()) ? null : group;
		hdfs.setOwner(path, username, groupname);
	}

	// *** Methods for mapreduce operations ***

	/**
	 * Gets running Job IDs and job file names.
	 * @return [jobID1, jobFile1, jobID2, jobFile2, ...]
	 * @throws IOException If there is an error while contacting the JobTracker.
	 */
	public String[] getRunningJobFiles_invoke() throws IOException {
		Configuration hadoopConfiguration = getHadoopConfiguration();

		// check connection
		JobClient jobClient = new JobClient(new JobConf(hadoopConfiguration));
		try {
		jobClient.setConf(hadoopConfiguration);
		if (jobClient != null) {
			JobStatus[] jobsToComplete = jobClient.jobsToComplete();
			if (jobsToComplete != null) {
				List<String> runningJobFiles = new ArrayList<String>();
				for (int i = 0; i < jobsToComplete.length; i++) {
					JobID jobID = jobsToComplete[i].getJobID();
					// Entries come in pairs of job id and job file. Jobs that getJob cannot find
					// are skipped, so the array can be shorter than twice the job count.
					RunningJob job = jobClient.getJob(jobID);
					if (job != null) {
						runningJobFiles.add(job.getID().toString());
						runningJobFiles.add(job.getJobFile());
					}
				}
				return runningJobFiles.toArray(new String[]{});
			}
		}
		return new String[] {};
		} finally {
			jobClient.close();
		}
	}

	/**
	 * Kill a running MR Job
	 * @return empty string on success, reason for failure otherwise
	 */
	public String killJob_invoke(String jobIDStr) {
		Configuration hadoopConfiguration = getHadoopConfiguration();
		// check connection
		try (JobClient jobClient = new JobClient(new JobConf(hadoopConfiguration))) {
			jobClient.setConf(hadoopConfiguration);
			// A malformed id throws IllegalArgumentException, which becomes a message. "" is
			// returned only when a kill was requested. Finished or unknown jobs return a reason
			// instead.
			JobID jobID = JobID.forName(jobIDStr);
			RunningJob jobToKill = jobClient.getJob(jobID);
			if (jobToKill != null) {
				if (!jobToKill.isComplete()) {
					jobToKill.killJob();
					return "";
				} else {
					return "Job completed: " + jobID;
				}
			} else {
				return "Could not find job: " + jobID;
			}
		} catch (IllegalArgumentException e) {
			return "Could not kill job (could not get job id)";
		} catch (IOException e) {
			return "Could not kill job (IO error)";
		}
	}

	public void copyFile_invoke(String sourceFile, String targetFile) throws IOException{
		Configuration conf = getHadoopConfiguration();
		FileSystem hdfs = FileSystem.get(conf);
		// The source is kept (deleteSource is false); both paths are on the same file system.
		FileUtil.copy(hdfs, new Path(sourceFile), hdfs, new Path(targetFile), false, conf);
	}

	/**
	 * Collects some useful data about a set of files in a directory. 
	 * @param dirName Directory name.
	 * @return Class containing file stats.
	 * @throws IOException If there is an error.
	 */
	public FileReport getFileReport_invoke(String dirName) throws IOException{
		Configuration conf = getHadoopConfiguration();
		FileSystem hdfs = FileSystem.get(conf);
		
		int blockCount = 0;
		Set<String> blocksOfAFile = new HashSet<String>();
		long maxBlockSize = 0;
		long totalSize = 0;
		
		// The listing is recursive and dirName must exist.
		RemoteIterator<LocatedFileStatus> fileStatusListIterator = hdfs.listFiles(new Path(dirName), true);
		while (fileStatusListIterator.hasNext()) {
		    LocatedFileStatus fileStatus = fileStatusListIterator.next();
		    if (!fileStatus.isDirectory()) {
		    	// Block locations are deduplicated per file by offset and length, so a repeated
		    	// entry counts once in totalSize and blockCount. maxBlockSize looks at every
		    	// entry. Example: (0,128MB), (0,128MB), (128MB,10MB) add 2 blocks and 138MB.
		    	blocksOfAFile.clear();
			    BlockLocation[] blockLocations = fileStatus.getBlockLocations();
			    for(int j = 0; j < blockLocations.length; j++){
			    	if (blocksOfAFile.add(blockLocations[j].getOffset()+"|"+blockLocations[j].getLength())) {
			    		totalSize += blockLocations[j].getLength();
			    	}
			    	maxBlockSize = Math.max(maxBlockSize, blockLocations[j].getLength());
			    }
			    blockCount += blocksOfAFile.size();
		    }
		}
		
		return new FileReport(totalSize, maxBlockSize, blockCount);
	}

	private static final PathFilter hiddenFileFilter = new PathFilter() {
		@Override
		public boolean accept(Path p) {
			// Names starting with "_" or ".", such as "_SUCCESS" or ".part-0.crc", count as
			// hidden.
			String name = p.getName();
			return !name.startsWith("_") && !name.startsWith(".");
		}
	};
}
