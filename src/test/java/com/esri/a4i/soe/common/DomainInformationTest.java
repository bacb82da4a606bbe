/*
 * Tests the domain information that the feature download extension derives from the sample
 * geodatabase. It covers the layer list answered over REST, how workspace analyzers recognise
 * INSPIRE workspaces, that the in-memory and table-backed analyzers agree, and the bounding boxes
 * of a layer in each supported CRS. One download service is created behind the licence check for
 * the whole class and is shut down after it. get activates an extension, sends one REST request
 * and deactivates the extension even on failure, and assertSampleLayers holds the expected layer
 * list that the view service test also checks.
 */
package com.esri.a4i.soe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.domain.InspireLayer;
import com.esri.a4i.soe.download.InspireFeatureDownloadService;
import com.esri.arcgis.datasourcesGDB.FileGDBWorkspaceFactory;
import com.esri.arcgis.datasourcesGDB.SdeWorkspaceFactory;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The domain information of the sample map service and the rules it rests on. */
public class DomainInformationTest {

    private static final String SAMPLE = SOETestSupport.SAMPLE_GDB;

    private static InspireFeatureDownloadService download;

    @BeforeClass
    public static void start() throws Exception {
        download = SOETestSupport.behindLicenceCheck(new InspireFeatureDownloadService(), "InspireFeatureDownload");
    }

    @AfterClass
    public static void stop() throws Exception {
        download.shutdown();
    }

    /**
     * Each call activates and deactivates the service, so a request never relies on an earlier
     * activation. The one-element array receives the response properties, which are discarded.
     */
    static String get(AbstractInspireService soe, String resource) throws Exception {
        soe.activate();
        try {
            return new String(soe.handleRESTRequest("", resource, "", "{}", "json", "{}", new String[1]), StandardCharsets.UTF_8);
        } finally {
            soe.deactivate();
        }
    }

    /**
     * Each value is compared as its toString text, so numbers and JSON arrays can be checked as
     * strings, as in the internalId and featureType assertions.
     */
    private static List<String> values(JSONArray array, String key) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getJSONObject(i).get(key).toString());
        }
        return values;
    }

    /** domainInfo/layers as the feature download SOE answers it; the view SOE answers the same (ViewServiceTest). */
    static void assertSampleLayers(String json) {
        JSONObject layers = new JSONObject(json);
        JSONArray layerInfos = layers.getJSONArray("layerInfos");
        assertEquals("[Layers, AD.Address, CadastralParcels, CP.CadastralParcel, AdministrativeUnits, "
                + "AU.AdministrativeUnit.1stOrder, AU.AdministrativeUnit.2ndOrder]", values(layerInfos, "inspireName").toString());
        // The root entry "Layers" has internal id 2147483647, which is Integer.MAX_VALUE, while
        // the INSPIRE layers are numbered 0 to 5 in list order.
        assertEquals("[2147483647, 0, 1, 2, 3, 4, 5]", values(layerInfos, "internalId").toString());
        // Group layers have an empty feature type list. Both administrative unit layers share one
        // feature type, which is why spatialObjectTypeInfos lists it twice.
        assertEquals("[[], [\"ad:Address\"], [], [\"cp:CadastralParcel\"], [], [\"au:AdministrativeUnit\"], [\"au:AdministrativeUnit\"]]",
                values(layerInfos, "featureType").toString());
        assertEquals("CP_CadastralParcel", layerInfos.getJSONObject(3).getJSONObject("inspireInfo").getString("featureClassName"));
        assertEquals("[ad:Address, cp:CadastralParcel, au:AdministrativeUnit, au:AdministrativeUnit]",
                values(layers.getJSONArray("spatialObjectTypeInfos"), "feature").toString());
        assertEquals("[Thoroughfare names]", values(layers.getJSONArray("tableInfos"), "tableName").toString());
        assertEquals("Layers", layers.getString("mapName"));
    }

    @Test
    public void layersOfTheSampleMapService() throws Exception {
        assertSampleLayers(get(download, "domainInfo/layers"));
        // Only domainInfo/layers carries content here; the bare domainInfo resource and ENG both
        // answer an empty object.
        assertEquals("{}", get(download, "domainInfo"));
        assertEquals("{}", get(download, "ENG"));
    }

    @Test
    public void workspacesWithoutMetaTablesAreNotInspire() throws Exception {
        // Index 0 pairs an SDE workspace with SdeWorkspaceAnalyzer and index 1 a file geodatabase
        // with FileGdbWorkspaceAnalyzer. Both are opened on the same sample connection string.
        IWorkspace[] inspire = {new SdeWorkspaceFactory().openFromString(SAMPLE, 0), new FileGDBWorkspaceFactory().openFromString(SAMPLE, 0)};
        // A fresh in-memory database without the INSPIRE meta tables, opened through both
        // factories; neither analyzer may report it as an INSPIRE workspace.
        IWorkspace[] empty = {new SdeWorkspaceFactory().openFromString("DATABASE=jdbc:hsqldb:mem:plain;USER=INSPIRE", 0),
            new FileGDBWorkspaceFactory().openFromString("DATABASE=jdbc:hsqldb:mem:plain;USER=INSPIRE", 0)};
        for (int i = 0; i < 2; i++) {
            WorkspaceAnalyzer analyzer = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(inspire[i]);
            assertEquals(i == 0 ? SdeWorkspaceAnalyzer.class : FileGdbWorkspaceAnalyzer.class, analyzer.getClass());
            assertTrue(analyzer.isInspireWorkspace());
            assertEquals("10.4", analyzer.getGDBVersion());
            assertFalse(new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(empty[i]).isInspireWorkspace());
        }
    }

    @Test
    public void inMemoryBackupAnswersTheRowsOfTheTable() throws Exception {
        IWorkspace workspace = new SdeWorkspaceFactory().openFromString(SAMPLE, 0);
        // The second argument chooses between the in-memory analyzer and the table-backed one. The
        // assertion below requires both to describe the rows identically.
        WorkspaceAnalyzer inMemory = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(workspace, true);
        WorkspaceAnalyzer onTable = new WorkspaceAnalyzerFactory().createWorkspaceAnalyzer(workspace, false);
        assertEquals(describe(onTable), describe(inMemory));
        assertTrue(describe(inMemory).contains("AU.AdministrativeUnit.2ndOrder"));
    }

    /**
     * Flattens every layer info row (id, names, parent and definition query), one lookup by
     * feature class and definition expression, and every spatial object type row into one text, so
     * two analyzers can be compared with a single assertEquals.
     */
    private static String describe(WorkspaceAnalyzer analyzer) throws Exception {
        StringBuilder rows = new StringBuilder();
        for (LayerInfoRow row : analyzer.getLayerInfoRowsByFCNameNotNull()) {
            rows.append(row.getId()).append(' ').append(row.getLayerName()).append(' ').append(row.getFcName()).append(' ')
                    .append(row.getParentId()).append(' ').append(row.getDefQuery()).append('\n');
        }
        rows.append(analyzer.getLayerInfoRowByFCAndDefExp("AU_AdministrativeUnit", "NATIONALLEVEL = '2ndOrder'").getLayerName());
        for (SpatialObjectTypeInfoTable.SpatialObjectTypeRow row : analyzer.getSpatialObjectRows()) {
            rows.append('\n').append(row.getSpatialObjectTypePrefix()).append(':').append(row.getSpatialObjectType())
                    .append(' ').append(row.getDataElement());
        }
        return rows.toString();
    }

    @Test
    public void layerBoundingBoxesAreProjectedIntoEachSupportedCRS() throws Exception {
        InspireDomainInformation domain = (InspireDomainInformation) download.getSOEProcessContext().getAttribute("inspireDomainInformation");
        InspireLayer address = null;
        // Keeps the last layer named AD.Address. If no layer matches, address stays null and the
        // getExtent call below throws.
        for (InspireLayer layer : domain.getInspireLayers()) {
            address = "AD.Address".equals(layer.getInspireName()) ? layer : address;
        }
        IEnvelope base = address.getExtent();
        // Every supported CRS code must give a non-empty box whose spatial reference carries that
        // same code.
        for (CRSCode code : InspireConstants.INSTANCE.getCRSCodes()) {
            IEnvelope box = address.getExtentForCRS(code);
            assertEquals(code.getCode(), box.getSpatialReference().getFactoryCode());
            assertTrue(box.getWidth() > 0 && box.getHeight() > 0);
        }
        // geographic ETRS89 and WGS 84 differ by well under a metre here; the corner of the addresses in LAEA Europe is (4116196, 3073301)
        IEnvelope wgs84 = address.getExtentForCRS(CRSCode.create("EPSG:4326"));
        assertEquals(base.getXMin(), wgs84.getXMin(), 1e-5);
        assertEquals(base.getYMax(), wgs84.getYMax(), 1e-5);
        IEnvelope laea = address.getExtentForCRS(CRSCode.create("EPSG:3035"));
        assertEquals(4116196, laea.getXMin(), 1);
        assertEquals(3073301, laea.getYMin(), 1);
        // a second call gives the cached box as a new envelope; the layer's own extent stays in EPSG:4258
        assertNotSame(laea, address.getExtentForCRS(CRSCode.create("EPSG:3035")));
        // A delta of 0 requires the repeated call to give exactly the same value, as expected from
        // a cached box.
        assertEquals(laea.getXMax(), address.getExtentForCRS(CRSCode.create("EPSG:3035")).getXMax(), 0);
        assertEquals(4258, base.getSpatialReference().getFactoryCode());
        // axis order: the geographic codes are swapped in WMS 1.3.0, the projected ones are not
        assertTrue(CRSUtil.isWMS130AxisSwapCRSCodeString("EPSG:4258"));
        assertFalse(CRSUtil.isWMS130AxisSwapCRSCodeString("EPSG:3035"));
    }
}
