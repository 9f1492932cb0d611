/*
 * Holds the counts from one job run (input size, result size, error count) and a common error text
 * as a plain mutable bean. Being Serializable lets instances be written with Java serialization.
 */
package eu.obsavo.spark;

import java.io.Serializable;

public class JobStats implements Serializable {
    private int inputSize;
    private int resultSize;
    private int errorCount;
    /**
     * Stays null until setCommonError is called, and the int counts start at zero.
     */
    private String commonError;

    public int getInputSize() {
        return inputSize;
    }

    public void setInputSize(int inputSize) {
        this.inputSize = inputSize;
    }

    public int getResultSize() {
        return resultSize;
    }

    public void setResultSize(int outputSize) {
        this.resultSize = outputSize;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getCommonError() {
        return commonError;
    }

    public void setCommonError(String commonError) {
        this.commonError = commonError;
    }
}
