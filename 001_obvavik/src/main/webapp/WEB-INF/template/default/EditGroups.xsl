<?xml version="1.0" encoding="UTF-8"?>
<!-- Group (EditGroups): the form posting to EditGroups, or the message the servlet gives; the data it lists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Group</title></head>
      <body>
        <h1>Group</h1>
        <xsl:if test="message">
          <h2><xsl:value-of select="title"/></h2>
          <p class="status"><xsl:value-of select="status"/></p>
          <pre class="message"><xsl:value-of select="message"/></pre>
          <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
        </xsl:if>
        <form method="post" action="/ps/servlet/com.obvavik.EditGroups">
          <input type="hidden" name="id" value="{group/id}"/>
          <p><label>name <input type="text" name="name" value="{group/name}"/></label></p>
          <p><label>description <input type="text" name="description" value="{group/description}"/></label></p>
          <p><label>abbreviation <input type="text" name="abbreviation" value="{abbreviation}"/></label></p>
          <p><label>owner <input type="text" name="owner" value="{owner}"/></label></p>
          <p><label>ownerDirectory <input type="text" name="ownerDirectory" value="{ownerDirectory}"/></label></p>
          <p><label>format <input type="text" name="format" value="{format}"/></label></p>
          <p><label>public <input type="text" name="public" value="{public}"/></label></p>
          <p><label>common <input type="text" name="common" value="{common}"/></label></p>
          <p><label>archived <input type="text" name="archived" value="{archived}"/></label></p>
          <p><label>register <input type="text" name="register" value="{register}"/></label></p>
          <p><label>control <input type="text" name="control" value="{control}"/></label></p>
          <p><label>detailsForm <input type="text" name="detailsForm" value="{detailsForm}"/></label></p>
          <p><label>message <input type="text" name="message" value="{message}"/></label></p>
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
