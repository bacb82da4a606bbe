/*
 * Collects what one service offers for INSPIRE. Locale-aware config properties drive message
 * lookup and the request languages, which are reduced to upper-case three-letter codes. Registered
 * layers are indexed by INSPIRE name, internal name and internal id, and form a tree through
 * parent and child ids whose root has id Integer.MAX_VALUE. WMS ids are derived lazily by walking
 * that tree, and are rebuilt whenever the layer count changes. Providers fill an instance with
 * setters and addInspireLayer, which needs a parent to be added before its children. release
 * empties the layer and index state.
 */
package com.esri.a4i.ifc.soe.common.domain;

import com.esri.a4i.ifc.soe.api.ConfigPropertiesMessageResources;
import com.esri.a4i.ifc.soe.api.Disposable;
import com.esri.a4i.ifc.soe.api.LocaleUtil;
import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.api.MapConfigProperties;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.common.CRSCode;
import com.esri.a4i.ifc.soe.common.InspireConstants;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.schema.ConformityEnumeration;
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

/**
 * The InspireDomainInformation encapsulates the information of the INSPIRE
 * features in a Service.
 */
public class InspireDomainInformation
		implements Disposable
{
	/**
	 * Starts with empty properties, so message and language getters work before a provider sets
	 * real ones.
	 */
	private ConfigPropertiesMessageResources m_languageAwareServiceProperties = new ConfigPropertiesMessageResources(
			new MapConfigProperties());
	/**
	 * Supported INSPIRE layers.
	 */
	private List<InspireLayer> m_inspireLayers = new ArrayList();
	/**
	 * The feature types that are provided by this service.
	 */
	private List<String[]> m_spatialObjectTypeInfos = new ArrayList();
	/**
	 * Mapping Inspire names to layers.
	 */
	private Map<String, InspireLayer> m_inspireNameToLayerLookupTable = new HashMap();
	/**
	 * Mapping internal names to layers.
	 */
	private Map<String, InspireLayer> m_internalNameToLayerLookupTable = new HashMap();
	/**
	 * Mapping internal ids to layers.
	 */
	private Map<Integer, InspireLayer> m_internalIdToLayerLookupTable = new HashMap();
	/**
	 * Mapping WMS Id to internal id.
	 */
	private int[] m_wmsToInternalIdMapping = new int[0];
	/**
	 * Mapping internal ids to WMS Ids.
	 */
	private int[] m_internalIdToWMSIdMapping = new int[0];
	/**
	 * The default workspace or null, if no workspace that is supported was found.
	 */
	private IWorkspace m_workspace;
	/**
	 * The service type of the service.
	 */
	private String m_serviceType = "MapServer";

	public String getConfigMessage(String key, String defaultValue)
	{
		return getConfigMessageFiltered(key, defaultValue, new Object[0]);
	}

	/**
	 * Resolves the key with the current locale of MessageResources.Current. A null or empty
	 * result, or one starting with "???", is treated as not found and replaced by defaultValue.
	 */
	public String getConfigMessageFiltered(String key, String defaultValue,
			Object... params)
	{
		Locale l = MessageResources.Current.getLocale();
		String msg = getLanguageAwareServiceProperties()
				.getMessage(l, key, params);
		if ((msg != null) && (!msg.isEmpty()) && (!msg.startsWith("???")))
		{
			return msg;
		}
		return defaultValue;
	}

	public ConfigPropertiesMessageResources getLanguageAwareServiceProperties()
	{
		return m_languageAwareServiceProperties;
	}

	public void setLanguageAwareServiceProperties(
			ConfigPropertiesMessageResources languageAwareServiceProperties)
	{
		if (languageAwareServiceProperties == null)
		{
			throw new IllegalArgumentException(
					"'languageAwareServiceProperties' must not be null!");
		}
		m_languageAwareServiceProperties = languageAwareServiceProperties;
	}

	/**
	 * Reads the comma-separated "supported.languages" value. An empty value yields only the
	 * default language. Blank items are skipped, and each other item is converted to an upper-case
	 * ISO3 code. The LinkedHashSet keeps the configured order and removes repeats.
	 */
	public Set<String> getSupportedRequestLanguages()
	{
		String langs = getLanguageAwareServiceProperties().getConfigProperties()
				.getConfigValue("supported.languages");
		if (langs.length() == 0)
		{
			return Collections.singleton(getDefaultRequestLanguage());
		}
		final Set<String> supportedLangs = new LinkedHashSet();

		MessageUtil.parseSeparatedItems(langs, ',',
				new MessageUtil.Consumer<String>()
		{
			public void consume(String item, int pos)
			{
				String langCode = item.trim();
				if (langCode.length() != 0)
				{
					langCode = InspireDomainInformation.this
							.toISO3Code(langCode);
					supportedLangs.add(langCode);
				}
			}
		});
		return supportedLangs;
	}

	/**
	 * Both sides are compared as upper-case ISO3 codes, so a two-letter input still matches the
	 * default.
	 */
	public boolean isDefaultRequestLanguage(String langCode)
	{
		String defaultLang = getDefaultRequestLanguage();
		return defaultLang.equals(toISO3Code(langCode));
	}

	public String getDefaultRequestLanguage()
	{
		String defaultLang = getLanguageAwareServiceProperties()
				.getConfigProperties()
				.getConfigValue("default.language").trim();
		// Without "default.language", English is the default, giving "ENG" from
		// Locale.ENGLISH.getISO3Language().
		return defaultLang
				.length() == 0 ? Locale.ENGLISH.getISO3Language().toUpperCase()
						: toISO3Code(defaultLang);
	}

	/**
	 * Falls back to the default language when there is no current locale, or when its code is not
	 * among the supported languages. For example, with supported languages ENG and DEU, a French
	 * locale yields the default.
	 */
	public String getCurrentRequestLanguage()
	{
		Locale currentLocale = MessageResources.Current.getLocale();
		String iso3Code = currentLocale == null ? getDefaultRequestLanguage()
				: LocaleUtil.getISO3Code(currentLocale).toUpperCase();
		if (!getSupportedRequestLanguages().contains(iso3Code))
		{
			iso3Code = getDefaultRequestLanguage();
		}
		return iso3Code;
	}

	public ConformityEnumeration getConformityTexts(String iso3Language)
	{
		return (ConformityEnumeration) InspireConstants.INSTANCE.getConformityTexts().get(iso3Language);
	}

	public Set<CRSCode> getInspireCRSCodes()
	{
		return InspireConstants.INSTANCE.getCRSCodes();
	}

	public boolean isInspireCRS(CRSCode code)
	{
		return getInspireCRSCodes().contains(code);
	}

	public boolean isInspireCRSString(String fullCode)
	{
		return getInspireCRSCodes().contains(CRSCode.create(fullCode));
	}

	public InspireLayer getInspireLayerByInternalNameOrWmsId(String name)
	{
		InspireLayer layer = null;
		// A name of digits with an optional minus sign is first tried as a WMS id. Overflowing
		// numbers and ids outside the index arrays are swallowed, so lookup falls through to the
		// name.
		if (name.matches("-?\\d+"))
		{
			try
			{
				layer = getInspireLayerByInternalId(
						getInternalIdForWMSExtensionId(Integer.valueOf(name)));
			}
			catch (NumberFormatException e)
			{
			}
			catch (IndexOutOfBoundsException e)
			{
			}
		}
		if (layer == null)
		{
			layer = getInspireLayerByInternalName(name);
		}
		return layer;
	}

	public InspireLayer getInspireLayerByInspireNameOrInternalNameOrWmsId(
			String name)
	{
		InspireLayer layer = null;
		// Numeric names are tried as WMS ids first, then as INSPIRE name, then as internal name.
		// The first match wins.
		if (name.matches("-?\\d+"))
		{
			try
			{
				layer = getInspireLayerByInternalId(
						getInternalIdForWMSExtensionId(Integer.valueOf(name)));
			}
			catch (NumberFormatException e)
			{
			}
			catch (IndexOutOfBoundsException e)
			{
			}
		}
		if (layer == null)
		{
			layer = getInspireLayerByInspireName(name);
		}
		if (layer == null)
		{
			layer = getInspireLayerByInternalName(name);
		}
		return layer;
	}

	/**
	 * internalId must lie in 0 to layer count minus one, or the array access throws.
	 */
	public int getWMSExtensionIdForInternalId(int internalId)
	{
		buildWMSIndizies();
		return m_internalIdToWMSIdMapping[internalId];
	}

	/**
	 * Rebuilds only when the array length differs from the layer count, so each added layer
	 * triggers a rebuild on the next WMS lookup. The walk starts at the root layer with counter
	 * -1, so the root gets WMS id -1 and the first visited child gets 0.
	 */
	private void buildWMSIndizies()
	{
		if (m_wmsToInternalIdMapping.length != m_inspireLayers.size())
		{
			m_wmsToInternalIdMapping = new int[m_inspireLayers.size()];
			m_internalIdToWMSIdMapping = new int[m_inspireLayers.size()];
			InspireLayer root = getInspireLayerByInternalId(
					Integer.MAX_VALUE);
			int[] wmsId = {-1};
			buildWMSIndizies(root, wmsId, m_wmsToInternalIdMapping,
					m_internalIdToWMSIdMapping);
		}
	}

	/**
	 * Numbers layers in preorder and visits children from the end of their list. For example, root
	 * children [5, 7], where 7 has child 9, give 7 the WMS id 0, 9 the id 1 and 5 the id 2. Ids
	 * outside the array bounds, such as the root's, are not stored.
	 */
	private void buildWMSIndizies(InspireLayer layer,
			int[] wmsId,
			int[] wmsToInternalIdMapping,
			int[] internalIdToWMSIdMapping)
	{
		int internalId = layer.getInternalId();
		if ((wmsId[0] > -1) && (wmsId[0] < wmsToInternalIdMapping.length))
		{
			wmsToInternalIdMapping[wmsId[0]] = internalId;
		}
		if ((internalId > -1) && (internalId < internalIdToWMSIdMapping.length))
		{
			internalIdToWMSIdMapping[internalId] = wmsId[0];
		}
		wmsId[0] += 1;

		List<Integer> childIds = layer.getChildrenIds();
		for (int i = childIds.size() - 1; i >= 0; i--)
		{
			InspireLayer child = getInspireLayerByInternalId(
					childIds.get(i));
			buildWMSIndizies(child, wmsId, wmsToInternalIdMapping,
					internalIdToWMSIdMapping);
		}
	}

	public int getInternalIdForWMSExtensionId(int wmsId)
	{
		buildWMSIndizies();
		// -1 and Integer.MAX_VALUE both denote the root and skip the array lookup.
		if ((wmsId == -1) || (wmsId == Integer.MAX_VALUE))
		{
			return Integer.MAX_VALUE;
		}
		return m_wmsToInternalIdMapping[wmsId];
	}

	public InspireLayer getInspireLayerByInspireName(String inspireName)
	{
		return m_inspireNameToLayerLookupTable.get(inspireName);
	}

	public InspireLayer getInspireLayerByInternalName(String internalName)
	{
		return m_internalNameToLayerLookupTable.get(internalName);
	}

	public InspireLayer getInspireLayerByInternalId(Integer internalId)
	{
		return m_internalIdToLayerLookupTable.get(internalId);
	}

	public Iterable<InspireLayer> getInspireLayers()
	{
		return Collections.unmodifiableList(m_inspireLayers);
	}

	/**
	 * All three duplicate checks run before any table is changed, so a rejected layer leaves the
	 * state untouched.
	 */
	public void addInspireLayer(InspireLayer layer)
	{
		Logger.Current.get().debug("add layer {0}", new Object[]{layer});
		String internalName = layer.getInternalName();
		String inspireName = layer.getInspireName();
		Integer internalId = layer.getInternalId();
		if (getInspireLayerByInspireName(inspireName) != null)
		{
			throw new SOEException("configuration",
					MessageResources.Current.getMessage(
							"error.duplicated.inspirename", new Object[]{inspireName}));
		}
		if (getInspireLayerByInternalName(internalName) != null)
		{
			throw new SOEException(
					"configuration",
					MessageResources.Current.getMessage(
							"error.duplicated.internalname", new Object[]{internalName}));
		}
		if (getInspireLayerByInternalId(internalId) != null)
		{
			throw new SOEException("configuration",
					MessageResources.Current.getMessage(
							"error.duplicated.internalid", new Object[]{String.valueOf(
									internalId)}));
		}
		m_inspireLayers.add(layer);
		m_inspireNameToLayerLookupTable.put(inspireName, layer);
		m_internalNameToLayerLookupTable.put(internalName, layer);
		m_internalIdToLayerLookupTable.put(internalId, layer);
		// Links a non-root layer into its parent's child list, with parent id -1 meaning the root
		// (Integer.MAX_VALUE). The parent must already be registered or an IllegalStateException
		// is thrown, and an id already in the list is not added again.
		if (!layer.isRootLayer())
		{
			int parentId = layer.getInternalParentId();
			if (parentId == -1)
			{
				parentId = Integer.MAX_VALUE;
			}
			InspireLayer parent = getInspireLayerByInternalId(parentId);
			if (parent == null)
			{
				throw new IllegalStateException(
						"parent with id <" + parentId + "> not found!");
			}
			if (!parent.getChildrenIds().contains(internalId))
			{
				parent.getChildrenIds().add(internalId);
			}
		}
	}

	/**
	 * Counts leaves recursively, and a layer without children counts as one. For example, a root
	 * with child A, which has two children, and a childless child B gives 3.
	 */
	public int getLeafCount(InspireLayer layer)
	{
		if (layer.getChildrenIds().size() > 0)
		{
			int leafs = 0;
			for (Integer child : layer.getChildrenIds())
			{
				int childId = child;
				InspireLayer childLayer = getInspireLayerByInternalId(childId);
				leafs += getLeafCount(childLayer);
			}
			return leafs;
		}
		return 1;
	}

	private String toISO3Code(String langCode)
	{
		return LocaleUtil.getISO3Code(langCode).toUpperCase();
	}

	/**
	 * Returns the workspace.
	 *
	 * @return null, if this server supports no inspire workspace, else it will
	 * return the defaultInspireWorkspace.
	 */
	public IWorkspace getDefaultInspireWorkspace()
	{
		return m_workspace;
	}

	/**
	 * Sets the workspace.
	 *
	 * @param workspace
	 */
	public void setDefaultInspireWorkspace(IWorkspace workspace)
	{
		m_workspace = workspace;
	}

	/**
	 * Returns true, if this service supports any inspire workspace (i.e. Inspire
	 * layers are present).
	 *
	 * @return
	 */
	public boolean isWorkingOnInspireWorkspace()
	{
		boolean inspireWorkspaceAvailable = false;
		// True as soon as any registered layer is defined by INSPIRE; an empty layer list gives
		// false.
		for (InspireLayer layer : m_inspireLayers)
		{
			if (layer.isDefinedByInspire())
			{
				inspireWorkspaceAvailable = true;
				break;
			}
		}
		return inspireWorkspaceAvailable;
	}

	/**
	 * This returns the type of the default workspace.
	 *
	 * @return
	 */
	public int getWorkspaceType()
	{
		// An IOException from the workspace is reported as type -1.
		try
		{
			return m_workspace.getType();
		}
		catch (IOException e)
		{
		}
		return -1;
	}

	/**
	 * Returns the service type of the service.
	 *
	 * @return
	 */
	public String getServiceType()
	{
		return m_serviceType;
	}

	/**
	 * Sets the service type.
	 *
	 * @param serviceType
	 */
	public void setServiceType(String serviceType)
	{
		m_serviceType = serviceType;
	}

	public void release()
	{
		// The layer list, the name and id lookup tables and the WMS index arrays are cleared.
		m_inspireLayers.clear();
		m_inspireNameToLayerLookupTable.clear();
		m_internalNameToLayerLookupTable.clear();
		m_internalIdToLayerLookupTable.clear();
		m_wmsToInternalIdMapping = new int[0];
		m_internalIdToWMSIdMapping = new int[0];
	}

	/**
	 * Returns the amount of supported layers in the INSPIRE workspace.
	 *
	 * @return
	 */
	public int getInspireLayersCount()
	{
		return m_inspireLayers.size();
	}

	public Set<String> getInspireLayerNames()
	{
		// Returns a copy, so changes by the caller do not touch the lookup table.
		return new HashSet(m_inspireNameToLayerLookupTable.keySet());
	}

	/**
	 * Builds {type, application schema, theme}, taken from the analyzer's layer info row when one
	 * exists. Otherwise they are derived from the prefix before ':', with fixed names for known
	 * prefixes. An unknown prefix with exactly one '-' keeps the prefix as schema and its first
	 * part as theme. For example, "tn-ro:RoadLink" gives schema "tn-ro" and theme "tn"; any other
	 * prefix is used for both.
	 */
	private String[] getSpatialObjectTypeInfo(String spatialObjectType,
			WorkspaceAnalyzer analyzer)
			throws IOException
	{
		String[] info = new String[3];
		info[0] = spatialObjectType;

		LayerInfoRow inf = analyzer.getLayerInfoRowBySpatialObjectType(
				spatialObjectType);
		if (inf != null)
		{
			info[1] = inf.getAppSchema();
			info[2] = inf.getTheme();
		}
		else
		{
			List<String> parts
					= MessageUtil.parseSeparatedItemsToList(spatialObjectType, ':',
							true);
			if (parts.get(0).equals("bgr"))
			{
				info[1] = "Biogeographical Regions";
				info[2] = "Biogeographical Regions";
			}
			else if (parts.get(0).equals("bui"))
			{
				info[1] = "Buildings";
				info[2] = "Buildings";
			}
			else if (parts.get(0).equals("hb"))
			{
				info[1] = "Habitats And Biotopes";
				info[2] = "Habitats And Biotopes";
			}
			else if (parts.get(0).equals("er"))
			{
				info[1] = "Energy Resources";
				info[2] = "Energy Resources";
			}
			else if (parts.get(0).equals("nrz"))
			{
				info[1] = "Natural Risk Zones";
				info[2] = "Natural Risk Zones";
			}
			else if (parts.get(0).equals("ugs"))
			{
				info[1] = "Utility And Governmental Services";
				info[2] = "Utility And Governmental Services";
			}
			else if (parts.get(0).equals("net"))
			{
				info[1] = "Network";
				info[2] = "Network";
			}
			else if (parts.get(0).equals("tn-c"))
			{
				info[1] = "Cable Transport Network";
				info[2] = "Transport Networks";
			}
			else if (parts.get(0).equals("ps-f"))
			{
				info[1] = "Protected Sites Full";
				info[2] = "Protected Sites";
			}
			else if (parts.get(0).equals("sd"))
			{
				info[1] = "Species Distribution";
				info[2] = "Species Distribution";
			}
			else
			{
				List<String> parts2
						= MessageUtil.parseSeparatedItemsToList(parts.get(0), '-',
								true);
				if (parts2.size() == 2)
				{
					info[1] = parts.get(0);
					info[2] = parts2.get(0);
				}
				else
				{
					info[1] = parts.get(0);
					info[2] = parts.get(0);
				}
			}
		}
		return info;
	}

	public void addSpatialObjectTypeInfosForLayer(
			WorkspaceAnalyzer analyzer, InspireLayer layer)
			throws IOException
	{
		Set<String> availableTypes = new LinkedHashSet();
		// Only layers defined by INSPIRE contribute types, and only when the workspace is INSPIRE.
		// Entries are appended on each call, so the list accumulates across layers.
		if (layer.isDefinedByInspire())
		{
			availableTypes.addAll(layer.getFeatureTypes());
		}
		if (analyzer.isInspireWorkspace())
		{
			for (String ft : availableTypes)
			{
				m_spatialObjectTypeInfos.add(getSpatialObjectTypeInfo(ft, analyzer));
			}
		}
	}

	public List<String[]> getSpatialObjectTypeInfos()
	{
		// Returns the live list, so callers see and can change later additions.
		return m_spatialObjectTypeInfos;
	}
}
