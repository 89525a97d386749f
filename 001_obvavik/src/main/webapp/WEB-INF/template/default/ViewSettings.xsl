<?xml version="1.0" encoding="UTF-8"?>
<!-- Server settings (ViewSettings): one table row per setting, with its file; a link reloads them. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Settings</title></head>
      <body>
        <h1>Settings</h1>
        <p><a href="?action=reload">Reload the settings files</a></p>
        <table>
          <tr><th>File</th><th>Name</th><th>Value</th></tr>
          <xsl:for-each select="setting">
            <tr><td><xsl:value-of select="@type"/></td><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="."/></td></tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
