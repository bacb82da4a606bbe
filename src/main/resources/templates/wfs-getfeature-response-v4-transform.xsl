<?xml version="1.0" encoding="UTF-8"?>
<!--
  FeatureDownloadServiceGetFeatureResponseFilterV4: the same HTML for the answers of the INSPIRE
  geodatabase templates 10.4 (application schemas 4.0, GML 3.2): features, ids and properties are
  found by their local names, so the rendering of the older answers serves both.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:import href="wfs-getfeature-response-transform.xsl"/>
</xsl:stylesheet>
