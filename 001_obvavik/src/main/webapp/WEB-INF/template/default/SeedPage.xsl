<?xml version="1.0" encoding="UTF-8"?>
<!-- Comments of the fragment (SeedPage): the data the servlet adds, as a plain page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common/plain.xsl"/>
  <xsl:param name="heading" select="'Comments of the fragment'"/>
</xsl:stylesheet>
