/*
 * Before the standard plot view draws a result, converts it to a HadoopExampleSet and runs explore
 * on it. Failures in conversion or exploration are shown as an error component instead of a plot,
 * and the superclass renders only after explore succeeds.
 */
package eu.obsavo.datahandler.hive;

import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.renderer.data.ExampleSetPlotRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;
import eu.obsavo.exception.HiveTableException;

import java.awt.Component;

/**
 * Renderer only triggers {@link HadoopExampleSet#explore(com.solrevex.operator.ProgressListener)} when showing actual result {@link HadoopExampleSet}
 * @see HadoopExampleSet
 * @see ExampleSetPlotRenderer
 */
public class HiveExampleSetPlotRenderer extends ExampleSetPlotRenderer {

	public static final String RENDERER_NAME = "Plot View";

	public String getName() {
		return HiveExampleSetPlotRenderer.RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		HadoopExampleSet exampleSet = null;
		try {
			exampleSet = ObsavoTools.getHadoopExampleSet(renderable);
		} catch (UserError e1) {
			// Error 1008 is reported with the renderable itself when it cannot be turned into a
			// HadoopExampleSet.
			return ResultDisplayTools.createErrorComponent(UserError.getErrorMessage(1008, new Object[]{renderable}));
		}
		try {
			// Passing null means no progress listener is given.
			exampleSet.explore(null);
		} catch (OperatorException e) {
			LogService.getRoot().fine(e.getMessage());
			return ResultDisplayTools.createErrorComponent(e.getMessage());
		} catch (HiveTableException e) {
			LogService.getRoot().fine("Could not explore " + HadoopExampleSet.getTableName(exampleSet));
			// A Hive table failure is logged at fine level and reported as error 1009 with the
			// table name.
			return ResultDisplayTools.createErrorComponent(UserError.getErrorMessage(1009, new Object[]{HadoopExampleSet.getTableName(exampleSet)}));
		}
		return super.getVisualizationComponent(renderable, ioContainer);
	}

}
