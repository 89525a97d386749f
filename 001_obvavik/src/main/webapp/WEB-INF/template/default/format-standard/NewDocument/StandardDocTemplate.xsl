<?xml version="1.0" encoding="UTF-8"?>
<!-- A new PS standard document: its title, and an xref to each of the request parameters xref1 and xref2 -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:param name="xref1"/>
  <xsl:param name="xref2"/>

  <xsl:template match="/root">
    <xsl:processing-instruction name="xml-stylesheet">type="text/xsl" format="standard" config="doc" css="plain"</xsl:processing-instruction>
    <root>
      <section id="intro" format="text">
        <para><xsl:value-of select="title"/></para>
        <xsl:if test="$xref1"><para><xref href="{$xref1}"/></para></xsl:if>
        <xsl:if test="$xref2"><para><xref href="{$xref2}"/></para></xsl:if>
      </section>
    </root>
  </xsl:template>

</xsl:stylesheet>
