/*
 * Drives the predefined dataset page through PageTestSupport as a user would. A service feed is
 * chosen with the icon button and the file chooser, and the page's apply runs on the event thread.
 * Each test then checks one of the following: the extension properties the page wrote (atomJson,
 * topLevelAtom), the rewritten feeds in the server's output folder, or answers from an
 * InspirePredefinedDatasetDownloadService built from that atomJson. One test serves the written
 * feeds from a MapServerHost started again on the configured port. Another breaks one rule per
 * feed and expects a refusal with atomJson left unchanged.
 */
package com.esri.a4i.soe.config.atom;

import static com.esri.a4i.soe.config.PageTestSupport.await;
import static com.esri.a4i.soe.config.PageTestSupport.button;
import static com.esri.a4i.soe.config.PageTestSupport.choose;
import static com.esri.a4i.soe.config.PageTestSupport.click;
import static com.esri.a4i.soe.config.PageTestSupport.find;
import static com.esri.a4i.soe.config.PageTestSupport.message;
import static com.esri.a4i.soe.config.PageTestSupport.onEdt;
import static com.esri.a4i.soe.config.PageTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.a4i.soe.common.SOETestSupport;
import com.esri.a4i.soe.config.PageTestSupport;
import com.esri.a4i.soe.download.InspirePredefinedDatasetDownloadService;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.standin.HostSettings;
import com.esri.arcgis.standin.MapServerHost;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

/** The predefined dataset page: a service feed loaded, checked by the rules of atom-validation.xml and published on apply. */
public class PredefinedDatasetPageTest {

    /** Where the sample's dataset feeds put their downloads. */
    private static final String DOWNLOADS = "http://127.0.0.1:6080/arcgis/server/arcgisoutput/SampleInspire_MapServer/";
    /** Where the service publishes the rewritten feeds: the map service's output folder on the host (on the port it listens on). */
    private static String base() {
        // Built on each call rather than kept in a constant, so it follows whatever
        // HostSettings.current() reports when the assertion runs.
        return HostSettings.current().getBaseURL() + "/server/arcgisoutput/SampleInspire_MapServer/";
    }

    /**
     * Each test opens a new page here; the last test opens one per broken rule and closes the
     * previous one first.
     */
    private PageTestSupport ui;

    /**
     * Disposes every window, not only this page, so a leftover dialog or message cannot be matched
     * by the next test's find, which searches all showing windows.
     */
    @After
    public void close() throws Exception {
        ui.close();
    }

    /** Loads the feed through the page's load button and its file chooser, then applies. */
    private void loadAndApply(File feed) throws Exception {
        // The cast reaches inputFile, a field of the concrete page that the shared support class
        // does not expose.
        final PredefinedDatasetDownloadServicePropPage page = (PredefinedDatasetDownloadServicePropPage) ui.page;
        // The load button is matched as the first showing JButton with an icon. It uses click and
        // not press because the click opens a file chooser, and waiting on the event thread for it
        // would block.
        click(find(JButton.class, b -> b.getIcon() != null));
        choose(feed.getAbsoluteFile());
        // The page loads the feed after the chooser closes. Waiting (up to 20 s) until inputFile
        // ends with the file name keeps apply from running before the feed is in.
        await(() -> page.inputFile.getText().endsWith(feed.getName()));
        // Failures of apply come back from onEdt wrapped in an ExecutionException; the last test
        // relies on this.
        onEdt(() -> {
            page.apply(ui.server, ui.extension);
            return null;
        });
    }

    @Test
    public void applyPublishesTheFeedsForTheService() throws Exception {
        ui = new PageTestSupport("InspirePredefinedDatasetDownload");
        loadAndApply(new File("stubs/data/atom/download_service_en.xml"));

        // atomJson is a JSON string whose own atomJson array holds the feed entries; element 0 is
        // the English feed that was loaded.
        JSONObject en = new JSONObject((String) ui.extension.get("atomJson")).getJSONArray("atomJson").getJSONObject(0);
        assertEquals(base() + "download_service_en.xml", en.getString("url"));
        assertEquals(base() + "opensearch_description.xml", en.getString("openSearchDescription"));
        JSONObject addresses = en.getJSONArray("datasets").getJSONObject(0);
        assertEquals("AD_Addresses", addresses.getString("uriCode"));
        JSONObject zip = addresses.getJSONArray("downloadInfos").getJSONObject(0);
        // The three values are joined by spaces so that one assertion shows all of them on
        // failure.
        assertEquals("http://www.opengis.net/def/crs/EPSG/0/4258 application/zip " + DOWNLOADS + "addresses_4258.zip",
                zip.getString("crs") + " " + zip.getString("mimeType") + " " + zip.getString("url"));
        // The second download of the dataset is the multipart one, recognised by its fileName.
        assertEquals("multipart", addresses.getJSONArray("downloadInfos").getJSONObject(1).getString("fileName"));
        assertTrue(((String) ui.extension.get("topLevelAtom")).endsWith("download_service_en.xml"));

        // the rewritten feeds lie in the service's output folder, named by their ids
        File out = new File(ui.server.get("outputDir") + "/SampleInspire_MapServer");
        // Only the English feed was chosen, yet the German service feed is written too, with its
        // id and dataset link moved under base().
        String de = new String(Files.readAllBytes(new File(out, "download_service_de.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(de, de.contains("<id>" + base() + "download_service_de.xml</id>"));
        assertTrue(de, de.contains("href=\"" + base() + "dataset_addresses_de.xml\""));
        String search = new String(Files.readAllBytes(new File(out, "opensearch_description.xml").toPath()), StandardCharsets.UTF_8);
        // The OpenSearch template points at the extension's REST operation on the host's base URL,
        // not at the output folder.
        assertTrue(search, search.contains("template=\"" + HostSettings.current().getBaseURL() + "/rest/services/SampleInspire/MapServer/exts/"
                + "InspirePredefinedDatasetDownload/openSearch?spatial_dataset_identifier_code={inspire_dls:spatial_dataset_identifier_code}"));

        // the service reads the atomJson the page gave: OpenSearch finds the German dataset feed
        InspirePredefinedDatasetDownloadService soe = SOETestSupport.behindLicenceCheck(new InspirePredefinedDatasetDownloadService(),
                "InspirePredefinedDatasetDownload", "atomJson", (String) ui.extension.get("atomJson"));
        // Out-parameter: handleRESTRequest puts the response headers as a JSON string into element
        // 0, read below for Location.
        String[] headers = new String[1];
        // The order is activate, then the request, then deactivate and shutdown.
        soe.activate();
        // The language de selects the German dataset feed, which the service answers with a
        // redirect whose Location is checked below.
        soe.handleRESTRequest("", "", "openSearch", "{\"spatial_dataset_identifier_code\":\"AD_Addresses\","
                + "\"spatial_dataset_identifier_namespace\":\"http://www.sample.org/inspire/\",\"language\":\"de\"}", "xml", "{}", headers);
        soe.deactivate();
        soe.shutdown();
        assertEquals(base() + "dataset_addresses_de.xml", new JSONObject(headers[0]).getString("Location"));
    }

    @Test
    public void feedsLinkTheServiceAddressEnteredBeforeApply() throws Exception {
        ui = new PageTestSupport("InspirePredefinedDatasetDownload");
        // Uses click because the button opens the advanced dialog; type then waits for its field
        // to show.
        click(button(JButton.class, "Edit advanced properties..."));
        type("onlineResource{", "http://www.sample.org/arcgis/rest/services/SampleInspire/MapServer/exts/InspirePredefinedDatasetDownload");
        click(button(JButton.class, "Close"));
        loadAndApply(new File("stubs/data/atom/download_service_en.xml"));
        JSONObject en = new JSONObject((String) ui.extension.get("atomJson")).getJSONArray("atomJson").getJSONObject(0);
        assertEquals("http://www.sample.org/arcgis/server/arcgisoutput/SampleInspire_MapServer/download_service_en.xml", en.getString("url"));
    }

    @Test
    public void aMultipartDatasetImportedByThePageIsAnsweredByTheServiceOnTheHost() throws Exception {
        // the sample feeds with the dataset feeds renamed, so that only the page's output holds them
        Path feeds = Files.createTempDirectory("atom");
        // The rename is applied both to file names and to file contents, so the links between the
        // feeds still resolve.
        for (File f : new File("stubs/data/atom").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("dataset_addresses_", "dataset_imported_");
            Files.write(feeds.resolve(f.getName().replace("dataset_addresses_", "dataset_imported_")), text.getBytes(StandardCharsets.UTF_8));
        }
        MapServerHost host = new MapServerHost(HostSettings.current());
        host.start(0);
        try {
            ui = new PageTestSupport("InspirePredefinedDatasetDownload");
            loadAndApply(feeds.resolve("download_service_en.xml").toFile());
            // a new start of the host keeps the feeds the page wrote
            host.stop();
            host = new MapServerHost(HostSettings.current());
            // Restarted on HostSettings' port so that the base() URLs written into the feeds reach
            // this host.
            host.start(HostSettings.current().getPort());
            // The renamed dataset id proves the answer is the page's output, not the sample feed.
            assertTrue(get(base() + "download_service_en.xml").contains("<id>" + base() + "dataset_imported_en.xml</id>"));
            // The extension is registered on the new host, since the restart made a fresh
            // MapServerHost.
            host.putExtension("InspirePredefinedDatasetDownload", SOETestSupport.behindLicenceCheck(new InspirePredefinedDatasetDownloadService(),
                    "InspirePredefinedDatasetDownload", "atomJson", (String) ui.extension.get("atomJson")));
            String openSearch = HostSettings.current().getBaseURL() + "/rest/services/SampleInspire/MapServer/exts/InspirePredefinedDatasetDownload/"
                    + "openSearch?f=xml&spatial_dataset_identifier_code=AD_Addresses&spatial_dataset_identifier_namespace=http://www.sample.org/inspire/"
                    + "&language=en";
            // The crs and type filters pick the 3035 GML download, with %2B encoding the plus
            // sign. The multipart download is answered with a feed listing its parts.
            String multipart = get(openSearch + "&crs=http://www.opengis.net/def/crs/EPSG/0/3035&type=application/gml%2Bxml");
            assertTrue(multipart, multipart.startsWith("<feed") && multipart.contains("addresses_3035_part2.gml"));
            // the redirect to the dataset feed leads to the feed the page wrote, which the host serves
            assertTrue(get(openSearch).contains("<id>" + base() + "dataset_imported_en.xml</id>"));
        } finally {
            host.stop();
        }
    }

    /**
     * Reads the whole body as UTF-8; for HTTP, an error status makes openStream throw an
     * IOException instead of returning the error body.
     */
    private static String get(String url) throws Exception {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void feedsBreakingARuleAreRefusedWithItsMessage() throws Exception {
        // The copies get broken one at a time, so the files under stubs stay intact.
        Path feeds = Files.createTempDirectory("atom");
        for (File f : new File("stubs/data/atom").listFiles()) {
            Files.copy(f.toPath(), feeds.resolve(f.getName()));
        }
        ui = new PageTestSupport("InspirePredefinedDatasetDownload");
        // This is the value before any load; each refused apply must leave it unchanged.
        String settingsAtomJson = (String) ui.extension.get("atomJson");
        String code = "<inspire_dls:spatial_dataset_identifier_code>AD_Addresses</inspire_dls:spatial_dataset_identifier_code>";
        // feed, text, its replacement, start and part of the message shown
        String[][] breaks = {
            {"download_service_en.xml", "<name>Sample authority</name>", "", "The download service feed", "atom:author with atom:name is missing."},
            {"download_service_de.xml", code, "", "The entry dataset_addresses_de.xml of the feed download_service_de.xml breaks",
                "inspire_dls:spatial_dataset_identifier_code is missing."},
            {"opensearch_description.xml", "ShortName>", "Name>", "The OpenSearch description opensearch_description.xml", "ShortName is missing."},
            {"dataset_addresses_de.xml", "<category term", "<categories term", "The entry " + DOWNLOADS + "addresses_4258.zip of the dataset feed "
                + "dataset_addresses_de.xml", "atom:category with the CRS in its term is missing."},
        };
        // Each row gets a fresh page, so no message or loaded state carries over from the previous
        // row.
        for (String[] b : breaks) {
            ui.close();
            ui = new PageTestSupport("InspirePredefinedDatasetDownload");
            Path feed = feeds.resolve(b[0]);
            String good = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
            // The first row, for example, removes the author's name from the English feed, so the
            // message must start with "The download service feed" and name the missing atom:name.
            Files.write(feed, good.replace(b[1], b[2]).getBytes(StandardCharsets.UTF_8));
            try {
                // fail is reached only if apply accepts the broken feed.
                loadAndApply(feeds.resolve("download_service_en.xml").toFile());
                fail(b[0]);
            } catch (java.util.concurrent.ExecutionException e) {
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AutomationException);
            }
            String shown = message();
            assertTrue(shown, shown.startsWith(b[3]) && shown.contains(b[4]));
            assertEquals(settingsAtomJson, ui.extension.get("atomJson"));
            // Restores the good text so that the next row breaks only its own file.
            Files.write(feed, good.getBytes(StandardCharsets.UTF_8));
        }
    }
}
