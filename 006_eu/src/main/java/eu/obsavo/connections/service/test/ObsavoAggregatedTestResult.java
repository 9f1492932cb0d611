/*
 * Holds one stored result per test type, keyed by the type's enum ordinal, plus an overall status.
 * Every query walks all ObsavoTestType values in enum order and resolves each one through
 * getStatus, so types without a stored result still appear, as DISABLED.
 */
package eu.obsavo.connections.service.test;

import eu.obsavo.connections.service.test.ObsavoTest.ObsavoTestStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObsavoAggregatedTestResult {
	/**
	 * Keys are ObsavoTestType ordinals, so reordering the enum constants changes which result
	 * belongs to which type.
	 */
	Map<Integer,ObsavoTestResult> testResultMap = new HashMap<Integer,ObsavoTestResult>();

	private ObsavoTestStatus status;

	public Map<Integer, ObsavoTestResult> getTestResultMap() {
		return testResultMap;
	}

	public ObsavoTestStatus getStatus() {
		return status;
	}

	/**
	 * The caller's entries are copied into this object's own map, so later changes to the caller's
	 * map are not seen here.
	 */
	public ObsavoAggregatedTestResult(Map<Integer,ObsavoTestResult> map, ObsavoTestStatus result){
		this.testResultMap.putAll(map);
		this.status = result;
	}

	@Override
	public String toString(){
		StringBuffer b = new StringBuffer();
		for(ObsavoTestType test:ObsavoTestType.values()){
            // Uses the display name from getName(), while toCSV writes the enum constant's name().
            b.append(test.getName()+" : "+getStatus(test).name() + System.lineSeparator());
        }
		return b.toString();
	}

	public String toCSV(){
		StringBuffer b = new StringBuffer();
		for(ObsavoTestType test:ObsavoTestType.values()){
            b.append(test.name()+","+getStatus(test).name() + System.lineSeparator());
        }
		return b.toString();
	}

	/**
	 * A type with no entry, such as one left out of the constructor's map, resolves to DISABLED
	 * instead of null.
	 */
	private ObsavoTestStatus getStatus(ObsavoTestType test){
		ObsavoTestResult rtr = testResultMap.get(test.ordinal());
		if(rtr==null){
			return ObsavoTestStatus.DISABLED;
		}else {
			return rtr.getStatus();
		}
	}

	/**
	 * Asking for DISABLED also returns the types that are missing from the map.
	 */
	public List<ObsavoTestType> getTestsByFinalStatus(ObsavoTestStatus status){
		ArrayList<ObsavoTestType> matchingTests = new ArrayList<ObsavoTestType>();
		for(ObsavoTestType test:ObsavoTestType.values()){
			if (getStatus(test).equals(status)){
				matchingTests.add(test);
			}
		}
		return matchingTests;
	}
}
