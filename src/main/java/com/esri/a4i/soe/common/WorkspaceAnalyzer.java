package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.Disposable;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.arcgis.geodatabase.IDatasetName;
import com.esri.arcgis.geodatabase.IEnumDatasetName;
import com.esri.arcgis.geodatabase.IFeatureClass;
import com.esri.arcgis.geodatabase.IFields;
import com.esri.arcgis.geodatabase.ITable;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabase.Workspace;
import com.esri.arcgis.geodatabase.esriDatasetType;
import com.esri.arcgis.geodatabase.esriWorkspaceType;
import com.esri.arcgis.system.IPropertySet;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Offers methods that can be used for easy inspection of a certain workspace.
 * <p>
 * This class offers methods that are used in all other functional classes.
 * Provides common properties such as the version of the INSPIRE GDB.
 * </p>
 *
 */
public abstract class WorkspaceAnalyzer implements Disposable {

    private LayerInfoTable layerInfoTable;
    private SubtypesInfoTable subtypesInfoTable;
    private SpatialObjectTypeInfoTable spatialObjectTypeInfoTable;
    private RelationShipInfoTable relationShipInfoTable;
    private A4IInfosTable a4IInfosTable;

    private Workspace workspace;

    private boolean isInspireWorkspace = false;
    private String activeDatabaseScheme = "";
    private boolean inMemoryTables = true;

    /**
     * The meta tables are built and the workspace is checked inside this constructor.
     * getSchemaPrefix and qualifyTableName are therefore called before any subclass constructor
     * body has run, so their implementations must not rely on state set there.
     */
    public WorkspaceAnalyzer(Workspace workspace, boolean inMemoryTables) {
        this.workspace = workspace;
        this.inMemoryTables = inMemoryTables;

        initializeMetaTables();
        checkInternally();
    }

    /**
     * Switching the scheme rebuilds every meta table object and reruns the INSPIRE check. Callers
     * should read isInspireWorkspace() again afterwards, because the new scheme may lack the meta
     * tables.
     */
    public void setActiveDatabaseScheme(String inspireGDBLogicalPrefix) {
        this.activeDatabaseScheme = inspireGDBLogicalPrefix;

        initializeMetaTables();
        checkInternally();
    }

    private void initializeMetaTables() {
        // The LayerInfo id-field probe uses the prefix current at this moment, so it is
        // re-evaluated on every scheme switch. The spatial object type and A4I info tables always
        // get false here, whatever inMemoryTables says.
        layerInfoTable = new LayerInfoTable(layerInfoHasNewIdField(workspace), inMemoryTables);
        subtypesInfoTable = new SubtypesInfoTable(inMemoryTables);
        spatialObjectTypeInfoTable = new SpatialObjectTypeInfoTable(false);
        relationShipInfoTable = new RelationShipInfoTable(inMemoryTables);
        a4IInfosTable = new A4IInfosTable(false);
    }

    /**
     * The workspace counts as INSPIRE only when all four meta tables exist: LayerInfo, subtypes,
     * spatial object type and relationship. The A4I info table is not part of the check. Any
     * failure is rethrown as IllegalStateException.
     */
    private void checkInternally() {
        try {
            if (workspace != null) {
                iterateWorkspaceDatasets();
            }

            // This must stay false. isInspireWorkspace is not yet known here, and with true every
            // lookup would return false before touching the workspace, so the flag could never
            // become true.
            boolean checkInspireWorkspace = false;

            boolean layerInfoExists = isTableAvailable(layerInfoTable.getTableName(), checkInspireWorkspace);
            boolean subTypesInfoExists = isTableAvailable(subtypesInfoTable.getTableName(), checkInspireWorkspace);
            boolean spatialObjectTypeinfoExists = isTableAvailable(spatialObjectTypeInfoTable.getTableName(), checkInspireWorkspace);
            boolean relationshipInfoExists = isTableAvailable(relationShipInfoTable.getTableName(), checkInspireWorkspace);

            if (workspace != null && (layerInfoExists && subTypesInfoExists && spatialObjectTypeinfoExists && relationshipInfoExists)) {
                isInspireWorkspace = true;
            } else {
                // MessageFormat turns each doubled single quote into a literal quote around the
                // substituted value.
                String msgPattern = "INSPIRE GDB meta table ''{0}'' in schema ''{1}'' of path ''{2}'' is missing or not accessible.";
                Logger logger = Logger.Current.get();
                if (!layerInfoExists) {
                    logger.info(MessageFormat.format(msgPattern, layerInfoTable.getTableName(), getActiveDatabaseScheme(), getWorkspace().getPathName()));
                }
                if (!subTypesInfoExists) {
                    logger.info(MessageFormat.format(msgPattern, subtypesInfoTable.getTableName(), getActiveDatabaseScheme(), getWorkspace().getPathName()));
                }
                if (!spatialObjectTypeinfoExists) {
                    logger.info(MessageFormat.format(msgPattern, spatialObjectTypeInfoTable.getTableName(), getActiveDatabaseScheme(), getWorkspace().getPathName()));
                }
                if (!relationshipInfoExists) {
                    logger.info(MessageFormat.format(msgPattern, relationShipInfoTable.getTableName(), getActiveDatabaseScheme(), getWorkspace().getPathName()));
                }

                // The flag is cleared explicitly so that switching to a scheme without the meta
                // tables drops a previous true.
                isInspireWorkspace = false;
            }
        } catch (Exception e) {
            throw new IllegalStateException("unexpected exception! Msg:" + e, e);
        }
    }

    /**
     * Compares this analyzer's workspace with the passed workspace with respect
     * to the {@link IWorkspace}'s connection properties.
     *
     * @param toCompare the {@link IWorkspace} to compare this analyzer's
     * workspace with
     *
     * @return a {@code boolean} indicating if the two workspaces are identical
     * by their connection properties
     */
    public boolean isSameInspireWorkspace(IWorkspace toCompare) {
        // Returns false for a non-INSPIRE analyzer, whatever the connection properties are.
        return isInspireWorkspace() && compareByConnectionProperties(workspace, toCompare);
    }

    /**
     * Both property sets must have exactly the same keys; key comparison is case-sensitive. Values
     * are compared ignoring case. For example, SERVER=Db1 matches SERVER=db1, but server=db1 does
     * not match SERVER=db1. An IOException while reading the properties yields false.
     */
    private boolean compareByConnectionProperties(IWorkspace workspace, IWorkspace toCompare) {
        try {
            IPropertySet props1 = workspace.getConnectionProperties();
            IPropertySet props2 = toCompare.getConnectionProperties();

            Map<String, String[]> map1 = extractProperties(props1);
            Map<String, String[]> map2 = extractProperties(props2);

            if (map1.size() != map2.size()) {
                return false;
            }

            Set<String> keys = map1.keySet();
            for (Object key : keys) {
                if (!map2.containsKey(key)) {
                    return false;
                }

                // The password key must be present on both sides, but its value is never compared.
                // Connections differing only in password count as the same workspace.
                if (key.toString().equalsIgnoreCase("password")) {
                    continue;
                }

                if (!equalsCheck(map1.get(key), map2.get(key))) {
                    return false;
                }
            }

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Only the first element of each array is compared, ignoring case, so ["a","b"] equals
     * ["A","c"]. Two empty arrays (properties without value) are equal; an empty array never
     * equals a non-empty one.
     */
    private boolean equalsCheck(Object obj1, Object obj2) {
        if (obj1 instanceof String[] && obj2 instanceof String[]) {
            // properties without a value are extracted as empty arrays
            if (((String[]) obj1).length == 0 || ((String[]) obj2).length == 0) {
                return ((String[]) obj1).length == ((String[]) obj2).length;
            }
            return ((String[]) obj1)[0].equalsIgnoreCase(((String[]) obj2)[0]);
        }

        if (obj1 instanceof String && obj2 instanceof String) {
            return ((String) obj1).equalsIgnoreCase(((String) obj2));
        }

        return true;
    }

    /**
     * Every value becomes a String array. Null gives an empty array, a String gives a one-element
     * array, a String[] is kept as is, and any other object is stringified. A failure is rethrown
     * as IllegalStateException, which the IOException handler of compareByConnectionProperties
     * does not catch.
     */
    private Map<String, String[]> extractProperties(IPropertySet properties) {
        try {
            // These are one-element holders that getAllProperties fills as out-parameters.
            Object[][] keysRef = new Object[1][];
            Object[][] valuesRef = new Object[1][];

            properties.getAllProperties(keysRef, valuesRef);

            Map<String, String[]> extractedProperties = new HashMap<>();

            for (int i = 0; i < keysRef[0].length; i++) {
                String key = String.valueOf(keysRef[0][i]);
                Object val = valuesRef[0][i];

                String[] value = new String[]{};
                if (val != null) {
                    if (val instanceof String) {
                        value = new String[]{(String) val};
                    } else if (val instanceof String[]) {
                        value = (String[]) val;
                    } else {
                        value = new String[]{String.valueOf(val)};
                    }
                }

                extractedProperties.put(key, value);
            }

            return extractedProperties;
        } catch (Exception e) {
            throw new IllegalStateException("can't read properties from the properties set '" + properties + "'", e);
        }
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    protected LayerInfoTable getLayerInfoTable() {
        return layerInfoTable;
    }

    public abstract Set<String> getAvailableInspireSchemes();

    public abstract String qualifyTableName(String tableName);

    public abstract String qualifyTableName(String tableName, boolean checkInspireWorkspace);

    public abstract String getSchemaPrefix() throws IOException;

    public String getActiveDatabaseScheme() {
        return activeDatabaseScheme;
    }

    /**
     * Returns all A4I feature class table names defined in the connected
     * workspace.
     * <p>
     * Standalone feature classes come first, followed by the feature classes
     * inside feature datasets.
     * </p>
     *
     * @param applyFeatureCount
     *            if {@code true}, only feature classes containing features are returned
     * @return the A4I feature class names (not qualified)
     */
    public Iterable<String> getAvailableFeatureClassNames(boolean applyFeatureCount) {
        // LinkedHashSet keeps standalone classes ahead of those from feature datasets. A base name
        // seen twice stays at its first position.
        Set<String> featureClassList = new LinkedHashSet<String>();

        if (isInspireWorkspace()) {
            try {

                IEnumDatasetName featureClasses = workspace.getDatasetNames(esriDatasetType.esriDTFeatureClass);
                IDatasetName featureClass = null;
                while ((featureClass = featureClasses.next()) != null) {
                    // Only the unqualified dataset part is collected; the workspace and schema
                    // parts are parsed away.
                    WorkspaceName name = new WorkspaceName(featureClass.getName());
                    if (applyFeatureCount) {
                        // featureCount(null) counts all features.
                        if (appliesToSchema(name) && (getFeatureClass(name.getDatasetName()).featureCount(null) > 0)) {
                            featureClassList.add(name.getDatasetName());
                        }
                    } else if (appliesToSchema(name)) {
                        featureClassList.add(name.getDatasetName());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(
                        "Exception while using ArcObjects API. " + "Message: " + e.getMessage(), e);
            }

            // This appends into the same set. It runs outside the try above and wraps its own
            // exceptions.
            getAvailableFeatureClassNamesInDatasets(applyFeatureCount, featureClassList);
        }

        return featureClassList;
    }

    /**
     * Returns the passed set itself, after adding to it.
     */
    private Iterable<String> getAvailableFeatureClassNamesInDatasets(boolean applyFeatureCount,
                                                                     Set<String> featureClassList) {
        if (isInspireWorkspace()) {
            try {

                IEnumDatasetName featureDatasets = workspace.getDatasetNames(esriDatasetType.esriDTFeatureDataset);

                IDatasetName featureDataset = null;

                while ((featureDataset = featureDatasets.next()) != null) {
                    // getSubsetNames enumerates the feature classes contained in this feature
                    // dataset.
                    IEnumDatasetName featureClasses = featureDataset.getSubsetNames();
                    IDatasetName featureClass;
                    while ((featureClass = featureClasses.next()) != null) {
                        WorkspaceName name = new WorkspaceName(featureClass.getName());
                        if (applyFeatureCount) {
                            if (appliesToSchema(name) && (getFeatureClass(name.getDatasetName()).featureCount(null) > 0)) {
                                featureClassList.add(name.getDatasetName());
                            }
                        } else if (appliesToSchema(name)) {
                            featureClassList.add(name.getDatasetName());
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(
                        "Exception while using ArcObjects API. " + "Message: " + e.getMessage(), e);
            }
        }
        return featureClassList;
    }

    /**
     * Returns {@code true} if the passed {@link WorkspaceName} is valid for this analyzer with the current scheme
     * specified.
     *
     * @param name the dataset name to check
     * @return a boolean
     */
    protected abstract boolean appliesToSchema(WorkspaceName name) throws IOException;

    /**
     * Returns all A4I feature class table names defined in the connected
     * workspace.
     *
     * @return the A4I feature class names (not qualified)
     */
    public Iterable<String> getAvailableFeatureClassNames() {
        return getAvailableFeatureClassNames(false);
    }

    public boolean isInspireWorkspace() {
        return isInspireWorkspace;
    }

    /**
     * Called from checkInternally before the meta table lookups. Subclasses may override it; the
     * base version keeps nothing from the enumeration.
     */
    protected void iterateWorkspaceDatasets() throws IOException {
        IEnumDatasetName sets = workspace.getDatasetNames(esriDatasetType.esriDTAny);

        IDatasetName name;
        while ((name = sets.next()) != null) {
            // the datasets are only walked through, nothing is collected
        }
    }

    /**
     * Returns a {@link IFeatureClass} for the passed A4I feature class table
     * name.
     * <p>
     * The passed table base name is qualified with the {@link #getSchemaPrefix}
     * name and then used for retrieving the appropriate feature class.
     * </p>
     * <p>
     * Returns {@code null} if the connected workspace has not been identified
     * as INSPIRE GDB.
     * </p>
     *
     * @see #isInspireWorkspace()
     * @return a {@link IFeatureClass}
     * @param featureClassName String
     */
    public IFeatureClass getFeatureClass(String featureClassName) {
        // Returns null both for a non-INSPIRE workspace and for a class that does not exist under
        // the qualified name.
        if (!isInspireWorkspace()) {
            return null;
        }
        try {
            String fullQualifiedFeatureClassname = qualifyTableName(featureClassName);
            // The base name is passed here because isFeatureClassAvailable qualifies it again
            // itself. Passing the qualified name would qualify it twice.
            if (!isFeatureClassAvailable(featureClassName)) {
                return null;
            }
            return workspace.openFeatureClass(fullQualifiedFeatureClassname);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Exception while using ArcObjects API. " + "Message: " + e.getMessage(), e);
        }
    }

    /**
     * Returns {@code true} if the currently connected workspace is an INSPIRE
     * workspace and contains the passed feature class, {@code false} otherwise.
     * <p>
     * The passed table base name is qualified with the {@link #getSchemaPrefix}
     * name and then used for determining if it is available.
     * </p>
     *
     * @see #isInspireWorkspace()
     * @see #getSchemaPrefix()
     * @param fcName String
     * @return a boolean
     */
    public boolean isFeatureClassAvailable(String fcName) {
        return isWorkspaceObjectAvailable(fcName, esriDatasetType.esriDTFeatureClass);
    }

    /**
     * Returns {@code true} if the currently connected workspace contains the
     * passed table, {@code false} otherwise. If {@code checkInspireWorkspace}
     * is set, the workspace must also be an INSPIRE workspace.
     * <p>
     * The passed table base name is qualified with the {@link #getSchemaPrefix}
     * name and then used for determining if it is available.
     * </p>
     *
     * @see #isInspireWorkspace()
     * @see #getSchemaPrefix()
     * @param tableName String
     * @param checkInspireWorkspace boolean
     * @return a boolean
     */
    private boolean isTableAvailable(String tableName, boolean checkInspireWorkspace) {
        // This private variant allows checkInternally to look for the meta tables before
        // isInspireWorkspace has been decided.
        return isWorkspaceObjectAvailable(tableName, esriDatasetType.esriDTTable, checkInspireWorkspace);
    }

    /**
     * Returns {@code true} if the currently connected workspace is an INSPIRE
     * workspace and contains the passed table, {@code false} otherwise.
     * <p>
     * The passed table base name is qualified with the {@link #getSchemaPrefix}
     * name and then used for determining if it is available.
     * </p>
     *
     * @see #isInspireWorkspace()
     * @see #getSchemaPrefix()
     * @param tableName String
     * @return a boolean
     */
    public boolean isTableAvailable(String tableName) {
        // The public lookup always requires an INSPIRE workspace.
        return isTableAvailable(tableName, true);
    }

    /**
     * Returns {@code true} if the currently connected workspace is an INSPIRE
     * workspace and contains the passed workspace object, {@code false} otherwise.
     *
     * @param name String
     * @return a boolean
     */
    public boolean isWorkspaceObjectAvailable(String name) {
        return isWorkspaceObjectAvailable(name, esriDatasetType.esriDTAny);
    }

    private boolean isWorkspaceObjectAvailable(String name, int type) {
        return isWorkspaceObjectAvailable(name, type, true);
    }

    /**
     * With checkInspireWorkspace set, a non-INSPIRE workspace answers false without any workspace
     * call. The same flag is also forwarded to qualifyTableName.
     */
    private boolean isWorkspaceObjectAvailable(String name, int type, boolean checkInspireWorkspace) {
        if (checkInspireWorkspace && !isInspireWorkspace()) {
            return false;
        }
        try {
            return workspace.isNameExists(type, qualifyTableName(name, checkInspireWorkspace));
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Exception while using ArcObjects API. " + "Message: " + e.getMessage(), e);
        }
    }

    private Workspace asWorkspace(IWorkspace w) {
        try {
            int workspaceType = w.getType();
            // If this is a Local Workspace (File Geodatabase or Personal
            // Geodatabase).
            if (workspaceType == esriWorkspaceType.esriLocalDatabaseWorkspace) {
                try {
                    return new Workspace(w);
                } catch (Exception e) {
                }
            } else if (workspaceType == esriWorkspaceType.esriRemoteDatabaseWorkspace) {
                try {
                    return new Workspace(w);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Exception while using ArcObjects API. " + "Message: " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Returns all {@link LayerInfoRow}s matching the name of the passed
     * table.
     * <p>
     * The passed table base name is qualified with the {@link #getSchemaPrefix}
     * name and then used for retrieving the appropriate {@link LayerInfoRow}
     * instances.
     * </p>
     *
     * @param name
     *            - the name of the table for which to return the
     *            {@link LayerInfoRow} instances as a {@code String}
     * @return an {@code Iterable} for all matching {@link LayerInfoRow}
     * @throws IOException
     *             - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public Iterable<LayerInfoRow> getLayerInfoRowsByFCName(String name) throws IOException {
        // The LayerInfo queries below all receive the base name plus the prefix from
        // getSchemaPrefix, whose IOException propagates to the caller.
        return layerInfoTable.getLayerInfoRowsByFCName(workspace, getSchemaPrefix(), name);
    }

    /**
     * Returns all non{@code null} {@link LayerInfoRow}s referred to in the  LayerInfo table.
     *
     * @return an {@code Iterable} of {@link LayerInfoRow} instances
     * @throws IOException - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public Iterable<LayerInfoRow> getLayerInfoRowsByFCNameNotNull() throws IOException {
        return layerInfoTable.getLayerInfoRowsByFCName(workspace, getSchemaPrefix());
    }

    /**
     * Returns the first {@link LayerInfoRow} matching the passed table name and
     * the passed definition expression.
     * <p>
     * The passed table base name is qualified with the {@link #getSchemaPrefix}
     * name and then used for retrieving the appropriate {@link LayerInfoRow}
     * instance.
     * </p>
     *
     * @param fcName
     *            - the name of the table for which to return the
     *            {@link LayerInfoRow} instance as a {@code String}
     * @param definitionExpression
     *            the definition expression to search for in a
     *            {@link LayerInfoRow}
     * @return an corresponding {@link LayerInfoRow} instance if not empty
     * @throws IOException
     *             - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public LayerInfoRow getLayerInfoRowByFCAndDefExp(String fcName, String definitionExpression) throws IOException {
        return layerInfoTable.getLayerInfoRowByFCAndDefExp(workspace, getSchemaPrefix(), fcName, definitionExpression);
    }

    /**
     * Returns the first {@link LayerInfoRow} matching the passed prefix and
     * name.
     * <p>
     * The name attribute corresponds to the 'name' field of a LayerInfo record.
     * The value of the prefix is the 'prefix' field of the associated
     * SPATIALOBJECTTYPE record.
     * </p>
     *
     * @param prefix
     *            the prefix of the type
     * @param name
     *            the name of the type
     * @return an corresponding {@link LayerInfoRow} instance if not empty
     * @throws IOException
     *             - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public LayerInfoRow getLayerInfoRowBySpatialObjectType(String prefix, String name) throws IOException {
        return layerInfoTable.getLayerInfoRowBySpatialObjectType(workspace, getSchemaPrefix(), prefix, name);
    }

    /**
     * Returns the first {@link LayerInfoRow} matching a composed
     * spatialObjectType.
     * <p>
     * Here the passed spatialObjectName parameter has the format
     * &lt;code&gt;prefix:name&lt;/code&gt; and is splitted internally to retrieve
     * a {@link LayerInfoRow} by prefix and name as in
     * {@link #getLayerInfoRowBySpatialObjectType(String, String)}. If
     * the passed spatialObjectName is not in the correct format or if there is
     * no {@link LayerInfoRow} for a prefix and a name found, {@code null} is
     * returned.
     * </p>
     *
     * @param spatialObjectName
     *            the spatial object name as a String in the composed format
     * @return a {@link LayerInfoRow} instance or {@code null}
     * @throws IOException
     *             - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public LayerInfoRow getLayerInfoRowBySpatialObjectType(String spatialObjectName) throws IOException {
        // The input must split into exactly two items, e.g. "prefix:name". Anything else returns
        // null without querying the table.
        List<String> parts = MessageUtil.parseSeparatedItemsToList(spatialObjectName, ':', true);
        if (parts.size() == 2) {
            return layerInfoTable.getLayerInfoRowBySpatialObjectType(workspace, getSchemaPrefix(), parts.get(0),
                    parts.get(1));
        }
        return null;
    }

    /**
     * Returns the first {@link LayerInfoRow} matching a LAYERINFO id.
     * <p>
     * The id must be a valid integer number.
     * </p>
     *
     * @param id
     *            the ID of the LAYERINFO record to return
     * @return a {@link LayerInfoRow} instance or null
     * @throws IOException
     *             - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public LayerInfoRow getLayerInfoRowById(int id) throws IOException {
        return layerInfoTable.getLayerInfoRowById(workspace, getSchemaPrefix(), id);
    }

    /**
     * Returns the {@link LayerInfoRow}s whose parent is the passed
     * {@link LayerInfoRow}.
     *
     * @param layerInfoRow
     *            the parent {@link LayerInfoRow}
     * @return an {@code Iterable} of {@link LayerInfoRow} instances
     * @throws IOException
     *             - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public Iterable<LayerInfoRow> getLayerInfoRowsByParentId(LayerInfoRow layerInfoRow) throws IOException {
        return layerInfoTable.getLayerInfoRowsByParentId(workspace, getSchemaPrefix(), layerInfoRow);
    }

    /**
     * Returns the number of {@link LayerInfoRow} instances for the currently
     * connected workspace.
     *
     * @param fieldName
     *            the name of the field to use for restricting the count, may be {@code null}
     * @return an {@code int}
     * @throws IOException
     *             - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public int getLayerInfoCount(String fieldName) throws IOException {
        return layerInfoTable.getCount(workspace, getSchemaPrefix(), fieldName);
    }

    /**
     * Returns all non abstract spatialObjectTypes contained in the
     * given type hierarchy for the currently connected workspace.
     *
     * @param prefix
     *            the prefix of the type hierarchy to retrieve
     * @param spatialObjectTypeParent
     *            the parent type of the type hierarchy to retrieve
     * @return a set with all retrieved non abstract spatialObjectTypes
     * @throws IOException
     *             - if an error occurs while interacting with the Esri ArcObjects SDK
     */
    public Set<String> getAllNonAbstractSpatialObjectTypesInTypeHierarchy(String prefix,
                                                                          String spatialObjectTypeParent) throws IOException {
        return subtypesInfoTable.getAllNonAbstractSpatialObjectTypesInTypeHierarchy(workspace, getSchemaPrefix(),
                prefix, spatialObjectTypeParent);
    }

    public Iterable<SpatialObjectTypeInfoTable.SpatialObjectTypeRow> getSpatialObjectRows() throws IOException {
        return spatialObjectTypeInfoTable.getAllRows(workspace, getSchemaPrefix());
    }

    public Iterable<RelationShipInfoTable.RelationShipRow> getRelationShipRowsForOrigin(String originName) throws IOException {
        return relationShipInfoTable.getRelationShipRowsForOrigin(workspace, getSchemaPrefix(), originName);
    }

    public Iterable<RelationShipInfoTable.RelationShipRow> getRelationShipRowsForOriginAndDestinationWithSamePrefix(String originName,
                                                                                              String destinationPrefix) throws IOException {
        return relationShipInfoTable.getRelationShipRowsForOriginAndDestinationWithSamePrefix(workspace,
                getSchemaPrefix(), originName, destinationPrefix);
    }

    public Iterable<RelationShipInfoTable.RelationShipRow> getRelationShipRowsForDestination(String destinationName) throws IOException {
        return relationShipInfoTable.getRelationShipRowsForDestination(workspace, getSchemaPrefix(), destinationName);
    }

    public String getGDBVersion() throws IOException {
        return a4IInfosTable.getGDBVersion(workspace, getSchemaPrefix());
    }

    public String getGnProfile() throws IOException {
        return a4IInfosTable.getGnProfile(workspace, getSchemaPrefix());
    }

    public ITable openTable(String tableName) {
        if (!isInspireWorkspace()) {
            return null;
        }
        try {
            return workspace.openTable(qualifyTableName(tableName));
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Exception while using ArcObjects API. " + "Message: " + e.getMessage(), e);
        }
    }

    /**
     * Qualify a column name using the current workspace. This may be a full
     * file path if using file-based datasources or a schema name/database name
     * if using database-based datasources. Returns {@code null} if the
     * connected workspace has not been identified as INSPIRE GDB.
     *
     * @see #isInspireWorkspace()
     *
     * @param tableName
     *            the name of the table to get a qualified table name
     * @param columnName
     *            the name of the column to get a qualified column name
     * @return the qualified column name or {@code null}
     */
    public String qualifyColumnName(String tableName, String columnName) {
        if (!isInspireWorkspace()) {
            return null;
        }
        try {
            return workspace.qualifyColumnName(qualifyTableName(tableName), columnName);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Exception while using ArcObjects API. " + "Message: " + e.getMessage(), e);
        }
    }

    @Override
    public void release() {
        // After release the analyzer reports a non-INSPIRE workspace. getFeatureClass, openTable
        // and the public availability checks then return null or false instead of using the
        // released workspace.
        if (workspace != null) {
            workspace.release();
        }

        layerInfoTable.release();
        spatialObjectTypeInfoTable.release();
        subtypesInfoTable.release();

        // Restores the initial values, so setActiveDatabaseScheme is needed to check again.
        activeDatabaseScheme = "";
        isInspireWorkspace = false;
    }

    /**
     * Detects whether the LayerInfo table under the current prefix has an "id" column; findField
     * returns -1 when the column is absent. A table that cannot be opened with an IOException
     * counts as having no id field.
     */
    private boolean layerInfoHasNewIdField(IWorkspace workspace) {
        try {
            IFields fields = null;
            ITable layerInfoTable = ((Workspace) workspace).openTable(getSchemaPrefix() + "LayerInfo");
            fields = layerInfoTable.getFields();

            return fields.findField("id") > -1;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The prefix is derived from the qualified A4I_INFO name, which is assumed to carry a schema.
     * For example, "db.gis.A4I_INFO" gives "db.gis." and "gis.A4I_INFO" gives "gis.". The
     * placeholder {0} in defQuery is then replaced by that prefix.
     */
    public String qualifyDefinitionQuery(String defQuery) throws IOException {
        String qualifiedTablename = qualifyTableName("A4I_INFO");
        WorkspaceName name = new WorkspaceName(qualifiedTablename);
        String prependix = name.getWorkspace() == null ? MessageFormat.format("{0}.", name.getSchema())
                : MessageFormat.format("{0}.{1}.", name.getWorkspace(), name.getSchema());

        // Quotes are doubled first because MessageFormat treats a single quote as the start of a
        // literal section, which would stop {0} from being substituted. Double quotes are doubled
        // too, so they come out as single quotes. Example: "{0}LAYERINFO.NAME = 'x'" with prefix
        // "db.gis." gives "db.gis.LAYERINFO.NAME = 'x'".
        return MessageFormat.format(defQuery.replaceAll("\"|'", "''"), prependix);
    }

    /**
     * Strips the qualifying schema/workspace prefixes from a definition query.
     * Queries without a sub select that contain qualified names are reduced to
     * their where clause; otherwise every occurrence of the table prefix is
     * replaced by the placeholder {@code {0}}.
     *
     * @param definitionQuery to parse
     * @param tablePrefix the table prefix to strip; if {@code null} or empty the query is returned unchanged
     * @return a parsed definition query
     */
    public static String dequalifyDefinitionQuery(String definitionQuery, String tablePrefix) {
        // definitionQuery must not be null, even when tablePrefix is empty, because it is split
        // before the prefix is checked.
        String[] splitArray = definitionQuery.split(" ");

        StringBuilder out = null;
        if ((tablePrefix == null) || tablePrefix.isEmpty()) {
            return definitionQuery;
        } else if ((definitionQuery.indexOf(".") > -1) && !definitionQuery.toLowerCase().contains(" from ")) {
            String[] andParts = definitionQuery.split("(?i) and ");
            StringBuilder wc = new StringBuilder();
            String whrClause = "";
            for (String apart : andParts) {
                String[] parts = apart.split("\\.");
                if ((parts != null) && (parts.length > 1)) {
                    whrClause = parts[parts.length - 1];

                    int eqIdx = whrClause.indexOf("=");
                    // " IN " is matched in upper case only; clauses with neither "=" nor " IN "
                    // are dropped.
                    int inIdx = whrClause.indexOf(" IN ");
                    if (eqIdx > -1) {
                        int andIdx = whrClause.toLowerCase().indexOf(" and ");
                        if (andIdx > -1) {
                            String[] adnParts = whrClause.split(" and ");
                            for (String part : adnParts) {
                                String[] subParts = part.split("=");
                                // Only clauses with exactly one "=" are kept.
                                if (subParts.length == 2) {
                                    if (wc.toString().length() > 0) {
                                        wc.append(" and ");
                                    }
                                    wc.append(subParts[0].toLowerCase()).append("=").append(subParts[1]);
                                }
                            }
                        } else {
                            String[] subParts = whrClause.split("=");
                            if (subParts.length == 2) {
                                if (wc.toString().length() > 0) {
                                    wc.append(" and ");
                                }
                                wc.append(subParts[0].toLowerCase()).append("=").append(subParts[1]);
                            }
                        }
                    } else if (inIdx > -1) {
                        String[] subParts = whrClause.split(" IN ");
                        if (subParts.length == 2) {
                            if (wc.toString().length() > 0) {
                                wc.append(" and ");
                            }
                            wc.append(subParts[0].toLowerCase()).append(" IN ").append(subParts[1]);
                        }
                    }
                }
            }

            if (wc.toString().length() > 0) {
                return wc.toString();
            } else {
                // When no clause could be rebuilt, the tail of the last clause is returned
                // unchanged.
                return whrClause;
            }
        } else {
            // In all other cases, every token containing the prefix is rewritten to start with the
            // placeholder.
            out = parseForSDE(tablePrefix, splitArray);
        }

        return out.toString().trim();
    }

    /**
     * Tokens are split on single spaces. In each token containing the prefix, everything up to and
     * including the prefix is replaced by "{0}". For example, with prefix "db.gis.", "db.gis.T.ID"
     * becomes "{0}T.ID". Each token is followed by a space, which the caller trims.
     */
    private static StringBuilder parseForSDE(String tablePrefix, String[] splitArray) {
        StringBuilder out = new StringBuilder();

        for (String part : splitArray) {
            int idx = part.indexOf(tablePrefix);
            if (idx > -1) {
                part = part.substring(idx + tablePrefix.length());
                out.append("{0}");
            }
            out.append(part).append(" ");
        }
        return out;
    }

    private static StringBuilder parseForFGBD(String[] splitArray) {
        StringBuilder out = new StringBuilder();

        int splitArrayLength = splitArray.length;
        for (int i = 0; i < splitArrayLength; i++) {
            String part = splitArray[i];
            if (part.contains(".")) {
                out.append("{0}");
            } else if (((i + 1) < splitArrayLength) && splitArray[i + 1].equalsIgnoreCase("=")) {
                out.append("{0}");
            }
            out.append(part).append(" ");
        }
        return out;
    }

}
