<?xml version="1.0" encoding="UTF-8"?>
<!-- Reset password (ResetPassword): the form posting to ResetPassword, or the message the servlet gives; the data it lists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Reset password</title></head>
      <body>
        <h1>Reset password</h1>
        <xsl:if test="message">
          <h2><xsl:value-of select="title"/></h2>
          <p class="status"><xsl:value-of select="status"/></p>
          <pre class="message"><xsl:value-of select="message"/></pre>
          <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
        </xsl:if>
        <form method="post" action="/ps/servlet/com.obvavik.ResetPassword">
          <p><label>username <input type="text" name="username" value="{username}"/></label></p>
          <p><label>email <input type="text" name="email" value="{email}"/></label></p>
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
