package com.esri.a4i.soe.config;

import com.esri.a4i.soe.api.JsonPropertyAdapter;
import com.esri.a4i.soe.config.common.AbstractSOEPropertyPage;
import com.esri.arcgis.standin.CatalogHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Opens a property page as the catalog application does (CatalogHost) and works it as a user: finds
 * components, clicks, answers file choosers and reads message dialogs. The user's home, where the
 * pages keep their defaults file (A4I.default.cfg), is a folder of the tests (newHome gives a fresh one).
 */
public final class PageTestSupport {

    public final AbstractSOEPropertyPage page;
    public final HashMap<String, Object> server;
    public final HashMap<String, Object> extension;
    public final Window window;

    static {
        newHome();
    }

    public static void newHome() {
        try {
            System.setProperty("user.home", Files.createTempDirectory("home").toString());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public PageTestSupport(String soeName) throws Exception {
        page = CatalogHost.page(soeName);
        server = CatalogHost.serverProperties();
        extension = CatalogHost.extensionProperties(soeName);
        window = onEdt(() -> {
            Window w = CatalogHost.open(page, server, extension);
            w.setVisible(true);
            return w;
        });
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return task.call();
        }
        FutureTask<T> future = new FutureTask<T>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }

    /** Waits (up to 20 s) until the supplier gives a value other than null or false. */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = onEdt(condition);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** The first showing component of the type that matches, in any window. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> match) throws Exception {
        return await(() -> {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type, match) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && c.isShowing() && match.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <T extends AbstractButton> T button(Class<T> type, String text) throws Exception {
        return find(type, b -> text.equals(b.getText()));
    }

    /** Clicks on the event thread and waits for the click's own work. */
    public static void press(AbstractButton button) throws Exception {
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    /** Clicks later on the event thread: the click may open a modal dialog. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Answers the file chooser the last click opened with the file. */
    public static void choose(File file) throws Exception {
        final JFileChooser chooser = find(JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /** Waits for a message dialog, closes it and gives its message. */
    public static String message() throws Exception {
        final JOptionPane pane = find(JOptionPane.class, p -> true);
        return onEdt(() -> {
            SwingUtilities.getWindowAncestor(pane).dispose();
            return String.valueOf(pane.getMessage());
        });
    }

    /** The first table in the panel with that title (e.g. "Service properties"). */
    public static JTable table(String panelTitle) throws Exception {
        JPanel panel = find(JPanel.class, p -> p.getBorder() instanceof TitledBorder
                && ((TitledBorder) p.getBorder()).getTitle().startsWith(panelTitle));
        return onEdt(() -> find(panel, JTable.class, t -> true));
    }

    /** Types into the field named by the property key and presses Enter. */
    public static void type(String key, String text) throws Exception {
        type(find(JTextField.class, f -> f.getName() != null && f.getName().startsWith(key)), text);
    }

    public static void type(JTextField field, String text) throws Exception {
        onEdt(() -> {
            field.setText(text);
            field.postActionEvent();
            return null;
        });
    }

    /** The catalog application's OK: apply on the event thread. */
    public void apply() throws Exception {
        onEdt(() -> {
            page.apply(server, extension);
            return null;
        });
    }

    /**
     * The extension properties as key, value, … in the form the service reads them on start (the
     * service and contact groups flattened), after the given ones.
     */
    public String[] serviceProperties(String... first) {
        List<String> config = new ArrayList<String>(Arrays.asList(first));
        for (Map.Entry<String, String> e : new JsonPropertyAdapter((Map) extension).convertToFlatPropertyMap().entrySet()) {
            config.add(e.getKey());
            config.add(e.getValue());
        }
        return config.toArray(new String[0]);
    }

    /** Closes every window: the page's, its advanced dialog and any message. */
    public void close() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }
}
