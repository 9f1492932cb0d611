/*
 * Shows a modal progress dialog for a CSV import and, when made visible, runs the import and a
 * clock on two background threads. The import gets this dialog as its callback and reports through
 * setMaxProgress, setProgress, incrementProgress and setState; progress changes are pushed to the
 * Swing event thread. The clock thread redraws the elapsed time and an estimated remaining time
 * about twice a second. Shared flags link the parts: cancelling clears running, which is exposed
 * through isRunning, and counterEnabled, which ends the clock loop. On FINISHED the single button
 * becomes a Close action that disposes the dialog.
 */
package eu.obsavo.io.wizard;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.operator.OperatorException;

import eu.obsavo.ObsavoTools;
import eu.obsavo.io.ObsavoImportProcess;
import eu.obsavo.io.wizard.steps.datasource.HDFSDataSourceSystem;
import eu.obsavo.tools.DataTransferMeasure;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The progress dialog for the CSV import. The import runs in a separated thread while this
 * dialog is visible.
 *
 */
public class ObsavoImportCSVDialog extends ButtonDialog implements ObsavoImportProcess {

	private static final long serialVersionUID = 1613058044151225524L;

	private final JLabel progressLabel = new JLabel();
	private final JProgressBar progressBar = new JProgressBar();
	private final JLabel timeLabel = new JLabel();
	private final JLabel remainingTimeLabel = new JLabel();

	/**
	 * Starts as Cancel and is reassigned to Close on FINISHED; the cancel action reads this field,
	 * so it is created before that action is attached.
	 */
	private JButton button = null;

	private ObsavoImportCSVConfigurationWizard parent = null;

	public ObsavoImportCSVDialog(ObsavoImportCSVConfigurationWizard parent) {
		super(parent, "obsavo_importing_dialog");
		this.parent = parent;
		setModal(true);
		setLocationRelativeTo(null);

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTH;

		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(30, 30, 5, 30);

		button = makeCancelButton();

		panel.add(new JLabel("Importing..."), c);
		c.insets = new Insets(5, 30, 5, 30);
		c.gridy++;
		panel.add(progressBar, c);
		c.gridy++;
		progressLabel.setText("Initializing...");
		panel.add(progressLabel, c);
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		progressBar.setValue(0);
		progressBar.setPreferredSize(new Dimension(300,20));
		progressBar.setString("0%");
		progressBar.setStringPainted(true);

		c.gridy++;
		panel.add(timeLabel,c);
		c.gridy++;
		panel.add(remainingTimeLabel,c);

		// Cancel does not close the dialog: it clears running, stops the clock and disables the
		// button so it cannot be pressed again, leaving the dialog open until FINISHED swaps in
		// Close.
		Action cancelAction = new ResourceAction("cancel") {
			private static final long serialVersionUID = 1L;
			@Override
			public void loggedActionPerformed(ActionEvent e) {
				running = false;
				progressLabel.setText("Cancelling...");
				button.setEnabled(false);
				counterEnabled = false;
			}
		};
		button.setAction(cancelAction);

		c.gridy++;
		panel.add(button, c);

		// An empty label with full weight anchored south takes up the spare space, so the visible
		// rows stay packed at the top.
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.SOUTH;
		c.gridx = 0;
		c.gridy++;
		c.insets = new Insets(0, 0, 0, 30);
		panel.add(new JLabel(), c);

		add(panel);
		setPreferredSize(new Dimension(450, 300));
		this.pack();
	}

	/**
	 * Written by the cancel action and read by the import thread through isRunning.
	 */
	boolean running = true;
	boolean finished = false;

	@Override
	public boolean isRunning() {
		return running;
	}

	/**
	 * Once cleared, the clock thread skips the remaining-time update and the label stays empty.
	 */
	boolean showEstimated = true;
	public void clearEstimated() {
		// On the event thread the label is cleared at once; from any other thread the same work is
		// queued with invokeLater.
		if (SwingUtilities.isEventDispatchThread()) {
			showEstimated = false;
			remainingTimeLabel.setText("");
		} else
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showEstimated = false;
					remainingTimeLabel.setText("");
				}
			});
	}
	@Override
	public void setState(ProcessState state) {
		if (state == ProcessState.INITIALIZATION) {
			progressLabel.setText("Initialization...");
		} else if (state == ProcessState.RUNNING) {
		} else if (state == ProcessState.CONVERTING) {
			progressLabel.setText("Converting into the specified storage format...");
			clearEstimated();
		} else if (state == ProcessState.FINISHED) {
			finished = true;
			// counterEnabled is still true only if neither cancel nor exceptionHappened ran, so
			// this branch is a normal completion.
			if (counterEnabled) {
				progressBar.setValue(100);
				progressBar.setString("100%");
				progressLabel.setText("Finished!");
				counterEnabled = false;
			} else {
				progressLabel.setText("Cancellation is finished!");
			}
			clearEstimated();

			Action okAction = new ResourceAction("ok") {
				private static final long serialVersionUID = 1L;
				@Override
				public void loggedActionPerformed(ActionEvent e) {
					dispose();
				}
			};

			button.setAction(okAction);
			button.setText("Close");
		}
	}

	/**
	 * Absolute progress in the units of maxProgress: setProgress replaces it, incrementProgress
	 * adds to it.
	 */
	private long currentProgress = 0;
	
	public void incrementProgress(long progress) {
		currentProgress += progress;
		refreshProgress(progress);
		// Also records the same delta on the transfer measure for this data source, when one is
		// returned.
		DataTransferMeasure.Measure measure = DataTransferMeasure.INSTANCE.getMeasure(parent.dataSource);
		if (measure != null) {
			measure.record(progress);
			measure.notifyProgress();		
		}
	}

	/**
	 * Shows the error, stops the clock loop and closes the dialog.
	 */
	public void exceptionHappened(Exception e) {
		SwingTools.showSimpleErrorMessage("import_csv.ioexception", e);
		counterEnabled = false;
		this.dispose();
	}

	private boolean counterEnabled = true;

	@Override
	public void setVisible(boolean visible) {

		final ObsavoImportCSVDialog dialog = this;

		if (visible) {
			new Thread() {
				public void run() {
					try {
						// The import thread passes this dialog to the import as its
						// ObsavoImportProcess callback.
						parent.hadoopContext.updateClusterResources();
						// Exceptions other than OperatorException are not caught here and end only
						// the import thread.
						parent.dataSource.doWork(null, parent.hadoopContext,
								parent.csvSettings, parent.hiveParameters, dialog);
					} catch (OperatorException e) {
						exceptionHappened(e);
					}
				}
			}.start();
		}

		new Thread() {
			private long startTime = 0;
			public void run() {
				try {
					startTime = System.currentTimeMillis();
					while (counterEnabled) {
						long now = System.currentTimeMillis();
						// Elapsed time is rounded to whole seconds, e.g. 125400 ms gives 125 s,
						// shown as 2 minutes 5 seconds.
						final int elapsedTime = (int)Math.round((now - startTime) / 1000.0);
						final int elapsedMinutes = elapsedTime / 60;
						final int elapsedSeconds = elapsedTime % 60;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Minutes are omitted when zero and plural only above one, e.g. 61
								// s gives "1 minute 1 second elapsed".
								String s = "";
								if (elapsedMinutes != 0)
									s = elapsedMinutes + " minute";
								if (elapsedMinutes > 1)
									s += "s";
								s += " " + elapsedSeconds + " second";
								if (elapsedSeconds > 1)
									s += "s";
								s += " elapsed";
								timeLabel.setText(s);
							}
						});
						// The estimate needs a first progress report, since its time is the start
						// of the rate, and is not computed for HDFS sources.
						if (showEstimated && initFinished && !(parent.dataSource instanceof HDFSDataSourceSystem)) {
							final int secondsSinceInitFinished = (int)Math.round((now - initFinishedTime) / 1000.0);
							// -1 means no estimate yet and is shown as "...".
							int _displayedRemainingTime = -1;
							if (secondsSinceInitFinished != 0 && currentProgress != 0) {
								// Rate is progress per second since the first report, in floating
								// point. Example: max 1000, current 200 after 10 s gives a rate
								// of 20, so 50 s in total; with 10 s since the first report that leaves 40 s.
								// Negative results are clamped to 0.
								_displayedRemainingTime = (int)(maxProgress / ((double) currentProgress / secondsSinceInitFinished) - secondsSinceInitFinished);
								if (_displayedRemainingTime < 0)
									_displayedRemainingTime = 0;
							}
							final int finalDisplayedRemainingTime = _displayedRemainingTime;
							final int finalDisplayedRemainingMinutes = finalDisplayedRemainingTime / 60;
							final int finalDisplayedRemainingSeconds = finalDisplayedRemainingTime % 60;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									String s = "Estimated remaining time:";
									if (finalDisplayedRemainingTime < 0)
										s += " ...";
									else {
										if (finalDisplayedRemainingMinutes != 0)
											s += " " + finalDisplayedRemainingMinutes + " minute";
										if (finalDisplayedRemainingMinutes > 1)
											s += "s";
										s += " " + finalDisplayedRemainingSeconds + " second";
										if (finalDisplayedRemainingSeconds > 1)
											s += "s";
									}
									remainingTimeLabel.setText(s);
								}
							});
						}

						// About two ticks per second; an exception here, such as an interrupt,
						// ends the loop silently.
						sleep(499);
					}
				} catch (Exception ignore) {
				}
			}
		}.start();
		// For a modal dialog this call blocks until disposal, so both threads are started before
		// it.
		super.setVisible(visible);
	}

	/**
	 * Stays -1 until the import calls setMaxProgress.
	 */
	private long maxProgress = -1;

	/**
	 * Set by the first progress report; initFinishedTime then marks the start of the
	 * remaining-time rate.
	 */
	private boolean initFinished = false;
	private long initFinishedTime = 0;
	@Override
	public void setMaxProgress(long maxProgress) {
		this.maxProgress = maxProgress;
	}

	@Override
	public void setProgress(long progress) {
		currentProgress = progress;
		refreshProgress(progress);
	}

	/**
	 * Percentage is current over max, rounded, e.g. 250 of 1000 gives 25%; label text comes from
	 * the byte formatter.
	 */
	private void refreshProgress(long progress) {
		if (!initFinished) {
			initFinished = true;
			initFinishedTime = System.currentTimeMillis(); 
		}

		final String newLabelText = ObsavoTools.formatProgressInBytes(currentProgress,maxProgress);
		final int percentage = (int) Math.round((double) currentProgress / maxProgress * 100.0);
		if (SwingUtilities.isEventDispatchThread()) {
			progressBar.setValue(percentage);
			progressBar.setString(percentage + "%");
			progressLabel.setText(newLabelText);
		} else
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					progressBar.setValue(percentage);
					progressBar.setString(percentage + "%");
					progressLabel.setText(newLabelText);
				}
			});
	}

	@Override
	public boolean isFinished() {
		return finished;
	}
}
