/*
 * Adds a fresh id column of random values to a Hive-backed example set, replacing any existing id.
 * It copies the input table into a new temporary table whose first column is rand(). The metadata
 * method predicts this at design time: it drops any old id and declares a real-valued id whose
 * missing count is unknown. doWork does the same on the data and hands the new table to
 * createExampleSet with the id role attached.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.tools.Ontology;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Adds an artificial ID attribute to the example set.
 */
public class HiveIdTagging extends ObsavoAbstractManipulation {

	public HiveIdTagging(OperatorDescription description) {
		super(description);
	}
	
	@Override
	public HadoopExampleSetMetaData modifyExampleSetOutputMetaData(HadoopExampleSetMetaData esmd) {
		AttributeMetaData oldId = esmd.getSpecial(Attributes.ID_NAME);
		if (oldId != null)
			esmd.removeAttribute(oldId);
		AttributeMetaData amd = new AttributeMetaData(Attributes.ID_NAME, Ontology.REAL, Attributes.ID_NAME);
		MDInteger missingValues = new MDInteger();
		// The number of missing values cannot be known before the query runs, so it is marked
		// unknown.
		missingValues.setUnkown();
		amd.setNumberOfMissingValues(missingValues);
		esmd.addAttribute(amd);
		return esmd;
	}
	
	@Override
	public void doWork() throws OperatorException {		
		HadoopExampleSet inputHes = getInputHes();
		
		// The five arguments after the script fill the five ? markers in order. The adjacent ??
		// puts the id name directly before the column list, so with no old id the select reads
		// rand() AS <id>, * .
		String script = "CREATE TABLE ? ? AS SELECT rand() AS ?? FROM ?";
		
	    String attributes = ", *";
	    Attribute oldId = inputHes.getAttributes().getId();
	    // With an old id present, the column list is rebuilt from every attribute except the old
	    // id (compared case-insensitively), each prefixed by ", ". For attributes id, a and b it
	    // becomes ", a, b", so the old column is not copied next to the new one. If the old id is
	    // the only attribute, the list is empty and the new table holds just the random id.
	    if (oldId != null) {
	    	getLogger().warning("Overwriting old id attribute!");
	    	Iterator<Attribute> attrs = inputHes.getAttributes().allAttributes();
	    	attributes = "";
	    	while (attrs.hasNext()) {
	    		Attribute attrNext = attrs.next();
	    		if (!attrNext.getName().equalsIgnoreCase(oldId.getName()))
	    			attributes = attributes + ", " + attrNext.getName();
	    	}
	    }

	    String newTableName = getTempTableName();
		
		getHiveHandler().runScriptKillable(inputHes.getUdfDependencies(), 
				null,
				this,
				script,
				newTableName,
				ObsavoTools.getStoredAs(getHadoopContext().getConnectionEntry()),
				Attributes.ID_NAME,
				attributes,
				HadoopExampleSet.getTableName(inputHes));

		// Maps the new column's name to the id special name, so the output set treats that column
		// as its id attribute.
		Map<String, String> newSpecialNames = new HashMap<String, String>();
		newSpecialNames.put(Attributes.ID_NAME, Attributes.ID_NAME);
		
		createExampleSet(newTableName, inputHes, true, newSpecialNames, null);
	  }


	@Override
	public int getCost() {
		return 0;
	}

}
