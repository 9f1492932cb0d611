/*
 * Holds the CSV parsing settings, data source and Hive output options of an ObsavoImportCSV
 * operator as one parameter whose stored value is a flat string array serialized with
 * ObsavoTools.SimpleStringSerializer. getUnencryptedXML writes the three transient settings
 * objects into that array in a fixed field order, and transform reads the array back in the same
 * order, rebuilding csvSettings, dataSource and hiveParameters. transform then pushes attribute
 * metadata derived from the columns to the owning operator. Both getXML overloads and both
 * transformNewValue overloads route to these two methods, so the encryption context is never used.
 * The fields after the table name are read only while the array still has entries, so shorter
 * arrays load and leave those settings at their current values.
 */
package eu.obsavo.nio;

import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.XMLException;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.hive.FileFormatHive;
import eu.obsavo.datahandler.hive.FileFormatImpala;
import eu.obsavo.datahandler.hive.ObsavoFileFormat;
import eu.obsavo.hive.HiveStaticUtils;
import eu.obsavo.io.ObsavoAttribute;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoDataType;
import eu.obsavo.io.wizard.HiveOutputParameters;
import eu.obsavo.io.wizard.steps.datasource.AbstractDataSourceSystem;
import eu.obsavo.io.wizard.steps.datasource.CloudDataSourceSystem;
import eu.obsavo.io.wizard.steps.datasource.HDFSDataSourceSystem;
import eu.obsavo.io.wizard.steps.datasource.HdinsightDataSourceSystem;
import eu.obsavo.io.wizard.steps.datasource.LocalDataSourceSystem;
import eu.obsavo.io.wizard.steps.datasource.S3DataSourceSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Specialized parameter which stores all the CSV parsing settings of
 * {@link ObsavoImportCSV}.
 * 
 */
public class ParameterTypeCSVParsing extends ParameterTypeSingle {
	
	private static final long serialVersionUID = 1L;

	/** Owner operator */
	transient ObsavoImportCSV operator;

	/**
	 * These three objects are the parameter's real value; being transient, they are rebuilt by
	 * transform from the serialized string, and the cell editor replaces them after its wizard is
	 * confirmed.
	 */
	public transient AbstractDataSourceSystem dataSource = null;
	public transient ObsavoCSVParserSettings  csvSettings = null;
	public transient HiveOutputParameters     hiveParameters = null;

	/**
	 * Constructor called only from XML file.
	 * 
	 * @throws XMLException
	 */
	public ParameterTypeCSVParsing(final Element element) throws XMLException {
		// The XML constructor leaves operator, dataSource, csvSettings and hiveParameters null;
		// the cell editor checks the three settings fields for null before opening its wizard.
		super(element);
	}

	/**
	 * Constructor
	 */
	public ParameterTypeCSVParsing(final String key, final String description, final ObsavoImportCSV operator) {
		super(key, description);
		this.operator = operator;
		// Start from a local source with sample size 30 and an empty file name until transform or
		// the wizard supplies a real one.
		this.dataSource = new LocalDataSourceSystem(30, "");
		this.csvSettings = new ObsavoCSVParserSettings();
		this.hiveParameters = new HiveOutputParameters();
	}

	@Override
	public String getRange() {
		return "";
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public void setDefaultValue(final Object defaultValue) {
		// nothing to do		
	}

	@Override
	public boolean isNumerical() {
		return false;
	}

	@Override
	@Deprecated
	public String transformNewValue(String newValue) {
		return transform(newValue);
	}

	@Override
	public String transformNewValue(String newValue, String encryptionContext) {
		return transform(newValue);
	}

	/**
	 * Applies the serialized value to the settings objects as a side effect and returns the input
	 * string unchanged. Layout: indices 0 to 10 hold fixed CSV settings, 11 the attribute count N,
	 * then N name/type/role triples from index 12, then sample size, source kind, source location,
	 * permanent, drop-first and table name, followed by the optional fields.
	 */
	public String transform(String newValue) {
		// The "_REMOVED_" marker is passed through without touching any setting or the operator
		// metadata.
		if ("_REMOVED_".equals(newValue)) {
			return newValue;
		} else {
	    	String[] st = ObsavoTools.SimpleStringSerializer.deserialize(newValue);
	    	csvSettings.setTrimLines(Boolean.valueOf(st[0]));
	    	csvSettings.setSkipComments(Boolean.valueOf(st[1]));
	    	csvSettings.setCommentChars(st[2]);
	    	csvSettings.setUseFirstRow(Boolean.valueOf(st[3]));
	    	csvSettings.setUseRegexp(Boolean.valueOf(st[4]));
	    	// Separator, quote and escape are stored as strings; only their first character is
	    	// read.
	    	csvSettings.setColumnSeparatorSerializable(st[5].charAt(0));
	    	csvSettings.setRegexp(st[6]);
	    	csvSettings.setUseQuote(Boolean.valueOf(st[7]));
	    	csvSettings.setQuoteChar(st[8].charAt(0));
	    	csvSettings.setEscapeChar(st[9].charAt(0));
	    	csvSettings.setEncoding(st[10]);
	    	
	    	// An unparsable count leaves numAttr at 0, so no triples are read and index 12 is
	    	// taken as the sample size. Example: count 2 reads triples at 12 to 14 and 15 to 17,
	    	// leaving nextIndex at 18.
	    	int numAttr = 0;
	    	int nextIndex = 12;
	    	try {
	    		numAttr = Integer.parseInt(st[11]);
	    	} catch (NumberFormatException e) {
	    	}
	    	// Cleared first so repeated calls replace the column list instead of appending to it.
	    	csvSettings.getAttributes().clear();
	    	for( int i = 0; i < numAttr; i++ ) {
	    		ObsavoAttribute ra = new ObsavoAttribute();
	    		ra.setName(st[nextIndex]);
	    		ra.setType(ObsavoDataType.getFromString(st[nextIndex+1]));
	    		ra.setRole(st[nextIndex+2]);
	    		csvSettings.getAttributes().add(ra);
	    		nextIndex += 3;
	    	}
	    	
	    	int sampleSize = 0;
	    	try {
	    		sampleSize = Integer.parseInt(st[nextIndex++]);
	    	} catch (NumberFormatException e) {
	    	}
	    	// Each recognised kind consumes two fields, the kind and its location, via the
	    	// pre-increment and the following nextIndex++. For any other kind, dataSource keeps
	    	// its previous object and nextIndex stays on the kind field.
	    	if (st[nextIndex].equals("local")) {
	    		dataSource = new LocalDataSourceSystem(sampleSize, st[++nextIndex]);
	    		nextIndex++;
	    	} else if (st[nextIndex].equals("hdfs")) {
	    		dataSource = new HDFSDataSourceSystem(sampleSize, st[++nextIndex]);
	    		nextIndex++;
	    	} else if (st[nextIndex].equals("s3")) {
	    		dataSource = new S3DataSourceSystem(sampleSize, st[++nextIndex]);
	    		nextIndex++;
	    	} else if (st[nextIndex].equals("hdinsight")) {
	    		dataSource = new HdinsightDataSourceSystem(sampleSize, st[++nextIndex]);
	    		nextIndex++;
	    	}
	    	
	    	hiveParameters.setPermanentTable(Boolean.valueOf(st[nextIndex++]));
	    	hiveParameters.setDropFirst(Boolean.valueOf(st[nextIndex++]));
	    	hiveParameters.setTableName(st[nextIndex++]);
	    	// The external flag is optional; when the array ends here it is set to false.
	    	if (st.length > nextIndex) {
	    		dataSource.setExternal(Boolean.valueOf(st[nextIndex++]));
	    	} else {
	    		dataSource.setExternal(false);
	    	}

	    	// Update generated attributes metadata
			List<AttributeMetaData> outputAttributes = new ArrayList<AttributeMetaData>();
		    // SKIP columns produce no metadata. Each kept name is canonicalised through
		    // HiveStaticUtils and written back into the attribute, so csvSettings holds canonical
		    // names afterwards. The cell editor applies the same mapping after its wizard closes.
		    for (ObsavoAttribute attribute: csvSettings.getAttributes()) {
		    	// Start from nominal (1), overwrite needed types later
		    	int attributeType = 1;
		    	if(attribute.getType() == ObsavoDataType.BIGINT) {
		    		attributeType = 3; // integer
		    	} else if(attribute.getType() == ObsavoDataType.DOUBLE) {
		    		attributeType = 4; // real
		    	} else if(attribute.getType() == ObsavoDataType.BINOMINAL) {
		    		attributeType = 6; // binominal
		    	} else if(attribute.getType() == ObsavoDataType.SKIP) {
		    		continue;
		    	}
		    	attribute.setName(HiveStaticUtils.getCanonicalAttributeName(attribute.getName()));
		    	AttributeMetaData amd = new AttributeMetaData(attribute.getName(), attributeType);
		    	// "attribute" is treated as the plain role; any other role string is copied to the
		    	// metadata.
		    	if (!attribute.getRole().equals("attribute")) amd.setRole(attribute.getRole());
		    	MDInteger missingValues = new MDInteger();
		    	missingValues.setUnkown();
		    	amd.setNumberOfMissingValues(missingValues);
		    	outputAttributes.add(amd);
		    }

			// The partitioning and storage block is present only if fields remain; otherwise
			// hiveParameters keeps its current partitioning and storage values.
			if (st.length > nextIndex) {
				if (st[nextIndex++].equals("true")) {
			    	hiveParameters.setPartitioned(true);
			    	int partAttrNo = 0;
			    	try {
			    		partAttrNo = Integer.parseInt(st[nextIndex++]);
			    	} catch (NumberFormatException e) {
			    	}
			    	hiveParameters.getPartitioningAttributeNames().clear();
			    	for (int i = 0; i < partAttrNo; i++) {
			    		hiveParameters.getPartitioningAttributeNames().add(st[nextIndex++]);
			    	}
			    	// The maximum partition count follows directly after the partition column
			    	// names.
			    	hiveParameters.setMaxPartitions(Integer.parseInt(st[nextIndex++]));
				} else {
	        		hiveParameters.setPartitioned(false);
				}
	        	// The custom-storage flag is read right after the partitioning block, or right
	        	// after the table settings when partitioning is off.
	        	if (st[nextIndex++].equals("true")) {
	        		hiveParameters.setCustomStorage(true);
	        		if (st[nextIndex++].equals("true")) {
	        			hiveParameters.setCustomStorageHandler(true);
	        			hiveParameters.setStorageHandlerClassName(st[nextIndex++]);
	        			int propSize = 0;
	        	    	try {
	        	    		propSize = Integer.parseInt(st[nextIndex++]);
	        	    	} catch (NumberFormatException e) {
	        	    	}
	        	    	hiveParameters.getSerdeProperties().clear();
	        	    	for (int i = 0; i < propSize; i++) {
	        	    		// Java evaluates the arguments left to right, so the key comes from
	        	    		// nextIndex and the value from the next index. Example: propSize 2
	        	    		// consumes four fields: key1, value1, key2, value2.
	        	    		hiveParameters.getSerdeProperties().put(st[nextIndex++], st[nextIndex++]);
	        	    	} 
	        		} else {
	        			hiveParameters.setCustomStorageHandler(false);
	        			// Row type 1 reads six delimiter fields and row type 2 reads a SerDe class
	        			// name plus properties. Any other value reads neither and goes straight on
	        			// to the file format.
	        			int rowType = Integer.parseInt(st[nextIndex++]);
	        			hiveParameters.setRowFormat(rowType);
	        			// 1: delimited row format, 2: SerDe row format
	        			if (rowType == 1) {
	        				hiveParameters.setFieldsDelimiter(st[nextIndex++]);
	        				hiveParameters.setFieldsEscapeChar(st[nextIndex++]);
	        				hiveParameters.setCollectionDelimiter(st[nextIndex++]);
	        				hiveParameters.setMapKeysDelimiter(st[nextIndex++]);
	        				hiveParameters.setLinesDelimiter(st[nextIndex++]);
	        				hiveParameters.setNullCharacter(st[nextIndex++]);
	        			} else if (rowType == 2) {
	        				hiveParameters.setSerdeClassName(st[nextIndex++]);
	        				int propSize = 0;
	        		    	try {
	        		    		propSize = Integer.parseInt(st[nextIndex++]);
	        		    	} catch (NumberFormatException e) {
	        		    	}
	        		    	hiveParameters.getSerdeProperties().clear();
	        		    	for (int i = 0; i < propSize; i++) {
	        		    		hiveParameters.getSerdeProperties().put(st[nextIndex++], st[nextIndex++]);
	        		    	}
	        			}
	        	
	        			// The format is stored as the enum text followed by its postfix. A
	        			// trailing "HIVE" or "IMPALA" is cropped and the rest is looked up in the
	        			// matching enum. A value with neither suffix keeps FileFormatHive.DEFAULT.
	        			String fileFormatString = st[nextIndex++];
	        			String fileFormatStringCrop = "";
	        			ObsavoFileFormat rff = FileFormatHive.DEFAULT;
	        			
	        			// Convert the postfix string version back to enum
						if (fileFormatString.endsWith("HIVE")) {
	        				fileFormatStringCrop = fileFormatString.substring(0, fileFormatString.length()-"HIVE".length());
	        				rff = FileFormatHive.getFromString(fileFormatStringCrop);
	        			} else if (fileFormatString.endsWith("IMPALA")) {
	        				fileFormatStringCrop = fileFormatString.substring(0, fileFormatString.length()-"IMPALA".length());
	        				rff = FileFormatImpala.getFromString(fileFormatStringCrop);
	        			}
	        			
	        			hiveParameters.setFileFormat(rff);
	        			
	        			// Custom formats carry two extra fields, the input and output format
	        			// names.
	        			if (rff.isCustomFormat()) {
	        				hiveParameters.setFileInputFormat(st[nextIndex++]);
	        				hiveParameters.setFileOutputFormat(st[nextIndex++]);	
	        			}
	        		}
	        	} else {
	        		hiveParameters.setCustomStorage(false);
	        	}
			}

			// Cloud sources carry three trailing fields (file, input and output format), read only
			// when enough entries remain.
			if (dataSource instanceof CloudDataSourceSystem && st.length > nextIndex) {
				((CloudDataSourceSystem)dataSource).setFileFormat(st[nextIndex++]);
				((CloudDataSourceSystem)dataSource).setInputFormat(st[nextIndex++]);
				((CloudDataSourceSystem)dataSource).setOutputFormat(st[nextIndex++]);
			}
			
			// The purge flag is the last optional field.
			if (st.length > nextIndex) {
				hiveParameters.setPurge(Boolean.valueOf(st[nextIndex++]));
			}
			
	    	// Sends the derived columns to the owning operator and re-runs its metadata
	    	// transformation so downstream ports see them.
	    	operator.setMetaData(outputAttributes);
	    	operator.transformMetaData();
	    	
	    	return newValue;
		}
	}

	@Override
	public Element getXML(String key, String value, boolean hideDefault, Document doc) {
		return getUnencryptedXML(key, value, hideDefault, doc);
	}

	@Override
	public Element getXML(String key, String value, boolean hideDefault, String encryptionContext, Document doc) {
		return getUnencryptedXML(key, value, hideDefault, doc);
	}

	/**
	 * Builds the array in exactly the order transform reads it, so a new field must go in the same
	 * position in both methods. Booleans are written as the strings "true" and "false", which
	 * Boolean.valueOf reads back.
	 */
	public Element getUnencryptedXML(String key, String value, boolean hideDefault, Document doc) {
    	Element param = doc.createElement("parameter");
		param.setAttribute("key", key);
		
    	List<String> st = new ArrayList<String>();
    	if (csvSettings.isTrimLines()) st.add("true");
    	else st.add("false");
    	if (csvSettings.isSkipComments()) st.add("true");
    	else st.add("false");
    	st.add(csvSettings.getCommentChars());
    	if (csvSettings.isUseFirstRow()) st.add("true");
    	else st.add("false");
    	if (csvSettings.isUseRegexp()) st.add("true");
    	else st.add("false");
    	st.add(csvSettings.getColumnSeparatorSerializable()+"");
    	st.add(csvSettings.getRegexp());
    	if (csvSettings.isUseQuote()) st.add("true");
    	else st.add("false");
    	st.add(csvSettings.getQuoteChar()+"");
    	st.add(csvSettings.getEscapeChar()+"");
    	st.add(csvSettings.getEncoding());
    	
    	// The count and its triples are written only when the attribute list is non-null.
    	if (csvSettings.getAttributes() != null) {
    		st.add(csvSettings.getAttributes().size()+"");
    		for(ObsavoAttribute ra : csvSettings.getAttributes()) {
    			st.add(ra.getName());
    			st.add(ra.getType().toString());
    			st.add(ra.getRole());
    		}
    	}
    	
    	
    	// The sample size precedes the source kind. Local and HDFS sources store a file name,
    	// while S3 and HDInsight store their cloud path.
    	st.add(dataSource.getSampleSize()+"");
    	if (dataSource instanceof LocalDataSourceSystem) {
    		st.add("local");
    		st.add(((LocalDataSourceSystem)dataSource).getFileName());
    	} else if (dataSource instanceof HDFSDataSourceSystem) {
    		st.add("hdfs");
    		st.add(((HDFSDataSourceSystem)dataSource).getFileName());
    	} else if (dataSource instanceof S3DataSourceSystem) {
    		st.add("s3");
    		st.add(((CloudDataSourceSystem)dataSource).getPath());
    	} else if (dataSource instanceof HdinsightDataSourceSystem) {
    		st.add("hdinsight");
    		st.add(((CloudDataSourceSystem)dataSource).getPath());
    	}

    	if (hiveParameters.isPermanentTable()) st.add("true");
    	else st.add("false");
    	if (hiveParameters.isDropFirst()) st.add("true");
    	else st.add("false");
    	st.add(hiveParameters.getTableName());
    	// The external flag, the partitioning block and the storage block are always written, even
    	// though transform treats them as optional.
    	if (dataSource.isExternal()) st.add("true");
    	else st.add("false");
		
    	if (hiveParameters.isPartitioned()) {
    		st.add("true");
	    	if (hiveParameters.getPartitioningAttributeNames() != null) {
	    		st.add(hiveParameters.getPartitioningAttributeNames().size()+"");
	    		for (String s : hiveParameters.getPartitioningAttributeNames()) {
	    			st.add(s);
	    		}
	    	}
	    	// The maximum partition count is written after the names, matching the read order.
	    	st.add(""+hiveParameters.getMaxPartitions());
    	} else {
    		st.add("false");
    	}
    	
    	if (hiveParameters.isCustomStorage()) {
    		st.add("true");
    		if (hiveParameters.isCustomStorageHandler()) {
    			st.add("true");
    			st.add(hiveParameters.getStorageHandlerClassName());
    			if (hiveParameters.getSerdeProperties() != null) {
    				st.add(hiveParameters.getSerdeProperties().size()+"");
    				for (Map.Entry<String, String> e : hiveParameters.getSerdeProperties().entrySet()) {
    					st.add(e.getKey());
    					st.add(e.getValue());
    				}
    			}
    		} else {
    			st.add("false");
    			st.add(""+hiveParameters.getRowFormat());
    			// 1: delimited row format, 2: SerDe row format
    			if (hiveParameters.getRowFormat() == 1) {
    				st.add(hiveParameters.getFieldsDelimiter());
    				st.add(hiveParameters.getFieldsEscapeChar());
    				st.add(hiveParameters.getCollectionDelimiter());
    				st.add(hiveParameters.getMapKeysDelimiter());
    				st.add(hiveParameters.getLinesDelimiter());
    				st.add(hiveParameters.getNullCharacter());
    			} else if (hiveParameters.getRowFormat() == 2) {
    				st.add(hiveParameters.getSerdeClassName());
    				if (hiveParameters.getSerdeProperties() != null) {
    					st.add(hiveParameters.getSerdeProperties().size()+"");
    					for (Map.Entry<String, String> e : hiveParameters.getSerdeProperties().entrySet()) {
    						st.add(e.getKey());
    						st.add(e.getValue());
    					}
    				}
    			}

				// The enum text plus its postfix lets transform pick FileFormatHive or
				// FileFormatImpala when reading the value back.
				st.add(hiveParameters.getFileFormat()
						+ hiveParameters.getFileFormat().getPostfix());

				ObsavoFileFormat rff = hiveParameters.getFileFormat();
				
				// Custom formats also write the input and output format names, which transform
				// reads only when isCustomFormat is true.
				if (rff.isCustomFormat()) {
					st.add(hiveParameters.getFileInputFormat());
					st.add(hiveParameters.getFileOutputFormat());
				}
    		}
    	} else {
    		st.add("false");
    	}
    	
    	// Matches the instanceof check in transform; only cloud sources write these three format
    	// fields.
    	if (dataSource instanceof CloudDataSourceSystem) {
    		st.add(((CloudDataSourceSystem)dataSource).getFileFormat());
    		st.add(((CloudDataSourceSystem)dataSource).getInputFormat());
    		st.add(((CloudDataSourceSystem)dataSource).getOutputFormat());
    	} 
    	

    	if (hiveParameters.isPurge()) st.add("true");
    	else st.add("false");
    	
    	
		// The whole array becomes the single "value" attribute of the parameter element.
		param.setAttribute("value", ObsavoTools.SimpleStringSerializer.serialize(st.toArray(new String[]{})));
		return param;
	}
    
}
