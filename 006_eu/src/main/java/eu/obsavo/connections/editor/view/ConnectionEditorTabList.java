/*
 * Side list of the editor's tabs, backed directly by the model's tab list model. Selecting a row
 * forwards the chosen tab to the controller. The cell renderer shows each tab's title at a fixed
 * row height, with an icon for its most severe validation issue pushed to the right edge. A
 * ToolTipWindow shows that tab's issues as HTML when the pointer rests on a row that has any.
 */
package eu.obsavo.connections.editor.view;

import com.solrevex.gui.tools.components.ToolTipWindow;

import eu.obsavo.connections.editor.ConnectionEditorController;
import eu.obsavo.connections.editor.model.ConnectionEditorModel;
import eu.obsavo.connections.editor.model.issues.ConnectionFieldIssue;
import eu.obsavo.connections.editor.model.tabs.ConnectionEditorTabModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A list that contains tabs.
 */
public class ConnectionEditorTabList extends JList<ConnectionEditorTabModel> {

    private static final Color TEXT_SELECTED_COLOR = UIManager.getColor("Tree.selectionForeground");

    private static final Color BACKGROUND_SELECTED_COLOR = new Color(163, 210, 254);

    private static final Color TEXT_UNSELECTED_COLOR = UIManager.getColor("Tree.textForeground");

    private static final Color BACKGROUND_UNSELECTED_COLOR = Color.WHITE;

    private static final int ITEM_PREFERRED_HEIGHT = 30;

    private final ConnectionEditorController controller;

    private final ConnectionEditorModel model;

    public ConnectionEditorTabList(ConnectionEditorModel model, ConnectionEditorController controller) {
        // The list shares the model's tab list model, so changes to the model's tabs show up in
        // the list directly.
        super(model.getTabListModel());
        this.model = model;
        this.controller = controller;
        init();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension preferredSize = super.getPreferredSize();
        // Width is fixed at 180 pixels; only the height follows the content.
        return new Dimension(180, preferredSize.height);
    }

    private void init() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The initial selection is set before the listener is added, so it does not trigger
        // controller.tabSelected.
        setSelectedValue(model.getActiveTab(), false);

        addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events, such as those fired while the mouse drags across
                // rows, and reports only the final selection.
                if (!e.getValueIsAdjusting()) {
                    ConnectionEditorTabModel selectedValue = getSelectedValue();
                    controller.tabSelected(selectedValue);
                }
            }
        });

        setCellRenderer(new DefaultListCellRenderer() {

            private static final long serialVersionUID = 4616183160018529751L;

            // The renderer is sized to the cell before painting, so the real cell width is known
            // here. Example: width 180, text width 60, icon 16 and insets 14+14 give a gap of 76,
            // which places the icon at the right edge.
            @Override
            public void setBounds(int x, int y, int width, int height) {
                super.setBounds(x, y, width, height);

                if (getIcon() != null) {
                    int textWidth = getFontMetrics(getFont()).stringWidth(getText());
                    Insets insets = getInsets();

                    // push the icon to the right edge of the cell
                    int iconTextGap = width - textWidth - getIcon().getIconWidth() - insets.left - insets.right;
                    setIconTextGap(iconTextGap);
                } else {
                    // The renderer is reused for every cell, so a gap left over from an earlier
                    // cell with an icon must be cleared.
                    setIconTextGap(0);
                }
            }

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // The superclass sets default colors and the toString text; both are overwritten
                // below.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                ConnectionEditorTabModel tabModel = (ConnectionEditorTabModel) value;
                label.setText(tabModel.getTitle());

                updateBackgroundColor(label, isSelected);
                // These 14-pixel side borders are the insets subtracted in setBounds when the icon
                // gap is computed.
                label.setBorder(BorderFactory.createEmptyBorder(0, 14, 0, 14));
                label.setIcon(selectIconBasedOnValidationState(tabModel));
                // With the text placed left of the icon, the gap from setBounds pushes the icon to
                // the right.
                label.setHorizontalTextPosition(SwingConstants.LEFT);
                adjustSize(label);
                return label;
            }

            private ImageIcon selectIconBasedOnValidationState(ConnectionEditorTabModel tabModel) {
                ConnectionFieldIssue.Level mostSevereIssueLevel = tabModel.getMostSevereIssueLevel();

                // A null level means the tab has no issues, so no icon is drawn.
                if (mostSevereIssueLevel == null) {
                    return null;
                }

                switch (mostSevereIssueLevel) {
                    case ERROR:
                        return Styles.errorIcon;
                    case WARNING:
                        return Styles.warningIcon;
                    case OVERRIDE:
                        return Styles.overrideIcon;
                    default:
                        // Any level other than the three handled above is rejected rather than
                        // drawn without an icon.
                        throw new IllegalStateException("Unsupported issue type: " + mostSevereIssueLevel);
                }
            }

            private void adjustSize(JLabel label) {
                // fixed height for every element
                int preferredWidth = (int) label.getPreferredSize().getWidth();
                // Keeps the natural width but forces every row to 30 pixels high.
                label.setPreferredSize(new Dimension(preferredWidth, ITEM_PREFERRED_HEIGHT));
                label.setMinimumSize(new Dimension(preferredWidth, ITEM_PREFERRED_HEIGHT));
            }

            private void updateBackgroundColor(JLabel label, boolean isSelected) {
                if (isSelected) {
                    label.setForeground(TEXT_SELECTED_COLOR);
                    label.setBackground(BACKGROUND_SELECTED_COLOR);
                } else {
                    label.setForeground(TEXT_UNSELECTED_COLOR);
                    label.setBackground(BACKGROUND_UNSELECTED_COLOR);
                }
            }

        });

        ToolTipWindow ttw = new ToolTipWindow(new ToolTipWindow.TipProvider() {

            private String getToolTipText(int listIndex) {
                return model.getTabListModel().get(listIndex).getAllIssuesAsHTML();
            }

            public Object getIdUnder(Point point) {
                int index = locationToIndex(point);
                // locationToIndex returns the nearest row even for points below the last cell, so
                // the bounds check confirms that the pointer is really inside that row.
                if (index > -1 && getCellBounds(index, index).contains(point)) {
                    // Only rows whose issue HTML is non-null get an id, so rows without issues
                    // show no tooltip.
                    if (getToolTipText(index) != null) {
                        return index;
                    }
                }
                return null;
            }

            public String getTip(Object o) {
                if (o instanceof Integer) {
                    return getToolTipText((Integer) o);
                }

                return null;
            }

            public Component getCustomComponent(Object id) {
                return null;
            }
        }, this, ToolTipWindow.TooltipLocation.RIGHT);

        // Tooltips appear even when the list does not have keyboard focus.
        ttw.setOnlyWhenFocussed(false);
    }
}
