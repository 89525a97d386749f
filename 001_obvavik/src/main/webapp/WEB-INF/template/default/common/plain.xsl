<?xml version="1.0" encoding="UTF-8"?>
<!-- Plain page of the data a servlet adds: a heading, then each element as a nested list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="heading" select="'Page'"/>

  <xsl:template match="/root">
    <html>
      <head><title><xsl:value-of select="$heading"/></title></head>
      <body>
        <h1><xsl:value-of select="$heading"/></h1>
        <xsl:apply-templates select="." mode="links"/>
        <dl><xsl:apply-templates select="*" mode="data"/></dl>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*" mode="links"/>

  <xsl:template match="*[*]" mode="data">
    <dt class="{name()}"><xsl:value-of select="name()"/></dt>
    <dd><dl><xsl:apply-templates select="*" mode="data"/></dl></dd>
  </xsl:template>

  <xsl:template match="*" mode="data">
    <dt class="{name()}"><xsl:value-of select="name()"/></dt>
    <dd><xsl:value-of select="."/></dd>
  </xsl:template>

</xsl:stylesheet>
