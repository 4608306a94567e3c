<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns MetaImageServlet's folder listing (renderXml) into an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="listing">
    <html>
      <head><title><xsl:value-of select="@directory"/></title></head>
      <body>
        <h1><xsl:value-of select="@directory"/></h1>
        <xsl:if test="@hasParent = 'true'">
          <p><a href="../">Up to the parent folder</a></p>
        </xsl:if>
        <table>
          <tr><th>Name</th><th>Size</th><th>Date</th><th>Orientation</th><th>Title</th><th>Description</th></tr>
          <xsl:for-each select="entries/entry">
            <tr>
              <td><a href="{@urlPath}"><xsl:value-of select="."/></a></td>
              <td><xsl:value-of select="@size"/></td>
              <td><xsl:value-of select="@date"/></td>
              <td><xsl:value-of select="@orientation"/></td>
              <td><xsl:value-of select="@title"/></td>
              <td><xsl:value-of select="@description"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:if test="readme">
          <pre><xsl:value-of select="readme"/></pre>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
