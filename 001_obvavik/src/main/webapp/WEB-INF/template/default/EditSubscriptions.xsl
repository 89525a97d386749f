<?xml version="1.0" encoding="UTF-8"?>
<!-- Group members (EditSubscriptions): the form posting to EditSubscriptions, or the message the servlet gives; the data it lists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Group members</title></head>
      <body>
        <h1>Group members</h1>
        <xsl:if test="message">
          <h2><xsl:value-of select="title"/></h2>
          <p class="status"><xsl:value-of select="status"/></p>
          <pre class="message"><xsl:value-of select="message"/></pre>
          <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
        </xsl:if>
        <form method="post" action="/ps/servlet/com.obvavik.EditSubscriptions">
          <p><label>grp <input type="text" name="grp" value="{grp}"/></label></p>
          <p><label>type <input type="text" name="type" value="{type}"/></label></p>
          <p><label>role <input type="text" name="role" value="{role}"/></label></p>
          <p><label>notify <input type="text" name="notify" value="{notify}"/></label></p>
          <p><input type="submit" value="Save"/></p>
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
