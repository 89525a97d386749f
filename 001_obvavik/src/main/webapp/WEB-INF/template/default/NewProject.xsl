<?xml version="1.0" encoding="UTF-8"?>
<!-- New project (NewProject): the form posting to NewProject, or the message the servlet gives; the data it lists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>New project</title></head>
      <body>
        <h1>New project</h1>
        <xsl:if test="message">
          <h2><xsl:value-of select="title"/></h2>
          <p class="status"><xsl:value-of select="status"/></p>
          <pre class="message"><xsl:value-of select="message"/></pre>
          <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
        </xsl:if>
        <form method="post" action="/ps/servlet/com.obvavik.NewProject">
          <p><label>name <input type="text" name="name" value="{name}"/></label></p>
          <p><label>description <input type="text" name="description" value="{description}"/></label></p>
          <p><label>owner <input type="text" name="owner" value="{owner}"/></label></p>
          <p><label>control <input type="text" name="control" value="{control}"/></label></p>
          <p><label>defaultFolder <input type="text" name="defaultFolder" value="{defaultFolder}"/></label></p>
          <p><label>defaultHost <input type="text" name="defaultHost" value="{defaultHost}"/></label></p>
          <p><label>defaultPort <input type="text" name="defaultPort" value="{defaultPort}"/></label></p>
          <p><label>defaultScheme <input type="text" name="defaultScheme" value="{defaultScheme}"/></label></p>
          <p><label>addMember <input type="text" name="addMember" value="{addMember}"/></label></p>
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
