<?xml version="1.0" encoding="UTF-8"?>
<!--
  First step of the XPath sunburst: turns the report's element XPaths into a tree of steps,
  each <step name="..." found="..."> holding the steps below it. Attribute XPaths are left out.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

  <xsl:template match="/report">
    <xpaths title="{@title}">
      <xsl:call-template name="steps">
        <xsl:with-param name="xpaths" select="xpaths/xpath[not(contains(@name, '@'))]"/>
        <xsl:with-param name="prefix" select="''"/>
      </xsl:call-template>
    </xpaths>
  </xsl:template>

  <!-- The steps directly below the prefix -->
  <xsl:template name="steps">
    <xsl:param name="xpaths"/>
    <xsl:param name="prefix"/>
    <xsl:for-each select="$xpaths[starts-with(@name, concat($prefix, '/')) and not(contains(substring-after(@name, concat($prefix, '/')), '/'))]">
      <xsl:variable name="name" select="@name"/>
      <step name="{substring-after(@name, concat($prefix, '/'))}" found="{@found}">
        <xsl:call-template name="steps">
          <xsl:with-param name="xpaths" select="$xpaths[starts-with(@name, concat($name, '/'))]"/>
          <xsl:with-param name="prefix" select="$name"/>
        </xsl:call-template>
      </step>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
