<?xml version="1.0" encoding="UTF-8"?>
<!-- Comment form: a new comment or reply (InsertXLinkForm, posting to InsertXLinkFormDo), or the edit
     of a document fragment (InsertEditXLinkForm, with editGroups, posting to InsertEditXLink). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <xsl:variable name="edit" select="boolean(editGroups)"/>
    <html>
      <head><title>Comment</title></head>
      <body>
        <h1><xsl:value-of select="uriString"/></h1>
        <form method="post">
          <xsl:attribute name="action">
            <xsl:choose>
              <xsl:when test="$edit">/ps/servlet/com.obvavik.InsertEditXLink</xsl:when>
              <xsl:otherwise>/ps/servlet/com.obvavik.InsertXLinkFormDo</xsl:otherwise>
            </xsl:choose>
          </xsl:attribute>
          <input type="hidden" name="uri" value="{uri/id}"/>
          <input type="hidden" name="loc" value="{locFrag}"/>
          <input type="hidden" name="contentType" value="{contentType}"/>
          <xsl:if test="string(replyToId)"><input type="hidden" name="reply" value="{replyToId}"/></xsl:if>
          <xsl:if test="$edit">
            <input type="hidden" name="timestamp" value="{timestamp}"/>
            <input type="hidden" name="behavior" value="{behavior}"/>
            <input type="hidden" name="group" value="{editGroups/*[1]/name}"/>
          </xsl:if>
          <p><label>Role <input name="role" value="{role}"/></label></p>
          <p><label>Title <input name="title"/></label></p>
          <p><label>Content <textarea name="content"><xsl:value-of select="content"/></textarea></label></p>
          <p><label>Labels <input name="labels" value="{labels/item[1]}"/></label></p>
          <p><label>Status <input name="status" value="{defaultstatus}"/></label></p>
          <p><label>Priority <input name="priority" value="{defaultpriority}"/></label></p>
          <p>Groups
            <xsl:for-each select="addGroups/* | editGroups/*">
              <label><input type="checkbox" name="groups" value="{name}" checked="checked"/><xsl:value-of select="name"/></label>
            </xsl:for-each>
          </p>
          <p><label><input type="checkbox" name="broadcast" value="Yes"/> Notify the group</label></p>
          <p><button type="submit">Save</button></p>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
