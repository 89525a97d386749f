<?xml version="1.0" encoding="UTF-8"?>
<!-- Result of the edit of a comment (EditXLinkFormDo): a message page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="messagepage/MessagePage.xsl"/>
</xsl:stylesheet>
