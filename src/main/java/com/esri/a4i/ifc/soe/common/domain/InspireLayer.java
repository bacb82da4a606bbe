package com.esri.a4i.ifc.soe.common.domain;

import com.esri.a4i.ifc.soe.common.CRSCode;
import com.esri.a4i.ifc.soe.common.CRSUtil;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;
import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One layer of a map server service, carrying both its map server identity (id, name, parent,
 * children) and, when matched, its INSPIRE identity (info row, name, feature types).
 */
public class InspireLayer{

    /**
     * Name of the map, the layer belongs to
     */
    private String mapName = "";

    /**
     * The ID of the parent layer in the map server. For root layers (no parent) 'Integer#MAX_VALUE' will be set.
     */
    private int internalParentId = -1;

    /**
     * The constructor rejects negative ids. Integer.MAX_VALUE marks the root layer built for the
     * whole map, and top-level layers carry it as their parent id.
     */
    private int internalId = -1;

    /**
     * Name of the layer as defined in the map server
     */
    private String internalName = "";

    /**
     * The layer name as it should be presented in a INSPIRE context. This name is defined either from the underlying GDB workspace
     * or from the layers name in the mapserver (if no GDB workspace is defined).
     */
    private String inspireName = "";

    /**
     * A list of the IDs of all children of this layer.
     */
    private List<Integer> childrenIds = new ArrayList<>();

    /**
     * Flag to identify a layer as a category (group) layer
     */
    private boolean categoryLayer;

    /**
     * Layer information from the underlying SDE workspace, if layer is derived from an INSPIRE dataset
     */
    private LayerInfoRow inspireInfo;

    /**
     * Names of the spatial objects this layer contains:
     * <ul>
     * <li>For INSPIRE layers these are all concrete (i.e. no abstract) types of the layer's spatial object type hierarchy.</li>
     * <li>For non INSPIRE layers this list is empty</li>
     * </ul>
     */
    private Set<String> featureTypes = new LinkedHashSet<>();

    /**
     * Extent as defined in the map server service
     */
    private IEnvelope extent;

    /**
     * Keyed by target CRS. Only coordinates and the CRS code are cached, so every lookup hands out
     * a new envelope and callers cannot alter the cached values.
     */
    private HashMap<CRSCode, LayerExtent> cachedExtentTransformations = new HashMap<>();

    /**
     * Style to languages. addCustomLegendGraphicFor keeps each language at most once per style.
     */
    private Map<String/*style*/, List<String/*language*/>> customLegendGraphicsForStyleAndLanguages = new HashMap<>();


    /**
     * Rejects a negative id and null or empty names. Later, setInspireName may still set the
     * INSPIRE name to "".
     */
    public InspireLayer(int internalId, String internalName, String mapName, String inspireName) {
        if(internalId < 0){
            throw new IllegalArgumentException("'internalId' must be greater -1!");
        }
        if(internalName == null || internalName.length() == 0){
            throw new IllegalArgumentException("'internalName' must not be null or empty!");
        }
        if(mapName == null || mapName.length() == 0){
            throw new IllegalArgumentException("'mapName' must not be null or empty!");
        }
        if(inspireName == null || inspireName.length() == 0){
            throw new IllegalArgumentException("'inspireName' must not be null or empty!");
        }
        this.internalId = internalId;
        this.internalName = internalName;
        this.mapName = mapName;
        this.inspireName = inspireName;
    }

    /**
     * True exactly while an info row is attached. removeInspireKnowlege in the provider detaches
     * it again.
     */
    public boolean isDefinedByInspire() {
        return inspireInfo != null;
    }

    public int getInternalParentId() {
        return internalParentId;
    }

    /**
     * Layers without an INSPIRE info row are never hidden.
     */
    public boolean isHidden() {
        if(getInspireInfo() == null){
            return false;
        }
        return getInspireInfo().isHidden();
    }

    public void setInternalParentId(int internalParentId) {
        this.internalParentId = internalParentId;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getInspireName() {
        return inspireName;
    }

    public void setInspireName(String inspireName) {
        // Null is stored as "", so getDisplayName and the name uniqueness check never see null.
        this.inspireName = inspireName == null ? "" : inspireName;
    }

    public List<Integer> getChildrenIds() {
        // Returns the live list. The provider appends sublayer ids through it.
        return childrenIds;
    }

    public void setChildrenIds(List<Integer> childrenIds) {
        // Stores a copy, so later changes to the caller's list do not reach this layer. Null gives
        // an empty list.
        this.childrenIds = childrenIds == null ? new ArrayList<Integer>() : new ArrayList<>(childrenIds);
    }

    public LayerInfoRow getInspireInfo() {
        return inspireInfo;
    }

    public void setInspireInfo(LayerInfoRow inspireInfo) {
        this.inspireInfo = inspireInfo;
    }

    public void addAllFeatureTypes(Collection<String> featureTypes){
        // The LinkedHashSet keeps the first insertion order and drops repeated type names.
        this.featureTypes.addAll(featureTypes);
    }

    public Set<String> getFeatureTypes() {
        return featureTypes;
    }

    public String getMapName() {
        return mapName;
    }

    public boolean isCategoryLayer() {
        return categoryLayer;
    }

    public void setCategoryLayer(boolean groupLayer) {
        this.categoryLayer = groupLayer;
    }

    /**
     * <b>Do not use this method for the following considerations:</b>
     * <ol>
     * <li>Only for debugging, logging, trace purposes.</li>
     * <li>Not valid name. Could have the same as another layer.</li>
     * </ol>
     */
    public String getDisplayName() {
        // For example, internal name "Roads" and INSPIRE name "TN.RoadTransportNetwork" give
        // "Roads/TN.RoadTransportNetwork".
        return getInternalName() + "/" + getInspireName();
    }

    public void setExtent(IEnvelope extent) {
        this.extent = extent;
    }

    public IEnvelope getExtent() {
        return extent;
    }

    /**
     * The first call for a CRS transforms the base extent and caches the result, and later calls
     * rebuild it from the cache. The base extent must be set and have a spatial reference. COM
     * failures surface as IllegalStateException.
     */
    public IEnvelope getExtentForCRS(CRSCode code){
        try {
            LayerExtent extent = cachedExtentTransformations.get(code);
            if(extent == null){
                // The source CRS is read from the base extent on every cache miss.
                CRSCode baseCode = CRSUtil.getCRSCode(getExtent().getSpatialReference());
                IEnvelope transform = CRSUtil.transform(getExtent(), baseCode, code);
                extent = new LayerExtent(transform);
                cachedExtentTransformations.put(code, extent);
                return transform;
            }else {
                return extent.toEnvelope();
            }
        } catch (AutomationException e) {
            throw new IllegalStateException("can't communicate via COM! Msg:" + e, e);
        } catch (IOException e) {
            throw new IllegalStateException("can't communicate via COM! Msg:" + e, e);
        }
    }

    public IEnvelope getExtentForCRSString(String fullCRSCode){
        return getExtentForCRS(CRSCode.create(fullCRSCode));
    }

    private IEnvelope createDummyExtent(String fullCRSCode) {
        IEnvelope envelope = null;
        try{
            envelope = new Envelope();
            envelope.putCoords(0.0, 0.0, 50.0, 62.0);
            envelope.setSpatialReferenceByRef(CRSUtil.getSpatialReference(CRSCode.create(fullCRSCode)));
        }catch (IOException e){
            return null;
        }
        return envelope;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public boolean isRootLayer() {
        // The provider gives id Integer.MAX_VALUE only to the map root layer.
        return getInternalId() == Integer.MAX_VALUE;
    }

    public void addCustomLegendGraphicFor(String style, String language) {
        if(customLegendGraphicsForStyleAndLanguages.containsKey(style)){
            List<String> languages = customLegendGraphicsForStyleAndLanguages.get(style);
            if(!languages.contains(language)){
                languages.add(language);
                customLegendGraphicsForStyleAndLanguages.put(style, languages);
            }
        }else {
            List<String> languages = new ArrayList<>();
            languages.add(language);
            customLegendGraphicsForStyleAndLanguages.put(style, languages);
        }
    }

    /**
     * False for a style that has never been registered.
     */
    public boolean hasCustomLegendGraphicFor(String style, String language) {
        if(customLegendGraphicsForStyleAndLanguages.containsKey(style)){
            List<String> languages = customLegendGraphicsForStyleAndLanguages.get(style);
            if(languages.contains(language)){
                return true;
            }else {
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * Holds plain coordinates plus the CRS code instead of the envelope itself.
     */
    private class LayerExtent{
        private double minx;
        private double miny;
        private double maxx;
        private double maxy;
        private CRSCode code;

        private LayerExtent(IEnvelope envelope) throws IOException {
            // The code comes from the transformed envelope, so it is the target CRS.
            this.code = CRSUtil.getCRSCode(envelope.getSpatialReference());
            this.minx = envelope.getXMin();
            this.miny = envelope.getYMin();
            this.maxy = envelope.getYMax();
            this.maxx = envelope.getXMax();
        }

        public IEnvelope toEnvelope() throws IOException{
            IEnvelope envelope = new Envelope();
            envelope.putCoords(minx, miny, maxx, maxy);
            envelope.setSpatialReferenceByRef(CRSUtil.getSpatialReference(code));
            return envelope;
        }
    }
}
