<?xml version="1.0" encoding="UTF-8"?>
<!-- Download: the page shown when the document cannot be sent (title, status, message). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title><xsl:value-of select="title"/></title></head>
      <body>
        <h1><xsl:value-of select="title"/></h1>
        <p class="{status}"><xsl:value-of select="message"/></p>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
