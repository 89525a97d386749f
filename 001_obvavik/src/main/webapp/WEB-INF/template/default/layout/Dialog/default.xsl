<?xml version="1.0" encoding="utf-8"?>
<!--
  Default dialog template: each content of the dialog.
  Input: <Dialog> with <header> (properties), <env> and <content> holding the <generator> and
  <servlet> results.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="../common.xsl"/>
  <xsl:output method="html" encoding="utf-8" omit-xml-declaration="yes"/>

  <xsl:template match="/*">
    <div class="ps-dialog">
      <xsl:apply-templates select="content"/>
    </div>
  </xsl:template>

</xsl:stylesheet>
