<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a usage report (report/elements, attributes, ...) into CSV.
  Parameter "version" names the part: full (every part below, each under a title line), document,
  element, attribute, parent-children, xpath, label, attribute-value or image.
  Documents are listed as "uriid(occurrence)" joined by commas in one quoted cell.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="text" encoding="UTF-8"/>

  <xsl:param name="version" select="'full'"/>

  <xsl:template match="/report">
    <xsl:choose>
      <xsl:when test="$version = 'full'">
        <xsl:text>Usage report,</xsl:text><xsl:value-of select="@title"/>
        <xsl:text>&#10;Files parsed,</xsl:text><xsl:value-of select="@files-parsed"/>
        <xsl:text>&#10;Elements found,</xsl:text><xsl:value-of select="@elements-found"/>
        <xsl:text>&#10;</xsl:text>
        <xsl:for-each select="('element', 'attribute', 'parent-children', 'xpath', 'label', 'attribute-value', 'image', 'document')">
          <xsl:text>&#10;</xsl:text>
          <xsl:call-template name="part">
            <xsl:with-param name="name" select="."/>
            <xsl:with-param name="report" select="$report"/>
          </xsl:call-template>
        </xsl:for-each>
      </xsl:when>
      <xsl:otherwise>
        <xsl:call-template name="part">
          <xsl:with-param name="name" select="$version"/>
          <xsl:with-param name="report" select="."/>
        </xsl:call-template>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:variable name="report" select="/report"/>

  <xsl:template name="part">
    <xsl:param name="name"/>
    <xsl:param name="report"/>
    <xsl:choose>
      <xsl:when test="$name = 'element'">
        <xsl:text>Element,Occurrence,Documents&#10;</xsl:text>
        <xsl:apply-templates select="$report/elements/element"/>
      </xsl:when>
      <xsl:when test="$name = 'attribute'">
        <xsl:text>Attribute,Occurrence,Documents&#10;</xsl:text>
        <xsl:apply-templates select="$report/attributes/attribute"/>
      </xsl:when>
      <xsl:when test="$name = 'parent-children'">
        <xsl:text>Parent/Child,Occurrence,Documents&#10;</xsl:text>
        <xsl:apply-templates select="$report/parents-children/parent-children"/>
      </xsl:when>
      <xsl:when test="$name = 'xpath'">
        <xsl:text>XPath,Occurrence,Documents,Has content&#10;</xsl:text>
        <xsl:apply-templates select="$report/xpaths/xpath"/>
      </xsl:when>
      <xsl:when test="$name = 'label'">
        <xsl:text>Type,Label,Nesting,Occurrence,Documents&#10;</xsl:text>
        <xsl:apply-templates select="$report/labels/label"/>
      </xsl:when>
      <xsl:when test="$name = 'attribute-value'">
        <xsl:text>Element,Attribute,Value,Occurrence,Documents&#10;</xsl:text>
        <xsl:apply-templates select="$report/attributes-value/attribute-value"/>
      </xsl:when>
      <xsl:when test="$name = 'image'">
        <xsl:text>Source,Alt,Height,Width,Image height,Image width,Image path,URI ID,Different size&#10;</xsl:text>
        <xsl:apply-templates select="$report/images/image"/>
      </xsl:when>
      <xsl:when test="$name = 'document'">
        <xsl:text>URI ID,Elements,Attributes,XPaths,Labels,Attribute values,Total&#10;</xsl:text>
        <xsl:for-each select="distinct-values($report/*/*/document/@uriid)">
          <xsl:sort select="." data-type="number"/>
          <xsl:variable name="id" select="."/>
          <xsl:variable name="counts" select="for $part in ('elements', 'attributes', 'xpaths', 'labels', 'attributes-value')
              return sum($report/*[name() = $part]/*/document[@uriid = $id]/@occurrence)"/>
          <xsl:value-of select="$id, $counts, sum($counts)" separator=","/>
          <xsl:text>&#10;</xsl:text>
        </xsl:for-each>
      </xsl:when>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="element | attribute | parent-children">
    <xsl:value-of select="@name"/>,<xsl:value-of select="@found"/>,<xsl:call-template name="documents"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="xpath">
    <xsl:value-of select="@name"/>,<xsl:value-of select="@found"/>,<xsl:call-template name="documents"/>,<xsl:value-of select="@has-content"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="label">
    <xsl:value-of select="@type"/>,<xsl:value-of select="@name"/>,<xsl:value-of select="@nesting"/>,<xsl:value-of select="@found"/>,<xsl:call-template name="documents"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="attribute-value">
    <xsl:value-of select="@element"/>,<xsl:value-of select="@name"/>,<xsl:call-template name="field"><xsl:with-param name="value" select="@value"/></xsl:call-template>,<xsl:value-of select="@found"/>,<xsl:call-template name="documents"/>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <xsl:template match="image">
    <xsl:for-each select="@src, @alt, @ps-height, @ps-width, @img-height, @img-width, @img-path, @uriid, @Dif">
      <xsl:if test="position() > 1">,</xsl:if>
      <xsl:call-template name="field"><xsl:with-param name="value" select="."/></xsl:call-template>
    </xsl:for-each>
    <xsl:text>&#10;</xsl:text>
  </xsl:template>

  <!-- The documents of an item, e.g. "2771(1),2772(3)" -->
  <xsl:template name="documents">
    <xsl:text>"</xsl:text>
    <xsl:value-of select="document/concat(@uriid, '(', @occurrence, ')')" separator=","/>
    <xsl:text>"</xsl:text>
  </xsl:template>

  <!-- A value in quotes (inner quotes doubled) when it holds a comma, a quote or a line feed -->
  <xsl:template name="field">
    <xsl:param name="value"/>
    <xsl:choose>
      <xsl:when test="matches($value, '[,&quot;&#10;]')">
        <xsl:value-of select="concat('&quot;', replace($value, '&quot;', '&quot;&quot;'), '&quot;')"/>
      </xsl:when>
      <xsl:otherwise><xsl:value-of select="$value"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>

</xsl:stylesheet>
