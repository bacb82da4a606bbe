/*
 * Tests the feature download page against a running InspireFeatureDownloadService, registered on a
 * MapServerHost that starts once for the class. The page reads the feature types and stored
 * queries from that running service. The first test sets checkboxes and advanced properties, runs
 * into the dialog's validators, and applies. It then builds a second service from
 * ui.serviceProperties and checks its GetCapabilities. The second test lists, deletes and adds
 * stored queries and reads the resulting job rows from the sample geodatabase; the third checks
 * that Test refuses definitions the service cannot answer.
 */
package com.esri.a4i.soe.config.download;

import static com.esri.a4i.soe.config.PageTestSupport.await;
import static com.esri.a4i.soe.config.PageTestSupport.button;
import static com.esri.a4i.soe.config.PageTestSupport.click;
import static com.esri.a4i.soe.config.PageTestSupport.find;
import static com.esri.a4i.soe.config.PageTestSupport.message;
import static com.esri.a4i.soe.config.PageTestSupport.onEdt;
import static com.esri.a4i.soe.config.PageTestSupport.press;
import static com.esri.a4i.soe.config.PageTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.a4i.soe.common.SOETestSupport;
import com.esri.a4i.soe.config.PageTestSupport;
import com.esri.a4i.soe.download.InspireFeatureDownloadService;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.standin.HostSettings;
import com.esri.arcgis.standin.MapServerHost;

import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The feature download service's page, with the feature download service set up behind the licence
 * check and served by the map server host on a loopback port.
 */
public class FeatureDownloadPageTest {

    /**
     * Shared by every test and started before any page opens, so each page can reach the
     * registered service.
     */
    private static MapServerHost host;
    private static InspireFeatureDownloadService soe;
    private PageTestSupport ui;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new MapServerHost(HostSettings.current());
        host.start(0);
        // The running service offers three types, au included. The first test unchecks au, so the
        // page saves only ad:Address,cp:CadastralParcel.
        soe = SOETestSupport.behindLicenceCheck(new InspireFeatureDownloadService(), "InspireFeatureDownload",
                "supportedFeaturetypes", "ad:Address,cp:CadastralParcel,au:AdministrativeUnit", "enableDirectAccess", "true");
        host.putExtension("InspireFeatureDownload", soe);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @After
    public void close() throws Exception {
        ui.close();
    }

    @Test
    public void pageConfiguresTheFeatureDownloadServiceItReads() throws Exception {
        ui = new PageTestSupport("InspireFeatureDownload");
        // Uses press because a checkbox click opens no dialog, so waiting for the click's work is
        // safe; these two checkboxes give the first two true values asserted further down.
        press(button(JCheckBox.class, "Direct access to the feature types (GetFeature without a stored query)"));
        press(button(JCheckBox.class, "Allow CreateStoredQuery and DropStoredQuery requests"));
        // Uses click because this button opens the advanced dialog, whose components the following
        // finds wait for.
        click(button(JButton.class, "Edit advanced properties..."));
        // the feature types of the running service, those of the service's properties chosen
        press(button(JCheckBox.class, "au:AdministrativeUnit"));
        JCheckBox parcels = button(JCheckBox.class, "cp:CadastralParcel");
        // below each chosen type its metadata URL
        Container typePanel = parcels.getParent();
        // The metadata URL panel of a type is the component right after that type's checkbox in
        // the same parent, hence indexOf plus one.
        Container parcelsUrl = (Container) typePanel.getComponent(java.util.Arrays.asList(typePanel.getComponents()).indexOf(parcels) + 1);
        // type posts an action event after setting the text, which acts as Enter. The value comes
        // back under featuretype.cp.CadastralParcel.metadataUrl, with the prefix's colon turned
        // into a dot.
        type(find(parcelsUrl, JTextField.class, f -> true), "http://www.sample.org/csw?id=parcels");

        // the dialog's validators: the spatial dataset identifier is required, bounding box values are checked
        JButton close = button(JButton.class, "Close");
        // The first failing check is the empty dataset code; its message is read and closed before
        // the required fields are filled.
        press(close);
        assertEquals("The field Spatial dataset identifier code must not be empty.", message());
        type("inspireSpatialDatasetIdentifierCode", "DE_SAMPLE");
        type("inspireSpatialDatasetIdentifierNamespace", "http://www.sample.org/inspire/");
        type("metadataDate", "2024-01-15");
        type("metadataContactOrganisation", "Sample authority");
        type("metadataContactEmail", "inspire@sample.org");
        // Each bad value is typed alone, and its message must end with ", not <value>.": 180.5 and
        // -90.5 lie outside the stated range, 1,5 uses a decimal comma, and 50a has a letter.
        for (String[] box : new String[][] {{"bbox.minX", "180.5"}, {"bbox.minX", "1,5"}, {"bbox.minY", "-90.5"}, {"bbox.maxY", "50a"}}) {
            type(box[0], box[1]);
            String shown = message();
            assertTrue(shown, shown.contains("needs a number from") && shown.endsWith(", not " + box[1] + "."));
        }
        // minX and maxY, the fields still holding refused text, get valid values before Close is
        // pressed again.
        type("bbox.minX", "-180");
        type("bbox.maxY", "55.06");
        press(close);
        // The dialog must be gone before the page's own checkboxes and apply are used.
        await(() -> !close.isShowing());

        // data as is: its namespace is required then
        press(button(JCheckBox.class, "Serve the map's data as it is"));
        try {
            // ui.apply runs through onEdt, so the page's AutomationException arrives wrapped in an
            // ExecutionException.
            ui.apply();
            fail();
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AutomationException);
        }
        assertEquals("The namespace prefix is required when the data is served as it is.", message());
        type("wfsUseDataAsIsNamespacePrefix", "sample");
        type("wfsUseDataAsIsNamespaceUrl", "http://www.sample.org/data");
        ui.apply();

        Map<String, Object> p = ui.extension;
        // wfsUseDataAsIsFeatureTypes is a slash-separated list with a slash at each end; one of
        // its names contains a space.
        assertEquals("true true true /AD_Address/CP_CadastralParcel/AU_AdministrativeUnit/Thoroughfare names/", p.get("enableDirectAccess")
                + " " + p.get("storedQueryManagementExternalRequests") + " " + p.get("wfsUseDataAsIs") + " " + p.get("wfsUseDataAsIsFeatureTypes"));
        assertEquals("ad:Address,cp:CadastralParcel http://www.sample.org/csw?id=parcels", p.get("supportedFeaturetypes") + " "
                + p.get("featuretype.cp.CadastralParcel.metadataUrl"));

        // the service reads them
        InspireFeatureDownloadService configured = SOETestSupport.behindLicenceCheck(new InspireFeatureDownloadService(),
                "InspireFeatureDownload", ui.serviceProperties("cacheGetCapabilities", "false", "streamingEnabled", "false"));
        configured.activate();
        String caps = new String(configured.handleRESTRequest("", "", "service", "{\"SERVICE\":\"WFS\",\"REQUEST\":\"GetCapabilities\","
                + "\"VERSION\":\"2.0.0\"}", "image", "{}", new String[1]), StandardCharsets.UTF_8);
        configured.deactivate();
        configured.shutdown();
        // The code, organisation and date come from the advanced dialog; ManageStoredQueries TRUE
        // comes from the checkbox that allows CreateStoredQuery and DropStoredQuery.
        for (String part : new String[] {"<Code xmlns=\"http://inspire.ec.europa.eu/schemas/common/1.0\">DE_SAMPLE</Code>",
            "<OrganisationName>Sample authority</OrganisationName>", "<MetadataDate xmlns=\"http://inspire.ec.europa.eu/schemas/common/1.0\">2024-01-15",
            "<ows:Constraint name=\"ManageStoredQueries\"><ows:NoValues/><ows:DefaultValue>TRUE"}) {
            assertTrue(caps, caps.contains(part));
        }
    }

    /**
     * A format with a single %s for the stored query id. String.format(CREATE, "") gives id="",
     * which Test refuses as having no id.
     */
    private static final String CREATE = "<wfs:CreateStoredQuery xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" "
            + "xmlns:fes=\"http://www.opengis.net/fes/2.0\" xmlns:cp=\"http://inspire.ec.europa.eu/schemas/cp/4.0\" service=\"WFS\" version=\"2.0.0\">"
            + "<wfs:StoredQueryDefinition id=\"%s\"><wfs:Title>Parcel by label</wfs:Title>"
            + "<wfs:Parameter name=\"label\" type=\"xs:string\"/><wfs:QueryExpressionText returnFeatureTypes=\"cp:CadastralParcel\" "
            + "language=\"urn:ogc:def:queryLanguage:OGC-WFS::WFS_QueryExpression\" isPrivate=\"false\">"
            + "<wfs:Query typeNames=\"cp:CadastralParcel\"><fes:Filter><fes:PropertyIsEqualTo><fes:ValueReference>cp:LABEL</fes:ValueReference>"
            + "<fes:Literal>${label}</fes:Literal></fes:PropertyIsEqualTo></fes:Filter></wfs:Query></wfs:QueryExpressionText>"
            + "</wfs:StoredQueryDefinition></wfs:CreateStoredQuery>";

    @Test
    public void storedQueriesAreListedTestedAddedAndRemoved() throws Exception {
        ui = new PageTestSupport("InspireFeatureDownload");
        String id = "urn:ogc:def:query:OGC-WFS::GetFeatureById";
        // the list from the running service, and the details of one
        JTable list = find(JTable.class, t -> t.getRowCount() > 0 && id.equals(t.getValueAt(0, 1)));
        onEdt(() -> {
            // Column 2 edits with a button; starting the edit and clicking that button opens the
            // DescribeStoredQueries text shown below.
            list.editCellAt(0, 2);
            ((JButton) list.getEditorComponent()).doClick();
            return null;
        });
        JTextArea details = find(JTextArea.class, a -> a.getText().contains("<wfs:DescribeStoredQueriesResponse"));
        assertTrue(details.getText(), details.getText().contains("<wfs:StoredQueryDescription id=\"" + id + "\">"));

        // The highest OBJECTID before this test, so the query and the cleanup touch only rows
        // added here.
        int last = lastJob();
        try {
            // Deleting the only row leaves the list empty, as awaited below.
            press(button(JButton.class, "Delete"));
            await(() -> list.getRowCount() == 0);

            // a new one is tested against the service before it can be added
            press(button(JButton.class, "Add stored query"));
            JTextArea editor = find(JTextArea.class, JTextArea::isEditable);
            JButton test = button(JButton.class, "Test");
            // The two refusals are a definition with no id and one reusing CP_CadastralParcels, an
            // id the service already has.
            for (String[] refused : new String[][] {{"", "The stored query definition has no id."},
                {"CP_CadastralParcels", "A stored query with the id CP_CadastralParcels exists already."}}) {
                // Setting the text and clicking Test in one event-thread task makes Test see
                // exactly this text.
                onEdt(() -> {
                    editor.setText(String.format(CREATE, refused[0]));
                    test.doClick();
                    return null;
                });
                assertEquals(refused[1], message());
            }
            // A valid new id passes Test; Apply then adds it, and the editor closes.
            onEdt(() -> {
                editor.setText(String.format(CREATE, "ParcelByLabel"));
                test.doClick();
                return null;
            });
            press(button(JButton.class, "Apply"));
            await(() -> !editor.isShowing());

            // both wait as jobs of the service for its background job, in the geodatabase that every
            // program reaches, also after the catalog's connection has ended with the database server
            try (Connection first = SOETestSupport.sampleDatabase()) {
                // Ends the database for all connections, so the query below runs on a connection
                // opened afterwards and sees only what outlived that end.
                first.createStatement().execute("SHUTDOWN");
            }
            try (Connection db = SOETestSupport.sampleDatabase(); ResultSet rows = db.createStatement().executeQuery(
                    "SELECT IDENTIFIER, STATE, SERVICEID, QUERY FROM INSPIRE.PredefinedDatasets WHERE OBJECTID > " + last + " ORDER BY OBJECTID")) {
                String service = HostSettings.current().getServiceName();
                assertTrue(rows.next());
                assertEquals(id + " 0 " + service + " <wfs:DropStoredQuery", rows.getString(1) + " " + rows.getInt(2) + " " + rows.getString(3) + " "
                        + rows.getString(4).substring(0, 20));
                assertTrue(rows.next());
                assertEquals("ParcelByLabel 0 " + service + " " + String.format(CREATE, "ParcelByLabel"), rows.getString(1) + " " + rows.getInt(2)
                        + " " + rows.getString(3) + " " + rows.getString(4));
            }
        } finally {
            try (Connection db = SOETestSupport.sampleDatabase()) {
                // Runs even when an assertion fails, so the next run's lastJob starts from the
                // same rows.
                db.createStatement().execute("DELETE FROM INSPIRE.PredefinedDatasets WHERE OBJECTID > " + last);
            }
        }
    }

    @Test
    public void storedQueryTestRefusesWhatTheServiceCannotAnswer() throws Exception {
        ui = new PageTestSupport("InspireFeatureDownload");
        press(button(JButton.class, "Add stored query"));
        JTextArea editor = find(JTextArea.class, JTextArea::isEditable);
        JButton test = button(JButton.class, "Test");
        String query = String.format(CREATE, "ParcelByLabelTested");
        // a type not offered, a prefix not declared, a property the type does not have
        for (String refused : new String[] {query.replace("cp:CadastralParcel", "cp:Nothing"),
            query.replace("cp:CadastralParcel", "xx:CadastralParcel"), query.replace("cp:LABEL", "cp:NOTHING")}) {
            onEdt(() -> {
                editor.setText(refused);
                test.doClick();
                return null;
            });
            // The Test button stays visible after a refusal; the editor's text is the failure
            // message.
            assertTrue(editor.getText(), test.isVisible());
            assertEquals("The stored query is not valid.", message());
        }
        // a definition changed after its test is not added
        onEdt(() -> {
            editor.setText(query);
            test.doClick();
            editor.setText(query.replace("cp:LABEL", "cp:NOTHING"));
            button(JButton.class, "Apply").doClick();
            return null;
        });
        assertEquals("The stored query is not valid.", message());
    }

    /** The last job row of the sample geodatabase, which keeps its rows from run to run. */
    private static int lastJob() throws Exception {
        try (Connection db = SOETestSupport.sampleDatabase();
                ResultSet max = db.createStatement().executeQuery("SELECT MAX(OBJECTID) FROM INSPIRE.PredefinedDatasets")) {
            // On an empty table MAX gives SQL NULL, and getInt returns 0 for it, so every row with
            // OBJECTID above 0 counts as new.
            max.next();
            return max.getInt(1);
        }
    }
}
