// Stand-in for the host application: plots an example set: the first numerical attribute against the second
// (against the example index when there is only one), one dot per example.
package com.solrevex.gui.renderer.data;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.processeditor.results.ResultDisplayTools;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.operator.IOContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

public abstract class ExampleSetPlotRenderer implements Renderer {

	@Override
	public String getName() {
		return "Plot";
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		if (!(renderable instanceof ExampleSet)) {
			return ResultDisplayTools.createErrorComponent("No example set: " + renderable);
		}
		ExampleSet exampleSet = (ExampleSet) renderable;
		List<Attribute> numerical = new ArrayList<>();
		for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
			Attribute a = i.next();
			if (a.isNumerical()) {
				numerical.add(a);
			}
		}
		if (numerical.isEmpty()) {
			return ResultDisplayTools.createErrorComponent("No numerical attribute to plot.");
		}
		List<double[]> points = new ArrayList<>();
		int index = 0;
		for (Example example : exampleSet) {
			double y = example.getValue(numerical.get(0));
			double x = numerical.size() > 1 ? example.getValue(numerical.get(1)) : index;
			index++;
			if (!Double.isNaN(x) && !Double.isNaN(y)) {
				points.add(new double[] { x, y });
			}
		}
		return new JPanel() {

			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				double minX = points.stream().mapToDouble(p -> p[0]).min().orElse(0);
				double maxX = points.stream().mapToDouble(p -> p[0]).max().orElse(1);
				double minY = points.stream().mapToDouble(p -> p[1]).min().orElse(0);
				double maxY = points.stream().mapToDouble(p -> p[1]).max().orElse(1);
				int w = getWidth() - 40;
				int h = getHeight() - 40;
				g.setColor(Color.GRAY);
				g.drawRect(20, 20, w, h);
				g.setColor(Color.BLUE);
				for (double[] p : points) {
					int px = 20 + (int) (maxX > minX ? (p[0] - minX) / (maxX - minX) * w : w / 2.0);
					int py = 20 + h - (int) (maxY > minY ? (p[1] - minY) / (maxY - minY) * h : h / 2.0);
					g.fillOval(px - 2, py - 2, 5, 5);
				}
			}
		};
	}
}
