/*
 * Spark model-applier operator with no settings of its own: it returns an empty parameter list and
 * an empty map of application parameters. It returns ModelAppliers.sparkModelApplier both for
 * metadata validation and for the actual application. This ignores the model, its metadata and the
 * preferGeneralModelApplier flag, so setup-time checks and execution use the same applier.
 */
package eu.obsavo.operator.spark;

import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;

import eu.obsavo.modeling.ModelApplier;
import eu.obsavo.modeling.ModelAppliers;
import eu.obsavo.modeling.ObsavoModelApplier;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Operator for applying modeling in Spark.
 *
 */
public class SparkModelApplier extends ObsavoModelApplier {

    public SparkModelApplier(OperatorDescription description){
        super(description);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        return Collections.emptyList();
    }

    @Override
    protected Map<String, String> getModelApplicationParamValues() throws UndefinedParameterError {
        return Collections.emptyMap();
    }

    @Override
    protected ModelApplier getModelMetaDataApplierForValidation(MetaData modelMetaData, boolean preferGeneralModelApplier) {
        return ModelAppliers.sparkModelApplier;
    }

    @Override
    protected ModelApplier getModelApplierForDoWork(Model model, boolean preferGeneralModelApplier) throws UserError {
        return ModelAppliers.sparkModelApplier;
    }

}
