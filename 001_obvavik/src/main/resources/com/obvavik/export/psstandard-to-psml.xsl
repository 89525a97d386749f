<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a document in the PS standard format (root/section[@id][@format]) into a portable PSML document:
  each section becomes a section holding one fragment of the same ID, with the section's content.
  Links and images that start with the host URL become paths on that host.

  Parameters:
    fragment      when set, only this fragment is written (from the section of that ID, else the whole input)
    sectionformat the format of the section, written as the fragment's type
    hosturl       the URL of the document's host (scheme://host[:port])
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" encoding="UTF-8" indent="no"/>

  <xsl:param name="fragment" select="''"/>
  <xsl:param name="sectionformat" select="''"/>
  <xsl:param name="hosturl" select="''"/>

  <xsl:template match="/">
    <xsl:choose>
      <xsl:when test="$fragment != '' and //section[@id = $fragment]">
        <xsl:apply-templates select="(//section[@id = $fragment])[1]" mode="fragment"/>
      </xsl:when>
      <xsl:when test="$fragment != ''">
        <fragment id="{$fragment}">
          <xsl:if test="$sectionformat != ''"><xsl:attribute name="type"><xsl:value-of select="$sectionformat"/></xsl:attribute></xsl:if>
          <xsl:apply-templates select="/*/node()"/>
        </fragment>
      </xsl:when>
      <xsl:otherwise>
        <document level="portable">
          <xsl:for-each select="/*/section">
            <section id="{@id}">
              <xsl:apply-templates select="." mode="fragment"/>
            </section>
          </xsl:for-each>
        </document>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="section" mode="fragment">
    <fragment id="{@id}">
      <xsl:choose>
        <xsl:when test="$sectionformat != ''"><xsl:attribute name="type"><xsl:value-of select="$sectionformat"/></xsl:attribute></xsl:when>
        <xsl:when test="@format"><xsl:attribute name="type"><xsl:value-of select="@format"/></xsl:attribute></xsl:when>
      </xsl:choose>
      <xsl:apply-templates/>
    </fragment>
  </xsl:template>

  <!-- Links and images on the document's host become paths -->
  <xsl:template match="@href | @src">
    <xsl:attribute name="{name()}">
      <xsl:choose>
        <xsl:when test="$hosturl != '' and starts-with(., concat($hosturl, '/'))"><xsl:value-of select="substring(., string-length($hosturl) + 1)"/></xsl:when>
        <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
      </xsl:choose>
    </xsl:attribute>
  </xsl:template>

  <xsl:template match="node() | @*">
    <xsl:copy><xsl:apply-templates select="node() | @*"/></xsl:copy>
  </xsl:template>

</xsl:stylesheet>
