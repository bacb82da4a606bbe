/*
 * Builds the INSPIRE domain information for a GeoDataServer. Inside a server context it uses the
 * extension's own server object; otherwise it creates a GeoDataServer from the FilePath or MapFile
 * attribute. The default working workspace is then analyzed. For each spatial object row whose
 * data element exists as a feature class or table, its feature type is collected into a single
 * layer built with Integer.MAX_VALUE, the id InspireDomainInformation looks up as the root. A
 * GeoDataServer created here is deactivated after the analysis, or when its initialization fails.
 */
package com.esri.a4i.ifc.soe.common.domain;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.ConfigPropertiesMessageResources;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;
import com.esri.a4i.ifc.soe.common.LayerInfoRow;
import com.esri.a4i.ifc.soe.common.SpatialObjectTypeInfoTable;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzerFactory;
import com.esri.arcgis.geodatabase.IWorkspace;
import com.esri.arcgis.geodatabasedistributed.GeoDataServer;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public class GeodataServerBasedDomainInformationProvider
		implements InspireDomainInformationProvider
{
	@Override
	public InspireDomainInformation extractInformation(SOEProcessContext ctx,
			ConfigProperties properties)
	{
		// The properties are wrapped so that later message lookups can resolve keys for a given
		// locale.
		InspireDomainInformation domainInformation = new InspireDomainInformation();
		domainInformation
				.setLanguageAwareServiceProperties(new ConfigPropertiesMessageResources(
						properties));
		domainInformation.setServiceType("GeoDataServer");
		GeoDataServer geodataserver = null;
		if (ctx.isRunsInServerContext())
		{
			// use the server object the extension runs in
			geodataserver = (GeoDataServer) ctx.getServerObject();
		}
		else
		{
			String filePath = (String) ctx.getAttribute("FilePath");
			String mapFile = (String) ctx.getAttribute("MapFile");
			try
			{
				geodataserver = new GeoDataServer();
				// FilePath wins over MapFile, and a null or blank value counts as unset. With
				// neither set, the IllegalStateException below is caught by the catch block and
				// wrapped again.
				if ((filePath != null) && (filePath.trim().length() > 0))
				{
					geodataserver.initFromFile(filePath);
				}
				else if ((mapFile != null) && (mapFile.trim().length() > 0))
				{
					geodataserver.initFromMap(mapFile);
				}
				else
				{
					throw new IllegalStateException(
							"can't create GeodataServer! Neither FilePath nor MapFile are set.");
				}
			}
			catch (Exception e)
			{
				// Deactivates the partly initialized server after a failed init. Errors from
				// deactivate are ignored so that the original cause is the one reported.
				if (geodataserver != null)
				{
					try
					{
						geodataserver.deactivate();
					}
					catch (IOException ignored)
					{
					}
				}
				// The message names FilePath whenever that attribute is non-null, and MapFile
				// otherwise.
				throw new IllegalStateException("can't create GeodataServer from <" + (filePath != null ? filePath
						: mapFile) + ">! Msg:" + e, e);
			}
		}
		return extractInformationFromGeodataServer(geodataserver,
				domainInformation, ctx);
	}

	private InspireDomainInformation extractInformationFromGeodataServer(
			GeoDataServer geodataServer,
			InspireDomainInformation domainInformation, SOEProcessContext ctx)
	{
		try
		{
			IWorkspace workspace = geodataServer.getDefaultWorkingWorkspace();
			WorkspaceAnalyzer analyzer = new WorkspaceAnalyzerFactory()
					.createWorkspaceAnalyzer(workspace);
			Set<String> availableFeatureTypes = new LinkedHashSet();
			// For a non-INSPIRE workspace no feature types are collected, but the layer is still
			// added, with an empty feature type set.
			if (analyzer.isInspireWorkspace())
			{
				domainInformation.setDefaultInspireWorkspace(workspace);
				Iterable<SpatialObjectTypeInfoTable.SpatialObjectTypeRow> rows = analyzer
						.getSpatialObjectRows();
				for (SpatialObjectTypeInfoTable.SpatialObjectTypeRow row : rows)
				{
					String tableName = row.getDataElement();
					// An interrupted thread ends the scan with a null result; the finally block
					// still deactivates a locally created server.
					if (Thread.currentThread().isInterrupted())
					{
						return null;
					}
					if ((analyzer.isFeatureClassAvailable(tableName))
							|| (analyzer.isTableAvailable(tableName)))
					{
						String ft = row.getFeatureType();
						// The LinkedHashSet keeps first-seen order and drops feature types shared
						// by several rows.
						availableFeatureTypes.add(ft);
					}
				}
			}
			String name = "InspireFeatureDownloadService";
			InspireLayer layer = new InspireLayer(
					Integer.MAX_VALUE, name,
					"none", name);
			layer.setInspireInfo(new LayerInfoRow());
			layer.getFeatureTypes().addAll(availableFeatureTypes);
			domainInformation.addInspireLayer(layer);
			return domainInformation;
		}
		catch (AutomationException e)
		{
			throw new IllegalStateException("unexpected exception during layer analysis! Msg: " + e,
					e);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("unexpected exception during layer analysis! Msg: " + e,
					e);
		}
		finally
		{
			// Only a server created by this class is deactivated; one owned by the server context
			// stays active.
			if ((!ctx.isRunsInServerContext())
					& (geodataServer != null))
			{
				try
				{
					geodataServer.deactivate();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}
}
