// Stand-in for the host application: builds the view of a result object (a tab per registered renderer, else its
// text) and error views.
package com.solrevex.gui.processeditor.results;

import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.ResultObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

public final class ResultDisplayTools {

	private ResultDisplayTools() {}

	public static JPanel createVisualizationComponent(ResultObject resultObject, IOContainer resultContainer, String name) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setName(name);
		List<Renderer> renderers = RendererService.getRenderers(resultObject);
		if (renderers.isEmpty()) {
			JTextArea text = new JTextArea(String.valueOf(resultObject));
			text.setEditable(false);
			panel.add(new ExtendedJScrollPane(text), BorderLayout.CENTER);
		} else {
			JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
			for (Renderer renderer : renderers) {
				tabs.addTab(renderer.getName(), renderer.getVisualizationComponent(resultObject, resultContainer));
			}
			panel.add(tabs, BorderLayout.CENTER);
		}
		return panel;
	}

	public static Component createErrorComponent(String message) {
		JLabel label = new JLabel("<html>" + message + "</html>");
		label.setForeground(Color.RED.darker());
		label.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(label, BorderLayout.NORTH);
		return panel;
	}
}
