<?xml version="1.0" encoding="utf-8"?>
<!--
  Templates shared by the Page, Block and Dialog templates of the default kit: a content, the
  result of a generator or servlet, an error, and the login form of com.obvavik.Login.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <!-- A page, block or dialog content (a block not displayed is loaded from its URL by the page script) -->
  <xsl:template match="content">
    <section id="{@type}-{@componentid}" class="ps-content ps-{@type}" data-status="{@status}" data-display="{@display}" data-href="{@href}">
      <xsl:if test="@title"><h2><xsl:value-of select="@title"/></h2></xsl:if>
      <xsl:apply-templates select="generator|servlet"/>
    </section>
  </xsl:template>

  <!-- The XML of a generator, as is -->
  <xsl:template match="generator">
    <div class="generator" data-name="{@name}">
      <xsl:apply-templates select="error"/>
      <xsl:copy-of select="*[not(self::error)]"/>
    </div>
  </xsl:template>

  <xsl:template match="servlet">
    <div class="servlet" data-name="{@name}">
      <xsl:apply-templates/>
    </div>
  </xsl:template>

  <!-- An error reported for a content -->
  <xsl:template match="generator/error|servlet/error">
    <p class="error" data-status="{@http-status}"><xsl:value-of select="message"/></p>
  </xsl:template>

  <!-- The login form: posts the username and password to the page itself -->
  <xsl:template match="login">
    <form method="post" class="login">
      <xsl:choose>
        <xsl:when test="error='wrong-password'"><p class="error">Wrong username or password.</p></xsl:when>
        <xsl:when test="error='locked'"><p class="error">This account is locked after too many failed logins; try again later.</p></xsl:when>
        <xsl:when test="error='missing'"><p class="error">Enter your username and password.</p></xsl:when>
      </xsl:choose>
      <label>Username <input type="text" name="username" value="{@username}"/></label>
      <label>Password <input type="password" name="password"/></label>
      <button type="submit">Log in</button>
    </form>
  </xsl:template>

  <!-- The view of a template servlet, written as XML inside the layout: its body -->
  <xsl:template match="servlet/html">
    <xsl:copy-of select="body/node()"/>
  </xsl:template>

  <!-- Any other servlet output, as is -->
  <xsl:template match="servlet/*" priority="-1">
    <xsl:copy-of select="."/>
  </xsl:template>

</xsl:stylesheet>
