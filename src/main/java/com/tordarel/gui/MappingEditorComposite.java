/*
 * Hosts a two-tab editor for a mapping document: a Mapping tab with a MappingViewer and a Source
 * tab with a text MappingEditorPane. Both views are built from the same schema elements and the
 * same input metadata of the component. They are kept consistent lazily: switching tabs copies the
 * text from the view that was edited into the newly selected one. Each tab switch and each viewer
 * change is passed on to the registered ModifyListeners with a null event. getMappingText reads
 * from whichever view is current, and isModified combines both panels' dirty flags with a flag set
 * once source text has been pushed into the viewer. createControls must run before any method that
 * reads the tabs or panels.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.ComponentMetadataProvider;
import com.tordarel.gui.model.ETLComponent;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.metadata.DataRecordMetadata;

public class MappingEditorComposite {

	public final static int MAPPING_ERROR_CODE = 101122;

	public final static TextResource ERROR_TITLE = GraphEditor.getResources().createText(
			"XmlWriterMappingEditor.ErrorMessageTitle", "Mapping generation error");

	private static final Object MAPPING_TAB_LABEL = "Mapping";
	private static final Object SOURCE_TAB_LABEL = "Source";

	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
	
	private ETLComponent component;
	private String mapping;
	private URL[] schemaPath;
	private String sortHints;
	private boolean partition;
	private boolean oneRecordPerFile;
	private boolean oneMaxRecord;

	private CTabFolder tabFolder;
	private CTabItem mappingTab;
	private CTabItem sourceTab;
	private MappingViewer mappingPanel;
	private MappingEditorPane sourcePanel;
	private MappingViewerFactory configuration;
	/**
	 * Set by syncMappingFromSource and never cleared here. This keeps isModified true after
	 * markSaved has reset the viewer's own flag.
	 */
	private boolean dirty = false;

	public MappingEditorComposite(String mapping, URL[] schemaPath, ETLComponent component, String sortHints, boolean partition, boolean oneRecordPerFile, boolean oneMaxRecord, MappingViewerFactory configuration) {
		this.mapping = mapping;
		this.component = component;
		this.schemaPath = schemaPath;
		this.sortHints = sortHints;
		this.partition = partition;
		this.oneRecordPerFile = oneRecordPerFile;
		this.oneMaxRecord = oneMaxRecord;
		this.configuration = configuration;
	}

	public void createControls(Composite parent) {
		SchemaGlobalElement[] globalElementsArray = null;
		// Without a schema path the array stays null, and both panels receive null.
		if (schemaPath != null) {
			globalElementsArray = SchemaLoader.loadSchemas(component.getGraph().getProjectURL(), schemaPath);
		}

		// The component's input metadata, converted to engine metadata once and shared by both
		// panels.
		final List<DataRecordMetadata> metadataList = new ComponentMetadataProvider(component, null).getInMetadata().toEngineMetadataList();


		tabFolder = new CTabFolder(parent, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		tabFolder.setSimple(false);

		this.mappingTab = new CTabItem(tabFolder, SWT.NONE);
		this.mappingTab.setText(MAPPING_TAB_LABEL.toString());
		this.mappingPanel = new MappingViewer(globalElementsArray, metadataList, component, sortHints, partition, oneRecordPerFile, oneMaxRecord, configuration);
		this.mappingPanel.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				notifyModifyListeners();
			}
		});
		this.mappingPanel.createControl(tabFolder);
		this.mappingTab.setControl(mappingPanel.getControl());
		// Both panels start from the same initial mapping text.
		this.mappingPanel.setMappingXml(mapping);

		this.sourceTab = new CTabItem(tabFolder, SWT.NONE);
		this.sourceTab.setText(SOURCE_TAB_LABEL.toString());
		
		this.sourcePanel = new MappingEditorPane(globalElementsArray, metadataList, component, configuration);
		this.sourcePanel.createControl(tabFolder);
		sourcePanel.getControl().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		this.sourceTab.setControl(sourcePanel.getControl());
		this.sourcePanel.setText(mapping);

		this.tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The copy runs only in the direction of the tab just entered and only when the
				// other view was edited. Switching without edits leaves both texts as they are.
				if (tabFolder.getSelection() == sourceTab) {
					if (mappingPanel.isDirty()) // only when map-view changed, we need to regenerate the source
						syncSourceFromMapping();
				} else if (tabFolder.getSelection() == mappingTab) {
					if (sourcePanel.isDirty()) // only when source changed, we need to regenerate the map-view  
						syncMappingFromSource();
				}
				notifyModifyListeners();
			}
		});
		
		// If the viewer reports that the mapping did not load, the editor opens on the Source tab,
		// so the text can still be edited.
		if(mappingPanel.isMappingLoaded()){
			this.tabFolder.setSelection(mappingTab);
			mappingTab.getControl().setFocus();
		} else {
			this.tabFolder.setSelection(sourceTab);
			this.sourcePanel.setFocus();
		}
	}

	public String getMappingText() {
		// The viewer's XML is returned only while its tab is selected and the mapping is loaded.
		// Otherwise the raw source text is returned, which may include edits not yet pushed to the
		// viewer.
		if (tabFolder.getSelection() == mappingTab && mappingPanel.isMappingLoaded()) {
			return mappingPanel.getMappingXml();
		} else
			return sourcePanel.getText();
	}

	public boolean isModified() {
		return dirty || mappingPanel.isDirty() || sourcePanel.isDirty();
	}

	protected void syncMappingFromSource() {
		// markSaved clears the viewer's dirty flag, so returning to Source does not regenerate the
		// text from the viewer unless the viewer is edited again. The dirty field then carries the
		// change for isModified.
		mappingPanel.setMappingXml(sourcePanel.getText());
		mappingPanel.markSaved();
		dirty = true;
	}

	protected void syncSourceFromMapping() {
		// If the viewer's mapping did not load, the source text is left as the user typed it.
		if(mappingPanel.isMappingLoaded())
			sourcePanel.setText(mappingPanel.getMappingXml());
	}

	public String getMappingSortHints() {
		// The viewer's status message serves as the sort hints, and only while the Mapping tab is
		// selected; on the Source tab this returns null.
		if (tabFolder.getSelection() == mappingTab)
			return mappingPanel.getStatusMessage();
		return null;
	}
	
	public void addModifyListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}
	
	public void removeModifyListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}
	
	private void notifyModifyListeners() {
		for (ModifyListener l : modifyListeners) {
			// Listeners always receive a null event, so they must not read from it.
			l.modifyText(null);
		}
	}	
	
}
