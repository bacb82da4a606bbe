<?xml version="1.0" encoding="UTF-8"?>
<!--
  FeatureDownloadServiceGetFeatureResponseFilter: the WFS GetFeature answer to a view service
  GetFeatureInfo as HTML (INFO_FORMAT text/html). One section per requested feature type
  (FeatureTypes, e.g. "cp:CadastralParcel") with a table per feature found: its gml:id and its
  properties (nested values as their text; geometries and other GML values are left out). The
  heading is the service title of the configuration (InspireDomainInformation), linked to the
  service's capabilities (ServiceURL).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:p="http://inspire.esri.com/a4i/xslt/params"
        xmlns:f="xalan://com.esri.a4i.soe.common.xml.XSLTFunctions"
        exclude-result-prefixes="p f">

    <xsl:output method="html" encoding="UTF-8"/>

    <xsl:param name="p:ServiceURL"/>
    <xsl:param name="p:OutputURL"/>
    <xsl:param name="p:InspireDomainInformation"/>
    <xsl:param name="p:FeatureTypes"/>

    <xsl:variable name="features" select="//*[local-name() = 'member' or local-name() = 'featureMember' or local-name() = 'featureMembers']/*"/>

    <xsl:template match="/">
        <xsl:variable name="title" select="f:reflect($p:InspireDomainInformation, 'getConfigMessage', 'service.title', 'GetFeatureInfo')"/>
        <html>
            <head>
                <title><xsl:value-of select="$title"/></title>
            </head>
            <body>
                <h1><a href="{$p:ServiceURL}?SERVICE=WMS&amp;REQUEST=GetCapabilities"><xsl:value-of select="$title"/></a></h1>
                <xsl:for-each select="f:split(f:replace(f:reflectAsString($p:FeatureTypes, 'toString'), '^\[|\]$', ''), ',')">
                    <xsl:variable name="type" select="string(.)"/>
                    <xsl:variable name="localName">
                        <xsl:choose>
                            <xsl:when test="contains($type, ':')"><xsl:value-of select="substring-after($type, ':')"/></xsl:when>
                            <xsl:otherwise><xsl:value-of select="$type"/></xsl:otherwise>
                        </xsl:choose>
                    </xsl:variable>
                    <xsl:variable name="found" select="$features[local-name() = $localName]"/>
                    <h2><xsl:value-of select="$type"/></h2>
                    <xsl:if test="not($found)">
                        <p>No features found.</p>
                    </xsl:if>
                    <xsl:for-each select="$found">
                        <table border="1">
                            <tr><th>gml:id</th><td><xsl:value-of select="@*[local-name() = 'id']"/></td></tr>
                            <xsl:for-each select="*[not(starts-with(namespace-uri(), 'http://www.opengis.net/gml'))][not(.//*[starts-with(namespace-uri(), 'http://www.opengis.net/gml')])]">
                                <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="normalize-space(.)"/></td></tr>
                            </xsl:for-each>
                        </table>
                    </xsl:for-each>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>

</xsl:stylesheet>
