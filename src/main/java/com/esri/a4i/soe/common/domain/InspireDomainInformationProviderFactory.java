package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;

import java.io.IOException;

/**
 * Creates the provider for the INSPIRE Domain model depending on the runtime
 * environment and the server type.
 *
 */
public class InspireDomainInformationProviderFactory {

	/**
	 * Returns the specific service provider
	 *
	 * @param ctx the runtime environment
	 * @return the service runtime
	 */
	public InspireDomainInformationProvider getProvider(SOEProcessContext ctx) {
		// Outside a server context the REST provider is always used.
		if (ctx.isRunsInServerContext()) {
			return getServerSideProvider(ctx);
		}

		return getDesktopProvider(ctx);
	}

	/**
	 * Returns the specific server provider
	 *
	 * @param ctx the server context
	 * @return the provider
	 */
	private InspireDomainInformationProvider getServerSideProvider(SOEProcessContext ctx) {
		String filepath = (String) ctx.getAttribute("FilePath");
		// A missing FilePath is treated as empty, so the suffix test below cannot throw.
		if (filepath == null) {
			filepath = "";
		}

		try {
			// && binds tighter than ||, so the server object's type name is read only when neither
			// the .sde suffix nor MaximumRecords matched. Reading it may throw IOException, which
			// becomes an SOEException.
			if (filepath.endsWith(".sde") || ctx.isAttribute("MaximumRecords") || ctx.isRunsInServerContext()
					&& ctx.getServerObjectHelper().getServerObject().getTypeName().equalsIgnoreCase("geodataserver")) {
				return new GeodataServerBasedDomainInformationProvider();
			}
		} catch (IOException e) {
			throw new SOEException("server", MessageResources.Current.getMessage("error.unknown", e), e);
		}

		return new MapServerBasedDomainInformationProvider();
	}

	/**
	 * Returns the specific desktop provider
	 *
	 * @param ctx the server context
	 * @return the provider
	 */
	private InspireDomainInformationProvider getDesktopProvider(SOEProcessContext ctx) {
		return new RESTBasedDomainInformationProvider();
	}
}
