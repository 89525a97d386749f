<?xml version="1.0" encoding="UTF-8"?>
<!-- Comments of a document (XLinksForURI): a link to add one, then the data the servlet adds. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common/plain.xsl"/>
  <xsl:param name="heading" select="'Comments of the document'"/>

  <xsl:template match="/root" mode="links">
    <p><a href="/ps/servlet/com.obvavik.InsertXLinkForm?uri={URI/id}&amp;loc=default">Add a comment</a></p>
  </xsl:template>
</xsl:stylesheet>
