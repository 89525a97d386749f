<?xml version="1.0" encoding="UTF-8"?>
<!-- Labels (ListLabels): the data the servlet adds, as a plain page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common/plain.xsl"/>
  <xsl:param name="heading" select="'Labels'"/>
</xsl:stylesheet>
