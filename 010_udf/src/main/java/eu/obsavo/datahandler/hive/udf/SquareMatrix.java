package eu.obsavo.datahandler.hive.udf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.io.IntWritable;

/**
 * A square matrix of doubles for the correlation matrix UDAF: the sums of pairwise products of
 * the rows it is given, and the same in the list form the partial aggregation carries.
 */
public class SquareMatrix {

    private double[][] mx = new double[0][0];

    /** Makes this a size × size matrix of zeros. */
    public void initMatrix(int size) {
        mx = new double[size][size];
    }

    public int getSize() {
        return mx.length;
    }

    public double get(int i, int j) {
        return mx[i][j];
    }

    public void set(int i, int j, double value) {
        mx[i][j] = value;
    }

    /** Adds the products row[i]·row[j] to every cell (i, j). */
    public void addPartial(Double[] row) {
        for (int i = 0; i < mx.length; i++) {
            for (int j = 0; j < mx.length; j++) {
                mx[i][j] += row[i] * row[j];
            }
        }
    }

    /** Adds a matrix given as a list of rows cell by cell. */
    public void addMatrix(List<List<DoubleWritable>> matrix) {
        for (int i = 0; i < matrix.size(); i++) {
            List<DoubleWritable> row = matrix.get(i);
            for (int j = 0; j < row.size(); j++) {
                mx[i][j] += row.get(j).get();
            }
        }
    }

    /** The matrix as a list of rows. */
    public List<List<DoubleWritable>> getMxAsList() {
        List<List<DoubleWritable>> result = new ArrayList<>();
        for (double[] row : mx) {
            result.add(toList(row));
        }
        return result;
    }

    /** The matrix as a map of row index → row. */
    public Map<IntWritable, List<DoubleWritable>> getMxAsMap() {
        Map<IntWritable, List<DoubleWritable>> result = new HashMap<>();
        for (int i = 0; i < mx.length; i++) {
            result.put(new IntWritable(i), toList(mx[i]));
        }
        return result;
    }

    private static List<DoubleWritable> toList(double[] row) {
        List<DoubleWritable> list = new ArrayList<>();
        for (double d : row) {
            list.add(new DoubleWritable(d));
        }
        return list;
    }
}
