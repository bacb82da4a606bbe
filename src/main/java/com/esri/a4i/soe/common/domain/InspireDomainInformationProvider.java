package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.api.ConfigProperties;
import com.esri.a4i.soe.api.SOEProcessContext;

/**
 * Interface for services providing INSPIRE domain information
 *
 */
public interface InspireDomainInformationProvider {

	/**
	 * extracts the information of INSPIRE domain
	 *
	 * @param ctx    the soe context
	 * @param config the configuration properties
	 * @return the INSPIRE metadata
	 */
	InspireDomainInformation extractInformation(SOEProcessContext ctx, ConfigProperties config);
}
