<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a usage report into XML. Parameter "version": full (the whole report, indented) or
  document (one document element per URI ID with its counts).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:param name="version" select="'full'"/>

  <xsl:template match="/report">
    <xsl:choose>
      <xsl:when test="$version = 'document'">
        <xsl:variable name="report" select="."/>
        <documents title="{@title}" files-parsed="{@files-parsed}">
          <xsl:for-each select="distinct-values(*/*/document/@uriid)">
            <xsl:sort select="." data-type="number"/>
            <xsl:variable name="id" select="."/>
            <xsl:variable name="counts" select="for $part in ('elements', 'attributes', 'xpaths', 'labels', 'attributes-value')
                return sum($report/*[name() = $part]/*/document[@uriid = $id]/@occurrence)"/>
            <document uriid="{$id}" elements="{$counts[1]}" attributes="{$counts[2]}" xpaths="{$counts[3]}"
                labels="{$counts[4]}" attribute-values="{$counts[5]}" total="{sum($counts)}"/>
          </xsl:for-each>
        </documents>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
