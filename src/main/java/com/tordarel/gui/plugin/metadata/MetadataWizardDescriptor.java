/*
 * Holds an id, a label and a metadata wizard factory in final fields set once by the constructor;
 * the registry builds one per configuration element, and its id feeds the registry's id list.
 */
package com.tordarel.gui.plugin.metadata;

import com.tordarel.gui.wizard.metadata.IMetadataWizardFactory;

public class MetadataWizardDescriptor {

	private final IMetadataWizardFactory wizardFactory;

	private final String id;

	private final String label;

	public MetadataWizardDescriptor(String id, String label, IMetadataWizardFactory wizardFactory) {
		super();
		this.id = id;
		this.label = label;
		this.wizardFactory = wizardFactory;
	}

	public IMetadataWizardFactory getWizardFactory() {
		return wizardFactory;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}
}
