package eu.obsavo.operator.discretization.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Agregator class that contains methods that will perform for any of the different discretization methods.
 *
 */
public abstract class DiscretizationAlgorithms {

    /**
     * The constructor always throws, so the class can only be used through its static methods.
     */
    private DiscretizationAlgorithms(){
        throw new IllegalStateException("Class just meant to provide static methods for Algorithms");
    }

    /**
     * Method that generates equal width binnings over the data domain.
     *
     * @param min the mininum value in the data
     * @param max the maximum value in the data.
     * @param numberOfBins a long that is the number of bins to be constructed over the domain.
     * @return a list of ranges that split the data domain into equal width bins, open-ended at both ends.
     */
    public static List<Range> generateRanges(final double min, final double max, final long numberOfBins) {
        // Interior cut points are evenly spaced between min and max, and both outer ranges stay
        // open. For example, min 0, max 10 and 4 bins give cuts at 2.5, 5 and 7.5, which makes
        // (-inf,2.5], (2.5,5], (5,7.5] and (7.5,+inf). A numberOfBins of 1 or less gives the
        // single range (-inf,+inf).
        List<Range> ranges = new ArrayList<>();
        double previous = Double.NEGATIVE_INFINITY;
        for(int b = 0; b < numberOfBins - 1; b++){
            double c = min + (((double)b + 1.0)/ (double)numberOfBins) * (max - min);
            ranges.add(new Range(ranges.size() + 1, previous, c));
            previous = c;
        }
        // The last range is added outside the loop, so the list always holds at least one range,
        // and the indexes run from 1 to its size.
        ranges.add(new Range(ranges.size() + 1, previous, Double.POSITIVE_INFINITY));
        return ranges;
    }

    /**
     * Returns the ranges to be used for binning, each ending at the largest value of its bin in the ResultSet.  These bins do not contain
     * frequencies for every possible value.  Values are put into continuous sets until the number of items is greater than the bin count.
     *
     * @param numberOfBins a double equal to the number of bins to use for binning
     * @param binSize a double equal to the number of elements in a full bin.
     * @param sortedGroupSet a ResultSet that contains the dataset results sorted by value
     * @param countColumnIndx a int equal to the index of the frequency column in ResultSet
     * @param valueColumnIndx a int that represents the index of the value column in ResultSet
     * @return the list of ranges covering the whole domain
     * @throws SQLException if reading the ResultSet fails
     */
    public static List<Range> createFrequencyBins(final double numberOfBins, final double binSize, final ResultSet sortedGroupSet, final int countColumnIndx, final int valueColumnIndx) throws SQLException {
        List<Range> ranges = new ArrayList<>();
        Double pMin = Double.NEGATIVE_INFINITY;
        // next() is evaluated before the size check. When the range limit is reached, the cursor
        // has therefore already moved one row past the last row that was read.
        while(sortedGroupSet.next() && ranges.size() < numberOfBins - 1){
            Double lastValue = sortedGroupSet.getDouble(valueColumnIndx);
            long currentBinSize = Math.abs(sortedGroupSet.getLong(countColumnIndx));
            // Rows are merged until their summed absolute counts reach binSize. The boundary is the
            // largest value merged, so the bin keeps its values: 1..6 in 3 bins give the boundaries 2 and 4.
            while(currentBinSize < binSize && sortedGroupSet.next()){
                lastValue = sortedGroupSet.getDouble(valueColumnIndx);
                currentBinSize += Math.abs(sortedGroupSet.getLong(countColumnIndx));
            }
            ranges.add(new Range(ranges.size() + 1, pMin ,lastValue));
            pMin = lastValue;
        }
        // An empty ResultSet leaves pMin at negative infinity, so the only range is (-inf,+inf).
        ranges.add(new Range(ranges.size() + 1, pMin, Double.POSITIVE_INFINITY));
        return ranges;
    }

}
