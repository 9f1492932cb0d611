package eu.obsavo.datahandler.hive;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRow;

/**
 * A row of a Hive table or view, read while a HadoopExampleSet is streamed from Hive.
 */
public class HiveExample extends Example {

	private static final long serialVersionUID = 1L;

	/** Rows after which streaming clears the polynominal mappings; 0: never. */
	private static volatile int nominalMappingSize = 0;

	public HiveExample(DataRow data, ExampleSet parent) {
		super(data, parent);
	}

	public static int getNominalMappingSize() {
		return nominalMappingSize;
	}

	/**
	 * How many rows the nominal mappings must serve while a set is streamed: a consumer that handles rows in
	 * batches sets its batch size.
	 */
	public static void setNominalMappingSize(int size) {
		nominalMappingSize = size;
	}
}
