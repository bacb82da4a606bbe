package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.MapConfigProperties;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.arcgis.carto.MapServer;
import com.esri.arcgis.server.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Sets an INSPIRE SOE up on the sample map service as {@code construct} does after its licence
 * check (which the licence server's stand-in refuses): {@code init}, then the context attributes
 * and {@code initializeSOEContext} with the service properties.
 */
public final class SOETestSupport {

    private SOETestSupport() {
    }

    public static MapServer sampleMapServer() throws Exception {
        MapServer mapServer = new MapServer();
        mapServer.connect("stubs/data/sample-map.json");
        return mapServer;
    }

    /** properties: key, value, key, value, … on top of onlineResource and the languages. */
    public static <T extends AbstractInspireService> T behindLicenceCheck(T soe, String soeName, String... properties)
            throws Exception {
        installA4IOutput();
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

    /** Copies the files the product installs in its server directory (stubs/data/a4i-output) into that directory. */
    private static void installA4IOutput() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/config-store/serverdirs/arcgisforinspire.json")),
                StandardCharsets.UTF_8);
        Path from = Paths.get("stubs/data/a4i-output");
        Path to = Paths.get(new JSONObject(json).getString("physicalPath"));
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
