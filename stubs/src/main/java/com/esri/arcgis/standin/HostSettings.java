/* Part of the map server's stand-in (not host API): the host's settings file, stubs/data/host-settings.json. */
package com.esri.arcgis.standin;

import com.esri.arcgis.server.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The settings of the map server host: its loopback port, the map service, the server folder and the
 * extensions with their service properties. Read from the file named by the system property
 * {@code standin.settings}, by default {@code stubs/data/host-settings.json}.
 */
public final class HostSettings {

    private static HostSettings current;

    private final JSONObject m_settings;
    private int m_port;

    private HostSettings(JSONObject settings) {
        m_settings = settings;
        m_port = settings.getInt("port");
        // the server's processes find their installation through AGSSERVER
        if (System.getProperty("AGSSERVER") == null) {
            System.setProperty("AGSSERVER", new File(settings.getString("agsServer")).getAbsolutePath());
        }
    }

    public static synchronized HostSettings current() {
        if (current == null) {
            current = new HostSettings(readJSON(System.getProperty("standin.settings", "stubs/data/host-settings.json")));
        }
        return current;
    }

    public static JSONObject readJSON(String path) {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The name the sample map service is published under (its map description says it). */
    public String getServiceName() {
        return readJSON(m_settings.getString("map")).getString("serviceName");
    }

    public JSONObject json() {
        return m_settings;
    }

    public int getPort() {
        return m_port;
    }

    /** The port the host really listens on (a port 0 setting lets the system choose). */
    public void setPort(int port) {
        m_port = port;
    }

    /**
     * Copies the files the product installs in its server directory (the setting {@code a4iOutput})
     * into that directory, the {@code physicalPath} of the config store's
     * {@code serverdirs/arcgisforinspire.json}. A file already there stays as it is (a page may have
     * written it), unless replaceExisting.
     */
    public void installA4IOutput(boolean replaceExisting) throws IOException {
        Path from = Paths.get(m_settings.getString("a4iOutput"));
        Path to = Paths.get(readJSON(m_settings.getString("agsServer") + "/config-store/serverdirs/arcgisforinspire.json")
                .getString("physicalPath"));
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (replaceExisting || !Files.exists(target)) {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The base URL of the host, e.g. http://127.0.0.1:6080/arcgis. */
    public String getBaseURL() {
        return "http://127.0.0.1:" + m_port + "/arcgis";
    }
}
