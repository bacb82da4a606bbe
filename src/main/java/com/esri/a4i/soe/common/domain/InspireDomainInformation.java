package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.api.ConfigPropertiesMessageResources;
import com.esri.a4i.soe.api.Disposable;
import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MapConfigProperties;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.CRSCode;
import com.esri.a4i.soe.common.InspireConstants;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.schema.ConformityEnumeration;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class InspireDomainInformation implements Disposable {

	private ConfigPropertiesMessageResources m_languageAwareServiceProperties;

	private List<InspireLayer> m_inspireLayers;

	private List<String[]> m_spatialObjectTypeInfos;

	private List<String> m_mapServiceTableInfos;
	
	public List<String> getMapServiceTableInfos() {
		return m_mapServiceTableInfos;
	}
	
	public void setMapServiceTableInfos(List<String> m_mapServiceTableInfos) {
		this.m_mapServiceTableInfos = m_mapServiceTableInfos;
	}

	private Map<String, InspireLayer> m_inspireNameToLayerLookupTable;

	private Map<String, InspireLayer> m_internalNameToLayerLookupTable;

	private Map<Integer, InspireLayer> m_internalIdToLayerLookupTable;

	private int[] m_wmsToInternalIdMapping;

	private int[] m_internalIdToWMSIdMapping;

	private IWorkspace m_workspace;

	private String m_serviceType;

	public InspireDomainInformation() {
		m_languageAwareServiceProperties = new ConfigPropertiesMessageResources(new MapConfigProperties());
		m_inspireLayers = new ArrayList<>();
		m_spatialObjectTypeInfos = new ArrayList<>();
		m_mapServiceTableInfos = new ArrayList<>();
		
		m_inspireNameToLayerLookupTable = new HashMap<>();
		m_internalNameToLayerLookupTable = new HashMap<>();
		m_internalIdToLayerLookupTable = new HashMap<>();
		m_wmsToInternalIdMapping = new int[0];
		m_internalIdToWMSIdMapping = new int[0];
		m_serviceType = "MapServer";
	}
	
	private ArrayList<String> gdbTemplates = new ArrayList<>(); // NOSONAR
	
	private String gdbVersion = "";

	public String getGdbVersion() { // NOSONAR
		return gdbVersion;
	}
	
	public void setGdbVersion(String gdbVersion) { // NOSONAR
		this.gdbVersion = gdbVersion;
	}
	
	/**
	 * @return the gdbTemplates
	 */
	public ArrayList<String> getGdbTemplates() { // NOSONAR
		return gdbTemplates;
	}

	/**
	 * @param gdbTemplates
	 *            the gdbTemplates to set
	 */
	public void setGdbTemplates(ArrayList<String> gdbTemplates) { // NOSONAR
		this.gdbTemplates = gdbTemplates;
	}
	
	/**
	 * Returns the message for the current request language. If the current
	 * request language is not supported or no message for the specified key is
	 * stored the specified default message is returned.
	 *
	 * @param key
	 *            the messages key
	 * @param defaultValue
	 *            the fallback value
	 * @return message string for the current request language if available
	 *         otherwise the default value.
	 * @see #getCurrentRequestLanguage()
	 * @see #getConfigMessageFiltered(java.lang.String,
	 *      java.lang.String, java.lang.Object[])
	 */
	public String getConfigMessage(String key, String defaultValue) {
		return getConfigMessageFiltered(key, defaultValue);
	}

	/**
	 * Returns the message for the current request language. If the current
	 * request language is not supported or no message for the specified key is
	 * stored the specified default message is returned.
	 *
	 * @param key
	 *            the messages key
	 * @param defaultValue
	 *            the fallback value
	 * @param params
	 *            the parameter for message creation
	 * @return the message for the current request language if exists otherwise
	 *         the default message
	 * @see #getCurrentRequestLanguage()
	 */
	public String getConfigMessageFiltered(String key, String defaultValue, Object... params) {
		// A result that is null, empty or starts with "???" counts as not found, so the caller's
		// default is returned instead.
		Locale l = MessageResources.Current.getLocale();
		String msg = getLanguageAwareServiceProperties().getMessage(l, key, params);
		if (msg == null || msg.isEmpty() || msg.startsWith("???")) {
			msg = defaultValue;
		}
		return msg;
	}

	public ConfigPropertiesMessageResources getLanguageAwareServiceProperties() {
		return m_languageAwareServiceProperties;
	}

	public void setLanguageAwareServiceProperties(ConfigPropertiesMessageResources languageAwareServiceProperties) {
		if (languageAwareServiceProperties == null) {
			throw new IllegalArgumentException("'languageAwareServiceProperties' must not be null!");
		}
		m_languageAwareServiceProperties = languageAwareServiceProperties;
	}

	/**
	 * An empty setting yields only the default language. A setting holding only separators or
	 * spaces yields an empty set, not the default.
	 */
	public Set<String> getSupportedRequestLanguages() {
		String langs = getLanguageAwareServiceProperties().getConfigProperties().getConfigValue("supportedLanguages");
		if (langs.length() == 0) {
			return Collections.singleton(getDefaultRequestLanguage());
		} else {
			// LinkedHashSet keeps the configured order and drops codes that become equal after
			// ISO3 conversion.
			final Set<String> supportedLangs = new LinkedHashSet<>();
			MessageUtil.parseSeparatedItems(langs, ',', new MessageUtil.Consumer<String>() {

				@Override
				public void consume(String item, int pos) {
					String langCode = item.trim();
					if (langCode.length() != 0) {
						langCode = toISO3Code(langCode);
						supportedLangs.add(langCode);
					}
				}
			});
			return supportedLangs;
		}
	}

	public boolean isDefaultRequestLanguage(String langCode) {
		String defaultLang = getDefaultRequestLanguage();
		return defaultLang.equals(toISO3Code(langCode));
	}

	public String getDefaultRequestLanguage() {
		String defaultLang = getLanguageAwareServiceProperties().getConfigProperties().getConfigValue("defaultLanguage").trim();
		// With no configured default this is "ENG", the upper-cased ISO3 code of English.
		return defaultLang.length() == 0
				? Locale.ENGLISH.getISO3Language().toUpperCase()
				: toISO3Code(defaultLang);
	}


	/**
	 * Returns current request language as iso3 language locale or default
	 * language if current request language is not supported
	 *
	 * @return Locale as ISO3 code wrapped by String
	 * @see #getDefaultRequestLanguage()
	 */
	public String getCurrentRequestLanguage() {
		Locale currentLocale = MessageResources.Current.getLocale();
		String iso3Code = (currentLocale == null)
				? getDefaultRequestLanguage()
				// Because of Locale.getISO3Language() doesn't return uppercase ISO3 codes:
				: LocaleUtil.getISO3Code(currentLocale).toUpperCase();

		// A supported language is returned as is; any other falls back to the default, which need
		// not be in the supported set itself.
		if (!getSupportedRequestLanguages().contains(iso3Code)) {
			iso3Code = getDefaultRequestLanguage();
		}
		return iso3Code;
	}

	/**
	 * Returns the information for Inspire Conformities in the specified
	 * language
	 *
	 * @param iso3Language language as ISO3 Locale
	 * @return the information in the specified language
	 */
	public ConformityEnumeration getConformityTexts(String iso3Language) {
		return InspireConstants.INSTANCE.getConformityTexts().get(iso3Language);
	}


	/**
	 * Returns all Inspire CRS codes
	 *
	 * @return all inspire CRS's
	 */
	public Set<CRSCode> getInspireCRSCodes() {
		return InspireConstants.INSTANCE.getCRSCodes();
	}

	/**
	 * Checks if the specified CRS code is Inspire CRS
	 *
	 * @param code the CRS code
	 * @return true if and only if the code is Inspire CRS code
	 */
	public boolean isInspireCRS(CRSCode code) {
		return getInspireCRSCodes().contains(code);
	}

	/**
	 * Checks if the specified CRS code is Inspire CRS
	 *
	 * @param fullCode the CRS code expression
	 * @return true if and only if the code is Inspire CRS code
	 */
	public boolean isInspireCRSString(String fullCode) {
		return getInspireCRSCodes().contains(CRSCode.create(fullCode));
	}

	/**
	 * Returns an internal layer by its wms id or name if exists.
	 *
	 * @param name
	 *            an internal name or a wms id of the layer
	 * @return layer information assigned to the specified name or null if no
	 *         layer exists.
	 */
	public InspireLayer getInspireLayerByInternalNameOrWmsId(String name) {
		InspireLayer layer = null;
		// Digit strings are tried as WMS ids first, so a numeric internal name is found only when
		// no layer has that WMS id. A number that is not a valid WMS id falls back to the name
		// lookup.
		if (name.matches("-?\\d+")) {
			layer = getInspireLayerByWmsIdName(name);
		}
		if (layer == null) {
			layer = getInspireLayerByInternalName(name);
		}
		return layer;
	}

	/**
	 * Returns an internal layer by its wmsId or inspire name or internal name
	 * if exists.
	 *
	 * @param name
	 *            an inspire name, an internal name or a wms id of the layer
	 * @return layer information assigned to the specified name or id or null if
	 *         no layer exists.
	 */
	public InspireLayer getInspireLayerByInspireNameOrInternalNameOrWmsId(String name) {
		InspireLayer layer = null;
		// Same rule as above: a WMS id match takes precedence over inspire and internal names.
		if (name.matches("-?\\d+")) {
			layer = getInspireLayerByWmsIdName(name);
		}
		if (layer == null) {
			layer = getInspireLayerByInspireName(name);
		}
		if (layer == null) {
			layer = getInspireLayerByInternalName(name);
		}
		return layer;
	}

	private InspireLayer getInspireLayerByWmsIdName(String name) {
		try {
			return getInspireLayerByInternalId(getInternalIdForWMSExtensionId(Integer.parseInt(name)));
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			// not a valid WMS id: the caller falls back to the name lookups
			return null;
		}
	}

	/**
	 * Returns the WMS ID for the internal ID
	 *
	 * @param internalId the id to which the WMS id must be returned
	 * @return the WMS ID
	 */
	public int getWMSExtensionIdForInternalId(int internalId) {
		buildWMSIndizies();
		return m_internalIdToWMSIdMapping[internalId];
	}

	private void buildWMSIndizies() {
		// The indexes are rebuilt only when the layer count changes; the empty arrays from the
		// constructor force the first build.
		if (m_wmsToInternalIdMapping.length != m_inspireLayers.size()) {
			m_wmsToInternalIdMapping = new int[m_inspireLayers.size()];
			m_internalIdToWMSIdMapping = new int[m_inspireLayers.size()];
			// The root layer is registered under internal id Integer.MAX_VALUE.
			InspireLayer root = getInspireLayerByInternalId(Integer.MAX_VALUE);
			// One-element array used as a counter shared across the recursion. It starts at -1 so
			// the root takes -1 and the first child gets WMS id 0.
			int[] wmsId = {-1};
			buildWMSIndizies(root, wmsId, m_wmsToInternalIdMapping, m_internalIdToWMSIdMapping);
		}
	}

	private void buildWMSIndizies(InspireLayer layer, int[] wmsId, int[] wmsToInternalIdMapping, int[] internalIdToWMSIdMapping) {
		int internalId = layer.getInternalId();
		// The root's WMS id -1 and its internal id Integer.MAX_VALUE fall outside the arrays and
		// are skipped, so internal ids must be below the layer count to be mapped.
		if (wmsId[0] > -1 && wmsId[0] < wmsToInternalIdMapping.length) {
			wmsToInternalIdMapping[wmsId[0]] = internalId;
		}
		if (internalId > -1 && internalId < internalIdToWMSIdMapping.length) {
			internalIdToWMSIdMapping[internalId] = wmsId[0];
		}
		wmsId[0]++;
		List<Integer> childIds = layer.getChildrenIds();
		// Pre-order walk with children in reverse order. Example: root with children [0, 1] gives
		// layer 1 WMS id 0 and layer 0 WMS id 1.
		for (int i = childIds.size() - 1; i >= 0; i--) {
			buildWMSIndizies(getInspireLayerByInternalId(childIds.get(i)), wmsId, wmsToInternalIdMapping, internalIdToWMSIdMapping);
		}
	}

	/**
	 * Returns an internal ID for the wms id.
	 *
	 * @param wmsId the ID in wms request
	 * @return the ID (Integer.MAX_VALUE if wmsId is -1 or Integer.MAX_VALUE)
	 */
	public int getInternalIdForWMSExtensionId(int wmsId) {
		buildWMSIndizies();
		// -1 and Integer.MAX_VALUE both mean the root; any other id outside the array throws
		// ArrayIndexOutOfBoundsException.
		if (wmsId == -1 || wmsId == Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		return m_wmsToInternalIdMapping[wmsId];
	}

	/**
	 * Returns the layer by its inspire name or null if no layer exists.
	 *
	 * @param inspireName the original name
	 * @return layer or null if no layer exists.
	 */
	public InspireLayer getInspireLayerByInspireName(String inspireName) {
		return m_inspireNameToLayerLookupTable.get(inspireName);
	}

	/**
	 * Returns the layer by its internal name or null if no layer exists.
	 *
	 * @param internalName the internal name
	 * @return layer or null if no layer exists.
	 */
	public InspireLayer getInspireLayerByInternalName(String internalName) {
		return m_internalNameToLayerLookupTable.get(internalName);
	}

	/**
	 * Returns the layer by its internal id or null if no layer exists.
	 *
	 * @param internalId the layer internal id
	 * @return layer or null if no layer exists.
	 */
	public InspireLayer getInspireLayerByInternalId(Integer internalId) {
		return m_internalIdToLayerLookupTable.get(internalId);
	}

	public Iterable<InspireLayer> getInspireLayers() {
		// Read-only view, so later additions show through.
		return Collections.unmodifiableList(m_inspireLayers);
	}

	/**
	 * Adds the specified layer information to the internal layer cache. If the
	 * specified layer name already exists, or the internal name is already
	 * exist, or the internal id is already used, a SOEException is thrown.
	 *
	 * @param layer a layer information object
	 */
	public void addInspireLayer(InspireLayer layer) {
		Logger.Current.get().debug("add layer {0}", layer);

		String internalName = layer.getInternalName();
		String inspireName = layer.getInspireName();
		Integer internalId = layer.getInternalId();
		// All three uniqueness checks run before anything is stored, so a rejected duplicate
		// leaves every table unchanged.
		if (getInspireLayerByInspireName(inspireName) != null) {
			throw new SOEException("configuration", MessageResources.Current.getMessage("error.duplicated.inspirename", inspireName));
		}
		if (getInspireLayerByInternalName(internalName) != null) {
			throw new SOEException("configuration", MessageResources.Current.getMessage("error.duplicated.internalname", internalName));
		}
		if (getInspireLayerByInternalId(internalId) != null) {
			throw new SOEException("configuration", MessageResources.Current.getMessage("error.duplicated.internalid", String.valueOf(internalId)));
		}
		m_inspireLayers.add(layer);
		m_inspireNameToLayerLookupTable.put(inspireName, layer);
		m_internalNameToLayerLookupTable.put(internalName, layer);
		m_internalIdToLayerLookupTable.put(internalId, layer);
		// assign child by parent
		if (!layer.isRootLayer()) {
			int parentId = layer.getInternalParentId();
			if (parentId == -1) {
				parentId = Integer.MAX_VALUE;
			}
			final InspireLayer parent = getInspireLayerByInternalId(parentId);
			if (parent == null) {
				throw new IllegalStateException("parent with id <" + parentId + "> not found!");
			}
			// A child id is appended only once, even if the same parent gets it again.
			if (!parent.getChildrenIds().contains(internalId)) {
				parent.getChildrenIds().add(internalId);
			}
		}
	}

	/**
	 * A layer without children counts as one leaf; otherwise this is the sum of its children's
	 * leaf counts.
	 */
	public int getLeafCount(InspireLayer layer) {
		if (layer.getChildrenIds().size() > 0) {
			int leafs = 0;
			for(int childId: layer.getChildrenIds()){
				final InspireLayer childLayer = getInspireLayerByInternalId(childId);
				leafs += getLeafCount(childLayer);
			}
			return leafs;
		} else {
			return 1;
		}
	}

	private String toISO3Code(String langCode) {
		return LocaleUtil.getISO3Code(langCode).toUpperCase();
	}

	/**
	 * Returns the INSPIRE default workspace
	 *
	 * @return the workspace
	 */
	public IWorkspace getDefaultInspireWorkspace() {
		return m_workspace;
	}

	/**
	 * Sets the INSPIRE default workspace
	 *
	 * @param workspace the workspace
	 */
	public void setDefaultInspireWorkspace(IWorkspace workspace) {
		m_workspace = workspace;
	}

	/**
	 * @return if the Service provides an Inspire Workspace
	 */
	public boolean isWorkingOnInspireWorkspace() {
		boolean inspireWorkspaceAvailable = false;
		// True as soon as any layer is defined by INSPIRE; the workspace itself is not examined.
		for (InspireLayer layer : m_inspireLayers) {
			if (layer.isDefinedByInspire()) {
				inspireWorkspaceAvailable = true;
				break;
			}
		}
		return inspireWorkspaceAvailable;
	}

	public int getWorkspaceType() {
		try {
			return m_workspace.getType();
		} catch (java.io.IOException e) {
			// -1 signals that the type could not be read.
			return -1;
		}

	}

	public String getServiceType() {
		return m_serviceType;
	}

	/**
	 * Sets the type of preview service
	 *
	 * @param serviceType the type of the service e.g. WFS or MapServer
	 */
	public void setServiceType(String serviceType) {
		m_serviceType = serviceType;
	}

	/**
	 * Clears the held layers
	 */
	@Override
	public void release() {
		// The layer list, the name and id lookup tables and the WMS index arrays are cleared.
		m_inspireLayers.clear();
		m_inspireNameToLayerLookupTable.clear();
		m_internalNameToLayerLookupTable.clear();
		m_internalIdToLayerLookupTable.clear();
		m_wmsToInternalIdMapping = new int[0];
		m_internalIdToWMSIdMapping = new int[0];
	}

	public int getInspireLayersCount() {
		return m_inspireLayers.size();
	}

	public Set<String> getInspireLayerNames() {
		// Returns a copy, so callers cannot change the lookup table.
		return new HashSet<>(m_inspireNameToLayerLookupTable.keySet());
	}

	/**
	 * Extracts and builds the spatial type information with help of a layer
	 * information from the Inspire application schema table.
	 *
	 * @param spatialObjectType the spatial object type name
	 * @param analyzer the workspace analyzer
	 * @return the spatial object type information array: At index 0 the
	 * spatial object type, at index 1 the application schema name, at index 2 the
	 * theme name.
	 * @throws IOException if extracting fails
	 */
	private String[] getSpatialObjectTypeInfo(String spatialObjectType, WorkspaceAnalyzer analyzer) throws java.io.IOException {
		// Index 0 is the type name, 1 the application schema, 2 the theme.
		String[] info = new String[3];
		info[0] = spatialObjectType;
		LayerInfoRow inf = analyzer.getLayerInfoRowBySpatialObjectType(spatialObjectType);
		if (inf != null) {
			info[1] = inf.getAppSchema();
			info[2] = inf.getTheme();
		} else {
			// Fallback when the schema table has no row: use the prefix before ':'. A name without
			// ':' is used whole as the prefix.
			final List<String> parts = MessageUtil.parseSeparatedItemsToList(spatialObjectType, ':', true);
			if (parts.get(0).equals("bgr")) {
				info[1] = "Biogeographical Regions";
				info[2] = "Biogeographical Regions";
			} else if (parts.get(0).equals("bui")) {
				info[1] = "Buildings";
				info[2] = "Buildings";
			} else if (parts.get(0).equals("hb")) {
				info[1] = "Habitats And Biotopes";
				info[2] = "Habitats And Biotopes";
			} else if (parts.get(0).equals("er")) {
				info[1] = "Energy Resources";
				info[2] = "Energy Resources";
			} else if (parts.get(0).equals("nrz")) {
				info[1] = "Natural Risk Zones";
				info[2] = "Natural Risk Zones";
			} else if (parts.get(0).equals("ugs")) {
				info[1] = "Utility And Governmental Services";
				info[2] = "Utility And Governmental Services";
			} else if (parts.get(0).equals("net")) {
				info[1] = "Network";
				info[2] = "Network";
			} else if (parts.get(0).equals("tn-c")) {
				// "tn-c" and "ps-f" are matched here, before the generic split on '-'.
				info[1] = "Cable Transport Network";
				info[2] = "Transport Networks";
			} else if (parts.get(0).equals("ps-f")) {
				info[1] = "Protected Sites Full";
				info[2] = "Protected Sites";
			} else if (parts.get(0).equals("sd")) {
				info[1] = "Species Distribution";
				info[2] = "Species Distribution";
			} else {
				// Example: "tn-ro:RoadLink" gives schema "tn-ro" and theme "tn". A prefix with no
				// '-' or more than one is used for both.
				final List<String> parts2 = MessageUtil.parseSeparatedItemsToList(parts.get(0), '-', true);
				if (parts2.size() == 2) {
					info[1] = parts.get(0);
					info[2] = parts2.get(0);
				} else {
					info[1] = parts.get(0);
					info[2] = parts.get(0);
				}
			}
		}
		return info;
	}


	/**
	 * Adds the Spatial Object Type infos for a specified layer. Spatial Object
	 * Type infos are only added if the layer is defined by INSPIRE and the
	 * workspace is an INSPIRE workspace.
	 *
	 * @param layer    the layer
	 * @param analyzer the workspace analyzer
	 * @throws IOException if information extraction fails
	 */
	public void addSpatialObjectTypeInfosForLayer(WorkspaceAnalyzer analyzer, InspireLayer layer) throws java.io.IOException {
		Set<String> availableTypes = new LinkedHashSet<>();
		// Only layers defined by INSPIRE contribute types. The set removes duplicates within one
		// layer, but the same type from several layers is added once per layer.
		if (layer.isDefinedByInspire()) {
			availableTypes.addAll(layer.getFeatureTypes());
		}

		if (analyzer.isInspireWorkspace()) {
			for (String ft : availableTypes) {
				m_spatialObjectTypeInfos.add(getSpatialObjectTypeInfo(ft, analyzer));
			}
		}
	}

	public List<String[]> getSpatialObjectTypeInfos() {
		return m_spatialObjectTypeInfos;
	}

	private String gnProfile = "";

	public String getGnProfile() {
		return gnProfile;
	}

	public void setGnProfile(String gnProfile) {
		this.gnProfile = gnProfile;
	}
}
