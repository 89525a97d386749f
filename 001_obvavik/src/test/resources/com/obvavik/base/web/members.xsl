<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:param name="heading" select="'none'"/>
  <xsl:template match="/root">
    <xsl:value-of select="$heading"/>:<xsl:value-of select="group/name"/>:<xsl:for-each
      select="group/membersForGroup/memberForGroup/member"><xsl:sort select="username"/>[<xsl:value-of
      select="username"/>|<xsl:value-of select="surname"/>|<xsl:value-of select="count(email)"/>]</xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
