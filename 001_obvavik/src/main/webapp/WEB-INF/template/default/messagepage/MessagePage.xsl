<?xml version="1.0" encoding="UTF-8"?>
<!-- Message page: title, status, message and an optional link. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/root">
    <html>
      <head><title><xsl:value-of select="title"/></title></head>
      <body class="{status}">
        <h1><xsl:value-of select="title"/></h1>
        <p class="status"><xsl:value-of select="status"/></p>
        <pre class="message"><xsl:value-of select="message"/></pre>
        <xsl:if test="link">
          <p><a href="{link}"><xsl:value-of select="linkLabel"/></a></p>
        </xsl:if>
        <!-- A member's subscriptions (EditMemberSubscriptions): current groups, with a link to leave
             each, and the other groups to join -->
        <xsl:if test="currentGroups">
          <h2>Groups of <xsl:value-of select="mem/username"/></h2>
          <ul>
            <xsl:for-each select="currentGroups/*">
              <li><xsl:value-of select="name"/>
                <xsl:text> </xsl:text><a href="/ps/servlet/com.obvavik.EditMemberSubscriptions?memberid={/root/mem/id}&amp;action=unsub&amp;grp={id}">Leave</a></li>
            </xsl:for-each>
          </ul>
          <h2>Other groups</h2>
          <ul>
            <xsl:for-each select="otherGroups/*">
              <li><xsl:value-of select="name"/>
                <xsl:text> </xsl:text><a href="/ps/servlet/com.obvavik.EditMemberSubscriptions?memberid={/root/mem/id}&amp;action=sub&amp;details=partial&amp;grp={id}">Join</a></li>
            </xsl:for-each>
          </ul>
        </xsl:if>
        <!-- Host aliases (EditHostAliases): each host with its aliases, and the forms posting to it -->
        <xsl:if test="hosts">
          <xsl:for-each select="hosts/*">
            <form method="post" action="/ps/servlet/com.obvavik.EditHostAliases">
              <input type="hidden" name="host" value="{name}"/>
              <h2><xsl:value-of select="name"/></h2>
              <ul><xsl:for-each select="*/*/name"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
              <p><label>New alias <input type="text" name="nameNew"/></label> <button type="submit" name="modify" value="no">Add</button>
                 <button type="submit" name="delete" value="yes">Delete host</button></p>
            </form>
          </xsl:for-each>
          <form method="post" action="/ps/servlet/com.obvavik.EditHostAliases">
            <p><label>New host <input type="text" name="newHost"/></label> <button type="submit" name="create" value="yes">Create</button></p>
          </form>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

</xsl:stylesheet>
