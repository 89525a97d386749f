<?xml version="1.0" encoding="UTF-8"?>
<!-- Host aliases (EditHostAliases): the form posting to EditHostAliases, or the message the servlet gives; the data it lists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Host aliases</title></head>
      <body>
        <h1>Host aliases</h1>
        <xsl:if test="message">
          <h2><xsl:value-of select="title"/></h2>
          <p class="status"><xsl:value-of select="status"/></p>
          <pre class="message"><xsl:value-of select="message"/></pre>
          <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
        </xsl:if>
        <form method="post" action="com.obvavik.EditHostAliases">
          <p><label>host <input type="text" name="host" value="{host}"/></label></p>
          <p><label>name <input type="text" name="name" value="{name}"/></label></p>
          <p><label>nameNew <input type="text" name="nameNew" value="{nameNew}"/></label></p>
          <p><label>newHost <input type="text" name="newHost" value="{newHost}"/></label></p>
          <p><label>internal <input type="text" name="internal" value="{internal}"/></label></p>
          <p><label>external <input type="text" name="external" value="{external}"/></label></p>
          <p><input type="submit" name="create" value="create"/></p>
          <p><input type="submit" name="modify" value="modify"/></p>
          <p><input type="submit" name="delete" value="delete"/></p>
        </form>
        <dl>
          <xsl:for-each select="*[*]">
            <dt><xsl:value-of select="name()"/></dt>
            <dd><xsl:for-each select=".//*[not(*)]"><xsl:value-of select="name()"/>: <xsl:value-of select="."/>; </xsl:for-each></dd>
          </xsl:for-each>
        </dl>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
