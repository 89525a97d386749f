<?xml version="1.0" encoding="UTF-8"?>
<!-- Group details (MemberGroupDetailsForm): the form posting to EditMemberSubscriptions, which subscribes the member with these details, or the message the servlet gives; the data it lists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Group details</title></head>
      <body>
        <h1>Group details</h1>
        <xsl:if test="message">
          <h2><xsl:value-of select="title"/></h2>
          <p class="status"><xsl:value-of select="status"/></p>
          <pre class="message"><xsl:value-of select="message"/></pre>
          <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
        </xsl:if>
        <form method="post" action="/ps/servlet/com.obvavik.EditMemberSubscriptions">
          <input type="hidden" name="memberid" value="{member/id}"/>
          <input type="hidden" name="grp" value="{group/id}"/>
          <input type="hidden" name="action"><xsl:attribute name="value"><xsl:value-of select="action"/><xsl:if test="not(string(action))">sub</xsl:if></xsl:attribute></input>
          <input type="hidden" name="details" value="yes"/>
          <p><label>notify <input type="text" name="notify" value="{notify}"/></label></p>
          <p><label>listed <input type="checkbox" name="listed" value="Yes"><xsl:if test="listed = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></label></p>
          <p><label>field1 <input type="text" name="field1" value="{field1}"/></label></p>
          <p><label>field2 <input type="text" name="field2" value="{field2}"/></label></p>
          <p><label>field3 <input type="text" name="field3" value="{field3}"/></label></p>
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
