<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a document, folder, URL, comment, task or help document into the index XML (iXML) of the
  index service: one <document> of <field>s (see README, "Stand-ins").

  Input: <index-data mediatype="..."> with the content (PSML, comment or URL XML) inside.
  Parameters: psid-field-value (the ID of the content), groupname, pspath (its path), psmediatype, pstype (forces the type).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xs="http://www.w3.org/2001/XMLSchema" exclude-result-prefixes="xs">

  <xsl:param name="psid-field-value" select="''"/>
  <xsl:param name="groupname" select="''"/>
  <xsl:param name="pstype" select="''"/>
  <xsl:param name="pspath" select="''"/>
  <xsl:param name="psmediatype" select="''"/>

  <xsl:template match="/">
    <xsl:variable name="mediatype" select="string(index-data/@mediatype)"/>
    <xsl:variable name="type" select="if ($pstype != '') then $pstype
        else if ($mediatype = 'application/vnd.obvavik.folder' or $psmediatype = 'folder') then 'folder'
        else if ($mediatype = 'application/vnd.obvavik.url+xml') then 'url'
        else if ($mediatype = 'application/vnd.obvavik.comment+xml') then 'comment'
        else if ($mediatype = 'application/vnd.obvavik.task+xml') then 'task'
        else if (ends-with($psid-field-value, '#version')) then 'documentversion'
        else 'document'"/>
    <xsl:variable name="uri" select="(//uri)[1]"/>
    <xsl:variable name="title" select="normalize-space(($uri/@title, $uri/displaytitle, //title, //heading,
        //@title, $uri/@path, $pspath, $psid-field-value)[normalize-space(.) != ''][1])"/>
    <xsl:variable name="now" select="current-dateTime()"/>
    <documents>
      <document>
        <!-- a comment or task has no ID parameter: the ID of its XML -->
        <field name="psid" tokenize="false" store="true">
          <xsl:value-of select="($psid-field-value[. != ''], index-data/*[1]/@id)[1]"/>
        </field>
        <field name="pstype" tokenize="false" store="true"><xsl:value-of select="$type"/></field>
        <xsl:if test="$groupname != ''">
          <field name="psgroup" tokenize="false" store="true"><xsl:value-of select="$groupname"/></field>
        </xsl:if>
        <field name="psmediatype" tokenize="false" store="true">
          <xsl:value-of select="($psmediatype[. != ''], $uri/@mediatype[. != ''], $mediatype)[1]"/>
        </field>
        <xsl:if test="$pspath != '' or $uri/@path">
          <field name="pspath" tokenize="false" store="true"><xsl:value-of select="($pspath[. != ''], $uri/@path)[1]"/></field>
        </xsl:if>
        <field name="pstitle" store="true"><xsl:value-of select="$title"/></field>
        <field name="pscontent" store="true"><xsl:value-of select="normalize-space(string-join(//text(), ' '))"/></field>
        <field name="psmodifieddate" tokenize="false" store="true" date-format="yyyy-MM-dd'T'HH:mm:ss"
               date-resolution="second" doc-values="sorted">
          <xsl:value-of select="format-dateTime($now, '[Y0001]-[M01]-[D01]T[H01]:[m01]:[s01]')"/>
        </field>
        <field name="psmodifieddate-numeric" numeric-type="long" store="false">
          <xsl:value-of select="xs:integer(($now - xs:dateTime('1970-01-01T00:00:00Z')) div xs:dayTimeDuration('PT0.001S'))"/>
        </field>
        <xsl:if test="$uri/@size castable as xs:long">
          <field name="pssize" numeric-type="int" doc-values="sorted-numeric" store="true"><xsl:value-of select="$uri/@size"/></field>
        </xsl:if>
      </document>
    </documents>
  </xsl:template>

</xsl:stylesheet>
