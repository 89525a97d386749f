<?xml version="1.0" encoding="UTF-8"?>
<!--
  Second step of the XPath sunburst: shows the tree of steps as an HTML page of nested lists,
  each step with its count.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/xpaths">
    <html>
      <head><title>XPaths - <xsl:value-of select="@title"/></title></head>
      <body>
        <h1>XPaths - <xsl:value-of select="@title"/></h1>
        <xsl:if test="step"><ul><xsl:apply-templates select="step"/></ul></xsl:if>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="step">
    <li>
      <xsl:value-of select="@name"/> (<xsl:value-of select="@found"/>)
      <xsl:if test="step"><ul><xsl:apply-templates select="step"/></ul></xsl:if>
    </li>
  </xsl:template>

</xsl:stylesheet>
