package eu.obsavo.operator.ports.metadata;

import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The meta data of a HadoopExampleSet: the host's example set meta data, delivered by the operators working on
 * Hive tables and views.
 */
public class HadoopExampleSetMetaData extends ExampleSetMetaData {

	private static final long serialVersionUID = 1L;

	public HadoopExampleSetMetaData() {
		super();
	}

	public HadoopExampleSetMetaData(List<AttributeMetaData> attributeMetaData) {
		super(attributeMetaData);
	}

	/** A copy of other example set meta data: attributes, their set relation and the number of examples. */
	public HadoopExampleSetMetaData(ExampleSetMetaData metaData) {
		super();
		for (AttributeMetaData amd : metaData.getAllAttributes()) {
			addAttribute(amd.clone());
		}
		mergeSetRelation(metaData.getAttributeSetRelation());
		setNumberOfExamples(metaData.getNumberOfExamples().copy());
	}

	/**
	 * Whether the other meta data has the same attributes in the same order: names, value types and roles.
	 */
	public boolean hasTheSameAttributesAs(HadoopExampleSetMetaData other) {
		if (other == null || getAllAttributes().size() != other.getAllAttributes().size()) {
			return false;
		}
		Iterator<AttributeMetaData> otherIt = new ArrayList<>(other.getAllAttributes()).iterator();
		for (AttributeMetaData amd : getAllAttributes()) {
			AttributeMetaData o = otherIt.next();
			if (!Objects.equals(amd.getName(), o.getName()) || amd.getValueType() != o.getValueType()
					|| !Objects.equals(amd.getRole(), o.getRole())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public HadoopExampleSetMetaData clone() {
		return (HadoopExampleSetMetaData) super.clone();
	}
}
