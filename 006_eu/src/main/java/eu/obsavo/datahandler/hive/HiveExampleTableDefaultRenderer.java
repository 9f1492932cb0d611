/*
 * Shows a Hadoop example set as its description text, read-only and word-wrapped in a scroll pane.
 * An object that ObsavoTools cannot turn into a Hadoop example set gets an error component
 * instead.
 */
package eu.obsavo.datahandler.hive;

import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;

import eu.obsavo.ObsavoTools;
import eu.obsavo.datahandler.HadoopExampleSet;

import java.awt.Component;

import javax.swing.JTextArea;

/**
 * Default view of a {@link HadoopExampleSet}: its description (table or view, name and attribute
 * counts). Nothing is read from Hive.
 * @see HadoopExampleSet#toString()
 */
public class HiveExampleTableDefaultRenderer implements Renderer {

	public static final String RENDERER_NAME = "Description";

	@Override
	public String getName() {
		return RENDERER_NAME;
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		HadoopExampleSet exampleSet;
		try {
			exampleSet = ObsavoTools.getHadoopExampleSet(renderable);
		} catch (UserError e) {
			// The caught error's own message is not used; message 1008 is built with the
			// renderable as its argument.
			return ResultDisplayTools.createErrorComponent(UserError.getErrorMessage(1008, new Object[]{renderable}));
		}
		JTextArea text = new JTextArea(exampleSet.toString());
		text.setEditable(false);
		// With word wrap on, long descriptions break at word boundaries instead of needing
		// horizontal scrolling.
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		return new ExtendedJScrollPane(text);
	}
}
