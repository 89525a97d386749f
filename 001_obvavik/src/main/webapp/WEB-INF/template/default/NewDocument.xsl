<?xml version="1.0" encoding="UTF-8"?>
<!-- New document: the form (into the folder uri or group folder guri of the group grp, from a template of the kit,
     shared with the groups checked), or the result (title, status, message). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root[title]" priority="1">
    <html>
      <head><title><xsl:value-of select="title"/></title></head>
      <body class="{status}">
        <h1><xsl:value-of select="title"/></h1>
        <pre class="message"><xsl:value-of select="message"/></pre>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="/root">
    <html>
      <head><title>New document</title></head>
      <body>
        <h1>New document</h1>
        <form method="post" action="/ps/servlet/com.obvavik.NewDocument">
          <xsl:if test="uri"><input type="hidden" name="uri" value="{uri}"/></xsl:if>
          <xsl:if test="guri"><input type="hidden" name="guri" value="{guri}"/></xsl:if>
          <input type="hidden" name="grp" value="{grp}"/>
          <p>Template: <select name="template"><xsl:for-each select="document-types//templateMenu/item/name">
            <option><xsl:value-of select="."/></option></xsl:for-each></select></p>
          <p>File name: <input name="filename"/></p>
          <p>Title: <input name="title"/></p>
          <p>Folder: <input name="folder"/></p>
          <p>Document ID: <input name="documentid"/></p>
          <p>Groups: <xsl:for-each select="addgroups/*/name">
            <label><input type="checkbox" name="groups" value="{.}"/><xsl:value-of select="."/></label></xsl:for-each></p>
          <p><button type="submit">Create</button></p>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
