/*
 * Builds a Hive view that keeps a random subset of the input's columns. Every special attribute is
 * kept, and each regular attribute is kept when its random draw is at most the filter ratio. When
 * no regular attribute survives, one is picked uniformly at random, so at least one regular column
 * is kept whenever the input has any. The random source follows the standard local-seed
 * parameters, so a fixed seed repeats the same selection.
 */
package eu.obsavo.manipulation;

import com.solrevex.example.AttributeRole;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.RandomGenerator;

import eu.obsavo.datahandler.HadoopExampleSet;

import java.util.Iterator;
import java.util.List;

/**
 * Create a new {@link HadoopExampleSet} by randomly selecting a subset of the
 * input attributes. The relative size of the output attribute set is given by
 * the {@link #PARAMETER_FILTER_RATIO} parameter.
 */
public class HiveRandomAttributeFilter extends ObsavoAbstractManipulation {

    /**
     * Ratio between 0.0 and 1.0, default 0.6; it gives each regular attribute's chance of being
     * kept, not an exact output size.
     */
    public static final String PARAMETER_FILTER_RATIO = "filter_ration";

    public HiveRandomAttributeFilter(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        HadoopExampleSet inputHes = getInputHes();
        StringBuilder selectedAttrsStr = new StringBuilder();
        String selectedAttrs = null;
        double ratio = getParameterAsDouble(PARAMETER_FILTER_RATIO);
        RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(
                getParameterAsBoolean("use_local_random_seed"),
                getParameterAsInt("local_random_seed"));

        Iterator<AttributeRole> attrIter = inputHes.getAttributes().allAttributeRoles();
        int nRegularAttrs = 0;
        boolean addedRegular = false;
        while (attrIter.hasNext()) {
            AttributeRole attr = attrIter.next();
            // Because of the short-circuit, only regular attributes consume a random draw;
            // nextDouble lies in [0,1), so a ratio of 1.0 keeps every regular attribute.
            if (attr.isSpecial() || randomGenerator.nextDouble() <= ratio) {
                selectedAttrsStr.append(attr.getAttribute().getName() + ", ");
                // The flag turns true once the first regular attribute is kept and never turns
                // back.
                if (!addedRegular) {
                    addedRegular = !attr.isSpecial();
                }
            }
            if (!attr.isSpecial()) {
                nRegularAttrs++;
            }
        }
        // keep at least one regular attribute
        if (nRegularAttrs > 0 && !addedRegular) {
            // Picks a uniform position among the regular attributes and walks a second iterator
            // over regularAttributes to reach it, relying on that iterator yielding the same
            // attributes counted above.
            int rndN = randomGenerator.nextInt(nRegularAttrs);
            attrIter = inputHes.getAttributes().regularAttributes();
            int index = 0;
            while (attrIter.hasNext()) {
                AttributeRole attr = attrIter.next();
                if (index == rndN) {
                    selectedAttrsStr.append(attr.getAttribute().getName() + ", ");
                    break;
                }
                index++;
            }
        }
        // Drops the trailing ", " left by the last appended name.
        selectedAttrs = selectedAttrsStr.substring(0, selectedAttrsStr.length() - 2);
        String script = "CREATE VIEW ? AS SELECT ? FROM ?";
        String newTableName = getTempTableName();
        // The placeholders take the view name, the selected column list and the input table name,
        // in that order.
        getHiveHandler().runFastScript(inputHes.getUdfDependencies(), false, script, newTableName, selectedAttrs, HadoopExampleSet.getTableName(inputHes));
        createExampleSet(newTableName, inputHes, false, null, null);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeDouble(PARAMETER_FILTER_RATIO, "Relative size of the attribute set", 0.0, 1.0, 0.6));
        types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
        return types;
    }

    @Override
    public int getCost() {
        return 1;
    }
}
