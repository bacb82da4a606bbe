<?xml version="1.0" encoding="UTF-8"?>
<!--
  ViewServiceGetSchemaExtensionFilter: the schema extension of the map service's own WMS as the
  INSPIRE view service publishes it. Links to the WMS itself (…/MapServer/WMSServer, keeping their
  query) point to the view service (ServiceURL); OGC schemas are referred to from the copies below
  the output URL (OutputURL schema/ogc/…), where the INSPIRE schemas are too; the INSPIRE view
  service extension schema is imported. Everything else is copied.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:xsd="http://www.w3.org/2001/XMLSchema"
        xmlns:p="http://inspire.esri.com/a4i/xslt/params"
        xmlns:f="xalan://com.esri.a4i.soe.common.xml.XSLTFunctions"
        exclude-result-prefixes="p f">

    <xsl:output method="xml" encoding="UTF-8"/>

    <xsl:param name="p:ServiceURL"/>
    <xsl:param name="p:OutputURL"/>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="@*[contains(., '/MapServer/WMSServer')]">
        <xsl:attribute name="{name()}" namespace="{namespace-uri()}">
            <xsl:value-of select="f:replace(string(.), '^[^?]*/MapServer/WMSServer', string($p:ServiceURL))"/>
        </xsl:attribute>
    </xsl:template>

    <xsl:template match="@schemaLocation[starts-with(., 'http://schemas.opengis.net/')]">
        <xsl:attribute name="schemaLocation">
            <xsl:value-of select="concat($p:OutputURL, 'schema/ogc/', substring-after(., 'http://schemas.opengis.net/'))"/>
        </xsl:attribute>
    </xsl:template>

    <xsl:template match="/xsd:schema">
        <xsl:copy>
            <xsl:apply-templates select="@*|xsd:annotation|xsd:include|xsd:import|xsd:redefine"/>
            <xsd:import namespace="http://inspire.ec.europa.eu/schemas/inspire_vs/1.0"
                    schemaLocation="{$p:OutputURL}schema/networkservices/inspire_vs/1.0/inspire-wms-extension.xsd"/>
            <xsl:apply-templates select="*[not(self::xsd:annotation or self::xsd:include or self::xsd:import or self::xsd:redefine)]"/>
        </xsl:copy>
    </xsl:template>

</xsl:stylesheet>
