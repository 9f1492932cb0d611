/*
 * A bordered Swing panel that shows or hides a content panel beneath a header holding a toggle
 * button, a title and optional action buttons. The expanded state is simply the content panel's
 * visibility. toggle keeps the button selection, that visibility, the toggle tooltip and the
 * header buttons' enablement in step. User gestures (clicking the toggle, double-clicking the
 * header) go through userClickToggle, which also notifies CollapseStateListeners and scrolls the
 * panel into view; programmatic expand and collapse do neither.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.ToolTipWindow;

import eu.obsavo.connections.editor.event.StreamEventListenerList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class CollapsePanel extends JPanel {

	private static final long serialVersionUID = -6194423799702269031L;

	public enum UserState {
		UNKNOWN, COLLAPSED, EXPANDED
	}
	
	private JPanel headerPanel;
	private JPanel headerTitlePanel;
	private JPanel headerButtonPanel;
	private JToggleButton expandButton;
	private JLabel titleLabel;
	
	private JPanel contentPanel;
	private JButton[] headerButtons;

	/**
	 * Read by the tip provider each time a tip is requested, so setTitleToolTip takes effect
	 * without rebuilding the tooltip window.
	 */
	private String titleToolTip = null;

	public CollapsePanel(final String title, final JPanel contentPanel, final JButton ... buttons) {
		this(title, contentPanel, false, buttons);
	}
	
	/**
	 * isExpanded only sets the initial selection and content visibility; header button enablement
	 * is first adjusted on the next toggle or updateHeaderButtonState call.
	 */
	public CollapsePanel(final String title, final JPanel contentPanel, final boolean isExpanded, final JButton ... buttons) {
		super();
		setLayout(new GridBagLayout());
		
		this.contentPanel = contentPanel;
		headerButtons = buttons;
		
		headerPanel = new JPanel(new BorderLayout());
		
		headerTitlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		expandButton = new JToggleButton((String)null, isExpanded);
		expandButton.setIcon(SwingTools.createIcon("16/navigate_right.png"));
		expandButton.setSelectedIcon(SwingTools.createIcon("16/navigate_down.png"));
		Styles.flattenButton(expandButton);
		expandButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ev) {
				// Routes every selection change, whether from a click or from setSelected, into
				// expand or collapse; both are no-ops when the state already matches.
				if(ev.getStateChange() == ItemEvent.SELECTED) {
					expand();
				} else if(ev.getStateChange() == ItemEvent.DESELECTED) {
					collapse();
				}
			}
		});

		// When the button is activated it has already flipped its selection. This only
		// re-applies it and notifies listeners.
		expandButton.addActionListener(event -> userClickToggle());

		titleLabel = new JLabel(title);
		titleLabel.setHorizontalTextPosition(JLabel.LEADING);
		
		headerTitlePanel.add(expandButton);
		headerTitlePanel.add(titleLabel);
		
		headerPanel.add(headerTitlePanel,"West");

		// Only double clicks count. Flipping the selection fires the item listener, which applies
		// the change; userClickToggle then adds the notification and scroll that a programmatic
		// change would lack.
		Stream.of(headerPanel, headerTitlePanel, titleLabel).forEach(c -> c.addMouseListener(new MouseAdapter() {
			@Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2) {
                	expandButton.setSelected(!expandButton.isSelected());
                	userClickToggle();
                }
                super.mouseClicked(event);
            }
        }));
		
		headerButtonPanel = createHeaderButtonPanel(buttons);
		headerPanel.add(headerButtonPanel,"East");
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0,0,0,0);
		gbc.weightx = 1;
		gbc.gridx=0;
		
		gbc.gridy=0;
		add(headerPanel, gbc);
		headerPanel.setName("header");
		setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		
		gbc.gridy=1;
		add(contentPanel, gbc);
		this.contentPanel.setName("content");
		// Fixes the preferred height of the content at 300 pixels; the width comes from the
		// stretched header once the layout runs.
		this.contentPanel.setPreferredSize(new Dimension(headerPanel.getWidth(),300)); //TODO: get rid of this, add listener to component width change
		this.contentPanel.setVisible(isExpanded);

		// toolType will be requested by getIdUnder
		ToolTipWindow.TipProvider toolTipProvider = new ToolTipWindow.TipProvider() {
			@Override
			public String getTip(Object anObject) {
				return titleToolTip;
			}

			@Override
			public Object getIdUnder(Point point) {
				return titleToolTip;
			}

			@Override
			public Component getCustomComponent(Object anObject) {
				return null;
			}
		};
		ToolTipWindow ttw = new ToolTipWindow(toolTipProvider, titleLabel, ToolTipWindow.TooltipLocation.RIGHT);
		// Hide toolTip in the case we click on the component
		ttw.setReactOnMousePressed(true);
		ttw.setOnlyWhenFocussed(false);
	}

	private JPanel createHeaderButtonPanel(JButton[] buttons) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		if (buttons != null) {
			for (int i = 0; i < buttons.length; ++i) {
				JButton button = buttons[i];
				
				buttonPanel.add(button);
				
				if (button instanceof HeaderButton) {
					HeaderButton headerButton = (HeaderButton) button;
					
					// Such buttons get a second action listener besides their own action: a click
					// expands the panel if collapsed, then scrolls it into view, but sends no
					// collapse-state notification.
					if (headerButton.isExpandPanel()) {
						headerButton.addActionListener((e) -> {
							expand();
							scrollToExpanded();
						});
					}
				}
			}
		}
		
		return buttonPanel;
	}
	
	/**
	 * By the time this runs the toggle has already flipped its selection, so the current selection
	 * is the new state.
	 */
	private void userClickToggle() {
		toggle(expandButton.isSelected());
		notifyCollapseStateListeners(expandButton.isSelected());
		if (expandButton.isSelected()) {
			scrollToExpanded();
		}
	}

	public void setTitle(final String title) {
		titleLabel.setText(title);
	}
	
	public void setTitleIcon(final Icon icon) {
		titleLabel.setIcon(icon);
	}

	public void setTitleToolTip(final String toolTipText) {
		titleToolTip = toolTipText;
	}

	public void collapse() {
		if (isExpanded()) {  // No change if already collapsed
			toggle(false);
		}
	}

	public void expand() {
		if (isCollapsed()) {  // No change if already expanded
			toggle(true);
		}
	}

	public boolean isExpanded() {
		return contentPanel.isVisible();
	}

	public boolean isCollapsed() {
		return !isExpanded();
	}

	public void scrollToExpanded() {
		// Deferred so the layout triggered by making the content visible has run before the sizes
		// are compared. If part of the panel is clipped, its full bounds are requested visible,
		// which an enclosing scroll pane acts on.
		SwingUtilities.invokeLater(() -> {
			if (!getVisibleRect().getSize().equals(getSize())) {
				scrollRectToVisible(new Rectangle(0, 0, getWidth(), getHeight()));
			}
		});
	}
	
	private void toggle(final boolean isExpanded) {
		// When the selection changes, setSelected fires the item listener and re-enters expand or
		// collapse before visibility changes. The nested toggle completes the same change, so the
		// outer steps repeat it harmlessly.
		expandButton.setSelected(isExpanded);
		contentPanel.setVisible(isExpanded);
		expandButton.setToolTipText(isExpanded ? "click to collapse" : "click to expand");
		
		updateHeaderButtonState();
	}
	
	/**
	 * Calls {@link #setHeaderButtonsEnabled(boolean)} using whether the panel is expanded ({@link #isExpanded()}).
	 */
	public void updateHeaderButtonState() {
		setHeaderButtonsEnabled(this.isExpanded());
	}
	
	/**
	 * Sets the enabled state of all header buttons. A header button is a button which was passed to the constructor.
	 * The state of each button will be the enabled state of its action.
	 * 
	 * The state of {@link HeaderButton HeaderButtons} is additionally modified using:
	 * <br>
	 * {@link HeaderButton#setEnabledWhenCollapsed(boolean)};
	 * {@link HeaderButton#isEnabledWhenCollapsed()}
	 * 
	 * @param isExpanded whether the panel is treated as expanded
	 */
	public void setHeaderButtonsEnabled(boolean isExpanded) {
		// Example: while collapsed, a plain button whose action is enabled ends up disabled, while
		// a HeaderButton set enabled-when-collapsed follows its action and stays enabled.
		if (headerButtons != null) {
			for (JButton button : headerButtons) {
				// Each header button is expected to carry an Action, since its enabled state is
				// the baseline here.
				final boolean actionEnabled = button.getAction().isEnabled();
				
				if (button instanceof HeaderButton) {
					HeaderButton headerButton = (HeaderButton) button;
					
					// While collapsed, a header button not enabled-when-collapsed is disabled.
					if (headerButton.isEnabledWhenCollapsed || isExpanded) {
						button.setEnabled(actionEnabled);
					} else {
						button.setEnabled(false);
					}
					
				} else {
					button.setEnabled(actionEnabled && isExpanded);
				}
			}
		}
	}
	
	public static class HeaderButton extends JButton {
		
		private static final long serialVersionUID = 1L;

		private boolean isExpandPanel = false;
		private boolean isEnabledWhenCollapsed = false;
		
		public HeaderButton(Action action) {
			super(action);
		}

		/**
		 * Without enabled-when-collapsed this button would be disabled whenever the panel is
		 * collapsed, so it could never be clicked to expand it.
		 */
		public void expandPanelOnClick() {
			isExpandPanel = true;
			
			// Collapsed by default, buttons will be disabled.
			setEnabledWhenCollapsed(true);
		}
		
		public boolean isExpandPanel() {
			return isExpandPanel;
		}

		/**
		 * Default false.
		 */
		public void setEnabledWhenCollapsed(boolean enabled) {
			isEnabledWhenCollapsed = enabled;
		}

		public boolean isEnabledWhenCollapsed() {
			return isEnabledWhenCollapsed;
		}
	}
	
	//===================================================================================
	//
	//                   Collapse State Listeners
	//
	//===================================================================================
	
	public interface CollapseStateListener extends EventListener {
		void collapsed();
		void expanded();
	}
	
	/**
	 * Holds listeners keyed by CollapseStateListener.class; add and remove go through the same key
	 * that notification uses.
	 */
	private StreamEventListenerList eventListeners = new StreamEventListenerList();
	
	public void addCollapseStateListener(CollapseStateListener listener) {
		eventListeners.add (CollapseStateListener.class, listener);
	}
	
	public void removeCollapseStateListener(CollapseStateListener listener) {
		eventListeners.remove(CollapseStateListener.class, listener);
	}
	
	/**
	 * Within this class only userClickToggle calls this, so listeners hear about user-driven
	 * changes only. Callers that expand or collapse programmatically must call it themselves if
	 * listeners should know.
	 */
	public void notifyCollapseStateListeners(final boolean isExpanded) {
		if (isExpanded) {
			eventListeners.notifyListeners(CollapseStateListener.class, CollapseStateListener::expanded);
		} else {
			eventListeners.notifyListeners(CollapseStateListener.class, CollapseStateListener::collapsed);
		}
	}
}
