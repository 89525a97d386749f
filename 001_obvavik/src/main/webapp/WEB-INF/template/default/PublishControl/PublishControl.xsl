<?xml version="1.0" encoding="UTF-8"?>
<!-- Publish control (PublishControl): a publish script to run (action=query), the state and log of a
     publication (publish, check), the publishing log of a day (showlog), the jobs in progress (checkall,
     canceljob), or the engine's error. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <!-- The object published, as request parameters -->
  <xsl:variable name="object">
    <xsl:choose>
      <xsl:when test="/root/uri">uri=<xsl:value-of select="/root/uri/id"/></xsl:when>
      <xsl:otherwise>group=<xsl:value-of select="/root/group/id"/></xsl:otherwise>
    </xsl:choose>
  </xsl:variable>

  <xsl:template match="/root">
    <html>
      <head><title>Publish</title></head>
      <body>
        <h1>Publish <xsl:value-of select="uri/path | group/name"/></h1>
        <xsl:apply-templates select="script-contents/*"/>
        <xsl:apply-templates select="daily-summary | publisher"/>
      </body>
    </html>
  </xsl:template>

  <!-- action=query: the targets and questions of the script -->
  <xsl:template match="ant-script">
    <form method="post" action="/ps/servlet/com.obvavik.PublishControl">
      <input type="hidden" name="action" value="publish"/>
      <input type="hidden" name="{substring-before($object, '=')}" value="{substring-after($object, '=')}"/>
      <input type="hidden" name="script" value="{/root/script-filename}"/>
      <input type="hidden" name="name" value="{/root/name}"/>
      <p>
        <label>Target <select name="target-1">
          <xsl:for-each select="target">
            <option value="{@name}">
              <xsl:if test="@name = ../@default"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
              <xsl:value-of select="@name"/><xsl:if test="@description"> - <xsl:value-of select="@description"/></xsl:if>
            </option>
          </xsl:for-each>
        </select></label>
      </p>
      <xsl:for-each select="target/input">
        <p>
          <input type="hidden" name="input-message-{position()}" value="{@message}"/>
          <label><xsl:value-of select="@message"/> <input name="input-value-{position()}" value="{@defaultvalue}"/></label>
        </p>
      </xsl:for-each>
      <p>
        <label>Log <select name="log-level"><option>info</option><option>verbose</option><option>debug</option></select></label>
        <button type="submit">Publish</button>
      </p>
    </form>
  </xsl:template>

  <!-- action=publish or check: the state of the publication -->
  <xsl:template match="check | peek | peeks">
    <xsl:apply-templates select="publish"/>
    <p><a href="/ps/servlet/com.obvavik.PublishControl?action=check&amp;{$object}&amp;script={/root/script-filename}">Check again</a></p>
  </xsl:template>

  <!-- A publication, or the engine's error -->
  <xsl:template match="publish">
    <div class="publish" id="{@id}">
      <xsl:if test="title"><h2><xsl:value-of select="title"/></h2></xsl:if>
      <p>Status: <span class="status"><xsl:value-of select="status"/></span></p>
      <ul>
        <xsl:for-each select="message">
          <li class="{@type}"><xsl:value-of select="."/></li>
        </xsl:for-each>
      </ul>
    </div>
  </xsl:template>

  <!-- action=query with an error (e.g. a missing script) -->
  <xsl:template match="script-contents/root">
    <xsl:apply-templates select="publish"/>
  </xsl:template>

  <!-- action=showlog -->
  <xsl:template match="daily-summary">
    <h2>Publishing log of <xsl:value-of select="@date"/></h2>
    <table>
      <tr><th>Publication</th><th>Group</th><th>Start</th><th>End</th><th>Status</th><th>Errors</th></tr>
      <xsl:for-each select="ticket">
        <tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@group"/></td><td><xsl:value-of select="@start"/></td>
          <td><xsl:value-of select="@end"/></td><td><xsl:value-of select="@status"/></td><td><xsl:value-of select="@errors"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- action=checkall or canceljob: the jobs in progress -->
  <xsl:template match="publisher">
    <h2>Publications in progress</h2>
    <table>
      <tr><th>Job</th><th>Script</th><th>Path</th><th></th></tr>
      <xsl:for-each select="jobs/job">
        <tr><td><xsl:value-of select="@id"/></td><td><xsl:value-of select="@script"/></td><td><xsl:value-of select="@path"/></td>
          <td><a href="/ps/servlet/com.obvavik.PublishControl?action=canceljob&amp;jobid={@id}">Cancel</a></td></tr>
      </xsl:for-each>
    </table>
    <xsl:apply-templates select="peeks/publish"/>
  </xsl:template>

</xsl:stylesheet>
