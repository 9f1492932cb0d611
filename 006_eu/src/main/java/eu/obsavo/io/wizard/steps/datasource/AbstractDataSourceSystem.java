/*
 * Base for the wizard's data source choices: each subclass supplies a name, settings panel, sample
 * loader and import step, while this class keeps the sample size and caches sample bytes.
 * getSampleInputStream calls loadSampleData only when asked to reload or when nothing is cached
 * yet, then serves the cached bytes. A null load is not cached, so the next call tries again.
 */
package eu.obsavo.io.wizard.steps.datasource;

import com.solrevex.operator.OperatorException;

import eu.obsavo.datahandler.HadoopContext;
import eu.obsavo.io.ObsavoCSVParserSettings;
import eu.obsavo.io.ObsavoImportProcess;
import eu.obsavo.io.wizard.HiveOutputParameters;
import eu.obsavo.io.wizard.steps.SelectDataSourceSystemStep;
import eu.obsavo.nio.ObsavoImportCSV;

import java.awt.GridBagLayout;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractDataSourceSystem {

    public static final int DEFAULT_SAMPLE_SIZE = 30;
    private int sampleSize = DEFAULT_SAMPLE_SIZE;

    public boolean supportsFirstLineAsAttributesNames() {
        return true;
    }

    public abstract AbstractDataSourceSystem copy();

    /**
     * Builds new instances on every call, so no state is shared between returned arrays.
     */
    public static AbstractDataSourceSystem[] getAll() {
        return new AbstractDataSourceSystem[] { new LocalDataSourceSystem(), new HDFSDataSourceSystem(), new S3DataSourceSystem(), new HdinsightDataSourceSystem() };
    }

    public AbstractDataSourceSystem() {

    }
    public abstract void setFile(String fileString);
    public abstract String getFile();
    /**
     * Sources without an external mode ignore this, and isExternal stays false.
     */
    public void setExternal(boolean external){
    }
    public boolean isExternal(){
        return false;
    }

    public AbstractDataSourceSystem(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    @Override
    public String toString() {
        return getName();
    }

    public abstract String getName();

    public abstract byte[] loadSampleData(Charset CharSet);

    /**
     * Package-visible cache that loadSampleData fills; it is null until a load succeeds.
     */
    byte[] sampleData = null;

    public InputStream getSampleInputStream(Charset CharSet) {
        return getSampleInputStream(false, CharSet);
    }

    public InputStream getSampleInputStream(boolean reload, Charset CharSet) {
        // Example: the first call loads and stores the bytes; later calls reuse them until reload
        // is true.
        if (reload || sampleData == null) {
            sampleData = loadSampleData(CharSet);
        }
        // Each call wraps the cached bytes in a new stream, so every reader starts at the first
        // byte.
        return sampleData != null ? new ByteArrayInputStream(sampleData) : null;
    }

    public abstract JComponent getComponents(SelectDataSourceSystemStep parent);

    protected JPanel getContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(getName() + " Settings"));
        return panel;
    }

    public abstract void initGui(SelectDataSourceSystemStep parent);

    public abstract void doWork(ObsavoImportCSV op, HadoopContext hadoopContext, ObsavoCSVParserSettings csvSettings,
                                HiveOutputParameters hiveParams, ObsavoImportProcess process)
            throws OperatorException;

    /**
     * Does nothing by default; sources that start background jobs can override it.
     */
    public void cancelRunningJobs(){}

}
