/* Part of the catalog application's stand-in (not host API): the host program that opens an extension's property page for the sample service. */
package com.esri.arcgis.standin;

import com.esri.a4i.soe.config.atom.PredefinedDatasetDownloadServicePropPage;
import com.esri.a4i.soe.config.common.AbstractSOEPropertyPage;
import com.esri.a4i.soe.config.download.FeatureDownloadServicePropPage;
import com.esri.a4i.soe.config.view.ViewServicePropPage;
import com.esri.arcgis.server.IEnumServerDirectory;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Does the catalog application's part for the property page of a named extension of the sample
 * service ({@code InspireView}, {@code InspireFeatureDownload}, {@code InspirePredefinedDatasetDownload}):
 * it finds the page for the extension type, hands it the service's name, URL and directories, calls
 * {@code initGUI} with the service's and the extension's properties (stubs/data/host-settings.json,
 * stubs/data/sample-map.json) and shows it in a window; OK calls {@code apply} and prints the
 * extension properties it gives back, Cancel closes.
 */
public final class CatalogHost {

    private CatalogHost() {
    }

    public static void main(String[] args) throws Exception {
        final AbstractSOEPropertyPage page = page(args.length > 0 ? args[0] : "InspireView");
        final HashMap<String, Object> server = serverProperties();
        final HashMap<String, Object> extension = extensionProperties(page.getServerObjectExtensionType());
        SwingUtilities.invokeAndWait(() -> {
            final JFrame window = open(page, server, extension);
            JButton ok = new JButton("OK");
            ok.addActionListener(e -> {
                try {
                    page.apply(server, extension);
                    System.out.println("extension properties of " + page.getServerObjectExtensionType() + " (page changed: "
                            + page.isPageChanged() + "):");
                    for (java.util.Map.Entry<String, Object> p : new TreeMap<String, Object>(extension).entrySet()) {
                        System.out.println(p.getKey() + "=" + p.getValue());
                    }
                    System.exit(0);
                } catch (Exception x) {
                    // as the catalog application: the page refused, its dialog stays open
                    System.out.println("apply refused: " + x.getMessage());
                }
            });
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> System.exit(0));
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            buttons.add(cancel);
            window.add(buttons, BorderLayout.SOUTH);
            window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            window.setVisible(true);
        });
    }

    /** The property page registered for the extension type. */
    public static AbstractSOEPropertyPage page(String soeName) {
        for (AbstractSOEPropertyPage page : new AbstractSOEPropertyPage[] {new ViewServicePropPage(),
            new FeatureDownloadServicePropPage(), new PredefinedDatasetDownloadServicePropPage()}) {
            if (page.getServerObjectExtensionType().equals(soeName)) {
                return page;
            }
        }
        throw new IllegalArgumentException("no property page for " + soeName);
    }

    /**
     * Sets the page up for the sample service as the catalog application does and returns its
     * window, the page's frame with the page in a border layout's centre (not yet shown).
     */
    public static JFrame open(AbstractSOEPropertyPage page, HashMap<String, Object> server, HashMap<String, Object> extension) {
        HostSettings settings = HostSettings.current();
        final String outputDir = (String) server.get("outputDir");
        try {
            page.setServiceName(settings.getServiceName());
            page.setQualifiedDefaultName(settings.getServiceName());
            page.setServiceURL(settings.getBaseURL() + "/services/" + settings.getServiceName() + "/MapServer/"
                    + page.getServerObjectExtensionType());
            page.setPageReadOnly(false);
            page.setServerDirectories(new IEnumServerDirectory() {
                public String toString() {
                    return "arcgisoutput " + outputDir;
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        page.setHostProperties(server, extension);
        JFrame frame = page.initGUI(server, extension);
        JFrame window = new JFrame(frame.getTitle());
        window.setLayout(new BorderLayout());
        window.add(frame.getContentPane(), BorderLayout.CENTER);
        window.setSize(frame.getWidth(), frame.getHeight() + 45);
        window.setLocationRelativeTo(null);
        return window;
    }

    /** The map service's properties: its definition, output directories and record limit. */
    public static HashMap<String, Object> serverProperties() throws Exception {
        HostSettings settings = HostSettings.current();
        JSONObject map = HostSettings.readJSON(settings.json().getString("map"));
        // the map's own output directory lies in the server's output directory, named <service>_MapServer
        String virtual = map.getString("virtualOutputDirectory");
        HashMap<String, Object> server = new HashMap<String, Object>();
        server.put("filePath", new File(settings.json().getString("map")).getAbsolutePath());
        File output = new File(map.getString("outputDirectory")).getAbsoluteFile();
        output.mkdirs(); // the published service has its output directory
        server.put("outputDir", output.getParent());
        server.put("virtualOutputDir", virtual.substring(0, virtual.lastIndexOf('/', virtual.length() - 2)));
        server.put("maxRecordCount", "1000");
        return server;
    }

    /** The extension's stored properties, as the host's settings give them. */
    public static HashMap<String, Object> extensionProperties(String soeName) {
        HashMap<String, Object> extension = new HashMap<String, Object>();
        JSONArray extensions = HostSettings.current().json().getJSONArray("extensions");
        for (int i = 0; i < extensions.length(); i++) {
            JSONObject soe = extensions.getJSONObject(i);
            if (soe.getString("typeName").equals(soeName)) {
                JSONObject properties = soe.getJSONObject("properties");
                for (Iterator<?> keys = properties.keys(); keys.hasNext();) {
                    String key = (String) keys.next();
                    extension.put(key, properties.getString(key));
                }
            }
        }
        return extension;
    }
}
