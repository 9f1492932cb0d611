package eu.obsavo.connections;

import eu.obsavo.connections.editor.view.Styles;
import eu.obsavo.connections.service.test.ObsavoTest.ObsavoTestStatus;

import javax.swing.JEditorPane;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Read-only summary of the displayed connection in the {@link ObsavoConnectionDialog}: its main
 * settings and the result of its last test. Empty when no connection is displayed.
 */
public class ConnectionDetailsPane extends JEditorPane {

	private static final long serialVersionUID = 1L;

	public ConnectionDetailsPane() {
		super("text/html", "");
		setEditable(false);
	}

	/**
	 * Shows the entry and its test status (null: not tested); a null entry empties the pane.
	 */
	public void updatePane(ObsavoConnectionEntry entry, ObsavoTestStatus status) {
		if (entry == null) {
			setText("");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><table>");
		row(html, "Hadoop version", entry.getHadoopVersion().getId());
		row(html, "Master address", entry.getMasterAddress());
		row(html, "NameNode address", entry.getNameNodeAddress());
		row(html, "Resource Manager address", entry.getJobTrackerAddress());
		row(html, "Hive address", entry.getHiveAddress());
		row(html, "Spark version", entry.getSparkVersion().getId());
		html.append("</table>");
		if (status != null) {
			String color = status == ObsavoTestStatus.ERROR ? Styles.ERROR_RED_HEX
					: status == ObsavoTestStatus.WARNING ? Styles.WARNING_ORANGE_HEX : "#000000";
			html.append("<p>Last test: <b><font color=\"").append(color).append("\">").append(status.name())
					.append("</font></b></p>");
		}
		setText(html.append("</body></html>").toString());
		setCaretPosition(0);
	}

	private static void row(StringBuilder html, String label, String value) {
		html.append("<tr><td>").append(label).append(":</td><td><b>")
				.append(value == null ? "" : StringEscapeUtils.escapeHtml4(value)).append("</b></td></tr>");
	}
}
