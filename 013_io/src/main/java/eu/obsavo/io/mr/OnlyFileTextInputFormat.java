package eu.obsavo.io.mr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * A text input format that only reads the first file of the input directory
 * whose name ends with the value of the "obsavo.input.filename" setting.
 */

public class OnlyFileTextInputFormat extends TextInputFormat {

	/**
	 * Keeps at most one file: the first in listing order whose name ends with
	 * obsavo.input.filename.
	 */
	@Override
	protected List<FileStatus> listStatus(JobContext context) throws IOException {
	    List<FileStatus> statusFromSuperClass = super.listStatus(context);
	    // This setting must be present. With no matching file the job gets an empty input list.
	    String fileName = context.getConfiguration().get("obsavo.input.filename");
	    List<FileStatus> returnStatus= new ArrayList<>();
	    for(FileStatus fs : statusFromSuperClass){
	    	if(fs.getPath().getName().endsWith(fileName)){
	    		returnStatus.add(fs);
	    		break;
	    	}
	    }
	    return returnStatus;
	}
}
