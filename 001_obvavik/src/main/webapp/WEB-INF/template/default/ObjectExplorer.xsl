<?xml version="1.0" encoding="UTF-8"?>
<!--
  Object explorer (tree.ObjectExplorer): the status, the message when it failed, and the object loaded
  (a group, folder, document, comment, member or a collection) as a tree of its elements and attributes.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Object explorer</title></head>
      <body>
        <h1>Object explorer</h1>
        <p class="{status}"><xsl:value-of select="status"/><xsl:if test="message">: <xsl:value-of select="message"/></xsl:if></p>
        <ul><xsl:apply-templates select="*[not(self::status or self::message or self::treemaxobjects)]"/></ul>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="*">
    <li>
      <b><xsl:value-of select="name()"/></b>
      <xsl:for-each select="@*"><xsl:text> </xsl:text><xsl:value-of select="name()"/>="<xsl:value-of select="."/>"</xsl:for-each>
      <xsl:if test="text()[normalize-space()]">: <xsl:value-of select="normalize-space(text())"/></xsl:if>
      <xsl:if test="*"><ul><xsl:apply-templates select="*"/></ul></xsl:if>
    </li>
  </xsl:template>

</xsl:stylesheet>
