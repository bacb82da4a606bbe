package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;

/**
 * Interface to define the Service Provider Interface (SPI) for SLD Style location implementations.
 */
public interface ExternalSLDStyleFinder
{
	/**
	 * @param domainInformation encapsulating information about the layer configuration
	 * @param workspaceAnalyzer AGS functions to analyze the SDE workspace (fully qualifies feature class names)
	 */
	public ExternalSLDStyleContainer findStyles( InspireDomainInformation domainInformation, WorkspaceAnalyzer workspaceAnalyzer);
}
