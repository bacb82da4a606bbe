package com.esri.a4i.ifc.soe.common.domain;

import com.esri.a4i.ifc.soe.api.ConfigProperties;
import com.esri.a4i.ifc.soe.api.SOEProcessContext;

/**
 * Provider that must extract the supported information so that INSPIRE can be
 * provided. Works always on detected
 * {@link com.esri.a4i.ifc.soe.api.SOEWorkingContext#getServerObjectContext() server
 * object context} to extract all supported information.
 */
public interface InspireDomainInformationProvider
{
	/**
	 * Extracts the information of supported layers based on
	 * {@link com.esri.a4i.ifc.soe.api.SOEWorkingContext#getServerObjectContext() server
	 * object context} objects.
	 *
	 * @param workingContext
	 * @param properties
	 * @return
	 */
	public InspireDomainInformation extractInformation(
			SOEProcessContext workingContext,
			ConfigProperties properties);
}
