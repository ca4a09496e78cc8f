package com.tordarel.gui.wizard.metadata;

/**
 * Each call hands out a new wizard, so one factory can serve repeated openings.
 */
public interface IMetadataWizardFactory {
	/**
	 * Creates a new metadata wizard. The result metadata can be
	 * obtained using getMetadata().
	 * 
	 * @return a metadata wizard
	 */
	MetadataWizard newMetadataWizard();
}
