/*
 * Holds an id, a source title and the factory that builds a metadata-extraction wizard, all in
 * final fields set once by the constructor and only read afterwards.
 */
package com.tordarel.gui.plugin.metadata;

public class ExtractWizardDescriptor {
	
	private final String id;
	private final String sourceTitle;
	private final MetadataExtractWizardFactory factory;
	
	public ExtractWizardDescriptor(String id, String sourceTitle, MetadataExtractWizardFactory factory) {
		this.id = id;
		this.sourceTitle = sourceTitle;
		this.factory = factory;
	}

	public String getId() {
		return id;
	}
	
	public MetadataExtractWizardFactory getFactory() {
		return factory;
	}

	public String getSourceTitle() {
		return sourceTitle;
	}

}
