package eu.obsavo.datahandler;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.BinominalMapping;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

import eu.obsavo.datahandler.hive.HiveExampleTable;
import eu.obsavo.datahandler.hive.HiveHandler;
import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData;
import eu.obsavo.datahandler.hive.HiveUtils;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.hive.HiveStaticUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Creates HadoopExampleSets from Hive tables and views, and creates Hive
 * tables. A HiveHandler is needed for accessing Hive.
 *
 */
public class HadoopExampleSetFactory {

    /**
     * Query metadata of Hive table/view and returns with a
     * HadoopExampleSet
     *
     * @param hiveHandler
     *            the {@link HiveHandler}
     * @param tableName
     *            the name of the Hive table/view
     * @param isTable
     *            whether this Hive object is a table or a view. Needed for
     *            proper handling of partitions. The data of the table will be
     *            accessed via data streams during the life of the ExampleSet,
     *            no matter whether this flag is true or false.
     * @param newSpecialNames
     *            this map provides the tracking names which shall override the
     *            original names. Note that the map keys have to be the
     *            Attribute names, and the original tracking name will be lost.
     * @return the created {@link HadoopExampleSet}
     * @throws HiveTableException if the hive table is invalid
     */
    public static final HadoopExampleSet getHiveTable(HiveHandler hiveHandler, String tableName,
                                                      boolean isTable, Map<String, String> newSpecialNames, Map<String, NominalMapping> newMappings) throws OperatorException,
            HiveTableException {
        HiveTableExtendedMetaData metaData = hiveHandler.getTableExtendedMetaData(tableName);
        // The columns follow this map's key order. The map is also changed below, so it must be
        // mutable.
        Map<Attribute, String> attributesWithRole = hiveHandler.getTableAttributesWithRole(metaData);

        List<Attribute> attributes = new ArrayList<>();
        attributes.addAll(attributesWithRole.keySet());

        List<Attribute> oldAttrList = new ArrayList<>();
        List<Attribute> newAttrList = new ArrayList<>();

        // A null or empty mapping map keeps the attributes exactly as read from Hive.
        if (newMappings != null && !newMappings.isEmpty()) {
            for (Map.Entry<Attribute, String> entry : attributesWithRole.entrySet()) {
                Attribute attribute = entry.getKey();
                // Entries with a null mapping are ignored.
                if (newMappings.containsKey(attribute.getName()) && newMappings.get(attribute.getName()) != null) {
                    NominalMapping m = newMappings.get(attribute.getName());
                    // A binominal mapping replaces the attribute whatever its type. Any other
                    // mapping replaces only nominal attributes, so it is ignored for numeric ones.
                    if (m instanceof BinominalMapping) {
                        Attribute newBinominal = AttributeFactory.createAttribute(attribute.getName(), Ontology.BINOMINAL);
                        newBinominal.setMapping((BinominalMapping) m.clone());

                        // The replacement keeps the column's position in the list.
                        int newIndex = attributes.indexOf(attribute);
                        attributes.set(newIndex, newBinominal);

                        oldAttrList.add(attribute);
                        newAttrList.add(newBinominal);

                    } else if (attribute.isNominal()) {
                        Attribute newPolynominal = AttributeFactory.createAttribute(attribute.getName(), Ontology.NOMINAL);
                        newPolynominal.setMapping((NominalMapping) m.clone());
                        int newIndex = attributes.indexOf(attribute);
                        attributes.set(newIndex, newPolynominal);

                        oldAttrList.add(attribute);
                        newAttrList.add(newPolynominal);
                    }
                }
            }
            // each new attribute takes over the role of the attribute it replaces
            for (int i = 0; i < newAttrList.size(); i++) {
                // Done after the entry loop, because removing and putting keys while iterating
                // entrySet would throw ConcurrentModificationException.
                String oldRole = attributesWithRole.remove(oldAttrList.get(i));
                attributesWithRole.put(newAttrList.get(i), oldRole);
            }
        }

        HiveExampleTable hiveTable = new HiveExampleTable(tableName, attributes, isTable);
        HadoopExampleSet es = hiveTable.createExampleSet(hiveHandler, attributesWithRole);

        Annotations annotations = hiveHandler.getAnnotations(metaData);
        es.getAnnotations().addAll(annotations);

        // override tracking names if provided
        if (newSpecialNames != null) {
            // Keys are attribute names. A null value leaves that attribute's current role
            // unchanged.
            for (Entry<String, String> entry : newSpecialNames.entrySet()) {
                Attribute attr = es.attributes.get(entry.getKey());
                if (entry.getValue() != null) {
                    es.attributes.setSpecialAttribute(attr, entry.getValue());
                }
            }
        }
        return es;

    }


    /**
     * Query metadata of Hive table/view and returns with an HadoopExampleSet
     *
     * @param hiveHandler
     *            the {@link HiveHandler}
     * @param tableName
     *            the name of the Hive table/view
     * @param as
     *            the attributes with roles. Roles are copied to the returned
     *            ExampleSet. Note: only Attribute names are tested, no
     *            datatypes
     * @param annotations
     *            annotations added to the returned ExampleSet
     * @param isTable
     *            whether this Hive object is a table or a view. Needed for
     *            proper handling of partitions. The data of the table will be
     *            accessed via data streams during the life of the ExampleSet,
     *            no matter whether this flag is true or false.
     * @param newSpecialNames
     *            this map provides the tracking names which shall override the
     *            original names. Note that the map keys have to be the original
     *            Attribute names.
     * @return the created {@link HadoopExampleSet}
     * @throws HiveTableException
     *             if the hive table is invalid
     */
    public static final HadoopExampleSet getHiveTable(HiveHandler hiveHandler, String tableName,
                                                      Attributes as, Annotations annotations, boolean isTable, Map<String, String> newSpecialNames,
                                                      Map<String, NominalMapping> newMappings) throws OperatorException, HiveTableException {
        // collect attribute names and create example set
        List<Attribute> attributes = hiveHandler.getTableAttributes(tableName);

        // Binominal attributes of the old set are restored by name, but only onto Hive columns
        // that are nominal. Data types are not otherwise compared.
        Iterator<Attribute> oldAttrbIter = as.allAttributes();
        // First overwrite the oldAttributes with the new binominal type
        while (oldAttrbIter.hasNext()) {
            Attribute oldAttrb = oldAttrbIter.next();
            int oldValueType = oldAttrb.getValueType();
            if (oldValueType == Ontology.BINOMINAL) {
                Attribute newBinominal = null;
                int newIndex = -1;

                // If several Hive columns carry the same name, the last one matched is replaced.
                for (Attribute attribute : attributes) {
                    if (attribute.getName().equals(oldAttrb.getName()) && attribute.isNominal()) {
                        // copy the mapping of the old binominal attribute
                        newBinominal = AttributeFactory.createAttribute(attribute.getName(), Ontology.BINOMINAL);
                        newBinominal.setMapping((NominalMapping) oldAttrb.getMapping().clone());
                        newIndex = attributes.indexOf(attribute);
                    }
                }

                if (newBinominal != null) {
                    attributes.set(newIndex, newBinominal);
                }
            }
        }
        // New mappings are applied after the binominal restoration and override it. Unlike the
        // other overload, non-nominal attributes are never changed here.
        if (newMappings != null) {
            for (Attribute attribute : attributes) {
                if (newMappings.get(attribute.getName()) != null && attribute.isNominal()) {
                    NominalMapping m = newMappings.get(attribute.getName());
                    if (m instanceof BinominalMapping) {
                        Attribute newBinominal = AttributeFactory.createAttribute(attribute.getName(), Ontology.BINOMINAL);
                        newBinominal.setMapping((BinominalMapping) m.clone());
                        int newIndex = attributes.indexOf(attribute);
                        attributes.set(newIndex, newBinominal);
                    } else {
                        Attribute newPolynominal = AttributeFactory.createAttribute(attribute.getName(), Ontology.NOMINAL);
                        newPolynominal.setMapping((NominalMapping) m.clone());
                        int newIndex = attributes.indexOf(attribute);
                        attributes.set(newIndex, newPolynominal);
                    }
                }

            }
        }


        HiveExampleTable hiveTable = new HiveExampleTable(tableName, attributes, isTable);
        HadoopExampleSet es = hiveTable.createExampleSet(hiveHandler);
        es.getAnnotations().addAll(annotations);

        // assign the roles from the old example set
        Map<Attribute, String> modifyMap = new LinkedHashMap<>();

        for (Attribute attribute : es.attributes) {
            // check new special names first, they override the previous roles
            if (newSpecialNames != null && newSpecialNames.containsKey(attribute.getName())) {
                modifyMap.put(attribute, newSpecialNames.get(attribute.getName()));
            } else {
                // Only special roles are copied. A regular role in the old set needs no action.
                AttributeRole ar = as.getRole(attribute.getName());
                if (ar != null && ar.isSpecial()) {
                    modifyMap.put(attribute, ar.getSpecialName());
                }
            }
        }
        for (Map.Entry<Attribute, String> entry : modifyMap.entrySet()) {
            Attribute attribute = entry.getKey();
            if (entry.getValue() != null) {
                String specialName = entry.getValue();
                es.attributes.setSpecialAttribute(attribute, specialName);
            }
        }

        return es;
    }

    /**
     * Creates an empty table in Hive with the specified columns.
     *
     * @param hiveHandler
     *            the {@link HiveHandler}
     * @param tableName
     *            the name of the Hive table/view
     * @param columnWithTypes
     *            this map maps column names to their data types
     * @param other
     *            other Hive commands for table creation (storage format, etc.)
     */
    public static final void createHiveTable(HiveHandler hiveHandler, String tableName,
                                             Map<String, String> columnWithTypes, String other) throws OperatorException {
        // Table name, column names and types are all passed as parameters, in order: table, then
        // name and type for each column. For example, {a=int, b=string} gives "CREATE TABLE ? (?
        // ?, ? ?)" with params [t, a, int, b, string].
        StringBuilder scriptBuilder = new StringBuilder("CREATE TABLE ? (");
        List<String> params = new ArrayList<>();
        params.add(tableName);
        for (Entry<String, String> entry : columnWithTypes.entrySet()) {
            scriptBuilder.append("? ?, ");
            params.add(entry.getKey());
            params.add(entry.getValue());
        }
        String script = scriptBuilder.toString();
        // Cuts off the trailing ", ". An empty column map leaves no comma, so lastIndexOf returns
        // -1 and substring throws StringIndexOutOfBoundsException.
        script = script.substring(0, script.lastIndexOf(',')) + ")";
        if (other != null && !other.isEmpty()) {
            // The extra clause is appended as raw text, not as a parameter.
            script += " " + other;
        }

        hiveHandler.runFastScript(null, false, script, params.toArray());
    }

    /**
     * Creates a table in Hive for the given attributes and returns with an HadoopExampleSet
     *
     * @param hiveHandler
     *            the {@link HiveHandler}
     * @param tableName
     *            the name of the Hive table
     * @param attributesWithRole
     *            the attributes with roles. Roles are copied to the returned
     *            ExampleSet.
     * @param isExternal
     *            whether an external table is created
     * @param other
     *            other Hive commands for table creation (storage format, etc.)
     * @return the {@link HadoopExampleSet} of the created table
     */
    public static final HadoopExampleSet createHiveTable(HiveHandler hiveHandler, String tableName,
                                                         Map<Attribute, String> attributesWithRole, boolean isExternal, String other)
            throws OperatorException {
        // Each column takes three placeholders: name, Hive type and a comment built from the
        // attribute and its role.
        StringBuilder scriptBuilder = new StringBuilder("CREATE " + (isExternal ? "EXTERNAL " : "") + "TABLE ? (");
        List<String> params = new ArrayList<>();
        params.add(tableName);

        for (Entry<Attribute, String> entry : attributesWithRole.entrySet()) {
            scriptBuilder.append("? ? ?, ");
            params.add(entry.getKey().getName());
            params.add(HiveHandler.convertSolreVexAttributeToHiveAttribute(entry.getKey().getValueType()));
            params.add(HiveUtils.createHiveComment(entry.getKey(), entry.getValue()));
        }

        String script = scriptBuilder.toString();
        // The attribute map must not be empty, for the same reason as in the other overload: with
        // no comma, substring is called with -1.
        script = script.substring(0, script.lastIndexOf(',')) + ")";
        if (other != null && !other.isEmpty()) {
            script += " " + other;
        }

        hiveHandler.runFastScript(new UDFSet(), false, script, params.toArray());

        List<Attribute> attributes = new ArrayList<>();
        // Both the CREATE column order and this list come from iterating the same map. They stay
        // aligned only if the map is not changed in between.
        attributes.addAll(attributesWithRole.keySet());
        // isTable is always true because a table, never a view, was just created.
        HiveExampleTable hiveTable = new HiveExampleTable(tableName, attributes, true);

        return hiveTable.createExampleSet(hiveHandler, attributesWithRole);
    }

    /**
     * Creates a copy of the given {@link HadoopExampleSet} with its attributes arranged by the structure of the {@link ExampleSet}
     * @param hes the {@link HadoopExampleSet} whose attributes get remapped
     * @param mappingSet the example set to map to (does not have to be a {@link HadoopExampleSet})
     * @param keepAdditional if false additional attributes not present in the mappingSet are discarded
     * @return the newly created {@link HadoopExampleSet} with mapped attributes
     */
    public static HadoopExampleSet remapHadoopExampleSet(HadoopExampleSet hes, ExampleSet mappingSet, boolean keepAdditional) {
        // All rearranging happens on the clone's Attributes object.
        HadoopExampleSet clonedInputHes = (HadoopExampleSet) hes.clone();
        Attributes attributes = clonedInputHes.getAttributes();

        // Insertion order is kept, so leftover attributes are appended in their original order
        // when keepAdditional is set.
        Map<String, Attribute> attributeMap = new LinkedHashMap<>(attributes.size());
        // Iterating Attributes yields only regular attributes, so special attributes are kept by
        // clearRegular and are not part of the remapping.
        for (Attribute attribute : attributes) {
            attributeMap.put(attribute.getName(), attribute);
        }
        attributes.clearRegular();

        for (Attribute mapAttribute : mappingSet.getAttributes()) {
            // Names from the mapping set are canonicalised before being compared with the Hive
            // attribute names.
            String name = HiveStaticUtils.getCanonicalAttributeName(mapAttribute.getName());
            Attribute attribute = attributeMap.get(name);
            if (attribute != null) {
                attributes.addRegular(attribute);
                // Removing the match means a name repeated in the mapping set is added only once.
                // It also leaves only unmatched attributes in the map.
                attributeMap.remove(name);
            }
        }
        // When false, regular attributes with no match in the mapping set are dropped.
        if (keepAdditional) {
            for (Attribute remainingAttr : attributeMap.values()) {
                attributes.addRegular(remainingAttr);
            }
        }

        // Copy the nominal mappings of the mapping set to the matching nominal attributes
        Iterator<AttributeRole> roles = clonedInputHes.getAttributes().allAttributeRoles();
        // Covers special attributes too. A mapping is copied only when both sides are nominal and
        // their canonical names match.
        while (roles.hasNext()) {
            AttributeRole role = roles.next();
            Attribute currentAttribute = role.getAttribute();
            if (currentAttribute.isNominal()) {
                // Find the original nominal attribute
                Iterator<Attribute> attrIt = mappingSet.getAttributes().allAttributes();
                while (attrIt.hasNext()) {
                    Attribute oldMappingAttribute = attrIt.next();
                    String name = HiveStaticUtils.getCanonicalAttributeName(oldMappingAttribute.getName());
                    if (name.equals(currentAttribute.getName())) {
                        if (oldMappingAttribute.isNominal()) {
                            NominalMapping mapping = oldMappingAttribute.getMapping();
                            currentAttribute.setMapping((NominalMapping) mapping.clone());
                        }
                    }
                }
            }
        }
        return clonedInputHes;
    }
}
