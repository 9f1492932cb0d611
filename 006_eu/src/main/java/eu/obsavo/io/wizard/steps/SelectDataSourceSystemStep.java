/*
 * Wizard step that picks the data source system and the sample size. Each known system gets a card
 * in a CardLayout. Choosing one in the combo box shows its card, makes it the wizard's dataSource
 * and calls its initGui with this step. Proceeding needs a sample size that parses as an integer
 * and a ready flag set through setReady. Leaving stores the choice and size, and succeeds only
 * when a sample stream can be opened.
 */
package eu.obsavo.io.wizard.steps;

import com.solrevex.tools.LogService;

import eu.obsavo.io.wizard.ObsavoAbstractWizard;
import eu.obsavo.io.wizard.ObsavoImportCSVConfigurationWizard;
import eu.obsavo.io.wizard.ObsavoWizardStep;
import eu.obsavo.io.wizard.steps.datasource.AbstractDataSourceSystem;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * This is the first step of the SolreVex wizard. It lets the user select which
 * file system, she wants to import her CSV from, and enables the selection of sample data size. 
 *
 */
public class SelectDataSourceSystemStep extends ObsavoWizardStep {

	public static final int STEP_N = 1;
	public static final String STEP_KEY = "select_datasourcesystem";
	public SelectDataSourceSystemStep( ObsavoImportCSVConfigurationWizard parent ) {
		super(STEP_N, STEP_KEY);
		this.parent = parent;
		panel = new JPanel( new BorderLayout() );

		JPanel selectSourcePanel = new JPanel( new GridBagLayout());
		selectSourcePanel.setBorder(BorderFactory.createTitledBorder(
				"Available File Systems"));
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets( 0, 0, 0, 0 );
		selectSourcePanel.add( new JLabel( "Sample Data Size: " ), c );
		c.gridx = 0;
		c.gridy = 1;
		selectSourcePanel.add( new JLabel( "File System: " ), c );
		// When the wizard already has a data source, its sample size replaces the field's default
		// of 30.
		if(parent.dataSource!=null)
			sampleSizeTextField.setText( ""+parent.dataSource.getSampleSize());
		c.gridx = 1;
		c.gridy = 0;
		selectSourcePanel.add( sampleSizeTextField, c );
		AbstractDataSourceSystem[] dataSourceSystems = AbstractDataSourceSystem.getAll();
		// Swaps in the wizard's existing instance for the freshly listed one of the same name, so
		// its earlier settings show in the combo box and its card.
		if(parent.dataSource!=null) {
			for( int i = 0; i < dataSourceSystems.length; i++) {
				if( dataSourceSystems[i].getName().equals(parent.dataSource.getName())) {
					dataSourceSystems[i] = parent.dataSource;
				}
			}
		}
		dataSourceSystemComboBox = new JComboBox<AbstractDataSourceSystem>( dataSourceSystems );
		c.gridx = 1;
		c.gridy = 1;
		selectSourcePanel.add( dataSourceSystemComboBox, c );
		c.gridx = 2;
		c.gridy = 1;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.SOUTHEAST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// An empty filler label in a third column with full weight takes the spare space, keeping
		// the fields at the top left.
		selectSourcePanel.add( new JLabel(), c );

		panel.add( selectSourcePanel, BorderLayout.NORTH );

		final JPanel cardPanel = new JPanel( new CardLayout() );
		// Cards are keyed by getName but shown by the selected item's toString, so the two must
		// agree for the right card to appear.
		for( AbstractDataSourceSystem dss : dataSourceSystems )
			cardPanel.add(dss.getComponents(this), dss.getName() );
		final SelectDataSourceSystemStep selectDataSource = this;
		dataSourceSystemComboBox.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				CardLayout cl = ((CardLayout) cardPanel.getLayout());
				cl.show(cardPanel, dataSourceSystemComboBox.getSelectedItem().toString());
				AbstractDataSourceSystem selectedDataSource = (AbstractDataSourceSystem) dataSourceSystemComboBox.getSelectedItem();
				parent.dataSource = selectedDataSource;
				parent.dataSource.initGui( selectDataSource );
			}
		});

		panel.add( cardPanel, BorderLayout.CENTER );

		sampleSizeTextField.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireStateChanged();
			}
		});
		// Each key release also notifies state listeners, so sample size edits are reported while
		// typing, not only on Enter.
		sampleSizeTextField.addKeyListener( new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}
			@Override
			public void keyReleased(KeyEvent e) {
				fireStateChanged();
			}
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		// Restores the earlier choice and its card when the step is built again for a wizard that
		// already has a source.
		if (parent.dataSource != null) {
			dataSourceSystemComboBox.setSelectedItem( parent.dataSource );
			CardLayout cl = ((CardLayout) cardPanel.getLayout());
			cl.show(cardPanel, dataSourceSystemComboBox.getSelectedItem().toString());
		}
	}

	@Override
	protected JComponent getComponent() {
		return panel;
	}

	final JTextField sampleSizeTextField = new JTextField( ""+30, 20 );
	final JComboBox<AbstractDataSourceSystem> dataSourceSystemComboBox;
	public ObsavoImportCSVConfigurationWizard parent = null;
	final JPanel panel;

	/**
	 * Starts false, so the step cannot proceed until setReady(true) is called.
	 */
	boolean ready = false;

	/**
	 * Both conditions are needed: text such as 30 passes the parse, while an empty field or 3x
	 * returns false even when ready is true.
	 */
	public boolean isReady() {
		try {
			Integer.parseInt(sampleSizeTextField.getText());
		} catch( NumberFormatException e ) {
			return false;
		}
		return ready;
	}

	public void setReady( boolean ready ) {
		this.ready = ready;
	}

	@Override
	protected boolean canProceed() {
		return isReady();
	}

	@Override
	protected boolean canGoBack() {
		return false;
	}

	@Override
	protected boolean performLeavingAction(ObsavoAbstractWizard.ObsavoWizardStepDirection direction) {

		// Stores the chosen source and its sample size. A size that does not parse is ignored,
		// leaving the source's earlier value.
		AbstractDataSourceSystem selectedDataSource = (AbstractDataSourceSystem) dataSourceSystemComboBox.getSelectedItem();
		parent.dataSource = selectedDataSource;
		try {
			selectedDataSource.setSampleSize( Integer.parseInt(sampleSizeTextField.getText()) );
		} catch (NumberFormatException e) {}
		// Opens a sample stream only as a probe and closes it at once. A null stream or an
		// IOException, which is logged, keeps the wizard on this step.
		try {

			InputStream is = parent.dataSource.getSampleInputStream(true, com.solrevex.Process.getEncoding(parent.csvSettings.getEncoding() ));
			if (is == null) {
				return false;
			} else {
				is.close();
			}
		} catch (IOException e) {
			LogService.getRoot().warning( e.getMessage());
			return false;
		}

		return true;
	}

	@Override
	protected boolean isLastStep() {
		return false;
	}

	@Override
	protected boolean isFirstStep() {
		return true;
	}

	@Override
	protected String previousKey() {
		return null;
	}

	@Override
	protected String nextKey() {
		return parent.dataSource.isExternal() ? "csv_parsing_external" : "csv_parsing_import";
	}

	@Override
	public void onDispose() {
		// Stops the current data source's running jobs before the base disposal.
		this.parent.dataSource.cancelRunningJobs();
		super.onDispose();
	}

	public JTextField getSampleSizeTextField() {
		return sampleSizeTextField;
	}

};
