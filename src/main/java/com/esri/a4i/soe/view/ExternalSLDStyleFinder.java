package com.esri.a4i.soe.view;

import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;

/**
 * Finder that is used to discover available SLD styles.
 */
public interface ExternalSLDStyleFinder {

   /**
    * Discover all available SLD styles for one dataset/INSPIRE theme. When SLDs are operating within layer groups: the
    * transfer of the style to the layer (within a layer group) must be done at some other layer, except this finder
    * knows the rules and is able to solve them.
    * 
    * @param domainInfos <code>InspireDomainInformation</code> must not be <code>null</code>
    * @param analyzer    <code>WorkspaceAnalyzer</code> maps the layer names of static data to the fully qualified db
    *                    layer names.
    * @return <code>Styles</code>
    */
   ExternalSLDStyleContainer findStyles(InspireDomainInformation domainInfos, WorkspaceAnalyzer analyzer);
}
