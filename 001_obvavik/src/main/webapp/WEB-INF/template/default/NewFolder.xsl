<?xml version="1.0" encoding="UTF-8"?>
<!-- New folder: the form, posting the folder name, title and ID into the folder (uri) or group folder (guri). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>New folder</title></head>
      <body>
        <h1>New folder</h1>
        <form method="post" action="/ps/servlet/com.obvavik.NewFolder">
          <xsl:if test="uri/id"><input type="hidden" name="uri" value="{uri/id}"/></xsl:if>
          <xsl:if test="guri/id"><input type="hidden" name="guri" value="{guri/id}"/></xsl:if>
          <p>Name: <input name="folderName"/></p>
          <p>Title: <input name="folderTitle"/></p>
          <p>Document ID: <input name="folderId"/></p>
          <p><button type="submit">Create</button></p>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
