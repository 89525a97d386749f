<?xml version="1.0" encoding="UTF-8"?>
<!-- Describes a publish script (an Ant build file) for the publisher's clients: its targets with their
     descriptions, and the questions of its input tasks (answered as input-message-<n>/input-value-<n>).
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="xml" indent="no" omit-xml-declaration="yes"/>

  <xsl:template match="/project">
    <ant-script name="{@name}" default="{@default}">
      <xsl:apply-templates select="target"/>
    </ant-script>
  </xsl:template>

  <xsl:template match="target">
    <target name="{@name}">
      <xsl:copy-of select="@description"/>
      <xsl:for-each select=".//input">
        <input message="{@message}">
          <xsl:copy-of select="@addproperty | @validargs | @defaultvalue"/>
        </input>
      </xsl:for-each>
    </target>
  </xsl:template>

</xsl:stylesheet>
