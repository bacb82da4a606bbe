<?xml version="1.0" encoding="UTF-8"?>
<!--
  ViewServiceSLD_BODYFilter: turns an SLD sent with GetMap or GetLegendGraphic (SLD or SLD_BODY,
  merged with the stored styles) into the SLD_BODY the map service's own WMS reads. Each named
  layer given by its INSPIRE name gets the name the WMS knows it by: the internal (map) layer name
  when WMSUsesFullLayerNames, else its WMS id. Other names and everything else are copied.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:sld="http://www.opengis.net/sld"
        xmlns:p="http://inspire.esri.com/a4i/xslt/params"
        xmlns:f="xalan://com.esri.a4i.soe.common.xml.XSLTFunctions"
        exclude-result-prefixes="p f">

    <xsl:output method="xml" encoding="UTF-8"/>

    <xsl:param name="p:InspireDomainInformation"/>
    <xsl:param name="p:WMSUsesFullLayerNames" select="false()"/>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="sld:NamedLayer/sld:Name/text()">
        <xsl:variable name="layer" select="f:reflect($p:InspireDomainInformation, 'getInspireLayerByInspireName', normalize-space(.))"/>
        <xsl:choose>
            <xsl:when test="not(f:notNull($layer))">
                <xsl:value-of select="."/>
            </xsl:when>
            <xsl:when test="$p:WMSUsesFullLayerNames">
                <xsl:value-of select="f:reflectAsString($layer, 'getInternalName')"/>
            </xsl:when>
            <xsl:otherwise>
                <xsl:value-of select="f:reflect($p:InspireDomainInformation, 'getWMSExtensionIdForInternalId', f:reflectAsString($layer, 'getInternalId'))"/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

</xsl:stylesheet>
