package eu.obsavo.spark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.InternalAccumulator;
import org.apache.spark.SparkContext;
import org.apache.spark.scheduler.AccumulableInfo;
import org.apache.spark.scheduler.SparkListener;
import org.apache.spark.scheduler.SparkListenerExecutorMetricsUpdate;

import scala.Tuple4;
import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * ExecutorGCMonitor can be used for collecting information about executor GC activity.
 * If GC activity has been observed for a certain period and its duration is over the GC threshold,
 * the job would be terminated and marked as unhealthy.
 *
 * Limitations:
 * - Due to how Spark reports GC activity, ExecutorGCMonitor needs at least 2 heartbeat signals to calculate
 * the ratio of time spent with GC to time executing.
 */
public class ExecutorGCMonitor extends SparkListener {

	// =================================================================================================================
	// Options & Getters/Setters
	// =================================================================================================================
	private SparkContext sc;
	/**
	 * Set in listen. All heartbeat times are milliseconds since this moment.
	 */
	private Long monitoringStartTime;

	/**
	 * Defines the number of seconds the method will look back to calculate the ratio
	 */
	private Integer lookbackSecs = 300;
	public Integer getLookbackSecs()
	{
		return this.lookbackSecs;
	}
	public void setLookbackSecs(Integer lookbackMSecs)
	{
		this.lookbackSecs = lookbackMSecs;
	}

	/**
	 * Defines the GC time ratio at or above which the execution is considered unhealthy
	 */
	private Double gcTreshold = 0.98;
	public Double getGcTreshold()
	{
		return this.gcTreshold;
	}
	/**
	 * The ratio is compared strictly, so a ratio equal to the threshold already counts as
	 * unhealthy.
	 */
	public void setGcTreshold(Double gcTreshold)
	{
		this.gcTreshold = gcTreshold;
	}

	// =================================================================================================================
	// Internal order storage classes
	// =================================================================================================================
	/**
	 * Class for storing the heartbeat reports
	 */
	private static class HeartBeatInfo {
		public String hostname;
		public Long taskId;
		public Integer stageId;
		public Integer attemptId;

		// GC time so far (based on what we have seen)
		public Long gcTime;

		// Execution time when this information was observed
		public long time;
	}

	/**
	 * Once set it is never reset, and all later metric updates are ignored.
	 */
	private boolean isJobKilled = false;

	public boolean isJobKilled() {
		return isJobKilled;
	}

	private boolean isListening = false;
	public boolean isListening() { return isListening; }

	/**
	 * Every message is printed and also kept in memory for getLog.
	 */
	private ArrayList<String> logArr = new ArrayList<>();

	private void log(String message)
	{
		System.out.println(message);
		System.out.flush();
		logArr.add(message);
	}

	public ArrayList<String> getLog()
	{
		return logArr;
	}

	// =================================================================================================================
	// Listener's callback functions
	// =================================================================================================================
	public void onExecutorMetricsUpdate(SparkListenerExecutorMetricsUpdate executorMetricsUpdate) {
		// Stop listening for events if we already canceled the job
		if (isJobKilled) {
			return;
		}

		// Each tuple holds the task id, stage id, attempt id and that task's accumulator updates,
		// as the casts below expect.
		List<Tuple4<Object, Object, Object, Seq<AccumulableInfo>>> gcInfo =
				JavaConversions.seqAsJavaList(executorMetricsUpdate.accumUpdates());

		for (Tuple4<Object, Object, Object, Seq<AccumulableInfo>> tuple : gcInfo) {

			for (AccumulableInfo sparkInfo : JavaConversions.seqAsJavaList(tuple._4())) {
				// Only the JVM GC time accumulator is considered. All other accumulators are
				// skipped.
				if (sparkInfo.name().isDefined() && InternalAccumulator.JVM_GC_TIME().equals(sparkInfo.name().get())
						&& sparkInfo.update().isDefined()) {
					HeartBeatInfo info = new HeartBeatInfo();
					info.taskId = (Long)tuple._1();
					info.stageId = (Integer)tuple._2();
					info.attemptId = (Integer)tuple._3();
					info.hostname = executorMetricsUpdate.execId();
					info.gcTime = (Long)sparkInfo.update().get();
					info.time = System.currentTimeMillis() - monitoringStartTime;

					List<Long[]> history = registerHeartBeat(info);
					if (!isExecutionHealthy(history)) {
						// TODO: add information about the Accumulator, Stage and Executor
						log("ExecutorGCMonitor: Killing job as executor got into an unhealthy state");
						System.out.flush();
						isJobKilled = true;
						// This cancels every job on the context, not only the one whose executor
						// was unhealthy.
						sc.cancelAllJobs();
					}
				}
			}
		}
	}

	// =================================================================================================================
	// Handling input parameters (also used for testing)
	// =================================================================================================================

	/**
	 * Course of action to initialize ExecutorGCMonitor:
	 * Create the object with the new ExecutorGCMonitor(lookbackSecs, gcTreshold) or
	 *    new ExecutorGCMonitor() (to use defaults);
	 * To start tracking, register the listener using listen(sc), sc will be used in aborting the jobs
	 */

	public ExecutorGCMonitor(Integer lookbackSecs, Double gcTreshold) {
		// Checks run after the defaults are set. lookbackSecs must be at least 1 and gcTreshold
		// must be within [0, 1]. A null argument fails on unboxing.
		this();

		// Argument test
		if (lookbackSecs < 1) {
			throw new IllegalArgumentException("ExecutorGCMonitor: lookbackSecs must be a positive number");
		}
		if (gcTreshold < 0 || gcTreshold > 1) {
			throw new IllegalArgumentException("ExecutorGCMonitor: gcTreshold must be a number between 0 and 1");
		}

		setLookbackSecs(lookbackSecs);
		setGcTreshold(gcTreshold);

		log("ExecutorGCMonitor: Setting ExecutorGCMonitor options to lookbackSecs=" + this.lookbackSecs + ", gcTreshold=" + this.gcTreshold);
	}

	public ExecutorGCMonitor() { }

	/**
	 * SparkContext is necessary for registering the listener and aborting the job
	 */
	public void listen(SparkContext sc) {
		this.sc = sc;
		monitoringStartTime = System.currentTimeMillis();
		sc.addSparkListener(this);

		log("ExecutorGCMonitor: Registered Listener. lookbackSecs=" + lookbackSecs + ", gcTreshold=" + gcTreshold);
	}

	// =================================================================================================================
	// Gathering and storing heartbeat information
	// =================================================================================================================

	// Map with the heartbeat history for each executor, task, stage and attempt
	private Map<String, List<Long[]>> heartBeatHistory = new HashMap<>();

	/**
	 * Stores the received heartbeat in the history of its execution and returns that history
	 */
	private List<Long[]> registerHeartBeat(HeartBeatInfo info)
	{
		// Heartbeats of the same task attempt on the same executor share one history, and GC
		// totals are compared only within it.
		String executionId = info.hostname + "-" + info.taskId + "-" + info.stageId + "-" + info.attemptId;
		Long[] currentMeasurement = new Long[]{info.time, info.gcTime};
		if (!heartBeatHistory.containsKey(executionId)) {
			// Add the concrete stage and executor to the list of stages
			heartBeatHistory.put(executionId, new ArrayList<>());
		}
		List<Long[]> history = heartBeatHistory.get(executionId);

		history.add(currentMeasurement);

		return history;
	}

	/**
	 * Compares the current and the lookback-seconds old accumulator values, and returns if the ratio is under threshold
	 */
	private Boolean isExecutionHealthy(List<Long[]> history)
	{
		// The history is never cleared, as heartbeats may be received out of order
		if (history == null || history.size() == 0) {
			log("Warning: ExecutionGCMonitor.isExecutionHealthy: History is null or  size == 0");
			return true;
		}

		Integer historyLen = history.size();
		Long reportTimeLast = history.get(historyLen-1)[0];
		Long gcTotalLast = history.get(historyLen-1)[1];
		Long gcTotalFirst = gcTotalLast;

		// The loop walks back from the newest entry until the span reaches the lookback. Example
		// with lookback 300s and entries (0ms, gc 0), (200000, 100000), (400000, 394000): the span
		// grows 0, 200000, 400000, so the first entry is gc 0 and the ratio is 394000/400000 =
		// 0.985, which is unhealthy at threshold 0.98.
		Long observedMilliSecs = 0l;
		Integer pointer = historyLen-1;
		Integer lookbackMilliSecs = lookbackSecs * 1000;

		// Criteria for launching the algorithm:
		// We need to see at least <lookbackSecs> amount of server uptimes, this is because the report frequency cannot be controlled

		while (pointer >= 0 && observedMilliSecs < lookbackMilliSecs) {
			Long reportTimeFirst = history.get(pointer)[0];
			gcTotalFirst = history.get(pointer)[1];

			observedMilliSecs = reportTimeLast - reportTimeFirst;

			pointer--;
		}

		double ratio;
		// A single entry gives a zero span, so the ratio is set to 0 instead of dividing by zero.
		if (observedMilliSecs > 0l) {
			ratio = ((double) (gcTotalLast - gcTotalFirst)) / observedMilliSecs;
		}
		else {
			ratio = 0d;
		}

		// If there hasn't been sufficient time to collect data, don't check criteria
		if (observedMilliSecs < lookbackMilliSecs) {
			log("ExecutorGCMonitor: SKIPCHECK after "
					+ (observedMilliSecs/1000l)
					+ " secs, time spent with GC: "
					+ (gcTotalLast - gcTotalFirst)
					+ ", timeframe: "
					+ observedMilliSecs
					+ ", GC ratio: "
					+ ratio);
			// A task that reported for less than lookbackSecs is always healthy, so at least two
			// heartbeats that far apart are needed before a job can be killed.
			return true;
		}

		log("ExecutorGCMonitor: GC HEALTH STAT time spent with GC: "
				+ (gcTotalLast - gcTotalFirst)
				+ ", timeframe: "
				+ observedMilliSecs
				+ ", GC ratio: "
				+ ratio
		);
		return ratio < gcTreshold;
	}
}
