package eu.obsavo.cluster;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JList;
import javax.swing.JTextField;

import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;
import com.solrevex.launcher.Launcher;
import com.solrevex.operator.Operator;

/**
 * Test helper run in a JVM of its own on the host stand-in's jar, with a display: opens the main window as the
 * launcher does and uses it as a user would, printing what it shows, one "kind: value" line each: the process
 * file args[1] opened and run (its results' tabs, their renderers, the rows of the data view), its Nest's connection
 * override dialog opened (the number of fields each tab shows), the Hive database overridden there (the Nest's
 * advanced_override parameter then); the process file
 * args[2] opened (its problems and quick fixes), its change-role quick fix applied (the operators then in its Nest);
 * the process file args[3] opened (its problems, "problem without parameters: ...").
 */
public final class MainWindowProbe {

    public static void main(String[] args) throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("uncaught: " + e));
        Launcher.main(new String[] { "--plugin", args[0] });
        MainFrame frame = SolreVexGUI.getMainFrame();

        onEventThread(() -> {
            frame.openProcessFile(new File(args[1]));
            frame.runProcess();
            return null;
        });
        // the views implement the docking library's Dockable, which is not on this module's compile class path
        Component resultDisplay = (Component) MainFrame.class.getMethod("getResultDisplay").invoke(frame);
        Component problemsView = (Component) MainFrame.class.getMethod("getProblemsView").invoke(frame);
        JTabbedPane results = find(resultDisplay, JTabbedPane.class);
        waitFor(() -> results.getTabCount() > 0);
        onEventThread(() -> {
            for (int i = 0; i < results.getTabCount(); i++) {
                System.out.println("result tab: " + results.getTitleAt(i));
                JTabbedPane renderers = find(results.getComponentAt(i), JTabbedPane.class);
                for (int r = 0; renderers != null && r < renderers.getTabCount(); r++) {
                    System.out.println("renderer: " + renderers.getTitleAt(r));
                    if ("Data".equals(renderers.getTitleAt(r))) {
                        System.out.println("data rows: " + find(renderers.getComponentAt(r), JTable.class).getRowCount());
                    }
                }
            }
            return null;
        });

        // the example's Nest: its connection override dialog, opened as the parameter's button does; each tab's
        // settings, then the Hive database overridden (typed, Enter) and confirmed
        Operator nest = processView(frame).getModel().getDisplayedChain().getAllInnerOperators().get(0);
        Action override = (Action) Class.forName("eu.obsavo.operator.connectionoverride.ConnectionOverrideAction", true,
                nest.getClass().getClassLoader()).getConstructor(Operator.class).newInstance(nest);
        EventQueue.invokeLater(() -> override.actionPerformed(null));
        AtomicReference<JDialog> dialog = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    dialog.set((JDialog) window);
                }
            }
            return dialog.get() != null;
        });
        JList<?> tabs = find(dialog.get(), JList.class);
        for (int tab = 0; tab < tabs.getModel().getSize(); tab++) {
            int index = tab;
            onEventThread(() -> {
                tabs.setSelectedIndex(index);
                return null;
            });
            Thread.sleep(1000);
            onEventThread(() -> {
                List<JTextField> fields = findAll(dialog.get(), JTextField.class, new ArrayList<>());
                System.out.println("override tab " + (index + 1) + ": " + fields.size() + " fields");
                for (JTextField field : fields) {
                    if ("default".equals(field.getText())) {
                        field.setText("h5_db");
                        field.postActionEvent();
                    }
                }
                return null;
            });
        }
        onEventThread(() -> {
            findButton(dialog.get(), "settings_ok").doClick();
            return null;
        });
        waitFor(() -> !dialog.get().isShowing());
        System.out.println("advanced_override: " + nest.getParameter("advanced_override"));

        onEventThread(() -> {
            frame.openProcessFile(new File(args[2]));
            return null;
        });
        JTable problems = find(problemsView, JTable.class);
        JList<?> quickFixes = find(problemsView, JList.class);
        waitFor(() -> problems.getRowCount() > 0);
        Thread.sleep(2000); // the Nest's connection check
        int fixRow = onEventThread(() -> {
            int found = -1;
            for (int row = 0; row < problems.getRowCount(); row++) {
                System.out.println("problem: " + problems.getValueAt(row, 0) + " at " + problems.getValueAt(row, 1) + ": " + problems.getValueAt(row, 2));
                problems.setRowSelectionInterval(row, row);
                for (int f = 0; f < quickFixes.getModel().getSize(); f++) {
                    String fix = quickFixes.getModel().getElementAt(f).getClass().getSimpleName();
                    System.out.println("quick fix: " + fix);
                    found = "ObsavoChangeAttributeRoleQuickFix".equals(fix) ? row * 100 + f : found;
                }
            }
            return found;
        });
        if (fixRow >= 0) {
            // the quick fix asks for the attribute when the meta data name some (a modal dialog): its first choice is confirmed
            EventQueue.invokeLater(() -> {
                problems.setRowSelectionInterval(fixRow / 100, fixRow / 100);
                quickFixes.setSelectedIndex(fixRow % 100);
                findButton(problemsView, "Apply quick fix").doClick();
            });
            Thread.sleep(3000);
            onEventThread(() -> {
                for (Window window : Window.getWindows()) {
                    AbstractButton ok = window instanceof JDialog && window.isShowing() ? findButton(window, "OK") : null;
                    if (ok != null) {
                        ok.doClick();
                    }
                }
                return null;
            });
            Thread.sleep(1000);
            onEventThread(() -> {
                for (Operator inner : processView(frame).getModel().getDisplayedChain().getAllInnerOperators()) {
                    System.out.println("operator: " + inner.getName() + " " + inner.getClass().getSimpleName());
                }
                return null;
            });
        }
        onEventThread(() -> {
            frame.openProcessFile(new File(args[3]));
            return null;
        });
        Thread.sleep(1000);
        onEventThread(() -> {
            for (int row = 0; row < problems.getRowCount(); row++) {
                System.out.println("problem without parameters: " + problems.getValueAt(row, 0) + " at " + problems.getValueAt(row, 1) + ": " + problems.getValueAt(row, 2));
            }
            return null;
        });
        System.exit(0);
    }

    private static ProcessRendererView processView(MainFrame frame) throws ReflectiveOperationException {
        Object processPanel = MainFrame.class.getMethod("getProcessPanel").invoke(frame);
        return (ProcessRendererView) processPanel.getClass().getMethod("getProcessRenderer").invoke(processPanel);
    }

    private static <T> T onEventThread(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Waits (up to five minutes) until the condition, checked on the event thread, holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !onEventThread(condition); i++) {
            Thread.sleep(500);
        }
    }

    private static <T> T find(Component component, Class<T> type) {
        return find(component, type, any -> true);
    }

    /** The first component of the type below the component (or itself) that the condition accepts. */
    private static <T> T find(Component component, Class<T> type, Predicate<T> condition) {
        if (type.isInstance(component) && condition.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, condition);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> List<T> findAll(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component) && component.isShowing()) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                findAll(child, type, found);
            }
        }
        return found;
    }

    private static AbstractButton findButton(Component component, String text) {
        return find(component, AbstractButton.class, button -> text.equals(button.getText()));
    }

    private MainWindowProbe() {
    }
}
