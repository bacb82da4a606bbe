/* Part of the geodatabase stand-in (not host API): a geodatabase connection over JDBC (HSQLDB), shared by the workspace stand-ins. */
package com.esri.arcgis.standin;

import com.esri.arcgis.datasourcesGDB.FileGDBWorkspaceFactory;
import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.esriDatasetType;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.json.JSONObject;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hsqldb.server.Server;

/**
 * One geodatabase as a workspace sees it: its connection properties ({@code KEY=VALUE;...}, the
 * key {@code DATABASE} is the JDBC URL, {@code USER} the connected user), its workspace type
 * (2 = remote database as from the SDE factory, 1 = local database as from the file geodatabase
 * factory) and its datasets, the base tables of the database. A table with a {@code SHAPE} column
 * is a feature class. Dataset names are {@code OWNER.Table} for type 2 and {@code Table} for type 1.
 * Names are looked up ignoring case.
 */
public final class Gdb {

    /** The EPSG code of the shapes (WKT text) in the sample's feature classes. */
    public static final int SHAPE_SRID = 4258;

    /** Databases opened with a URL starting so (copies of the sample in this JVM) are made from the sample script on first open. */
    private static final String SAMPLE_URL = "jdbc:hsqldb:mem:sample";

    /**
     * A database server on this machine: {@code jdbc:hsqldb:hsql://127.0.0.1:<port>/<name>}. When none
     * answers, the first program that opens it starts HSQLDB's server on that port over the file
     * database {@code target/gdb/<name>}; an empty one is made from the sample script.
     */
    private static final Pattern SERVER_URL = Pattern.compile("jdbc:hsqldb:hsql://(127\\.0\\.0\\.1):(\\d+)/(\\w+)");

    private static final Map<String, Connection> CONNECTIONS = new HashMap<String, Connection>();

    private final PropertySet m_properties = new PropertySet();
    private final int m_type;

    public Gdb(IPropertySet properties, int type) throws IOException {
        Object[][] names = new Object[1][];
        Object[][] values = new Object[1][];
        properties.getAllProperties(names, values);
        for (int i = 0; i < names[0].length; i++) {
            m_properties.setProperty(String.valueOf(names[0][i]), values[0][i]);
        }
        m_type = type;
        if (getUrl().isEmpty()) {
            throw new AutomationException(new IllegalArgumentException("connection without DATABASE"));
        }
    }

    /**
     * The workspace of a map description: its {@code connectionString}, opened by the factory its
     * {@code workspaceFactory} names ("SDE", the default, or "FGDB").
     */
    public static IWorkspace openWorkspace(JSONObject description) throws IOException {
        String connection = description.getString("connectionString");
        if (description.has("workspaceFactory") && "FGDB".equalsIgnoreCase(description.getString("workspaceFactory"))) {
            return new FileGDBWorkspaceFactory().openFromString(connection, 0);
        }
        return new SdeWorkspaceFactory().openFromString(connection, 0);
    }

    /** Parses a connection string {@code KEY=VALUE;KEY=VALUE} into its properties. */
    public static PropertySet parse(String connectionString) {
        PropertySet properties = new PropertySet();
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                properties.setProperty(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return properties;
    }

    public PropertySet getConnectionProperties() {
        PropertySet copy = new PropertySet();
        Object[][] names = new Object[1][];
        Object[][] values = new Object[1][];
        m_properties.getAllProperties(names, values);
        for (int i = 0; i < names[0].length; i++) {
            copy.setProperty(String.valueOf(names[0][i]), values[0][i]);
        }
        return copy;
    }

    public int getType() {
        return m_type;
    }

    public String getUrl() {
        Object url = m_properties.getProperty("DATABASE");
        return url == null ? "" : url.toString();
    }

    /** The connected user: the USER property, else the database user. */
    public String getConnectedUser() throws IOException {
        Object user = m_properties.getProperty("USER");
        if (user != null && user.toString().length() > 0) {
            return user.toString();
        }
        try {
            return connection().getMetaData().getUserName();
        } catch (SQLException e) {
            throw new AutomationException(e);
        }
    }

    /** The schema of unqualified names: the connected user's, or for type 1 the database's default schema. */
    public String getDefaultSchema() throws IOException {
        if (m_type == 2) {
            return getConnectedUser();
        }
        try {
            return connection().getSchema();
        } catch (SQLException e) {
            throw new AutomationException(e);
        }
    }

    /** The open JDBC connection of this database (one per URL and JVM, auto-commit). */
    public Connection connection() throws IOException {
        String url = getUrl();
        synchronized (CONNECTIONS) {
            try {
                Connection connection = CONNECTIONS.get(url);
                if (connection == null || !connection.isValid(5)) {
                    Matcher server = SERVER_URL.matcher(url);
                    if (server.matches()) {
                        startServer(server);
                    }
                    if (server.matches() || url.startsWith(SAMPLE_URL)) {
                        createSample(url);
                    }
                    connection = DriverManager.getConnection(url, "SA", "");
                    CONNECTIONS.put(url, connection);
                }
                return connection;
            } catch (SQLException e) {
                throw new AutomationException(e);
            }
        }
    }

    /** Starts the database server of the URL when none answers. */
    private static void startServer(Matcher matcher) {
        try {
            DriverManager.getConnection(matcher.group(), "SA", "").close();
        } catch (SQLException none) {
            Server server = new Server();
            server.setLogWriter(null);
            server.setSilent(true);
            server.setAddress(matcher.group(1));
            server.setPort(Integer.parseInt(matcher.group(2)));
            server.setDatabaseName(0, matcher.group(3));
            // every commit is on disk at once: the programs that start the server may end at any time
            server.setDatabasePath(0, "file:target/gdb/" + matcher.group(3) + ";hsqldb.write_delay=false");
            server.setDaemon(true);
            server.setNoSystemExit(true);
            server.start();
        }
    }

    /** Runs the sample script (system property standin.gdbScript, default stubs/data/sample-gdb.sql) when schema INSPIRE is missing. */
    private static void createSample(String url) throws SQLException, IOException {
        try (Connection connection = DriverManager.getConnection(url, "SA", "");
                Statement statement = connection.createStatement()) {
            try (ResultSet rs = statement.executeQuery(
                    "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = 'INSPIRE'")) {
                rs.next();
                if (rs.getInt(1) > 0) {
                    return;
                }
            }
            File script = new File(System.getProperty("standin.gdbScript", "stubs/data/sample-gdb.sql"));
            StringBuilder sql = new StringBuilder();
            for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    String text = sql.toString().trim();
                    statement.execute(text.substring(0, text.length() - 1));
                    sql.setLength(0);
                }
            }
        }
    }

    /** The datasets: {schema, table, "FC" or "T"} for each base table. Type 1 sees only the default schema. */
    public List<String[]> datasets() throws IOException {
        List<String[]> datasets = new ArrayList<String[]>();
        String sql = "SELECT t.TABLE_SCHEMA, t.TABLE_NAME, (SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS c"
                + " WHERE c.TABLE_SCHEMA = t.TABLE_SCHEMA AND c.TABLE_NAME = t.TABLE_NAME AND c.COLUMN_NAME = 'SHAPE')"
                + " FROM INFORMATION_SCHEMA.TABLES t WHERE t.TABLE_TYPE = 'BASE TABLE'"
                + " AND t.TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') ORDER BY 1, 2";
        String onlySchema = m_type == 1 ? getDefaultSchema() : null;
        try (Statement statement = connection().createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                if (onlySchema == null || onlySchema.equals(rs.getString(1))) {
                    datasets.add(new String[] {rs.getString(1), rs.getString(2), rs.getInt(3) > 0 ? "FC" : "T"});
                }
            }
        } catch (SQLException e) {
            throw new AutomationException(e);
        }
        return datasets;
    }

    /** Whether a dataset is of an esriDatasetType (any, table or feature class). */
    public static boolean isOfType(String[] dataset, int datasetType) {
        switch (datasetType) {
        case esriDatasetType.esriDTAny:
            return true;
        case esriDatasetType.esriDTFeatureClass:
            return "FC".equals(dataset[2]);
        case esriDatasetType.esriDTTable:
            return "T".equals(dataset[2]);
        default:
            return false;
        }
    }

    /** The dataset of a name {@code [db.][owner.]table} (ignoring case), or null. */
    public String[] resolve(String name) throws IOException {
        String[] parts = name.split("\\.");
        String table = parts[parts.length - 1];
        String schema = parts.length > 1 ? parts[parts.length - 2] : getDefaultSchema();
        for (String[] dataset : datasets()) {
            if (dataset[0].equalsIgnoreCase(schema) && dataset[1].equalsIgnoreCase(table)) {
                return dataset;
            }
        }
        return null;
    }

    /** The name of a dataset as the workspace gives it. */
    public String datasetName(String[] dataset) {
        return m_type == 1 ? dataset[1] : dataset[0] + "." + dataset[1];
    }

    /** The dataset's name for SQL: {@code "SCHEMA"."Table"}. */
    public static String sqlName(String[] dataset) {
        return '"' + dataset[0] + "\".\"" + dataset[1] + '"';
    }

    /** Runs a statement (with values as parameters) and gives the number of rows it changed. */
    public int update(String sql, Object... params) throws IOException {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new AutomationException(new SQLException(e.getMessage() + " SQL: " + sql, e));
        }
    }

    /** Runs a statement as given. */
    public void execute(String sql) throws IOException {
        try (Statement statement = connection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new AutomationException(new SQLException(e.getMessage() + " SQL: " + sql, e));
        }
    }
}
