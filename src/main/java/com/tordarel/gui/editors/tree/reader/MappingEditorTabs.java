package com.tordarel.gui.editors.tree.reader;

import com.tordarel.gui.LoadException;
import com.tordarel.gui.XMLNodeModel;
import com.tordarel.gui.jface.viewers.SchemaNamespaceCellEditor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.aldetec.exception.XMLConfigurationException;

/**
 * Tabs used for XML mapping in reader and writer configuration dialog.
 */
public class MappingEditorTabs {
	/**
	 * Titles are held as Object and turned into tab text through toString() when the tabs are
	 * built.
	 */
	private static final Object mappingTitle = "Mapping";
	private static final Object sourceTitle = "Source";

	private CTabFolder tabFolder;
	private CTabItem mappingTab;
	private CTabItem sourceTab;

	private TreeMappingEditor mappingEditor;
	private MappingTextEditor sourceEditor;

	private ReaderConfig<?> config;
	private String treeMapping;

	private Map<String, String> namespaceBindings;

	private final TitleAreaDialog parentDialog;

	/** name of recently edited mapping element */
	private String selectedSource = null;

	private static final String unsupportedContentMessage = "Some content of current mapping source is not supported by visual mapping editor, " +
	"e.g. templates. If you switch to visual editor, unsupported content may be lost.\n\nDo you really want to switch to visual mapping editor?";

	/**
	 * Initialize the tabs and related resources.
	 *
	 * @param config configuration specific to selected component
	 * @param parentDialog the parent dialog that serves as a container for the tabs
	 */
	public MappingEditorTabs(ReaderConfig<?> config, TitleAreaDialog parentDialog) {
		this.config = config;
		this.parentDialog = parentDialog;
		// namespace bindings are not provided through ReaderConfig interface, they are read from the property source
		ExString bindings = (ExString) config.getPropertySource().getPropertyValue("namespaceBindings");
		if (bindings != null && !bindings.isNull()) {
			namespaceBindings = SchemaNamespaceCellEditor.parseNamespaceBindings(bindings.getValue());
		} else {
			// With no bindings set, an empty mutable map is used, so the tree editor never
			// receives null.
			namespaceBindings = new HashMap<String, String>();
		}
	}

	/** Sets tree mapping value. It is used to initialize texts in both tabs. */
	public void setTreeMapping(String treeMapping) {
		this.treeMapping = treeMapping;
	}

	/**
	 * Creates and return the root control for the tabs.
	 *
	 * @param parent control that will serve as a parent for the tabs
	 * @return root control for the tabs
	 */
	public Control createControl(Composite parent) {
		// The tree editor has to exist before the initial-tab check at the end, which asks it
		// whether its schema loaded and is valid.
		mappingEditor = new TreeMappingEditor(config, treeMapping, namespaceBindings) {
			@Override
			public void onMappingChanged() {
				MappingEditorTabs.this.onEditorChanged();
			}
		};

		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.FILL_VERTICAL));
		rootComposite.setLayout(new GridLayout(1, false));

		tabFolder = new CTabFolder(rootComposite, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.FILL_VERTICAL));
		tabFolder.setSimple(false);

		// tab with the regular tree based mapping editor
		mappingTab = new CTabItem(tabFolder, SWT.NONE);
		mappingTab.setText(mappingTitle.toString());
		mappingEditor.createControl(tabFolder, parentDialog);
		mappingTab.setControl(mappingEditor.getControl());

		// The tree editor may swap its control after it reloads, so the tab is re-pointed to the
		// new one. If the new schema holds content the visual editor cannot show, the user chooses
		// which tab to keep.
		mappingEditor.addListener(new Listener() {
			@Override
			public void handleEvent(Event event) {
				mappingTab.setControl(mappingEditor.getControl());
				if (mappingEditor.isSchemaLoaded() && !mappingEditor.isSchemaValid()) {
					if (MessageDialog.openQuestion(tabFolder.getShell(), "Which editor?", unsupportedContentMessage)) {
						tabFolder.setSelection(mappingTab);
						mappingTab.getControl().setFocus();
					} else {
						// This runs as a listener after sourceTab has been created below, so
						// sourceTab is set by the time it is used.
						tabFolder.setSelection(sourceTab);
						sourceTab.getControl().setFocus();
					}
				}
			}

		});

		// tab with the plain-text fallback editor
		sourceTab = new CTabItem(tabFolder, SWT.NONE);
		sourceTab.setText(sourceTitle.toString());

		// Text and tree edits both funnel into onEditorChanged, so one override sees changes from
		// either tab.
		sourceEditor = new MappingTextEditor(tabFolder, treeMapping) {

			@Override
			public void onTextChanged() {
				MappingEditorTabs.this.onEditorChanged();
			}

		};
		sourceTab.setControl(sourceEditor.getControl());

		tabFolder.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (tabFolder.getSelection() == sourceTab) {
					// change us to the text-based editor
					ISelection sel = mappingEditor.getSelection();
					if (sel instanceof StructuredSelection && !sel.isEmpty() && ((StructuredSelection) sel).getFirstElement() instanceof XMLNodeModel) {
						selectedSource = ((XMLNodeModel) ((StructuredSelection) sel).getFirstElement()).getPath();
					} else {
						selectedSource = null;
					}
					syncSourceFromTree();
				} else if (tabFolder.getSelection() == mappingTab) {
					// change us to the tree-based editor
					try {
						// A false result means the text holds content the tree cannot represent.
						// If the user declines, the text tab is selected again.
						if (!syncTreeFromSource(true)) {
							if (!MessageDialog.openQuestion(tabFolder.getShell(), "Confirmation", unsupportedContentMessage)) {
								tabFolder.setSelection(sourceTab);
							}
						}
						// Reselection runs even when the user went back to the text tab; a null
						// path comes from an empty or non-node selection.
						mappingEditor.selectElement(selectedSource);
					} catch (XMLConfigurationException ex) {
						MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "XML Error", "XML is not valid!");
						tabFolder.setSelection(sourceTab);
					} catch (LoadException ex) {
						MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "XML Error", "XML is not valid!");
						tabFolder.setSelection(sourceTab);
					}
				}
			}
		});

		// select which tab to show initially
		if (mappingEditor.isSchemaLoaded() && mappingEditor.isSchemaValid() || (config.getSchemaSource() == null && config.isVisualMappingSupported())) {
			// current mapping was loaded by mapping editor, select it initially
			tabFolder.setSelection(mappingTab);
			mappingTab.getControl().setFocus();
		} else {
			// current mapping was not loaded by mapping editor, select text editor tab initially
			tabFolder.setSelection(sourceTab);
			sourceTab.getControl().setFocus();
		}
		return rootComposite;
	}

	/**
	 * Synchronizes tree editor with the current text mapping contents.
	 *
	 * @return true if tree was successfully generated from the current mapping source
	 * @throws XMLConfigurationException
	 * @throws LoadException
	 */
	protected boolean syncTreeFromSource(boolean autoBuild) throws XMLConfigurationException, LoadException {
		// With no schema loaded there is no tree to fill, so the sync counts as successful and the
		// text is left as it is.
		if (mappingEditor.isSchemaLoaded()) {
			return mappingEditor.setMapping(sourceEditor.getText(), autoBuild);
		} else {
			return true;
		}
	}

	/**
	 * Synchronizes text mapping with the current tree editor contents.
	 */
	protected void syncSourceFromTree() {
		if (mappingEditor.isSchemaLoaded()) {
			sourceEditor.setText(mappingEditor.getMapping());
		}
	}

	/** @return latest text mapping */
	public String getMappingText() {
		// The tree only produces the mapping while its tab is active and a schema is loaded.
		// Otherwise the text editor holds the latest value.
		if (tabFolder.getSelection() == mappingTab && mappingEditor.isSchemaLoaded()) {
			return mappingEditor.getMapping();
		} else {
			return sourceEditor.getText();
		}
	}

	/** @return command of the tree mapping editor */
	public Command getCommand() {
		return mappingEditor.getCommand();
	}

	/**
	 * React to mapping editor change resulting from either initial loading or because
	 * of user's modifications in one of the editor tabs.
	 */
	public void onEditorChanged() {}

	/**
	 * Reports whether the tree editor has a schema specified, not whether any text was edited.
	 */
	public boolean isDirty() {
		return mappingEditor.isSchemaSpecified();
	}

	/** @return name of the generated schema */
	public String getMappingSource() {
		return mappingEditor.getGeneratedSchemaName();
	}

}
