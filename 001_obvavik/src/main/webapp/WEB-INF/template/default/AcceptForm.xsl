<?xml version="1.0" encoding="UTF-8"?>
<!-- Accept comment form (AcceptForm), posting to AcceptFormDo. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Accept comment</title></head>
      <body>
        <h1>Accept comment</h1>
        <p class="content"><xsl:value-of select="XLink/contents/content/data"/></p>
        <form method="post" action="/ps/servlet/com.obvavik.AcceptFormDo">
          <input type="hidden" name="xl" value="{XLink/id}"/>
          <input type="hidden" name="uri" value="{newURIId}"/>
          <input type="hidden" name="loc" value="{newLocatorFragment}"/>
          <xsl:if test="string(newReplyToId)"><input type="hidden" name="reply" value="{newReplyToId}"/></xsl:if>
          <xsl:if test="string(move)"><input type="hidden" name="move" value="{move}"/></xsl:if>
          <p><label>Role <input name="acceptRole" value="{XLink/contentRole}"/></label></p>
          <p><label>Title <input name="acceptTitle" value="{XLink/contentTitle}"/></label></p>
          <p><label>Labels <input name="labels"/></label></p>
          <p>Groups
            <xsl:for-each select="addGroups/*">
              <label><input type="checkbox" name="groups" value="{name}" checked="checked"/><xsl:value-of select="name"/></label>
            </xsl:for-each>
          </p>
          <p><label>Reply <textarea name="replyContent"/></label></p>
          <p><label><input type="checkbox" name="broadcast" value="Yes"/> Notify the group</label></p>
          <p><button type="submit">Accept</button></p>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
