<?xml version="1.0" encoding="UTF-8"?>
<!-- Move URIs (administrators): the form, posting the old and new scheme, host, port and path with the session's token. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Move URIs</title></head>
      <body>
        <h1>Move URIs</h1>
        <form method="post" action="/ps/servlet/com.obvavik.MoveURIs">
          <input type="hidden" name="csrf-token" value="{csrf-token}"/>
          <table>
            <tr><th/><th>Old</th><th>New</th></tr>
            <tr><td>Scheme</td><td><input name="schemeOld" value="http"/></td><td><input name="schemeNew" value="http"/></td></tr>
            <tr><td>Host</td><td><input name="hostOld"/></td><td><input name="hostNew"/></td></tr>
            <tr><td>Port</td><td><input name="portOld" value="80"/></td><td><input name="portNew" value="80"/></td></tr>
            <tr><td>Path</td><td><input name="pathOld"/></td><td><input name="pathNew"/></td></tr>
          </table>
          <p><label><input type="checkbox" name="groupURIs" value="yes"/> Change the group folders too</label></p>
          <p>Add to groups (names): <input name="addGroups"/></p>
          <p><button type="submit">Move</button></p>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
