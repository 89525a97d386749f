<?xml version="1.0" encoding="UTF-8"?>
<!-- Edit comment form (EditXLinkForm), posting to EditXLinkFormDo; a message page when there is no comment. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="../messagepage/MessagePage.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root[XLink]">
    <html>
      <head><title>Edit comment</title></head>
      <body>
        <h1>Edit comment</h1>
        <form method="post" action="/ps/servlet/com.obvavik.EditXLinkFormDo">
          <input type="hidden" name="xl" value="{XLink/id}"/>
          <p><label>Role <input name="role" value="{XLink/contentRole}"/></label></p>
          <p><label>Title <input name="title" value="{XLink/contentTitle}"/></label></p>
          <p><label>Content <textarea name="content"><xsl:value-of select="XLink/contents/content[starts-with(type, 'text/plain')]/data"/></textarea></label></p>
          <p><label>Labels <input name="labels"/></label></p>
          <p><label>Status <input name="status" value="{XLink/status}"/></label></p>
          <p><label>Priority <input name="priority" value="{XLink/priority}"/></label></p>
          <p>Groups
            <xsl:for-each select="addGroups/*">
              <label><input type="checkbox" name="groups" value="{name}"/><xsl:value-of select="name"/></label>
            </xsl:for-each>
          </p>
          <p><label><input type="checkbox" name="broadcast" value="Yes"/> Notify the group</label></p>
          <p><button type="submit">Save</button></p>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
