package eu.obsavo.cluster;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JMenuItem;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.plugin.Plugin;

/**
 * Test helper run in a JVM of its own on the host stand-in's jar: starts the plug-in as the launcher does
 * (initPlugin, initPluginManager, with a display initGui on the main window) and prints what the host's
 * registries and the main window then hold, one "kind: value" line each. The Hadoop Data perspective is not
 * shown: without a licence the program answers that with its (modal) upgrade dialog.
 */
public final class StartProbe {

    public static void main(String[] args) throws Exception {
        ParameterService.init();
        Plugin plugin = new Plugin(new File(args[0]), "Obsavo", "rmx_obsavo", "eu.obsavo.PluginInitObsavo");
        Plugin.register(plugin);
        plugin.callInitMethod("initPlugin", new Class<?>[0]);
        plugin.callInitMethod("initPluginManager", new Class<?>[0]);
        for (String type : ConnectionHandlerRegistry.getInstance().getAllTypes()) {
            System.out.println("connection handler: " + type);
        }
        if (ConnectionGUIRegistry.INSTANCE.getGUIProvider("rmx_obsavo:obsavo-proxy") != null) {
            System.out.println("connection GUI: rmx_obsavo:obsavo-proxy");
        }
        ConfigurationManager.getInstance().getConfigurators().forEach(c -> System.out.println("configurator: " + c.getClass().getName()));
        staticMap(PropertyPanel.class, "EDITORS").values().forEach(e -> System.out.println("cell editor: " + ((Class<?>) e).getName()));
        staticMap(RendererService.class, "RENDERERS_BY_NAME").forEach((name, renderers) -> System.out.println("renderers: " + name + " " + renderers));
        if (!GraphicsEnvironment.isHeadless()) {
            MainFrame frame = SolreVexGUI.openMainFrame(f -> plugin.callInitMethod("initGui", new Class<?>[] { MainFrame.class }, f));
            EventQueue.invokeAndWait(() -> {
                frame.getPerspectiveController().getModel().getAllPerspectives().forEach(p -> System.out.println("perspective: " + p.getName()));
                TreeSet<String> dockables = new TreeSet<>();
                try {
                    // the docking desktop's classes are not on this module's compile class path: reached by reflection
                    Object context = call(MainFrame.class.getMethod("getDockingDesktop").invoke(frame), "getContext");
                    for (Object state : (Object[]) call(context, "getDockables")) {
                        String key = (String) call(call(call(state, "getDockable"), "getDockKey"), "getKey");
                        if (key.startsWith("hadoop_")) {
                            dockables.add(key);
                        }
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                System.out.println("dockables: " + dockables);
                for (int i = 0; i < frame.getConnectionsMenu().getItemCount(); i++) {
                    JMenuItem item = frame.getConnectionsMenu().getItem(i);
                    if (item != null) {
                        System.out.println("connections menu: " + item.getText());
                    }
                }
            });
        }
        System.exit(0);
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        java.lang.reflect.Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Map<?, ?> staticMap(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return (Map<?, ?>) f.get(null);
    }

    private StartProbe() {
    }
}
