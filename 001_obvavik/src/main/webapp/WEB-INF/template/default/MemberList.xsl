<?xml version="1.0" encoding="UTF-8"?>
<!-- Member list (review.MemberList): the members of a group, with their details, page by page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Members</title></head>
      <body>
        <h1>Members</h1>
        <ul>
          <xsl:for-each select="*[*]//member">
            <li><xsl:value-of select="firstName"/><xsl:text> </xsl:text><xsl:value-of select="surname"/>
              (<xsl:value-of select="username"/>)</li>
          </xsl:for-each>
        </ul>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
