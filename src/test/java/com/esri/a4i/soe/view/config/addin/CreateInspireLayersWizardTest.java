/*
 * Drives the wizard opened by CreateInspireLayersButton on a DesktopHost, finding its window and
 * components through AWT's window list and reading them on the event thread. Geodatabases come
 * from HSQLDB: the shared sample, in-memory copies of it each changed by one SQL statement, and a
 * database built here with two schemas. A test clicks the add-in, chooses a geodatabase by setting
 * a system property and clicking the wizard's icon buttons, and waits for Create to become
 * enabled. Where it creates layers, it compares the map's toString with the expected tree of
 * groups, layers and tables. Exceptions that escape any thread are collected and must be none once
 * all windows are disposed after each test.
 */
package com.esri.a4i.soe.view.config.addin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.common.SOETestSupport;
import com.esri.arcgis.arcmapui.IMxDocument;
import com.esri.arcgis.carto.IMap;
import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.standin.DesktopHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The "create INSPIRE layers" wizard as the desktop application starts it, driven through its window (needs a display). */
public class CreateInspireLayersWizardTest {

    private static final String SAMPLE = SOETestSupport.SAMPLE_GDB;
    /** Hides a layer (ID) under a parent id. */
    private static final String HIDE = "UPDATE INSPIRE.\"LayerInfo\" SET IS_HIDDEN = 1, PARENT_ID = ? WHERE ID = ?";
    /** The group of the administrative units with both its layers, and the meta tables, in the contents view. */
    private static final String UNITS = "  Administrative Units\n"
            + "    Administrative Units [1st order]: INSPIRE.AU_AdministrativeUnit where NATIONALLEVEL = '1stOrder', features: 1, "
            + "joins AU_AdministrativeUnit_to_AD_Address\n"
            + "    Administrative Units [2nd order]: INSPIRE.AU_AdministrativeUnit where NATIONALLEVEL = '2ndOrder', features: 2, "
            + "joins AU_AdministrativeUnit_to_AD_Address\n";
    /**
     * The five meta tables as the map's contents list them, each indented two spaces, after the
     * layer groups.
     */
    private static final String META_TABLES = "  table INSPIRE.LayerInfo\n  table INSPIRE.RelationshipInfo\n  table INSPIRE.SubtypesInfo\n"
            + "  table INSPIRE.SpatialObjectTypeInfo\n  table INSPIRE.A4I_INFO\n";

    /**
     * JUnit makes a new instance per test, so every test gets its own host and button and
     * initialises the button once.
     */
    private final DesktopHost host = new DesktopHost();
    private final CreateInspireLayersButton button = new CreateInspireLayersButton();
    /**
     * Null until the first click, which click() also uses to decide whether the button still needs
     * init.
     */
    private JFrame wizard;
    /** What the event thread threw. */
    private final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();

    @Before
    public void watchEventThread() {
        // The default handler receives exceptions that escape any thread, the event thread
        // included.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
    }

    @After
    public void closeWindows() throws Exception {
        // Disposal runs on the event thread; the handler is reset before the assertion so a
        // failing test does not leave it installed.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Comparing with "[]" makes a failure list the collected throwables.
        assertEquals("[]", thrown.toString());
    }

    /** Clicks the add-in's button (initialised on the first click) and gives the wizard's window. */
    private void click() throws Exception {
        if (wizard == null) {
            button.init(host);
        }
        button.onClick();
        // The wizard must already be showing after onClick; the search does not wait and fails
        // with an AssertionError otherwise.
        wizard = onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JFrame && "Create INSPIRE layers".equals(((JFrame) window).getTitle())) {
                    return (JFrame) window;
                }
            }
            throw new AssertionError("no wizard window");
        });
    }

    /** Opens the geodatabase the catalog dialog chooses (the setting standin.gxDatabase). */
    private void chooseGeodatabase(String connection) throws Exception {
        chooseGeodatabase(connection, false);
    }

    /** The same, and the user closes the window that shows the schema search's progress. */
    private void chooseGeodatabase(String connection, boolean closeProgress) throws Exception {
        // Set before the load click so the catalog dialog the click opens reads this connection.
        System.setProperty("standin.gxDatabase", connection);
        onEdt(() -> {
            // Every button of the wizard that has an icon is clicked.
            for (JButton load : all(wizard, JButton.class)) {
                if (load.getIcon() != null) {
                    load.doClick();
                }
            }
            for (Window window : Window.getWindows()) {
                // Only windows other than the wizard that contain a progress bar are closed,
                // through a WINDOW_CLOSING event as a user's close would send.
                if (closeProgress && window != wizard && window.isShowing() && !all(window, JProgressBar.class).isEmpty()) {
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                }
            }
            return null;
        });
    }

    private void awaitCreateEnabled() throws Exception {
        await(() -> button("Create").isEnabled());
    }

    private void create(String... layers) throws Exception {
        onEdt(() -> {
            for (String layer : layers) {
                button(layer).doClick();
            }
            button("Create").doClick();
            return null;
        });
        // Create hides the wizard, so its invisibility marks the end of creation.
        await(() -> !wizard.isVisible());
    }

    /**
     * Returns the first match in component order; several buttons read "Select all", and
     * button("Select all") takes the first group's, the addresses.
     */
    private AbstractButton button(String text) {
        for (AbstractButton button : all(wizard, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private List<String> texts(Class<? extends Component> type) throws Exception {
        return onEdt(() -> {
            List<String> texts = new ArrayList<String>();
            for (Component c : all(wizard, type)) {
                // Texts are read according to the component kind; any type other than buttons and
                // labels is cast to a text component.
                String text = c instanceof AbstractButton ? ((AbstractButton) c).getText()
                        : c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText();
                // Hidden components and empty or null texts are left out, so the lists show only
                // what the user sees.
                if (c.isShowing() && text != null && !text.isEmpty()) {
                    texts.add(text);
                }
            }
            return texts;
        });
    }

    /** A copy of the sample (made on its first open), changed by the statement. */
    private static String sampleCopy(String name, String sql, Object... values) throws Exception {
        // The same name opens the same in-memory database, so two calls with one name apply both
        // statements to one copy.
        String connection = "DATABASE=jdbc:hsqldb:mem:" + name + ";USER=INSPIRE";
        new SdeWorkspaceFactory().openFromString(connection, 0);
        try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "");
                PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are numbered from 1, so values[0] binds the first question mark.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
        return connection;
    }

    private IMap map() throws Exception {
        return ((IMxDocument) host.getDocument()).getFocusMap();
    }

    /**
     * Depth-first in the order of getComponents, so the lists that texts builds follow the layout,
     * parents before their children.
     */
    private static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    private static <T> T onEdt(Callable<T> action) throws Exception {
        // Already on the event thread the action runs directly, because invokeAndWait cannot be
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            return action.call();
        }
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                // Checked exceptions are carried back to the calling thread and rethrown there.
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times at 100 ms, about 20 seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !onEdt(condition); i++) {
            Thread.sleep(100);
        }
        assertTrue(onEdt(condition));
    }

    @Test
    public void listsTheLayersOfTheChosenGeodatabaseSortedByThemeAndTitle() throws Exception {
        click();
        // closing the progress window leaves the wizard (and the host) running
        chooseGeodatabase(SAMPLE, true);
        awaitCreateEnabled();
        assertTrue(wizard.isShowing());
        assertEquals("[jdbc:hsqldb:hsql://127.0.0.1:9001/sample]", texts(JTextField.class).toString());
        assertTrue(texts(JLabel.class).contains("INSPIRE geodatabase version 10.4"));
        // Each theme group is headed by its own Select all button, themes and titles sorted,
        // followed by Create and Cancel.
        assertEquals("[Select all, Addresses, Select all, Administrative Units [1st order], Administrative Units [2nd order], "
                + "Select all, Cadastral Parcels, Create, Cancel]", texts(AbstractButton.class).toString());
    }

    @Test
    public void geodatabasesWithoutMetaTablesAreReportedAndSeveralSchemasOffered() throws Exception {
        click();
        chooseGeodatabase("DATABASE=jdbc:hsqldb:mem:plainDesktop;USER=INSPIRE");
        awaitCreateEnabled();
        assertTrue(texts(JTextArea.class).contains(
                "The geodatabase jdbc:hsqldb:mem:plainDesktop is not an INSPIRE geodatabase: its INSPIRE meta tables are missing."));

        // a second schema that holds a LayerInfo table
        sampleCopy("sampleTwoSchemas", "CREATE SCHEMA OTHER");
        // The first call made the copy and the schema OTHER; this one adds a LayerInfo table
        // there, so two schemas qualify.
        String twoSchemas = sampleCopy("sampleTwoSchemas", "CREATE TABLE OTHER.\"LayerInfo\" (OBJECTID INTEGER PRIMARY KEY)");
        chooseGeodatabase(twoSchemas);
        // The first combo box is the schema chooser, which appears only when several schemas are
        // offered.
        JComboBox<?> schemas = all(wizard, JComboBox.class).get(0);
        await(() -> schemas.isShowing());
        // The list starts with a "..." entry; picking INSPIRE loads that schema's layers.
        assertEquals("[..., INSPIRE, OTHER]", onEdt(() -> {
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < schemas.getItemCount(); i++) {
                items.add(schemas.getItemAt(i));
            }
            schemas.setSelectedItem("INSPIRE");
            return items;
        }).toString());
        awaitCreateEnabled();
        assertTrue(texts(AbstractButton.class).contains("Administrative Units [2nd order]"));
    }

    /**
     * A geodatabase of its own with the schemas LGV (addresses and cadastral parcels) and BKG (addresses only), each
     * with the INSPIRE meta tables.
     */
    private static String lgvAndBkg() throws Exception {
        // Each row holds the layer table, the title (also used as theme and application schema),
        // the layer name, and the one feature's shape as WKT.
        String[][] layers = {{"AD_Address", "Addresses", "AD.Address", "POINT (7.0982 50.7374)"},
            {"CP_CadastralParcel", "Cadastral Parcels", "CP.CadastralParcel", "POLYGON ((7.097 50.734, 7.1 50.734, 7.1 50.736, 7.097 50.734))"}};
        try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:lgvAndBkg", "SA", ""); Statement ddl = db.createStatement()) {
            for (String schema : new String[] {"LGV", "BKG"}) {
                ddl.execute("CREATE SCHEMA " + schema);
                ddl.execute("CREATE TABLE " + schema + ".\"LayerInfo\" (OBJECTID INTEGER PRIMARY KEY, THEME VARCHAR(100), FC_NAME VARCHAR(100), "
                        + "APP_SCHEMA VARCHAR(100), IR_VERSION VARCHAR(20), LAYER_NAME VARCHAR(100), LAYER_TITLE VARCHAR(255), "
                        + "SPATIAL_OBJECT_TYPE VARCHAR(100), DEF_QUERY VARCHAR(1000), PARENT_ID INTEGER, SPATIAL_OBJECT_TYPE_PREFIX VARCHAR(20), "
                        + "LAYER_KEYWORDS VARCHAR(255), IS_HIDDEN INTEGER, GDBTEMPLATE_NAME VARCHAR(100), IS_VISIBLE INTEGER, MIN_SCALE DOUBLE, "
                        + "MAX_SCALE DOUBLE, ID INTEGER)");
                for (String meta : new String[] {"SubtypesInfo", "SpatialObjectTypeInfo", "RelationshipInfo"}) {
                    ddl.execute("CREATE TABLE " + schema + ".\"" + meta + "\" (OBJECTID INTEGER PRIMARY KEY)");
                }
                // LGV gets both layer tables, BKG only the first, the addresses.
                for (int i = 0; i < (schema.equals("LGV") ? 2 : 1); i++) {
                    ddl.execute("CREATE TABLE " + schema + ".\"" + layers[i][0] + "\" (OBJECTID INTEGER PRIMARY KEY, SHAPE VARCHAR(4000))");
                    try (PreparedStatement row = db.prepareStatement("INSERT INTO " + schema + ".\"" + layers[i][0] + "\" VALUES (1, ?)");
                            PreparedStatement layer = db.prepareStatement("INSERT INTO " + schema + ".\"LayerInfo\" VALUES "
                                    + "(?, ?, ?, ?, '4.0', ?, ?, '-', '-', -1, '-', '-', 0, '-', 1, NULL, NULL, ?)")) {
                        row.setString(1, layers[i][3]);
                        row.executeUpdate();
                        // Fills OBJECTID, THEME, FC_NAME, APP_SCHEMA, LAYER_NAME, LAYER_TITLE and
                        // ID in turn; for i = 0: 1, Addresses, AD_Address, Addresses, AD.Address,
                        // Addresses, 1.
                        Object[] values = {i + 1, layers[i][1], layers[i][0], layers[i][1], layers[i][2], layers[i][1], i + 1};
                        for (int v = 0; v < values.length; v++) {
                            layer.setObject(v + 1, values[v]);
                        }
                        layer.executeUpdate();
                    }
                }
            }
        }
        // The user names LGV, yet both schemas are offered, which the test uses by choosing BKG.
        return "DATABASE=jdbc:hsqldb:mem:lgvAndBkg;USER=LGV";
    }

    @Test
    public void aSchemaChosenAmongSeveralListsItsOwnLayers() throws Exception {
        click();
        chooseGeodatabase(lgvAndBkg());
        JComboBox<?> schemas = all(wizard, JComboBox.class).get(0);
        await(() -> schemas.isShowing());
        onEdt(() -> {
            schemas.setSelectedItem("BKG");
            return null;
        });
        awaitCreateEnabled();
        // BKG lists only its addresses, though the connection's user is LGV.
        assertEquals("[Select all, Addresses, Create, Cancel]", texts(AbstractButton.class).toString());
    }

    @Test
    public void createsTheChosenLayersInTheirGroupsWithQueriesJoinsRelatesAndMetaTables() throws Exception {
        click();
        chooseGeodatabase(SAMPLE);
        awaitCreateEnabled();
        // The first Select all takes the addresses group, then both administrative unit layers and
        // the parcels are ticked one by one.
        create("Select all", "Administrative Units [1st order]", "Administrative Units [2nd order]", "Cadastral Parcels");
        assertEquals("Layers (EPSG:4258)\n  Addresses: INSPIRE.AD_Address, features: 3\n" + UNITS
                + "  Cadastral Parcels\n    Cadastral Parcels: INSPIRE.CP_CadastralParcel, features: 3\n"
                + "  table INSPIRE.AD_ThoroughfareName, relates AD_ThoroughfareName_to_AD_Address\n" + META_TABLES, map().toString());
    }

    @Test
    public void aMapWithInspireLayersKeepsItsGeodatabaseGroupsTablesAndSpatialReference() throws Exception {
        click();
        chooseGeodatabase(SAMPLE);
        awaitCreateEnabled();
        create("Administrative Units [1st order]");
        // The spatial reference is set to code 3035 between the two clicks; the expected map below
        // still shows it after the second creation.
        map().setSpatialReferenceByRef(new SpatialReferenceEnvironment().createSpatialReference(3035));

        // the second click finds the geodatabase in the map and offers only the layers not in it yet
        click();
        awaitCreateEnabled();
        assertEquals("[jdbc:hsqldb:hsql://127.0.0.1:9001/sample]", texts(JTextField.class).toString());
        assertEquals("[Select all, Addresses, Select all, Administrative Units [2nd order], Select all, Cadastral Parcels, Create, Cancel]",
                texts(AbstractButton.class).toString());
        create("Administrative Units [2nd order]");
        assertEquals("Layers (EPSG:3035)\n" + UNITS + META_TABLES, map().toString());
    }

    @Test
    public void hiddenLayersAreOfferedThroughTheirParentsAndMissingParentsReported() throws Exception {
        click();
        // HIDE binds parent 999 then ID 201, giving layer 201 a parent that doesn't exist, which
        // the wizard reports.
        chooseGeodatabase(sampleCopy("sampleMissingParent", HIDE, 999, 201));
        awaitCreateEnabled();
        assertTrue(texts(JTextArea.class).contains("The LayerInfo table refers to parent layers that do not exist:\nlayer 3/201 refers to the parent 999"));

        // Hiding layer 301 under 300 removes the 1st-order entry from the list and offers the
        // group Administrative Units in its place.
        chooseGeodatabase(sampleCopy("sampleHidden", HIDE, 300, 301));
        await(() -> texts(AbstractButton.class).contains("Administrative Units"));
        assertEquals("[Select all, Addresses, Select all, Administrative Units, Administrative Units [2nd order], Select all, Cadastral Parcels, "
                + "Create, Cancel]", texts(AbstractButton.class).toString());
        // the group brings its hidden layer along
        create("Administrative Units");
        // The created group holds both orders, the hidden layer included.
        assertEquals("Layers (EPSG:4258)\n" + UNITS + META_TABLES, map().toString());
    }
}
