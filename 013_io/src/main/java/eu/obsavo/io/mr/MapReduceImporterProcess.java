/*
 * Reports import progress into a Hadoop counter by adding each increment to it, and tracks
 * completion with a flag that is set once the FINISHED state arrives; calls that set maximum or
 * absolute progress are ignored.
 */
package eu.obsavo.io.mr;

import eu.obsavo.io.ObsavoImportProcess;

import org.apache.hadoop.mapreduce.Counter;

public class MapReduceImporterProcess implements ObsavoImportProcess {

	Counter counter = null;
	private boolean finished = false;

	public MapReduceImporterProcess(Counter counter){
		this.counter = counter;
	}

	@Override
	public boolean isRunning() {
		return !finished;
	}

	@Override
	public void incrementProgress(long progress) {
		counter.increment(progress);
	}

	@Override
	public void setState(ProcessState state) {
		
		// Only FINISHED changes the flag, and nothing sets it back, so once finished the process
		// stays finished.
		if(state == ProcessState.FINISHED){
			finished = true;
		}
	}

	@Override
	public void setMaxProgress(long maxProgress) {
		
	}

	@Override
	public void setProgress(long progress) {
		
	}

	@Override
	public boolean isFinished(){
		return finished;
	}

}
