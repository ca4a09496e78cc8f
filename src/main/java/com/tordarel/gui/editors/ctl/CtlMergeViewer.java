package com.tordarel.gui.editors.ctl;

import com.tordarel.gui.jface.viewers.MetadataListProvider;

import java.util.Collections;

import org.aldetec.metadata.DataRecordMetadata;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Text merge viewer showing CTL sources.
 */
public class CtlMergeViewer extends TextMergeViewer {

	private IMetadataProvider metadataProvider;
	private Labeled settings;
	/**
	 * The metadata provider and settings are set only when the configuration is a
	 * CtlConfiguration.
	 */
	public CtlMergeViewer(Composite parent, CompareConfiguration configuration) {
		super(parent, configuration);
		if(configuration instanceof CtlConfiguration) {
			metadataProvider = ((CtlConfiguration) configuration).getMetadataProvider();
			settings = ((CtlConfiguration) configuration).getSettings();
		}
	}
	
	@Override
	protected SourceViewer createSourceViewer(Composite parent, int textOrientation) {
		// The viewer label comes from the configuration settings. The superclass constructor calls this before the
		// fields are set, so the settings are read from the configuration; a plain configuration has none.
		CompareConfiguration configuration = getCompareConfiguration();
		settings = configuration instanceof CtlConfiguration ? ((CtlConfiguration) configuration).getSettings() : null;
		return new CtlSourceViewer(parent, SWT.NONE, settings == null ? null : settings.getLabel());
	}
	
	@Override
	protected void configureTextViewer(TextViewer textViewer) {
		// The superclass constructor calls this before the fields are set, so the provider is read from the configuration.
		CompareConfiguration configuration = getCompareConfiguration();
		metadataProvider = configuration instanceof CtlConfiguration ? ((CtlConfiguration) configuration).getMetadataProvider() : null;
		// Only CTL source viewers receive the metadata provider.
		if (textViewer instanceof CtlSourceViewer) {
			// Files compared outside a graph have no metadata, and are coloured with none.
			((CtlSourceViewer) textViewer).setMetadataProvider(metadataProvider != null ? metadataProvider
					: new MetadataListProvider(Collections.<DataRecordMetadata>emptyList()));
		}
	}
}
