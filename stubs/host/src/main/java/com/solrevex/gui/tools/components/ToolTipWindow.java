// Stand-in for the host application: a tool tip window for a component that shows, while the mouse is over a part
// the provider names, that part's tip (or custom component) beside the component.
package com.solrevex.gui.tools.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class ToolTipWindow {

	/** What the tip window shows for a point of the component. */
	public interface TipProvider {

		/** The part under the point, or null for none. */
		Object getIdUnder(Point point);

		String getTip(Object id);

		/** A component shown instead of the tip text, or null. */
		Component getCustomComponent(Object id);
	}

	public enum TooltipLocation {
		RIGHT, BELOW
	}

	private final TipProvider provider;
	private final JComponent parent;
	private final TooltipLocation location;
	private boolean onlyWhenFocussed = true;
	private boolean reactOnMousePressed;
	private JWindow window;
	private Object shownId;

	public ToolTipWindow(TipProvider provider, JComponent parent, TooltipLocation location) {
		this.provider = provider;
		this.parent = parent;
		this.location = location;
		MouseAdapter mouse = new MouseAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				update(e.getPoint());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				hide();
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (reactOnMousePressed) {
					hide();
				}
			}
		};
		parent.addMouseListener(mouse);
		parent.addMouseMotionListener(mouse);
	}

	public void setOnlyWhenFocussed(boolean onlyWhenFocussed) {
		this.onlyWhenFocussed = onlyWhenFocussed;
	}

	public void setReactOnMousePressed(boolean reactOnMousePressed) {
		this.reactOnMousePressed = reactOnMousePressed;
	}

	private void update(Point point) {
		Window owner = SwingUtilities.getWindowAncestor(parent);
		Object id = provider.getIdUnder(point);
		if (id == null || owner == null || (onlyWhenFocussed && !owner.isFocused())) {
			hide();
			return;
		}
		if (Objects.equals(id, shownId) && window != null) {
			return;
		}
		Component content = provider.getCustomComponent(id);
		if (content == null) {
			String tip = provider.getTip(id);
			if (tip == null) {
				hide();
				return;
			}
			JLabel label = new JLabel(tip);
			label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY),
					BorderFactory.createEmptyBorder(4, 6, 4, 6)));
			content = label;
		}
		hide();
		window = new JWindow(owner);
		window.getContentPane().add(content, BorderLayout.CENTER);
		window.pack();
		Point p = parent.getLocationOnScreen();
		if (location == TooltipLocation.RIGHT) {
			window.setLocation(p.x + parent.getWidth() + 4, p.y + point.y);
		} else {
			window.setLocation(p.x + point.x, p.y + parent.getHeight() + 4);
		}
		window.setVisible(true);
		shownId = id;
	}

	private void hide() {
		if (window != null) {
			window.dispose();
			window = null;
		}
		shownId = null;
	}
}
