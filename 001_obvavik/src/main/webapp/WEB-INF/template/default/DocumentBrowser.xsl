<?xml version="1.0" encoding="UTF-8"?>
<!--
  Document browser (review.DocumentBrowser): the group, its folders (guris) and the documents and folders of
  the current folder (uris, each level of the tree in turn), with a link to browse each folder.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Documents</title></head>
      <body>
        <h1>Documents of <xsl:value-of select="group/@name | group/name"/></h1>
        <p class="{status}"><xsl:value-of select="status"/><xsl:if test="message">: <xsl:value-of select="message"/></xsl:if></p>
        <xsl:for-each select="uris">
          <ul>
            <xsl:for-each select="*[@path or path]">
              <xsl:variable name="path" select="@path | path"/>
              <li>
                <xsl:choose>
                  <xsl:when test="(@type | type) = 'folder'">
                    <a href="?grp={/root/group/@id | /root/group/id}&amp;path={$path}"><xsl:value-of select="$path"/></a>
                  </xsl:when>
                  <xsl:otherwise><xsl:value-of select="$path"/></xsl:otherwise>
                </xsl:choose>
              </li>
            </xsl:for-each>
          </ul>
          <xsl:if test="@more = 'true'"><p>More...</p></xsl:if>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
