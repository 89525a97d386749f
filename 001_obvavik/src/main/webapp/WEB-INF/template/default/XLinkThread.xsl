<?xml version="1.0" encoding="UTF-8"?>
<!-- Comment thread (XLinkThread): links to reply, edit, accept and delete, then the data the servlet adds. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common/plain.xsl"/>
  <xsl:param name="heading" select="'Comment thread'"/>

  <xsl:template match="/root" mode="links">
    <xsl:variable name="s" select="'/ps/servlet/com.obvavik.'"/>
    <p>
      <a href="{$s}InsertXLinkForm?reply={XLink/id}">Reply</a> |
      <a href="{$s}EditXLinkForm?xl={XLink/id}">Edit</a> |
      <a href="{$s}AcceptPosition?xl={XLink/id}">Accept</a>
    </p>
    <form method="post" action="{$s}DeleteXLink">
      <input type="hidden" name="xl" value="{XLink/id}"/>
      <button type="submit">Delete</button>
    </form>
  </xsl:template>
</xsl:stylesheet>
