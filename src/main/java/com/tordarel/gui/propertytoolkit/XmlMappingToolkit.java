package com.tordarel.gui.propertytoolkit;

/**
 * Mapping of the XML extract: opens the schema-driven mapping dialog, as {@link TreeReaderToolkit}
 * does.
 */
public class XmlMappingToolkit extends TreeReaderToolkit {
}
