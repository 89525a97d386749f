<?xml version="1.0" encoding="UTF-8"?>
<!-- Change your details (ChangeDetailsForm): the form posting to ChangeDetailsForm, or the message the servlet gives; the data it lists. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title>Change your details</title></head>
      <body>
        <h1>Change your details</h1>
        <xsl:if test="message">
          <h2><xsl:value-of select="title"/></h2>
          <p class="status"><xsl:value-of select="status"/></p>
          <pre class="message"><xsl:value-of select="message"/></pre>
          <xsl:if test="link"><p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p></xsl:if>
        </xsl:if>
        <form method="post" action="/ps/servlet/com.obvavik.ChangeDetailsForm">
          <input type="hidden" name="memberid" value="{mem/id}"/>
          <p><label>firstName <input type="text" name="firstName" value="{mem/firstName}"/></label></p>
          <p><label>surname <input type="text" name="surname" value="{mem/surname}"/></label></p>
          <p><label>email <input type="text" name="email" value="{memberemail}"/></label></p>
          <p><label>emailConfirm <input type="text" name="emailConfirm" value="{emailConfirm}"/></label></p>
          <p><label>current_password <input type="password" name="current_password"/></label></p>
          <p><label>new_password <input type="password" name="new_password"/></label></p>
          <p><label>passwordConfirm <input type="password" name="passwordConfirm"/></label></p>
          <p><label>new_username <input type="text" name="new_username" value="{mem/username}"/></label></p>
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
