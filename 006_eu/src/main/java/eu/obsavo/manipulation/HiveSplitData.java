/*
 * Splits a Hive-backed example set into random, non-overlapping row partitions, one per output
 * port of a growing port group. The metadata rule set up in the constructor copies the input
 * metadata onto as many ports as there are partitions. doWork reads the same parameters,
 * normalizes the ratios and calls buildPartitionQueries. When more than one partition is asked
 * for, that static method copies the input into a temporary Hive table partitioned by a random
 * index column and returns one SELECT per partition. doWork then wraps each SELECT in a view and
 * delivers it as an example set.
 */
package eu.obsavo.manipulation;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import eu.obsavo.KillableOperation;
import eu.obsavo.KillableOperationWrapper;
import eu.obsavo.ObsavoNest;
import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.HiveTableExtendedMetaData;
import eu.obsavo.exception.HiveTableException;
import eu.obsavo.operator.ports.metadata.ObsavoPrecondition;
import eu.obsavo.tools.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiveSplitData extends ObsavoOperator {

    private InputPort exampleSetInput = (InputPort) getInputPorts().createPort("example set");
    /**
     * Each managed port receives one partition in order; ports past the partition count get null
     * metadata and no data.
     */
    private OutputPortExtender outputExtender = new OutputPortExtender("partition", (Ports) getOutputPorts());

    /**
     * Parameter key of the boolean that picks between a plain partition count and an explicit
     * ratio list.
     */
    public static final String PARTITION_EQUAL_SIZED = "equal_sized_partitions";

    public static final String PARAMETER_PARTITION = "number_of_partitions";

    public HiveSplitData(OperatorDescription description) {
        super(description);
        outputExtender.start();
        exampleSetInput.addPrecondition(new ObsavoPrecondition(exampleSetInput));
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // Parameters are read again on each metadata pass, so the port metadata follows
                // the current settings.
                boolean equalSizedPartitions = getParameterAsBoolean(PARTITION_EQUAL_SIZED);
                String[] ratioList = null;
                // Stays -1 if the parameter can't be read, and then every managed port gets the
                // input metadata below.
                int numberOfPartitions = -1;
                // Read and parse failures are swallowed below so metadata still flows; doWork
                // reports malformed ratios as user errors.
                try {
                    if (equalSizedPartitions) {
                        numberOfPartitions = getParameterAsInt(PARAMETER_PARTITION);

                    } else {
                        ratioList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString("partitions"));
                        numberOfPartitions = ratioList.length;
                    }

                    if (!equalSizedPartitions) {
                        double[] ratios = new double[ratioList.length];
                        int i = 0;
                        double sum = 0;
                        for (String entry : ratioList) {
                            ratios[i] = Double.valueOf(entry);
                            sum += ratios[i];
                            i++;
                        }
                        // Only a warning: doWork divides the ratios by their sum, so {2,1,1} still
                        // runs as {0.5,0.25,0.25}.
                        if (sum != 1.0d) {
                            addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
                                    "parameter_enumeration_forbidden_sum", "partitions", "1"));
                        }
                    }
                } catch (UndefinedParameterError e) {

                } catch (NumberFormatException e) {

                }

                int i = 0;
                MetaData metaData = exampleSetInput.getMetaData();
                if (metaData instanceof ExampleSetMetaData) {
                    metaData = castToHesMD(metaData);
                }
                for (OutputPort outputPort : outputExtender.getManagedPorts()) {
                    // Example: 2 partitions and 3 managed ports give a clone of the input metadata
                    // to ports 0 and 1, and null to port 2.
                    if (metaData != null && (numberOfPartitions < 0 || i < numberOfPartitions)) {
                        // Each port gets its own clone, so the history added for one port doesn't
                        // show up on the others.
                        MetaData portMetaData = metaData.clone();
                        portMetaData.addToHistory(outputPort);
                        outputPort.deliverMD(portMetaData);
                    } else {
                        outputPort.deliverMD(null);
                    }
                    i++;
                }
            }
        });
    }


    /**
    Creates Hive queries to generate a set of partitions of inputHes in one of many possible ways.
    Each query will return a subset of inputHes that has random data rows.

    Example usages:
    (1) e.g. numberOfPartitions = 2, ratioList = {0.8,0.2}: in case of the two queries, there will be e.g. 80% of inputHes' data in the first table, 20% in second (randomly assigned, not deterministic)
    (2) e.g. numberOfPartitions = 3, ratioList = null: each data row will belong to one of the 3 partitions with same chance

     *
     * Implementation: the method will materialize input into a partitioned temporary table in case of numberOfPartitions>1
     *
     * @return a list of HiveQL queries with length numberOfPartitions that each generate a (non-overlapping) data partition
     */
    public static List<String> buildPartitionQueries(Operator op, HadoopExampleSet inputHes, int numberOfPartitions, double[] ratioList, String rndColumnAlias) throws OperatorException{
        List<String> queries = new ArrayList<>();
        ObsavoNest nest = ObsavoOperator.checkObsavoNest(op);
        HadoopContext context = getHadoopContext(op);
        KillableOperation kOp = KillableOperationWrapper.create(op);

        boolean equalSizedPartitions;

        // ratioList must have one entry per partition; a list whose entries are all equal, such as
        // {0.5,0.5}, takes the same rand()*n path as a null list.
        if(ratioList != null){
            if(ratioList.length != numberOfPartitions){
                throw new IllegalArgumentException("ratioList");
            }
            equalSizedPartitions = true;
            for(int i=0;i<ratioList.length;i++){
                if(ratioList[i] != ratioList[0]){
                    equalSizedPartitions = false;
                    break;
                }
            }
        }else{
            equalSizedPartitions = true;
        }

        String attributeListForQuery;

        // With a caller-supplied alias the queries return every column, including the partition
        // index; otherwise queries over several partitions list only the example set's attributes,
        // so the generated index column stays out.
        if (numberOfPartitions == 1 || (rndColumnAlias != null && !rndColumnAlias.isEmpty())) {
            attributeListForQuery = "*";
        } else {
            attributeListForQuery = ObsavoTools.getAttributeList(inputHes.attributes);
        }

        // materialize the input into a table partitioned by a random partition index column
        String tempTableName = null;
        if (numberOfPartitions > 1) {
            try {
                tempTableName = ObsavoTools.getTempTableName(context);
                nest.addTemporaryTableToList(tempTableName);

                // The two '?' placeholders are filled by runFastScript with the temp table name
                // and the storage clause; column names and types come from the input table's Hive
                // metadata.
                StringBuilder createPartitionedTableDDL = new StringBuilder("CREATE TABLE ? (");
                HiveTableExtendedMetaData md = nest.getHiveHandler().getTableExtendedMetaData(HadoopExampleSet.getTableName(inputHes));
                List<String> columnNames = new ArrayList<>();
                StringBuilder columnNamesStr = new StringBuilder();
                boolean first = true;
                for (HiveTableExtendedMetaData.StorageDescriptor.Columns.Column c : md.getColumnList()) {
                    createPartitionedTableDDL.append((first ? "" : ",") + c.getName() + " " + c.getType());
                    columnNames.add(c.getName());
                    columnNamesStr.append((first ? "" : ",") + c.getName());
                    first = false;
                }
                if (rndColumnAlias == null) {
                    // The generated alias is unique against the input's column names, so the
                    // partition column can't clash with a data column.
                    rndColumnAlias = CommonUtils.newUniqueAlias("rndp", columnNames);
                }
                createPartitionedTableDDL.append(") PARTITIONED BY (" + rndColumnAlias + " INT)");

                // This placeholder receives the storage clause from ObsavoTools.getStoredAs.
                createPartitionedTableDDL.append( "?");
                nest.getHiveHandler().runFastScript(null, false, createPartitionedTableDDL.toString(), tempTableName, ObsavoTools.getStoredAs(context.getConnectionEntry()));

                StringBuilder partColExpr = new StringBuilder();

                String fromClause;
                if (equalSizedPartitions) {
                    // floor(rand()*n) gives each row an index from 0 to n-1 with equal chance; for
                    // n=3 that is 0, 1 or 2.
                    partColExpr.append("CAST(floor(rand()*" + numberOfPartitions + ") as INT)");
                    fromClause = HadoopExampleSet.getTableName(inputHes);
                } else {
                    if (ratioList.length > 1) {
                        partColExpr.append("CASE ");
                        double ratioSum = 0;
                        // Builds cumulative bounds over all ratios but the last; {0.5,0.3,0.2}
                        // gives CASE WHEN r<0.5 THEN 0 WHEN 0.5<=r and r<0.8 THEN 1 ELSE 2 END, so
                        // the last partition takes the rest and rounding in the sums can't drop a
                        // row.
                        for (int i = 0; i < ratioList.length - 1; i++) {
                            partColExpr.append("WHEN ");
                            if (i > 0) {
                                partColExpr.append(ObsavoTools.formatHiveDouble(ratioSum) + "<=r and ");
                            }
                            ratioSum += ratioList[i];
                            partColExpr.append("r<" + ObsavoTools.formatHiveDouble(ratioSum) + " ");
                            partColExpr.append("THEN ");
                            partColExpr.append(i + " ");
                        }
                        partColExpr.append("ELSE " + (ratioList.length - 1) + " ");
                        partColExpr.append("END");
                    } else {
                        partColExpr.append("0");
                    }
                    // One rand() per row is taken in the subquery as r, so every WHEN branch tests
                    // the same number rather than drawing a new one for each test.
                    fromClause = "(SELECT t.*, rand() r FROM " + HadoopExampleSet.getTableName(inputHes) + " t) t";
                }

                //compute max dynamic partitions
                Map<String, String> _additionalHiveParams = new HashMap<>(3);
                // At least 500, or the partition count plus 50 for larger counts; 1000 partitions
                // give 1050.
                int hiveExecMaxDynamicPartitionsPernode = Math.max(500, numberOfPartitions + 50);

                // Nonstrict mode lets the partition value come from the SELECT itself; these
                // settings are only sent when the connection isn't Impala.
                if (!nest.getHiveHandler().getConnectionEntry().getHiveVersion().isImpala()) {
                    _additionalHiveParams.put("hive.exec.dynamic.partition.mode", "nonstrict");
                    _additionalHiveParams.put("hive.exec.max.dynamic.partitions.pernode", String.valueOf(hiveExecMaxDynamicPartitionsPernode));
                }

                // Placeholders in order: target table, partition column, copied columns, partition
                // expression, its alias, source; Hive needs the dynamic partition column last in
                // the SELECT.
                String insertQuery = "INSERT INTO ? PARTITION (?) SELECT ?, ? ? FROM ?";
                // Runs through the killable wrapper so the copy can be stopped, and passes the
                // input's UDF dependencies because the source table is read here.
                nest.getHiveHandler().runScriptKillable(inputHes.getUdfDependencies(), _additionalHiveParams, kOp,
                    insertQuery, tempTableName, rndColumnAlias, columnNamesStr.toString(), partColExpr, rndColumnAlias, fromClause);

                inputHes.releaseViewStateOperators(false);

            } catch (HiveTableException e) {
                // A HiveTableException from the lookup or the scripts is raised again as an
                // OperatorException naming the input table.
                throw new OperatorException("Error materializing data: could not find Hive object " + HadoopExampleSet.getTableName(inputHes), e);
            }
        }

        // A single partition needs no copy and selects the input table directly.
        if(numberOfPartitions == 1){
            queries.add("SELECT * FROM " + HadoopExampleSet.getTableName(inputHes));
        }else{
            for(int i=0; i<numberOfPartitions;i++) {
                // Each query keeps one index value, so the partitions don't overlap and together
                // cover every copied row.
                queries.add("SELECT " + attributeListForQuery + " FROM " + tempTableName + " WHERE " + rndColumnAlias + "=" + i);
            }
        }

        return queries;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Defaults to false, so the ratio list is the setting shown at first.
        types.add(new ParameterTypeBoolean(PARTITION_EQUAL_SIZED, "Indicates that the data rows should be uniformly distributed among partitions, you only specify the number of partitions.", false, false));
        // Ranges from 1 to Integer.MAX_VALUE with default 3; shown only when equal sizing is on.
        ParameterType type = new ParameterTypeInt(PARAMETER_PARTITION, "Number of partitions. Data rows are uniformly distributed among them.", 1, Integer.MAX_VALUE, 3, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARTITION_EQUAL_SIZED, true, true));
        types.add(type);

        // Each ratio entry must lie between 0 and 1; the list is shown only when equal sizing is
        // off.
        type = new ParameterTypeEnumeration("partitions", "The partitions that should be created.",
                new ParameterTypeDouble("ratio", "The relative size of this partition.", 0.0d, 1.0d), false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARTITION_EQUAL_SIZED, true, false));
        types.add(type);

        return types;
    }

    public void doWork() throws OperatorException {
        boolean equalSizedPartitions = getParameterAsBoolean(PARTITION_EQUAL_SIZED);
        double[] ratios;
        int numberOfPartitions;
        if (equalSizedPartitions) {
            String[] ratioList = null;
            ratios = null;
            numberOfPartitions = getParameterAsInt(PARAMETER_PARTITION);
        } else {
            String[] ratioList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString("partitions"));
            numberOfPartitions = ratioList.length;
            // An empty ratio list gives nothing to split into and raises error 217.
            if (ratioList.length == 0) {
                throw new UserError(this, 217, "partitions", getName(), "");
            }
            ratios = new double[ratioList.length];
            int i = 0;
            double sum = 0;
            for (String entry : ratioList) {
                try {
                    ratios[i] = Double.valueOf(entry);
                } catch (NumberFormatException e) {
                    // A ratio that isn't a number raises error 211, naming the entry.
                    throw new UserError(this, 211, "partitions", entry);
                }
                sum += ratios[i];
                i++;
            }
            // Normalizing makes the ratios add up to 1 for the CASE bounds; {0.6,0.6} becomes
            // {0.5,0.5}, which buildPartitionQueries then treats as equal sized.
            for (int j = 0; j < ratios.length; j++) {
                ratios[j] /= sum;
            }
        }


        HadoopExampleSet inputHes = getHesFromInputPort(exampleSetInput);

        // A null alias makes buildPartitionQueries generate one and leave it out of the
        // per-partition queries.
        List<String> scripts = buildPartitionQueries(this, inputHes, numberOfPartitions, ratios, null);

        List<OutputPort> outputPorts = outputExtender.getManagedPorts();
        // More than one query means the views read the materialized temp table rather than the
        // input.
        boolean newOutputs = scripts.size() > 1;

        // Three units per partition: two are counted at once for the finished materialization, and
        // one per view below.
        getProgress().setTotal(scripts.size() * 3);

        getProgress().step(scripts.size() * 2);

        int index = 0;
        for (String script : scripts) {

            String newViewName = getTempTableName();

            // UDF dependencies are passed only for the single view, whose SELECT reads the input
            // table directly.
            getHiveHandler().runFastScript(newOutputs ? null : inputHes.getUdfDependencies(),
                false,
                "CREATE VIEW ? AS " + script,
                newViewName);

            // Views for partitions with no managed port are still created but not delivered.
            if (index < outputPorts.size()) {
                if (newOutputs) {
                    // A view over the temp table gets special roles and mappings rebuilt from the
                    // input instead of the input itself.
                    createExampleSet(outputPorts.get(index++), newViewName, null, false, null, exampleSetInput, inputHes.buildSpecialMap(), null, inputHes.buildNewMappings());
                } else {
                    // The single-partition view uses the input example set itself as its template.
                    createExampleSet(outputPorts.get(index++), newViewName, inputHes, false, null, exampleSetInput, null, null, null);
                }
            }

            getProgress().step();
        }
    }

    @Override
    public int getCost() {
        // Reports a fixed cost of 1, whatever the data size.
        return 1;
    }

}
