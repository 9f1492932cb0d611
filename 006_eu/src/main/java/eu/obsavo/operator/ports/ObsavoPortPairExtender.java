/*
 * Moves data between paired input and output ports and converts it between Hive-backed
 * HadoopExampleSets and in-memory ExampleSets, in the direction hesToEs selects. transformMetaData
 * applies the same conversion to meta data, and passDataThrough converts the data itself for
 * connected outputs. collect works only on instances built with collect set to true. It
 * accumulates results across repeated calls, either by appending to one HadoopExampleSet or by
 * adding to an IOObjectCollection on each output.
 */
package eu.obsavo.operator.ports;

import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.LogService;

import eu.obsavo.KillableOperation;
import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoOperatorChain;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.exception.RuntimeOperatorExceptionWrapper;
import eu.obsavo.io.importers.HiveImport;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

public class ObsavoPortPairExtender extends PortPairExtender {

	/**
	 * Set only by the constructor taking an Operator and null otherwise; it chooses the sample
	 * size, the killable operation and the operator named in user errors and Hive loads.
	 */
	private Operator operator;

	private boolean hesToEs; // true -> a HadoopExampleSet becomes an ExampleSet; false -> an ExampleSet becomes a HadoopExampleSet
	private boolean collect; // collect data from the appended subchains instead of taking only one (the last) result

	/**
	 * @param operator
	 * @param name
	 * @param inPorts
	 * @param outPorts
	 * @param hesToEs
	 *            makes explore hes to memory ExampleSet
	 */
	public ObsavoPortPairExtender(Operator operator, String name, InputPorts inPorts, OutputPorts outPorts,
			boolean hesToEs) {
		// Collecting is always off here, so collect() throws UnsupportedOperationException on such
		// instances.
		this(name, inPorts, outPorts, hesToEs, false);
		this.operator = operator;
	}

	/**
	 * @param name
	 * @param inPorts
	 * @param outPorts
	 * @param hesToEs
	 *            makes explore hes to memory ExampleSet
	 * @param collect
	 *            collects all sources
	 */
	public ObsavoPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts, boolean hesToEs,
			boolean collect) {
		super(name, inPorts, outPorts);
		this.hesToEs = hesToEs;
		this.collect = collect;
	}

	/**
	 * Recurses through nested collections, so a collection of collections of Hadoop meta data
	 * becomes a collection of collections of example set meta data; any other meta data is
	 * returned unchanged.
	 */
	private static MetaData transformToEsMD(MetaData md) {
		if (md instanceof HadoopExampleSetMetaData) {
			return ObsavoOperator.transformHesMDToEsMD((HadoopExampleSetMetaData) md);
		} else if (md instanceof CollectionMetaData) {
			MetaData transformedMD = transformToEsMD(((CollectionMetaData) md).getElementMetaData());
			CollectionMetaData result = new CollectionMetaData(transformedMD);
			return result;
		}
		return md;
	}

	@Override
	protected MetaData transformMetaData(MetaData md) {
		MetaData resultMD;
		if (hesToEs) {
			resultMD = transformToEsMD(md);
		} else {
			if (md instanceof ExampleSetMetaData && !(hesToEs)) {
				HadoopExampleSetMetaData hesmd = ObsavoOperator.castToHesMD(md);
				resultMD = hesmd;
			} else {
				resultMD = md;
			}
		}
		// Mirrors collect(): non-ExampleSet results accumulate in a collection, while example set
		// data is appended into a single HadoopExampleSet, so its meta data stays unwrapped; the
		// clone keeps the wrapper from sharing the input's element object.
		if (collect && !(md instanceof ExampleSetMetaData)) {
			resultMD = new CollectionMetaData(resultMD.clone());
		}
		return resultMD;
	}

	/**
	 * Converts a HadoopExampleSet into an in-memory sample and rebuilds non-empty collections
	 * element by element, keeping their annotations, log, history, source and user data; null,
	 * empty collections and all other objects are returned as they are.
	 */
	private IOObject buildMemoryIOObject(IOObject data) throws OperatorException {
		if (data == null) {
			return null;
		} else if (data instanceof HadoopExampleSet) {
			HadoopExampleSet hes = (HadoopExampleSet) data;
			ExampleTable met;
			boolean reloaded = false;
			try {
				KillableOperation op = KillableOperationWrapper.create(operator);
				// The sample size comes from the operator's nest when the operator is an Obsavo
				// operator, chain or nest, and from the global property otherwise.
				int sampleSize;
				if (operator instanceof ObsavoOperator) {
					sampleSize = ((ObsavoOperator) operator).getObsavoNest().getSampleSize();
				} else if (operator instanceof ObsavoOperatorChain) {
					sampleSize = ((ObsavoOperatorChain) operator).getObsavoNest().getSampleSize();
				} else if (operator instanceof ObsavoNest) {
					// This reload is paired with the release further below, which also runs only
					// for a ObsavoNest.
					hes.reloadViewStateOperators();
					reloaded = true;
					sampleSize = ((ObsavoNest) operator).getSampleSize();
				} else {
					sampleSize = ObsavoNest.getSampleSizeProperty();
				}
				met = hes.getExampleTable(op, op.getHiveHandler(), sampleSize, false);
			} catch (OperatorException e) {
				LogService.getRoot().fine(e.getMessage());
				throw e;
			} catch (HiveTableException e) {
				LogService.getRoot().fine("Could not explore " + HadoopExampleSet.getTableName(hes));
				throw new UserError(this.operator, 1008, HadoopExampleSet.getTableName(hes));
			} finally {
				// Placed in finally so the view state reloaded for a nest is released even when
				// reading the table fails.
				if (reloaded) {
					hes.releaseViewStateOperators(true);
				}
			}

			return ObsavoTools.createMemoryExampleSet(met, hes);
		} else if (data instanceof IOObjectCollection && ((IOObjectCollection<IOObject>) data).size() > 0) {
			IOObjectCollection<IOObject> result = new IOObjectCollection<IOObject>();
			result.getAnnotations().addAll(data.getAnnotations());
			result.setLoggingHandler(data.getLog());
			result.getProcessingHistory().addAll(data.getProcessingHistory());
			result.setSource(data.getSource());
			result.setAllUserData(data.getAllUserData());

			for (IOObject ioObject : ((IOObjectCollection<IOObject>) data).getObjects()) {
				result.add(buildMemoryIOObject(ioObject));
			}

			return result;
		}
		return data;
	}

	@Override
	public void passDataThrough() {
		if (hesToEs) {
			for (PortPair pair : getManagedPairs()) {
				// Unconnected outputs are skipped, so no sampling or Hive load is done for data
				// nobody consumes.
				if (!pair.getOutputPort().isConnected()) {
					continue;
				}
				IOObject data = pair.getInputPort().getRawData();
				try {
					pair.getOutputPort().deliver(buildMemoryIOObject(data));
				} catch (OperatorException e) {
					// passDataThrough declares no checked exceptions, so the OperatorException is
					// wrapped in a runtime exception.
					throw new RuntimeOperatorExceptionWrapper(e);
				}
			}
		} else {
			for (PortPair pair : getManagedPairs()) {
				if (!pair.getOutputPort().isConnected()) {
					continue;
				}
				IOObject data = pair.getInputPort().getRawData();

				if (data instanceof ExampleSet) {
					ExampleSet es = (ExampleSet) data;
					HadoopExampleSet outputHes;
					try {
						outputHes = HiveImport.loadExampleSet(this.operator, es);
					} catch (OperatorException e) {
						throw new RuntimeOperatorExceptionWrapper(e);
					}
					pair.getOutputPort().deliver(outputHes);
				} else {
					// Anything that is not an ExampleSet, including an existing HadoopExampleSet,
					// is passed on without conversion.
					pair.getOutputPort().deliver(data);
				}
			}
		}
	}

	/**
	 * Appends each pair's current input to whatever its output already holds, so it is meant to be
	 * called once per subchain run; the lock serializes calls that arrive concurrently.
	 */
	public void collect() throws OperatorException {
		if (!collect) {
			throw new UnsupportedOperationException();
		} else {
			synchronized (this) {
				for (PortPair pair : getManagedPairs()) {
					IOObject data = pair.getInputPort().getAnyDataOrNull();
					// Pairs without input data are skipped, and their output stays as it was.
					if (data != null) {
						IOObject output = pair.getOutputPort().getAnyDataOrNull();

						if (data instanceof ExampleSet) {
							ExampleSet es = (ExampleSet) data;
							// The first result is loaded into a new Hive table, and later results
							// are appended to the HadoopExampleSet already delivered.
							if (output == null) {
								HadoopExampleSet outputHes = HiveImport.loadExampleSet(
										pair.getInputPort().getPorts().getOwner().getOperator(), es);
								pair.getOutputPort().deliver(outputHes);
							} else if (output instanceof HadoopExampleSet) {
								HadoopExampleSet outputHes = HiveImport.loadExampleSet(
										pair.getInputPort().getPorts().getOwner().getOperator(), es,
										(HadoopExampleSet) output);
								pair.getOutputPort().deliver(outputHes);
							} else {
								// An output of any other type is kept as it was, so this result is
								// dropped with only a warning.
								pair.getOutputPort().getPorts().getOwner().getOperator().getLogger()
										.warning("Cannot collect (append) output at " + pair.getOutputPort().getSpec()
												+ ": data is of type " + output.getClass().getName() + ".");
							}
						} else {
							if (output == null) {
								// Example: three runs that each yield a model give one collection
								// holding three models after the third call.
								IOObjectCollection<IOObject> collection = new IOObjectCollection<>();
								collection.add(data);
								pair.getOutputPort().deliver(collection);
							} else if (output instanceof IOObjectCollection) {
								((IOObjectCollection<IOObject>) output).add(data);
								pair.getOutputPort().deliver(output);
							} else {
								pair.getOutputPort().getPorts().getOwner().getOperator().getLogger()
										.warning("Cannot collect output at " + pair.getOutputPort().getSpec()
												+ ": data is of type " + output.getClass().getName() + ".");
							}
						}
					}
				}
			}
		}
	}

}
