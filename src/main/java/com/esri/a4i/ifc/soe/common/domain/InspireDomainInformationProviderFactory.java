/*
 * Picks the GeoDataServer-based provider when FilePath ends in ".sde", when a MaximumRecords
 * attribute exists, or when the running server object's type name is "geodataserver" in any case.
 * Otherwise it picks the map-server-based provider. An IOException while reading the type becomes
 * an SOEException.
 */
package com.esri.a4i.ifc.soe.common.domain;

import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;

import java.io.IOException;

public class InspireDomainInformationProviderFactory
{
	public InspireDomainInformationProvider getProvider(SOEProcessContext ctx)
	{
		String filepath = (String) ctx.getAttribute("FilePath");
		// A missing FilePath becomes empty so endsWith can run.
		if (filepath == null)
		{
			filepath = "";
		}
		try
		{
			if ((filepath.endsWith(".sde")) || (ctx.isAttribute(
					"MaximumRecords")) || (
					(ctx.isRunsInServerContext()) && (ctx
					.getServerObjectHelper()
					.getServerObject()
					.getTypeName()
					.equalsIgnoreCase(
							"geodataserver"))))
			{
				return new GeodataServerBasedDomainInformationProvider();
			}
		}
		catch (IOException e)
		{
			throw new SOEException("server",
					MessageResources.Current.getMessage("error.unkown",
							new Object[]{e}), e);
		}
		return new MapServerBasedDomainInformationProvider();
	}
}
