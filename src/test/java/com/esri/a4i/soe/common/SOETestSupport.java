package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.MapConfigProperties;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.standin.Gdb;
import com.esri.arcgis.standin.HostSettings;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Sets an INSPIRE SOE up on the sample map service as {@code construct} does after its licence
 * check (which the licence server's stand-in refuses): {@code init}, then the context attributes
 * and {@code initializeSOEContext} with the service properties.
 */
public final class SOETestSupport {

    private SOETestSupport() {
    }

    /** The sample geodatabase's connection string, as the sample map names it. */
    public static final String SAMPLE_GDB = HostSettings.readJSON("stubs/data/sample-map.json").getString("connectionString");

    /** A new JDBC connection to the sample geodatabase (whose server the geodatabase stand-in starts when none answers). */
    public static Connection sampleDatabase() throws Exception {
        Gdb gdb = new Gdb(Gdb.parse(SAMPLE_GDB), 2);
        gdb.connection();
        return DriverManager.getConnection(gdb.getUrl(), "SA", "");
    }

    public static MapServer sampleMapServer() throws Exception {
        MapServer mapServer = new MapServer();
        mapServer.connect("stubs/data/sample-map.json");
        return mapServer;
    }

    /** properties: key, value, key, value, … on top of onlineResource and the languages. */
    public static <T extends AbstractInspireService> T behindLicenceCheck(T soe, String soeName, String... properties)
            throws Exception {
        HostSettings.current().installA4IOutput(true);
        final MapServer mapServer = sampleMapServer();
        soe.init(() -> mapServer);
        MapConfigProperties config = new MapConfigProperties();
        config.addProperty("onlineResource", "http://127.0.0.1:6080/arcgis/rest/services/"
                + mapServer.getConfigurationName() + "/MapServer/exts/" + soeName + "/service");
        config.addProperty("supportedLanguages", "en,de");
        config.addProperty("defaultLanguage", "en");
        for (int i = 0; i < properties.length; i += 2) {
            config.addProperty(properties[i], properties[i + 1]);
        }
        SOEProcessContext ctx = soe.getSOEProcessContext();
        ctx.setAttribute("streamingEnabled", config.getConfigValue("streamingEnabled").isEmpty() ? "true" : config.getConfigValue("streamingEnabled"));
        ctx.setAttribute("wmsUsesLayernames", config.getConfigValue("wmsUsesLayernames").isEmpty() ? "false" : config.getConfigValue("wmsUsesLayernames"));
        soe.initializeSOEContext(ctx, config);
        return soe;
    }
}
