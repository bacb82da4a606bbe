/*
 * Holds one map layer's identity, its parent and child links by internal id, its INSPIRE info row,
 * its feature types and its extent, and answers queries against them. The layer's place in the
 * tree is held only as ids, so getHierarchycalLayerName looks parents up through an
 * InspireDomainInformation to build a slash-joined path. Extents are stored in the layer's own CRS
 * and transformed on demand for each target CRS. Transformed results are cached as plain
 * coordinates in an inner class and turned into a new envelope on each cache hit. Custom legend
 * graphics are recorded per style as a list of languages.
 */
package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.common.CRSCode;
import com.esri.a4i.soe.common.CRSUtil;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.arcgis.geometry.Envelope;
import com.esri.arcgis.geometry.IEnvelope;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InspireLayer {
    private String mapName = "";
    /**
     * -1 means the layer has no parent; the hierarchical name recursion stops there.
     */
    private int internalParentId = -1;
    private int internalId = -1;
    private String internalName = "";
    private String inspireName = "";
    private String featureClassName = "";
    private List<Integer> childrenIds = new ArrayList<>();
    private boolean categoryLayer;
    private LayerInfoRow inspireInfo;

    public String getFeatureClassName() {
        return featureClassName;
    }

    public void setFeatureClassName(String featureClassName) {
        this.featureClassName = featureClassName;
    }

    private Set<String> featureTypes = new LinkedHashSet<>();
    private IEnvelope extent;
    /**
     * Keyed by target CRS and filled lazily by getExtentForCRS.
     */
    private HashMap<CRSCode, LayerExtent> cachedExtentTransformations = new HashMap<>();
    /**
     * Maps a style name to the languages that have a custom legend graphic for it; each language
     * appears at most once per style.
     */
    private Map<String,List<String>> customLegendGraphicsForStyleAndLanaguages =  new HashMap<>();

    /**
     * internalId must be 0 or more, and the three names must be non-null and non-empty, otherwise
     * IllegalArgumentException is thrown.
     */
    public InspireLayer(int internalId, String internalName, String mapName, String inspireName) {
        if (internalId < 0) {
            throw new IllegalArgumentException("'internalId' must be greater -1!");
        }

        if (internalName == null || 0 == internalName.length()) {
            throw new IllegalArgumentException("'internalName' must not be null or empty!");
        }

        if (mapName == null || 0 == mapName.length()) {
            throw new IllegalArgumentException("'mapName' must not be null or empty!");
        }

        if (inspireName == null || 0 == inspireName.length()) {
            throw new IllegalArgumentException("'inspireName' must not be null or empty!");
        }

        this.internalId = internalId;
        try {
            this.internalName = URLDecoder.decode(internalName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.internalName = internalName;
        }
        this.internalName = internalName;
        this.mapName = mapName;
        this.inspireName = inspireName;
    }

    /**
     * Builds the path from the top ancestor down to this layer, with each name prefixed by '/',
     * then drops the leading slash; e.g. 'Roads' whose parent 'Transport' has no parent gives
     * 'Transport/Roads'.
     */
    public String getHierarchycalLayerName(InspireDomainInformation domainInformation){
        StringBuffer name = new StringBuffer();
        getHierarchycalLayerName(this, domainInformation, name);
        return name.substring(1);
    }

    /**
     * Recurses to the parent first, so ancestor names are appended before the layer's own name;
     * the whole path accumulates in resultName.
     */
    public void getHierarchycalLayerName(InspireLayer layer, InspireDomainInformation domainInformation, StringBuffer resultName) {
        if (layer.getInternalParentId() != -1) {
            getHierarchycalLayerName(domainInformation.getInspireLayerByInternalId(layer.getInternalParentId()), domainInformation, resultName);
        }
        if (layer != null) {
            resultName.append("/");
            resultName.append(layer.getInternalName());
        }
    }

    public boolean isDefinedByInspire() {
        return inspireInfo != null;
    }

    public int getInternalParentId() {
        return internalParentId;
    }

    public boolean isHidden(){
        // False when there is no INSPIRE info row; otherwise the row's hidden flag decides.
        return getInspireInfo() != null && getInspireInfo().isHidden();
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
        this.inspireName = inspireName == null ? "" : inspireName;
    }



    public List<Integer> getChildrenIds() {
        return childrenIds;
    }

    public void setChildrenIds(List<Integer> childrenIds) {
        // Stores a copy, so later changes to the caller's list are not seen here; null becomes an
        // empty list.
        this.childrenIds = childrenIds == null ? new ArrayList<>() : new ArrayList<>(childrenIds);
    }

    public LayerInfoRow getInspireInfo() {
        return inspireInfo;
    }

    public void setInspireInfo(LayerInfoRow inspireInfo) {
        this.inspireInfo = inspireInfo;
    }

    public void addAllFeatureTypes(Collection<String> featureTypes) {
        // The backing LinkedHashSet drops duplicates and keeps the order in which types were first
        // added.
        this.featureTypes.addAll(featureTypes);
    }

    public Set<String> getFeatureTypes() {
        // Returns the live set, so changes made by callers affect this layer.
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

    public String getDisplayName() {
        // E.g. internal name 'Roads' and INSPIRE name 'RoadLinks' give 'Roads/RoadLinks'.
        return getInternalName()+"/"+getInspireName();
    }

    public void setExtent(IEnvelope extent) {
        this.extent = extent;
    }

    public IEnvelope getExtent() {
        return extent;
    }
    
    /**
     * On the first request for a CRS, reads the base CRS from the stored extent's spatial
     * reference, transforms into the target and caches the result; later requests rebuild an
     * envelope from the cached values. Needs setExtent to have been called first. COM and IO
     * failures become IllegalStateException.
     */
    public IEnvelope getExtentForCRS(CRSCode code) {
		try {
			// transformed extents are cached per target CRS
			LayerExtent extent = cachedExtentTransformations.get(code);

			if (extent == null) {
				CRSCode baseCode = CRSUtil.getCRSCode(getExtent().getSpatialReference());
				IEnvelope envelope = CRSUtil.transform(getExtent(), baseCode, code);
				extent = new LayerExtent(envelope);
				cachedExtentTransformations.put(code, extent);
				// The first caller gets the transformed envelope itself, while the cache keeps
				// only its coordinates and CRS code.
				return envelope;
			} else {
				return extent.toEnvelope();
			}
		} catch (AutomationException e) {
			throw new IllegalStateException("can't communicate via COM! Msg:" + e, e);
		} catch (IOException e) {
			throw new IllegalStateException("can't communicate via COM! Msg:" + e, e);
		}
	}
    
    public IEnvelope getExtentForCRSString(String fullCRSCode){
    	// Parses the code string and delegates, so it shares the same per-CRS cache.
    	return getExtentForCRS(CRSCode.create(fullCRSCode));
    }

    // fixed placeholder extent in the given CRS
    private IEnvelope createDummyExtent(String fullCRSCode){
    	IEnvelope envelope = null;
    	try {
    		envelope = new Envelope();
    		envelope.putCoords(0,0,50,62);
    		envelope.setSpatialReferenceByRef(CRSUtil.getSpatialReference(CRSCode.create(fullCRSCode)));
    	} catch (IOException e) {
    		return null;
    	}    	
        return envelope;
    }

	@Override
	public String toString() {
		return getDisplayName();
	}

	/**
	 * Snapshot of an envelope's corner coordinates and CRS code, so the cache holds plain values
	 * rather than envelope objects.
	 */
	private class LayerExtent {

		private double minx, miny, maxx, maxy;
		private CRSCode code;

		private LayerExtent(IEnvelope envelope) throws IOException {
			code = CRSUtil.getCRSCode(envelope.getSpatialReference());
			minx = envelope.getXMin();
			miny = envelope.getYMin();
			maxy = envelope.getYMax();
			maxx = envelope.getXMax();
		}

		public IEnvelope toEnvelope() throws IOException {
			IEnvelope envelope = new Envelope();
			envelope.putCoords(minx, miny, maxx, maxy);
			// The spatial reference is looked up again from the stored CRS code on each call.
			envelope.setSpatialReferenceByRef(CRSUtil.getSpatialReference(code));
			return envelope;
		}
	}

	public boolean isRootLayer() {
		// Integer.MAX_VALUE is the id that marks the root layer.
		return getInternalId() == Integer.MAX_VALUE;
	}
	
	/**
	 * Creates the style's language list on first use; a language already listed for that style is
	 * not added again.
	 */
	public void addCustomLegendGraphicFor(String style, String language){
		if(customLegendGraphicsForStyleAndLanaguages.containsKey(style)){
			List<String> languages = customLegendGraphicsForStyleAndLanaguages.get(style);
			if(!languages.contains(language)){
				languages.add(language);
				customLegendGraphicsForStyleAndLanaguages.put(style, languages);
			}
		} else {
			List<String> languages = new ArrayList<String>();
			languages.add(language);
			customLegendGraphicsForStyleAndLanaguages.put(style, languages);
		}
	}
	
	/**
	 * False for an unknown style or for a language not recorded under that style.
	 */
	public boolean hasCustomLegendGraphicFor(String style, String language){
		if(customLegendGraphicsForStyleAndLanaguages.containsKey(style)){
			List<String> languages = customLegendGraphicsForStyleAndLanaguages.get(style);
			if(languages.contains(language)){
				return true;
			}
		}
		return false;
	}
}
