/*
 * Drives the configuration page of the InspireView extension through its Swing components, against
 * a MapServerHost started once for the class with the view service registered behind a licence
 * check. Each test starts from PageTestSupport.newHome, opens a page into the ui field, and the
 * page is closed after the test. Tests toggle check boxes, edit the advanced dialog's tables and
 * text fields, and apply the page. They then read back the written extension properties, a saved
 * .cfg file, the user's defaults file, or the capabilities document that a newly activated view
 * service builds from those properties.
 */
package com.esri.a4i.soe.config.view;

import static com.esri.a4i.soe.config.PageTestSupport.await;
import static com.esri.a4i.soe.config.PageTestSupport.button;
import static com.esri.a4i.soe.config.PageTestSupport.click;
import static com.esri.a4i.soe.config.PageTestSupport.find;
import static com.esri.a4i.soe.config.PageTestSupport.message;
import static com.esri.a4i.soe.config.PageTestSupport.onEdt;
import static com.esri.a4i.soe.config.PageTestSupport.press;
import static com.esri.a4i.soe.config.PageTestSupport.type;
import static com.esri.a4i.soe.config.PageTestSupport.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.common.SOETestSupport;
import com.esri.a4i.soe.config.PageTestSupport;
import com.esri.a4i.soe.view.InspireViewService;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.HostSettings;
import com.esri.arcgis.standin.MapServerHost;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The view service's page, its layers loaded from domainInfo/layers of the view service that the
 * map server host on a loopback port serves (set up behind the licence check).
 */
public class ViewServicePageTest {

    /**
     * Shared by all tests: started in startHost and stopped in stopHost, so pages of every test
     * reach the same registered extensions.
     */
    private static MapServerHost host;
    /**
     * Assigned inside each test and closed by close(); a test that opens a second page must close
     * the first itself, as configFilesAndTheUsersDefaultsKeepTheValues does.
     */
    private PageTestSupport ui;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new MapServerHost(HostSettings.current());
        host.start(0);
        // The name given here is the one the tests pass to PageTestSupport to open this
        // extension's page.
        host.putExtension("InspireView", SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView"));
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Before
    public void home() {
        // Runs before every test so each page starts from a fresh home; the last test reads and
        // writes files under user.home.
        PageTestSupport.newHome();
    }

    @After
    public void close() throws Exception {
        ui.close();
    }

    @Test
    public void pageConfiguresTheViewServiceItReads() throws Exception {
        ui = new PageTestSupport("InspireView");
        // Pressing turns each of the two check boxes on, which the first assertion expects as
        // "true true".
        press(button(JCheckBox.class, "WMS uses the layer names of the map"));
        press(button(JCheckBox.class, "Offer the map's tile cache as WMTS"));
        click(button(JButton.class, "Edit advanced properties..."));
        // the layers come from the running view service; columns: property, English, German
        JTable layer = table("Layer Federal states (AU.AdministrativeUnit.2ndOrder)");
        // In both tables column 1 holds English and column 2 German, so column 2 edits surface in
        // the German capabilities below.
        JTable service = table("Service properties");
        // Table cells are changed on the event thread; the callable returns null because no result
        // is needed.
        onEdt(() -> {
            layer.setValueAt("Bundeslaender", 0, 2);
            service.setValueAt("Sample view service", 0, 1);
            service.setValueAt("Beispiel-Darstellungsdienst", 0, 2);
            return null;
        });
        // The themes field carries no name, so it is found as the text field whose parent also
        // holds the label "Themes:".
        type(find(JTextField.class, f -> find(f.getParent(), JLabel.class, l -> l.getText().equals("Themes:")) != null), "Addresses");
        press(button(JRadioButton.class, "Link to an external service metadata record (scenario 1)"));
        type("metadataUrl", "http://www.sample.org/csw?id=view");
        JButton close = button(JButton.class, "Close");
        press(close);
        // Apply only once the dialog has gone, so the values edited in it are part of what apply
        // writes.
        await(() -> !close.isShowing());
        ui.apply();

        Map<String, Object> p = ui.extension;
        // Five properties are joined with spaces so one assertion reports them all; the typed
        // theme is stored as its code "ad", and the scenario radio button as "scenario1".
        assertEquals("true true scenario1 ad ad:Address,cp:CadastralParcel,au:AdministrativeUnit", p.get("wmsUsesLayernames") + " "
                + p.get("usesTilesCache") + " " + p.get("scenario") + " " + p.get("gemet.themes") + " " + p.get("supportedFeaturetypes"));
        assertEquals("Bundeslaender", p.get("layer.AU.AdministrativeUnit.2ndOrder.title.de"));

        // the view service reads them (its host stores the service and contact groups as JSON, flattened on start)
        InspireViewService view = SOETestSupport.behindLicenceCheck(new InspireViewService(), "InspireView",
                ui.serviceProperties("cacheGetCapabilities", "false"));
        // The service must be activated before handleRESTRequest and is deactivated and shut down
        // afterwards.
        view.activate();
        // A WMS 1.3.0 GetCapabilities asked for in German, so titles and keywords come from the
        // German values; the response bytes are decoded as UTF-8.
        String caps = new String(view.handleRESTRequest("", "", "service", "{\"SERVICE\":\"WMS\",\"REQUEST\":\"GetCapabilities\","
                + "\"VERSION\":\"1.3.0\",\"LANGUAGE\":\"ger\"}", "image", "{}", new String[1]), StandardCharsets.UTF_8);
        view.deactivate();
        view.shutdown();
        for (String part : new String[] {"<Service><Name>WMS</Name><Title>Beispiel-Darstellungsdienst</Title>",
            "<Keyword vocabulary=\"GEMET - INSPIRE themes\">Adressen</Keyword>", "<URL>http://www.sample.org/csw?id=view</URL>",
            "<Name>AU.AdministrativeUnit.2ndOrder</Name><Title>Bundeslaender</Title>"}) {
            // Passing the whole document as the message shows it when a fragment is missing.
            assertTrue(caps, caps.contains(part));
        }
    }

    @Test
    public void requiredAndMalformedValuesAreRefusedWithTheirMessage() throws Exception {
        ui = new PageTestSupport("InspireView");
        click(button(JButton.class, "Edit advanced properties..."));
        JTable service = table("Service properties");
        onEdt(() -> {
            service.setValueAt("Sample view service", 0, 1);
            // Emptying the title right after a valid value is refused: a message appears and the
            // cell keeps the previous value.
            service.setValueAt("", 0, 1);
            return null;
        });
        assertEquals("The field Title must not be empty.", message());
        assertEquals("Sample view service", service.getValueAt(0, 1));
        // A month written with one digit fails the four-two-two digit pattern quoted in the
        // message.
        type("metadataDate", "2024-1-15");
        assertEquals("The value 2024-1-15 of the field Metadata date does not match the pattern \\d\\d\\d\\d-\\d\\d-\\d\\d.", message());
        type("metadataDate", "2024-01-15");
        // Emptying after a valid value is refused the same way, and the field keeps the valid
        // text.
        type("metadataDate", "");
        assertEquals("The field Metadata date must not be empty.", message());
        // String.valueOf turns a null name into "null", so unnamed fields simply don't match
        // instead of failing.
        JTextField date = find(JTextField.class, f -> String.valueOf(f.getName()).startsWith("metadataDate"));
        assertEquals("2024-01-15", date.getText());

        // closing asks the dialog's validators: scenario 2 needs the metadata contact, scenario 1 the metadata URL
        JButton close = button(JButton.class, "Close");
        // The first Close is refused for the metadata contact, the requirement of scenario 2 that
        // the page starts in.
        press(close);
        assertEquals("The field Metadata contact organisation must not be empty.", message());
        press(button(JRadioButton.class, "Link to an external service metadata record (scenario 1)"));
        // Scenario 1 makes the date field read-only.
        assertFalse(date.isEditable());
        press(close);
        assertEquals("The field Metadata URL must not be empty.", message());
        // Both refusals leave the dialog open.
        assertTrue(close.isShowing());
        // Apply still writes the values accepted so far; the service property is a JSON string
        // whose service object holds them.
        ui.apply();
        JSONObject written = new JSONObject((String) ui.extension.get("service")).getJSONObject("service");
        assertEquals("2024-01-15 Sample view service", written.getString("metadataDate") + " " + written.getString("title.en"));
    }

    @Test
    public void aPageOfAnExtensionNotStartedSaysSo() throws Exception {
        // the host's own feature download extension stays behind the refused licence
        ui = new PageTestSupport("InspireFeatureDownload");
        // The notice is the only text area looked for by its titled border; the message is the
        // border's title.
        JTextArea notStarted = find(JTextArea.class, a -> a.getBorder() instanceof TitledBorder);
        assertEquals("The map service or its INSPIRE extension is not started or cannot be reached.",
                ((TitledBorder) notStarted.getBorder()).getTitle());
    }

    private static JButton iconButton(String image) throws Exception {
        // Matches by the end of the ImageIcon description; String.valueOf keeps a null description
        // from throwing, and the cast expects every icon to be an ImageIcon.
        return find(JButton.class, b -> b.getIcon() != null && String.valueOf(((ImageIcon) b.getIcon()).getDescription()).endsWith(image));
    }

    @Test
    public void configFilesAndTheUsersDefaultsKeepTheValues() throws Exception {
        ui = new PageTestSupport("InspireView");
        press(button(JCheckBox.class, "WMS uses the layer names of the map"));
        click(button(JButton.class, "Edit advanced properties..."));
        JTable contact = table("Contact");
        onEdt(() -> {
            contact.setValueAt("Jane Doe", 0, 1);
            return null;
        });
        // The chosen path has no extension; the written file is the same path with .cfg added.
        File saved = new File(System.getProperty("user.home"), "view");
        click(iconButton("btn_save.png"));
        PageTestSupport.choose(saved);
        File cfg = new File(saved.getPath() + ".cfg");
        // Saving finishes later, so the test waits until the file has content before reading it.
        await(() -> cfg.length() > 0);
        Properties file = new Properties();
        try (FileReader in = new FileReader(cfg)) {
            file.load(in);
        }
        assertEquals("true Jane Doe", file.get("wmsUsesLayernames") + " " + file.get("contact.primaryContactPersonName.en"));

        // loading the file puts its values back, into a page built anew
        press(button(JCheckBox.class, "WMS uses the layer names of the map"));
        click(iconButton("btn_load.png"));
        PageTestSupport.choose(cfg);
        // The predicate requires the box to be selected, so finding it asserts the loaded value.
        find(JCheckBox.class, b -> b.getText().equals("WMS uses the layer names of the map") && b.isSelected());
        ui.apply();
        assertEquals("true", ui.extension.get("wmsUsesLayernames"));

        // apply keeps the contact and the languages as the user's defaults, which the next page starts with
        Properties defaults = new Properties();
        try (FileReader in = new FileReader(new File(System.getProperty("user.home"), "A4I.default.cfg"))) {
            defaults.load(in);
        }
        // Sorting the keys makes the comparison independent of Properties order; only the contact
        // and the two language settings are kept, not the check box.
        assertEquals("[contact.primaryContactPersonName.en, defaultLanguage, supportedLanguages]", new TreeSet<Object>(defaults.keySet()).toString());
        ui.close();
        ui = new PageTestSupport("InspireView");
        click(button(JButton.class, "Edit advanced properties..."));
        JTable defaulted = table("Contact");
        // The new page takes the contact from the defaults, while the check box, absent from them,
        // starts unselected.
        assertEquals("Jane Doe", onEdt(() -> defaulted.getValueAt(0, 1)));
        assertFalse(button(JCheckBox.class, "WMS uses the layer names of the map").isSelected());
    }
}
