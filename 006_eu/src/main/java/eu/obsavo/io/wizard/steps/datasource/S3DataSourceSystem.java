/*
 * Offers Amazon S3 as a cloud data source; the shared cloud base class does the work. This class
 * adds only a fixed help label describing the accepted s3, s3n and s3a path forms and an "S3 Path"
 * field. It also fixes the storage name to "S3" and returns true from isResultSetRetained. copy
 * builds a new instance from the current path text, the sample size and the three format strings.
 */
package eu.obsavo.io.wizard.steps.datasource;

import com.solrevex.gui.tools.components.FixedWidthLabel;

import eu.obsavo.io.wizard.steps.SelectDataSourceSystemStep;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class S3DataSourceSystem extends CloudDataSourceSystem {

	public S3DataSourceSystem() { }

	public S3DataSourceSystem(int sampleSize, String s3Path) {
		super(sampleSize, s3Path);
	}

	public S3DataSourceSystem(int sampleSize, String s3Path, String fileFormat, String inputFormat, String outputFormat) {
		super(sampleSize, s3Path, fileFormat, inputFormat, outputFormat);
	}

	@Override
	public String getName() {
		return "Amazon Simple Storage System (S3)";
	}

	@Override
	protected void setupCloudSpecificPathComponents(SelectDataSourceSystemStep parent, JPanel parentPanel, GridBagConstraints c) {
		// Static help text with a 400-pixel width. Unlike the HDInsight variant, it never changes
		// after creation.
		FixedWidthLabel infoText = new FixedWidthLabel(400, "Please specify the input S3 path. Use the format:<br/><i>s3://&lt;bucket-name&gt;/&lt;folder&gt;/</i>" +
				" or <i>s3n://&lt;bucket-name&gt;/&lt;folder&gt;/</i><br/>Please take care of the ending '/' in the path.<br/> In case of a permission " +
				"error specify the path in the following format: <br/><i>s3a://&lt;awsAccessKeyId&gt;:&lt;awsSecretAccessKey&gt;@&lt;bucket-name&gt;/&lt;folder&gt;/</i>" +
				".<br/><br/>");
		parentPanel.add(infoText, c);
		// The last argument is true here, as it is for the path row in the HDInsight layout.
		addComponent(parentPanel, new JLabel("S3 Path: "), pathTextField, c, true);
	}

	@Override
	public AbstractDataSourceSystem copy() {
		return new S3DataSourceSystem(getSampleSize(),
				pathTextField.getText(),
				getFileFormat(),
				getInputFormat(),
				getOutputFormat());
	}

	@Override
	protected boolean isResultSetRetained() {
		// S3 returns true here, whereas the HDInsight class does not override this method.
		return true;
	}

	@Override
	public String getCloudStorageName() {
		return "S3";
	}

}
