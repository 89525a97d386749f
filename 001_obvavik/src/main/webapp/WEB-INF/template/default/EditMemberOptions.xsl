<?xml version="1.0" encoding="UTF-8"?>
<!-- Member options (EditMemberOptions): vacation and email attachments, posted back with action=save. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Member options</title></head>
      <body>
        <h1>Options of <xsl:value-of select="mem/username"/></h1>
        <xsl:if test="changessaved"><p class="status">Changes saved</p></xsl:if>
        <form method="post" action="/ps/servlet/com.obvavik.EditMemberOptions">
          <input type="hidden" name="memid" value="{mem/id}"/>
          <input type="hidden" name="action" value="save"/>
          <p><label><input type="checkbox" name="onVacation" value="true"/> On vacation</label></p>
          <p><label><input type="checkbox" name="emailInclude" value="true"/> Include attachments up to
            <xsl:value-of select="maxAttachmentSize"/> bytes in emails</label></p>
          <p><input type="submit" value="Save"/></p>
        </form>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
