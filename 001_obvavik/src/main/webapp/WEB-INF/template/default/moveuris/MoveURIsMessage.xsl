<?xml version="1.0" encoding="UTF-8"?>
<!-- Move URIs: what was changed (URIs, group folders moved, group folders updated). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>URIs moved</title></head>
      <body>
        <h1>URIs moved</h1>
        <h2>URIs</h2>
        <ul><xsl:for-each select="urisMod//text()[normalize-space()]"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
        <h2>Group folders moved</h2>
        <ul><xsl:for-each select="gurisMod//text()[normalize-space()]"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
        <h2>Group folders updated</h2>
        <ul><xsl:for-each select="gurisUp//text()[normalize-space()]"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
