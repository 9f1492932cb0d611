// Stand-in for the host application (not the real product): written from the extension's calls only.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Pairs from inner sinks to outer outputs of a loop. Collecting: each collect() adds the inputs' data to
 * a collection delivered at the output. Iterating: each collect() delivers the latest data.
 */
public class CollectingOrIteratingPortPairExtender extends PortPairExtender {

	public enum PortOutputMode {
		COLLECTING, ITERATING
	}

	private PortOutputMode outputMode = PortOutputMode.COLLECTING;
	private final Map<PortPair, List<IOObject>> collected = new HashMap<>();

	public CollectingOrIteratingPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}

	public void setOutputMode(PortOutputMode outputMode) {
		this.outputMode = outputMode;
	}

	public void reset() {
		collected.clear();
	}

	public void collect() {
		for (PortPair pair : getManagedPairs()) {
			IOObject data = pair.getInputPort().getAnyDataOrNull();
			if (outputMode == PortOutputMode.ITERATING) {
				pair.getOutputPort().deliver(data);
			} else if (data != null) {
				List<IOObject> list = collected.computeIfAbsent(pair, p -> new ArrayList<>());
				list.add(data);
				pair.getOutputPort().deliver(new IOObjectCollection<>(new ArrayList<>(list)));
			}
		}
	}

	/** The data at the inputs of the pairs in use (all but the free last one), in order. */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
		List<T> result = new ArrayList<>();
		List<PortPair> pairs = getManagedPairs();
		for (int i = 0; i < pairs.size(); i++) {
			InputPort in = pairs.get(i).getInputPort();
			if (i == pairs.size() - 1 && !in.isConnected()) {
				break;
			}
			result.add(in.getDataOrNull(desiredClass));
		}
		return result;
	}

	@Override
	protected MetaData transformMetaData(MetaData md) {
		return outputMode == PortOutputMode.COLLECTING ? new CollectionMetaData(md) : md;
	}
}
