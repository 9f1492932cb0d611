package eu.obsavo.tools;

import com.solrevex.example.Attribute;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.datahandler.hive.JdbcConnectionTools;
import eu.obsavo.datahandler.hive.UDFSet;
import eu.obsavo.datahandler.hive.udf.GenericUDAFCorrelationMatrix;
import eu.obsavo.datahandler.hive.udf.ObsavoUDFRepository;
import eu.obsavo.modeling.HiveCorrelationMatrix;
import eu.obsavo.modeling.HiveCovarianceMatrix;
import eu.obsavo.modeling.HivePCA;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class contains several tools to generate mathematical statistics for the SolreVex examples set.
 */
public class ObsavoStatMatrix {

    /**
     * Upper bound on corr() expressions per Hive query in the non-UDAF path.
     */
    private static final int maxCorrCallsInQuery = 500;

    /**
     * Returns a covariance matrix that can be used during PCA.
     *
     * @param inputHes  the example set to check
     * @param op        the operator requiring the matrix
     * @param stdDevs   array of the st. deviations of the numerical columns
     * @param useUDAF   if true, use the UDAF for correlation, otherwise use 'corr' in separate calls
     * @return the generated matrix
     * @throws OperatorException
     */
    private static NumericalMatrix getCovarianceMatrix(HadoopExampleSet inputHes, ObsavoOperator op, double[] stdDevs, boolean useUDAF) throws OperatorException {
        // Turns correlation into covariance as corr(i,j)*sd_i*sd_j, e.g. 0.5 with sds 2 and 3
        // gives 3.0. Only the lower triangle is scaled, and stdDevs must be indexed like the
        // numerical attributes.
        NumericalMatrix covarianceMatrix = getCorrelationMatrix(inputHes, useUDAF, false, op, "Covariance");

        for (int i = 0; i < covarianceMatrix.getNumberOfRows(); i++) {
            for (int j = 0; j <= i; j++) {
                Double mxValue = covarianceMatrix.getValue(i, j);
                covarianceMatrix.setValue(i, j, mxValue * stdDevs[i] * stdDevs[j]);
            }
        }
        return covarianceMatrix;
    }

    /**
     * Generates a matrix showing block chart showing the correlation between the numeric attributes in the example set.
     *
     * @param inputHes  the example set to check
     * @param useUDAF   if true, use the UDAF for correlation, otherwise use 'corr' in separate calls
     * @param squared   whether the element wise squared matrix should be calculated
     * @param op        the operator requiring the matrix
     * @return the generated matrix
     * @throws OperatorException
     */
    public static NumericalMatrix getCorrelationMatrix(HadoopExampleSet inputHes, boolean useUDAF, boolean squared, ObsavoOperator op) throws OperatorException {
        return getCorrelationMatrix(inputHes, useUDAF, squared, op, "Correlation");
    }

    /**
     * Returns a matrix showing the correlation between the numeric attributes in the example set.
     *
     * @param inputHes  the example set to check
     * @param useUDAF   if true, use the UDAF for correlation, otherwise use 'corr' in separate calls
     * @param squared   whether the element wise squared matrix should be calculated
     * @param op        the operator requiring the matrix
     * @param matrixName   the name of the matrix, will appear on the generated plot
     * @return the generated matrix
     * @throws OperatorException
     */
    private static NumericalMatrix getCorrelationMatrix(HadoopExampleSet inputHes, boolean useUDAF, boolean squared, ObsavoOperator op, String matrixName) throws OperatorException {
        String inputTableName = HadoopExampleSet.getTableName(inputHes);
        List<String> numericalAttributes = getNumericalAttributes(inputHes);
        // No numerical attributes means there is nothing to correlate, so the operator fails with
        // user error 1304.
        if (numericalAttributes.isEmpty()) {
            throw new UserError(op, 1304, matrixName + " Matrix");
        }

        NumericalMatrix matrix = new NumericalMatrix(matrixName, numericalAttributes.toArray(new String[0]), true);

        if (useUDAF) {
            if (op instanceof HiveCovarianceMatrix || op instanceof HivePCA) {
                op.getProgress().step(4);
            } else if (op instanceof HiveCorrelationMatrix) {
                op.getProgress().step();
            }
            // The "?" placeholders are filled in order: first the column list, then the table
            // name.
            String udfCall = ObsavoUDFRepository.getTemplateString(GenericUDAFCorrelationMatrix.class, "?");
            String script =
                    "SELECT explode(t.mx) AS (key,value) FROM " +
                            "(SELECT " + udfCall + " AS mx FROM ?) t";
            StringBuilder numericAttributesString = new StringBuilder();
            for (int i = 0; i < numericalAttributes.size(); i++) {
                numericAttributesString.append(numericalAttributes.get(i));
                if (i != numericalAttributes.size() - 1) {
                    numericAttributesString.append(", ");
                }
            }
            String matrixString = "";
            op.addRequiredUdfs(new UDFSet(GenericUDAFCorrelationMatrix.class));
            ResultSet rs = null;
            try {
                rs = op.getHiveHandler().runQueryKillable(UDFSet.merge(inputHes.getUdfDependencies(), op.getRequiredUdfs()),
                        null, op, script, numericAttributesString, inputTableName);
                // Each row holds a row index and a bracketed list, e.g. "[1.0,0.3]". The brackets
                // are stripped and the values fill columns from 0 upward.
                while (rs.next()) {
                    int rowInd = rs.getInt(1);
                    matrixString = rs.getString(2);
                    matrixString = matrixString.substring(1, matrixString.length() - 1);
                    int colInd = 0;
                    for (String val : matrixString.split(",")) {
                        if (squared) {
                            matrix.setValue(rowInd, colInd, Double.valueOf(val) * Double.valueOf(val));
                        } else {
                            matrix.setValue(rowInd, colInd, Double.valueOf(val));
                        }
                        colInd++;
                    }
                }
                op.getProgress().step(4);
            } catch (SQLException e) {
                // On an SQL failure the connection is force-closed before rethrowing; finally
                // closes the result set in every case.
                JdbcConnectionTools.forceCloseResAndConnection(rs);
                throw ObsavoTools.formattedOperatorException(e);

            } finally {
                JdbcConnectionTools.closeRes(rs);
            }

        } else {
            String script = "SELECT ? FROM ?";
            List<String> corrCalls = new ArrayList<>();
            // Lower-triangle pairs in row-major order: (0,0),(1,0),(1,1),(2,0)... giving n(n+1)/2
            // calls, e.g. n=40 gives 820.
            for (int i = 0; i < numericalAttributes.size(); i++) {
                for (int j = 0; j <= i; j++) {
                    corrCalls.add("corr(" + numericalAttributes.get(i) + "," + numericalAttributes.get(j) + ")");
                }
            }
            int batchNo = 0;
            int s = corrCalls.size();
            // Ceiling division: 820 calls need 2 batches and 500 need 1.
            int requiredSteps = s % maxCorrCallsInQuery > 0 ? s / maxCorrCallsInQuery + 1 : s / maxCorrCallsInQuery;
            int sum = 0;

            if (op instanceof HiveCovarianceMatrix || op instanceof HivePCA) {
                // Each batch advances progress by 5.
                op.getProgress().setTotal(5 * (requiredSteps + 1) + 1);
                op.getProgress().setCompleted(5);
            } else if (op instanceof HiveCorrelationMatrix) {
                op.getProgress().setTotal(5 * requiredSteps + 2);
                op.getProgress().step();
            }

            while (sum < s) {
                int from, to;
                // Takes up to 500 calls from the front of the remaining list, then slices them
                // off. So from is always 0, and the global index is i + batchNo*500.
                to = corrCalls.size();
                if (to > maxCorrCallsInQuery) {
                    to = maxCorrCallsInQuery;
                }
                sum += to;
                from = 0;

                String corrString = "";
                for (int i = from; i < to; i++) {
                    if (i != from) {
                        corrString += ", ";
                    }
                    corrString += corrCalls.get(i);
                }
                corrCalls = corrCalls.subList(to, corrCalls.size());

                op.logNote("Calculating the correlation between numerical attribute pairs (Step " + (batchNo + 1) + " of " + requiredSteps + ")");
                ResultSet rs = null;
                try {


                    rs = op.getHiveHandler().runQueryKillable(inputHes.getUdfDependencies(), null, op, script, corrString, inputTableName);
                    while (rs.next()) {
                        int col = 0;
                        for (int i = from; i < to; i++) {
                            col++;
                            String str = rs.getString(col);
                            // A null corr result is stored as NaN.
                            Double val = Double.NaN;
                            if (str != null) {
                                val = Double.valueOf(str);
                            }
                            // A 1-based index into the triangle order. The literal 500 must equal
                            // maxCorrCallsInQuery: batch 1, i=0 gives 501.
                            Integer pos[] = getElementPosition(i + batchNo * 500 + 1, numericalAttributes.size());
                            if (squared) {
                                matrix.setValue(pos[0], pos[1], val * val);
                            } else {
                                matrix.setValue(pos[0], pos[1], val);
                            }
                        }
                    }
                    batchNo++;
                    op.getProgress().step(5);
                } catch (SQLException e) {
                    JdbcConnectionTools.forceCloseResAndConnection(rs);
                    throw ObsavoTools.formattedOperatorException(e);
                } finally {
                    JdbcConnectionTools.closeRes(rs);
                }
            }
        }
        return matrix;
    }

    /**
     * Returns the position of correlation coefficients by their place in the correlation matrix.
     *
     * @param start  start of coefficient to check
     * @param n      number of columns
     * @return array of starting postion row and column index
     */
    private static Integer[] getElementPosition(int start, int n) {
        int row = 0, col = 0;

        for (int i = 0; i < n; i++) {
            // Equals (i+1)(i+2)/2, the entries up to and including row i. Example: start=5 gives
            // row 2 (6 entries), col 2-(6-5)=1. A start past n(n+1)/2 yields (0,0).
            int elements = (1 + i) * i / 2 + i + 1;
            if (elements >= start) {
                row = i;
                col = i - (elements - start);
                break;
            }
        }
        return new Integer[]{row, col};
    }

    /**
     * Returns a list of the numerical attributes names of an example set.
     *
     * @param inputHes  the example set to check
     * @return list of numerical attributes
     */
    public static List<String> getNumericalAttributes(HadoopExampleSet inputHes) {
        // This order defines the matrix indexes used by both query paths.
        List<String> numericalAttributes = new ArrayList<>();
        for (Attribute a : inputHes.getAttributes()) {
            if (a.isNumerical()) {
                numericalAttributes.add(a.getName());
            }
        }
        return numericalAttributes;
    }


    /**
     * Returns a covariance matrix that can be used during PCA.
     *
     * @param inputHes  the example set to check
     * @param op        the operator requiring the matrix
     * @param useUDAF   if true, use the UDAF for correlation, otherwise use 'corr' in separate calls
     * @return array of matrix and means for all attributes
     * @throws OperatorException
     */
    public static Object[] getCovarianceMatrixForPCA(HadoopExampleSet inputHes, ObsavoOperator op, boolean useUDAF) throws OperatorException {
        // Only the numerical attributes are sent for statistics, in matrix index order.
        List<Attribute> attrs = new ArrayList<>();
        for (Attribute a : inputHes.getAttributes()) {
            if (a.isNumerical()) {
                attrs.add(a);
            }
        }

        op.getProgress().step();
        Map<ObsavoStatistics, double[]> statsMap = op.getHiveHandler().getNumericalStatistics(inputHes.getUdfDependencies(), op, attrs, HadoopExampleSet.getTableName(inputHes),
                new ObsavoStatistics[]{ObsavoStatistics.STDDEV, ObsavoStatistics.AVERAGE, ObsavoStatistics.UNKNOWN});

        // Any missing value in any attribute aborts PCA with user error 139.
        for (double missingCount : statsMap.get(ObsavoStatistics.UNKNOWN)) {
            if (missingCount > 0) {
                throw new UserError(op, 139, "PCA");
            }
        }

        double[] stdDevs = statsMap.get(ObsavoStatistics.STDDEV);
        NumericalMatrix mx = getCovarianceMatrix(inputHes, op, stdDevs, useUDAF);
        for (int i = 0; i < mx.getNumberOfRows(); i++) {
            for (int j = 0; j <= i; j++) {
                Double mxValue = mx.getValue(i, j);
                // NaN entries, e.g. from null corr results, become 0 in the lower triangle.
                if (Double.isNaN(mxValue) || mxValue == null){
                    mxValue = 0.0;
                }
                mx.setValue(i, j, mxValue);
            }
        }

        // Returns the matrix first and the averages array second; callers must cast.
        return new Object[]{mx, statsMap.get(ObsavoStatistics.AVERAGE)};
    }

    /**
     * Returns a covariance matrix.
     *
     * @param inputHes  the example set to check
     * @param op        the operator requiring the matrix
     * @param useUDAF   if true, use the UDAF for correlation, otherwise use 'corr' in separate calls
     * @return the generated matrix
     * @throws OperatorException
     */
    public static NumericalMatrix getCovarianceMatrix(HadoopExampleSet inputHes, ObsavoOperator op, boolean useUDAF) throws OperatorException {
        List<Attribute> attrs = new ArrayList<>();
        for (Attribute a : inputHes.getAttributes()) {
            if (a.isNumerical()) {
                attrs.add(a);
            }
        }
        op.getProgress().step();
        double[] stdDevs = op.getHiveHandler().getNumericalStatistics(inputHes.getUdfDependencies(), op, attrs, HadoopExampleSet.getTableName(inputHes),
                new ObsavoStatistics[]{ObsavoStatistics.STDDEV}).get(ObsavoStatistics.STDDEV);

        return getCovarianceMatrix(inputHes, op, stdDevs, useUDAF);
    }
}
