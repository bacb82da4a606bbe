/* Part of the geodatabase stand-in (not host API): the rows of a query over JDBC, as cursors, rows, features and fields. */
package com.esri.arcgis.standin;

import com.esri.arcgis.geodatabase.ICursor;
import com.esri.arcgis.geodatabase.IFeature;
import com.esri.arcgis.geodatabase.IFeatureCursor;
import com.esri.arcgis.geodatabase.IField;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geodatabase.IRow;
import com.esri.arcgis.geodatabase.esriFieldType;
import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IGeometry;
import com.esri.arcgis.geometry.ISpatialReference;
import com.esri.arcgis.geometry.Point;
import com.esri.arcgis.geometry.SpatialReferenceEnvironment;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.MemoryBlobStream;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * The result of one SELECT, read at once. Values come as the host gives them: Integer, Short,
 * Double, String (trimmed), java.util.Date, MemoryBlobStream for binary columns, and the geometry
 * (Point, or the Envelope of a polygon) for the SHAPE column. Rows of a table can be changed and
 * stored back.
 */
public class GdbCursor implements ICursor, IFeatureCursor {

    /** The name of the object-id field of tables and feature classes. */
    public static final String OID_FIELD = "OBJECTID";
    public static final String SHAPE_FIELD = "SHAPE";

    private final Gdb m_gdb;
    private final String[] m_dataset;
    private final Fields m_fields;
    private final Iterator<Object[]> m_rows;

    /** Runs the query; dataset is the table the rows belong to, or null for rows that cannot be stored. */
    public GdbCursor(Gdb gdb, String[] dataset, String sql, Object... params) throws IOException {
        m_gdb = gdb;
        m_dataset = dataset;
        List<Object[]> rows = new ArrayList<Object[]>();
        try (PreparedStatement statement = gdb.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                m_fields = new Fields(meta);
                while (rs.next()) {
                    Object[] row = new Object[meta.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = read(rs, i + 1, meta.getColumnType(i + 1));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new AutomationException(new SQLException(e.getMessage() + " SQL: " + sql, e));
        }
        m_rows = rows.iterator();
    }

    private static Object read(ResultSet rs, int column, int sqlType) throws SQLException {
        Object value;
        switch (sqlType) {
        case Types.INTEGER:
        case Types.BIGINT:
            value = rs.getInt(column);
            break;
        case Types.SMALLINT:
        case Types.TINYINT:
            value = rs.getShort(column);
            break;
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DECIMAL:
        case Types.NUMERIC:
            value = rs.getDouble(column);
            break;
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CLOB:
            String text = rs.getString(column);
            value = text == null ? null : text.trim();
            break;
        case Types.DATE:
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            Timestamp time = rs.getTimestamp(column);
            value = time == null ? null : new java.util.Date(time.getTime());
            break;
        case Types.BLOB:
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            byte[] bytes = rs.getBytes(column);
            value = bytes == null ? null : new MemoryBlobStream(bytes);
            break;
        default:
            value = rs.getObject(column);
        }
        return rs.wasNull() ? null : value;
    }

    public IFields getFields() {
        return m_fields;
    }

    public IRow nextRow() {
        return m_rows.hasNext() ? new Row(m_rows.next()) : null;
    }

    public IFeature nextFeature() {
        return m_rows.hasNext() ? new Row(m_rows.next()) : null;
    }

    /** The shape of the WKT text: a Point, or the Envelope of a polygon, in EPSG:4258. */
    static IGeometry toGeometry(String wkt) throws IOException {
        String text = wkt.trim().toUpperCase();
        int open = text.indexOf('(');
        if (open < 0) {
            throw new AutomationException(new IllegalArgumentException("unsupported shape: " + wkt));
        }
        String[] numbers = text.substring(open).replaceAll("[(),]", " ").trim().split("\\s+");
        ISpatialReference sr = new SpatialReferenceEnvironment().createSpatialReference(Gdb.SHAPE_SRID);
        if (text.startsWith("POINT")) {
            Point point = new Point();
            point.setX(Double.parseDouble(numbers[0]));
            point.setY(Double.parseDouble(numbers[1]));
            point.setSpatialReferenceByRef(sr);
            return point;
        }
        if (text.startsWith("POLYGON")) {
            double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
            for (int i = 0; i + 1 < numbers.length; i += 2) {
                double x = Double.parseDouble(numbers[i]);
                double y = Double.parseDouble(numbers[i + 1]);
                xmin = Math.min(xmin, x);
                xmax = Math.max(xmax, x);
                ymin = Math.min(ymin, y);
                ymax = Math.max(ymax, y);
            }
            Envelope envelope = new Envelope();
            envelope.putCoords(xmin, ymin, xmax, ymax);
            envelope.setSpatialReferenceByRef(sr);
            return envelope;
        }
        throw new AutomationException(new IllegalArgumentException("unsupported shape: " + wkt));
    }

    /** The fields of a query result; names are found ignoring case. */
    public static class Fields implements IFields {

        private final List<String> m_names = new ArrayList<String>();
        private final List<Integer> m_types = new ArrayList<Integer>();

        Fields(ResultSetMetaData meta) throws SQLException {
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String name = meta.getColumnLabel(i);
                m_names.add(name);
                m_types.add(fieldType(name, meta.getColumnType(i)));
            }
        }

        private static int fieldType(String name, int sqlType) {
            if (name.equalsIgnoreCase(SHAPE_FIELD)) {
                return esriFieldType.esriFieldTypeGeometry;
            }
            switch (sqlType) {
            case Types.INTEGER:
            case Types.BIGINT:
                return name.equalsIgnoreCase(OID_FIELD) ? esriFieldType.esriFieldTypeOID : esriFieldType.esriFieldTypeInteger;
            case Types.SMALLINT:
            case Types.TINYINT:
                return esriFieldType.esriFieldTypeSmallInteger;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return esriFieldType.esriFieldTypeDouble;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return esriFieldType.esriFieldTypeDate;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return esriFieldType.esriFieldTypeBlob;
            default:
                return esriFieldType.esriFieldTypeString;
            }
        }

        public int getFieldCount() {
            return m_names.size();
        }

        public int findField(String name) {
            for (int i = 0; i < m_names.size(); i++) {
                if (m_names.get(i).equalsIgnoreCase(name)) {
                    return i;
                }
            }
            return -1;
        }

        public IField getField(final int index) throws IOException {
            if (index < 0 || index >= m_names.size()) {
                throw new AutomationException(new IndexOutOfBoundsException("no field " + index));
            }
            return new IField() {
                public int getType() {
                    return m_types.get(index);
                }

                public String getName() {
                    return m_names.get(index);
                }
            };
        }
    }

    /** One row; setValue and store write the changed values back to the table. */
    private class Row implements IRow, IFeature {

        private final Object[] m_values;
        private final BitSet m_changed = new BitSet();

        Row(Object[] values) {
            m_values = values;
        }

        public IFields getFields() {
            return m_fields;
        }

        public Object getValue(int index) throws IOException {
            check(index);
            if (m_fields.m_types.get(index) == esriFieldType.esriFieldTypeGeometry && m_values[index] instanceof String) {
                return toGeometry((String) m_values[index]);
            }
            return m_values[index];
        }

        public void setValue(int index, Object value) throws IOException {
            check(index);
            m_values[index] = value;
            m_changed.set(index);
        }

        public void store() throws IOException {
            int oid = m_fields.findField(OID_FIELD);
            if (m_dataset == null || oid < 0) {
                throw new AutomationException(new IllegalStateException("row of a query cannot be stored"));
            }
            if (m_changed.isEmpty()) {
                return;
            }
            StringBuilder sql = new StringBuilder("UPDATE ").append(Gdb.sqlName(m_dataset)).append(" SET ");
            List<Object> params = new ArrayList<Object>();
            for (int i = m_changed.nextSetBit(0); i >= 0; i = m_changed.nextSetBit(i + 1)) {
                sql.append(params.isEmpty() ? "" : ", ").append('"').append(m_fields.m_names.get(i)).append("\" = ?");
                params.add(m_values[i]);
            }
            sql.append(" WHERE \"").append(m_fields.m_names.get(oid)).append("\" = ?");
            params.add(m_values[oid]);
            m_gdb.update(sql.toString(), params.toArray());
            m_changed.clear();
        }

        public int getOID() throws IOException {
            int oid = m_fields.findField(OID_FIELD);
            if (oid < 0 || m_values[oid] == null) {
                throw new AutomationException(new IllegalStateException("row without object id"));
            }
            return ((Number) m_values[oid]).intValue();
        }

        public IGeometry getShape() throws IOException {
            int shape = m_fields.findField(SHAPE_FIELD);
            // Each call parses the stored text anew, so changing the returned geometry leaves the
            // row as it was. In ArcObjects, IFeature.getShape returns the feature's own geometry,
            // and getShapeCopy returns a clone.
            return shape < 0 || m_values[shape] == null ? null : (IGeometry) getValue(shape);
        }

        private void check(int index) throws IOException {
            if (index < 0 || index >= m_values.length) {
                throw new AutomationException(new IndexOutOfBoundsException("no field " + index));
            }
        }
    }
}
