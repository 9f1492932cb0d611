/*
 * Imports CSV data described by a wizard-built configuration parameter into a Hadoop context. At
 * design time, the metadata passed to setMetaData is delivered on the "output" port. At run time,
 * doWork takes the data source from that parameter, or a copy with its file replaced when the
 * override flag is set. It hands the source, CSV settings, Hive parameters and a progress listener
 * to the source's own doWork. The listener turns raw progress counts into operator progress steps.
 */
package eu.obsavo.nio;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import eu.obsavo.ObsavoOperator;
import eu.obsavo.io.ObsavoImportProcess;
import eu.obsavo.io.wizard.steps.datasource.AbstractDataSourceSystem;
import eu.obsavo.operator.ports.metadata.HadoopExampleSetMetaData;
import eu.obsavo.tools.DataTransferMeasure;

import java.util.List;

/**
 * Imports a CSV source into Hadoop.
 */
public class ObsavoImportCSV extends ObsavoOperator {

	public static final String PARAMETER_PARSINGCONFIGURATION = "Configuration";
	public static final String PARAMETER_OVERRIDE_LOCATION = "override_file";
	public static final String PARAMETER_LOCATION = "override_location";
	
	/**
	 * Stays null until setMetaData is called; until then the transformation rule delivers nothing.
	 */
	private MetaData metaData;

	public ObsavoImportCSV(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new MDTransformationRule() {
			
			@Override
			public void transformMD() {
				if (metaData != null){
					exampleSetOutput.deliverMD(metaData);
				}
				
			}
		});
	}
	
	/**
	 * Records the output port in the new metadata's history before the rule later delivers it.
	 */
	public void setMetaData(List<AttributeMetaData> attributes) {
		metaData = new HadoopExampleSetMetaData(attributes);
		metaData.addToHistory(exampleSetOutput);
	}
	
	@Override
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		Operator clone = super.cloneOperator(name, forParallelExecution);
		try {
			// Carries the wizard configuration over to the clone; if the parameter is undefined
			// the error is ignored and the clone keeps its default.
			clone.setParameter(PARAMETER_PARSINGCONFIGURATION, getParameter(PARAMETER_PARSINGCONFIGURATION));
		} catch (UndefinedParameterError e) {
		}
		return clone;
	}

	@Override
	public int getCost() {
		return 0;
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> list = super.getParameterTypes();
		ParameterType t = new ParameterTypeCSVParsing(PARAMETER_PARSINGCONFIGURATION, "Configure the operator with wizard", this);
		t.setExpert(false);
		list.add(t);
		list.add(new ParameterTypeBoolean(
				PARAMETER_OVERRIDE_LOCATION, 
				"This location string overrides the source path defined using the import wizard."
				 + " This is useful e.g. for testing purposes or for using macros in the path.", 
			false));	
		ParameterTypeString p = new ParameterTypeString(
				PARAMETER_LOCATION, 
				"Source location.");
		// The location field only applies while the override flag is true.
		p.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_OVERRIDE_LOCATION, true, true));
		list.add(p);
		return list;
	}

	/**
	 * Field initializers run before the constructor body, so the port exists when the rule above
	 * is registered.
	 */
	public final OutputPort exampleSetOutput = getOutputPorts().createPort("output");

	@Override
	public void doWork() throws OperatorException {
		// The cast relies on getParameterTypes registering this key as a ParameterTypeCSVParsing.
		ParameterTypeCSVParsing p = (ParameterTypeCSVParsing) getParameters().getParameterType(PARAMETER_PARSINGCONFIGURATION);
		
		final AbstractDataSourceSystem dataSource = getParameterAsBoolean(PARAMETER_OVERRIDE_LOCATION) ? p.dataSource.copy() : p.dataSource;
		if (getParameterAsBoolean(PARAMETER_OVERRIDE_LOCATION)) {
			// Overrides the file on a copy that this run alone uses, so the data source object
			// from the wizard is not changed.
			dataSource.setFile(getParameterAsString(PARAMETER_LOCATION));
		}

		class ImportCSVProcess implements ObsavoImportProcess {
			
			/**
			 * Progress is split into 200 units; setMaxProgress sets the total to 220.
			 */
			private static final int steps = 200;
			/**
			 * Raw progress per step, used until setMaxProgress replaces it.
			 */
			private long counterMax = 1000;
			private long counter = 0;
			private boolean finished = false;
			private OperatorProgress opProgress;
			
			private ImportCSVProcess(OperatorProgress op) {
				opProgress = op;
			}
			
			@Override
			public boolean isRunning() {
				return !finished;
			}
			@Override
			public boolean isFinished() {
				return finished;
			}
			public void incrementProgress(long progress) {
				// Transfer statistics are recorded only when a measure exists for this data
				// source.
				DataTransferMeasure.Measure measure = DataTransferMeasure.INSTANCE.getMeasure(dataSource);
				if (measure != null) {
					measure.record(progress);
					measure.notifyProgress();
				}
				
				try {
					counter += progress;
					if(counterMax != 0){
						// Emits one step per whole counterMax in the running count; with
						// counterMax 500 and counter 1200, two steps are taken and 200 carries
						// over.
						for(int i = 0; i < counter / counterMax; i++){
							opProgress.step();
						}
						counter %= counterMax;
					}	
				} catch (ProcessStoppedException e) {
					// A stopped process marks the import finished, so isRunning then returns
					// false.
					setState(ProcessState.FINISHED);
				}
			}
			@Override
			public void setProgress(long progress) {
				
				try {
					if(counterMax != 0){
						// Jumps to an absolute position; progress 2500 with counterMax 500 marks 5
						// units completed and leaves 0 pending.
						opProgress.setCompleted((int) (progress / counterMax));
						counter = progress % counterMax;
					}
				} catch (ProcessStoppedException e) {
					setState(ProcessState.FINISHED);
				}
			}
			
			@Override
			public void setState(ProcessState state) {
				if (state == ProcessState.FINISHED) {
					finished = true;
				}
			}

			@Override
			public void setMaxProgress(long maxProgress) {
				// A maxProgress of 10000 gives 50 per step; below 200 the integer division yields
				// 0, and the guards above then skip all step updates.
				counterMax = maxProgress / steps;
				opProgress.setTotal(steps+20);
			}
			
		}

		
		ImportCSVProcess process = new ImportCSVProcess(getProgress());
		// The data source drives the import and reports progress through the process object.
		dataSource.doWork(this, getHadoopContext(), p.csvSettings, p.hiveParameters, process);
	}
}
