// Stand-in for the host application: Swing helpers. Dialog texts come from the GUI bundle
// ("gui.dialog.<key>.title/.message", "gui.dialog.error.<key>.message", "gui.dialog.confirm.<key>.message",
// "gui.dialog.input.<key>.message"), else the key with its arguments; icons are looked up under
// com/solrevex/resources/icons/ in the resource sources and the host, else a blank placeholder of the size the
// path names ("16/x.png", "plaf/x_24.png").
package com.solrevex.gui.tools;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public final class SwingTools {

	/** Code run on the event dispatch thread whose result is handed back. */
	public interface ResultRunnable<T> {
		T run();
	}

	private static final String ICON_ROOT = "com/solrevex/resources/icons/";
	private static final String LAST_DIRECTORY = "solrevex.gui.last_directory";
	private static final Pattern SIZE = Pattern.compile("(?:^|[/_])(\\d{2})(?:[/._])");

	private SwingTools() {}

	// ---- icons

	public static ImageIcon createIcon(String iconName) {
		URL url = findIcon(iconName);
		if (url != null) {
			return new ImageIcon(url);
		}
		Matcher m = SIZE.matcher(iconName);
		int size = m.find() ? Integer.parseInt(m.group(1)) : 16;
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}

	public static ImageIcon createImage(String imageName) {
		return createIcon(imageName);
	}

	/** A URL string of the icon for HTML texts (the icon path itself where the icon isn't shipped). */
	public static String getIconPath(String iconName) {
		URL url = findIcon(iconName);
		return url != null ? url.toExternalForm() : ICON_ROOT + iconName;
	}

	private static URL findIcon(String iconName) {
		for (ResourceSource source : Tools.getResourceSources()) {
			URL url = source.getClassLoader().getResource(ICON_ROOT + iconName);
			if (url != null) {
				return url;
			}
		}
		return SwingTools.class.getClassLoader().getResource(ICON_ROOT + iconName);
	}

	// ---- threads

	public static void invokeLater(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	public static void invokeAndWait(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			LogService.getRoot().log(Level.WARNING, "Error on the event dispatch thread", e.getCause());
		}
	}

	public static <T> T invokeAndWaitWithResult(ResultRunnable<T> runnable) {
		AtomicReference<T> result = new AtomicReference<>();
		invokeAndWait(() -> result.set(runnable.run()));
		return result.get();
	}

	// ---- dialogs

	static String dialogText(String prefix, String key, String suffix, Object... args) {
		String text = I18N.getMessageOrNull(I18N.getGUIBundle(), prefix + key + suffix, args);
		return text != null ? text : I18N.getMessage(I18N.getGUIBundle(), key, args);
	}

	private static String title(String prefix, String key) {
		String title = I18N.getMessageOrNull(I18N.getGUIBundle(), prefix + key + ".title");
		return title != null ? title : key;
	}

	/** Asks a question; mode and answer are JOptionPane's (YES_NO_OPTION, YES_OPTION, ...). */
	public static int showConfirmDialog(String key, int mode, Object... args) {
		return invokeAndWaitWithResult(() -> JOptionPane.showConfirmDialog(ApplicationFrame.getApplicationFrame(),
				dialogText("gui.dialog.confirm.", key, ".message", args), title("gui.dialog.confirm.", key), mode));
	}

	public static String showInputDialog(String key, String text, Object... args) {
		return invokeAndWaitWithResult(() -> (String) JOptionPane.showInputDialog(ApplicationFrame.getApplicationFrame(),
				dialogText("gui.dialog.input.", key, ".message", args), title("gui.dialog.input.", key),
				JOptionPane.QUESTION_MESSAGE, null, null, text));
	}

	public static Object showInputDialog(String key, Object[] selectionValues, Object initialSelectionValue, Object... args) {
		return invokeAndWaitWithResult(() -> JOptionPane.showInputDialog(ApplicationFrame.getApplicationFrame(),
				dialogText("gui.dialog.input.", key, ".message", args), title("gui.dialog.input.", key),
				JOptionPane.QUESTION_MESSAGE, null, selectionValues, initialSelectionValue));
	}

	public static void showVerySimpleErrorMessage(String key, Object... args) {
		showError(key, dialogText("gui.dialog.error.", key, ".message", args));
	}

	public static void showSimpleErrorMessage(String key, String message, Object... args) {
		Object[] all = new Object[args.length + 1];
		all[0] = message;
		System.arraycopy(args, 0, all, 1, args.length);
		showError(key, dialogText("gui.dialog.error.", key, ".message", all) + "\n" + message);
	}

	public static void showSimpleErrorMessage(String key, Throwable e) {
		showSimpleErrorMessage(key, e, true);
	}

	public static void showSimpleErrorMessage(String key, Throwable e, String... args) {
		showSimpleErrorMessage(key, e, true, (Object[]) args);
	}

	public static void showSimpleErrorMessage(String key, Throwable e, boolean displayExceptionMessage, Object... args) {
		LogService.getRoot().log(Level.WARNING, key, e);
		String text = dialogText("gui.dialog.error.", key, ".message", args);
		showError(key, displayExceptionMessage && e != null ? text + "\n" + e.getMessage() : text);
	}

	private static void showError(String key, String message) {
		LogService.getRoot().warning(message);
		if (!java.awt.GraphicsEnvironment.isHeadless()) {
			invokeAndWait(() -> JOptionPane.showMessageDialog(ApplicationFrame.getApplicationFrame(), message,
					title("gui.dialog.error.", key), JOptionPane.ERROR_MESSAGE));
		}
	}

	/** Puts a help icon showing the tooltip next to the label panel's contents. */
	public static void addTooltipHelpIconToLabel(String tooltip, JPanel labelPanel, JDialog dialog) {
		JLabel helpIcon = new JLabel(createIcon("16/question_blue.png"));
		helpIcon.setToolTipText(transformToolTipText(tooltip, true, 60));
		labelPanel.add(helpIcon);
	}

	/** HTML tooltip text wrapped at the given number of characters. */
	public static String transformToolTipText(String text, boolean escape, int lineLength) {
		if (text == null) {
			return null;
		}
		String body = text.startsWith("<html>") ? text.substring(6).replace("</html>", "") : text;
		if (escape) {
			body = body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		StringBuilder sb = new StringBuilder("<html><div>");
		int column = 0;
		for (String word : body.split(" ")) {
			if (column > 0 && column + word.length() > lineLength) {
				sb.append("<br/>");
				column = 0;
			} else if (column > 0) {
				sb.append(' ');
				column++;
			}
			sb.append(word);
			column += word.length();
		}
		return sb.append("</div></html>").toString();
	}

	// ---- files

	public static JFileChooser createFileChooser(String i18nKey, File initialDirectory, boolean onlyDirs, FileFilter[] fileFilters) {
		File start = initialDirectory;
		if (start == null) {
			String last = ParameterService.getParameterValue(LAST_DIRECTORY);
			start = last != null ? new File(last) : null;
		}
		ExtendedJFileChooser chooser = new ExtendedJFileChooser(start);
		String title = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.dialog." + i18nKey + ".title");
		if (title != null) {
			chooser.setDialogTitle(title);
		}
		chooser.setFileSelectionMode(onlyDirs ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		if (fileFilters != null) {
			for (FileFilter filter : fileFilters) {
				chooser.addChoosableFileFilter(filter);
			}
			if (fileFilters.length > 0) {
				chooser.setFileFilter(fileFilters[0]);
			}
		}
		return chooser;
	}

	/** Remembers the folder (of a file) as the start folder of the next file chooser. */
	public static void storeLastDirectory(Path path) {
		File file = path.toAbsolutePath().toFile();
		ParameterService.setParameterValue(LAST_DIRECTORY, (file.isDirectory() ? file : file.getParentFile()).getPath());
	}
}
