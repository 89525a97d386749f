<?xml version="1.0" encoding="utf-8"?>
<!--
  Default page template: the title, then each content of the page and of its open blocks.
  Input: <Page> with <header> (properties), <env> and <content> elements holding the
  <generator> and <servlet> results.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="../common.xsl"/>
  <xsl:output method="html" encoding="utf-8" omit-xml-declaration="yes"/>

  <xsl:template match="/*">
    <main id="ps-main" role="main">
      <h1><xsl:value-of select="header/property[@name='page.componentid']/@value"/></h1>
      <xsl:apply-templates select="content"/>
    </main>
  </xsl:template>

</xsl:stylesheet>
