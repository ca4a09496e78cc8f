<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies a graph and drops what only the graph editor uses: the gui* attributes (layout, names,
     descriptions, edge routing, editor settings), the attr elements that hold gui* properties,
     and the Note elements. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8" indent="yes" cdata-section-elements="attr"/>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="@*[starts-with(name(), 'gui')]"/>
	<xsl:template match="attr[starts-with(@name, 'gui')]"/>
	<xsl:template match="Note"/>
</xsl:stylesheet>
