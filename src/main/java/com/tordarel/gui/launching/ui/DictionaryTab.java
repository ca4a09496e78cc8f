/*
 * Keeps an editable list of dictionary values for one launch configuration. initializeFrom parses
 * the stored strings into the dictionaryValues list, which is also the table's input, and
 * performApply turns that list back into strings. The New button runs AddWizard, whose key page
 * checks the key and picks a plugin before its editor page builds that plugin's editor. Edit or a
 * double-click runs EditWizard, which has only the editor page. Every change ends in
 * refreshAfterChange, and createControl must run before initializeFrom, because initializeFrom
 * sets the viewer's input.
 */
package com.tordarel.gui.launching.ui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.plugin.dictionary.DictionaryEditor;
import com.tordarel.gui.plugin.dictionary.DictionaryEditorFactory;
import com.tordarel.gui.plugin.dictionary.DictionaryPlugin;
import com.tordarel.gui.plugin.dictionary.DictionaryPluginRegistry;
import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IPageChangedListener;
import org.eclipse.jface.dialogs.PageChangedEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.aldetec.graph.dictionary.SerializedDictionaryValue;
import org.aldetec.util.string.StringUtils;

/**
 * Launch configuration tab that lists dictionary values as key, type and properties rows and
 * stores them in the launch attribute "com.tordarel.gui.launching.DICTIONARY_ATTR" as one string
 * per value.
 */
public class DictionaryTab extends AbstractLaunchConfigurationTab {

	/**
	 * Text resources are created once per class load; each gives a key and the fallback text, and
	 * the ampersand in some labels marks the mnemonic character.
	 */
	private static final TextResource nameResource = GraphEditor.getResources().createText("DictionaryTab.Name", "&Dictionary");

	private static final TextResource newLabel = GraphEditor.getResources().createText("DictionaryTab.New", "&New");
	private static final TextResource editLabel = GraphEditor.getResources().createText("DictionaryTab.Edit", "&Edit");
	private static final TextResource removeLabel = GraphEditor.getResources().createText("DictionaryTab.Remove", "&Remove");
	private static final TextResource keyLabel = GraphEditor.getResources().createText("DictionaryTab.Key", "Key");
	private static final TextResource typeLabel = GraphEditor.getResources().createText("DictionaryTab.Type", "Type");
	private static final TextResource propertiesLabel = GraphEditor.getResources().createText("DictionaryTab.Properties", "Properties");
	private static final TextResource valueTypeLabel = GraphEditor.getResources().createText("DictionaryTab.ValueType", "Dictionary value type");

	private static final TextResource newWizardTitle = GraphEditor.getResources().createText("DictionaryTab.NewWizardTitle", "New dictionary value");

	private static final TextResource commonPageTitle = GraphEditor.getResources().createText("DictionaryTab.CommonPageTitle", "New dictionary value");
	private static final TextResource commonPageDescription = GraphEditor.getResources().createText("DictionaryTab.CommonPageDescription", "Specify the dictionary key and type");
	private static final TextResource editorPageTitle = GraphEditor.getResources().createText("DictionaryTab.EditorPageTitle", "Dictionary value");
	private static final TextResource editorPageDescription = GraphEditor.getResources().createText("DictionaryTab.EditorPageDescription", "Specify the dictionary value");

	private static final TextResource errorEmptyKey = GraphEditor.getResources().createText("DictionaryTab.ErrorEmptyKey", "Key is empty");
	private static final TextResource errorDuplicateKey = GraphEditor.getResources().createText("DictionaryTab.ErrorDuplicateKey", "Key is already in use");
	private static final TextResource errorEmptyTypeSelection = GraphEditor.getResources().createText("DictionaryTab.ErrorEmptyTypeSelection", "Dictionary type must be selected");

	/**
	 * errorNoEditorFactory and errorTitle have package access rather than private, unlike the
	 * other resources.
	 */
	static final TextResource errorNoEditorFactory = GraphEditor.getResources().createText("DictionaryTab.ErrorNoEditorFactory", "Invalid dictionary plugin, no editor factory");

	private static final TextResource editWizardTitle = GraphEditor.getResources().createText("DictionaryTab.EditWizardTitle", "Edit dictionary value");

	static final TextResource errorTitle = GraphEditor.getResources().createText("DictionaryTab.Error", "Error");
	private static final TextResource errorUnknownType = GraphEditor.getResources().createText("DictionaryTab.ErrorUnknownType", "Unknown dictionary value type");

	/**
	 * Name of the key page; the New dialog's page listener compares against it to resize only when
	 * another page is shown.
	 */
	private static final String commonPageName = "common";

	/**
	 * Column property names; the cell modifier compares them to the property it is given, so they
	 * must match the array passed to setColumnProperties.
	 */
	private static final String keyProperty = "key";
	private static final String typeProperty = "type";
	private static final String propertiesProperty = "properties";

	/**
	 * Initial column widths in pixels, as SWT's TableColumn.setWidth takes them.
	 */
	private static final int keyColumnWidth = 150;
	private static final int typeColumnWidth = 150;
	private static final int propertiesColumnWidth = 400;

	/**
	 * Read from the configuration in initializeFrom, with "" when missing, and handed to each
	 * dictionary editor in EditorPage.setEditorFactory.
	 */
	private String projectName;
	private String mainTypeName;

	/**
	 * The model of the tab: set in initializeFrom, used as the table's input so viewer.refresh
	 * shows changes made to it in place, and shared with AddWizard for its duplicate key check.
	 */
	private List<SerializedDictionaryValue> dictionaryValues;
	private TableViewer viewer;
	private Button newButton;
	private Button editButton;
	private Button removeButton;

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		setControl(composite);

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		// Table first and buttons second fills the two grid columns left to right; updateButtons
		// needs both buttons to exist, so it runs last.
		createTable(composite);
		createButtons(composite);

		updateButtons();
	}

	private void createTable(Composite composite) {
		viewer = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new DictionaryLabelProvider());
		// Selection changes re-evaluate whether Edit and Remove apply.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtons();
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				editSelected();
			}
		});

		Table table = viewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn column = new TableColumn(table, SWT.NONE);
		column.setText(keyLabel.toString());
		column.setWidth(keyColumnWidth);

		column = new TableColumn(table, SWT.NONE);
		column.setText(typeLabel.toString());
		column.setWidth(typeColumnWidth);

		column = new TableColumn(table, SWT.NONE);
		column.setText(propertiesLabel.toString());
		column.setWidth(propertiesColumnWidth);

		// Only column 0 gets a TextCellEditor, and canModify allows only the key property, so type
		// and properties can be changed only through the wizards.
		viewer.setColumnProperties(new String[] {keyProperty, typeProperty, propertiesProperty});
		viewer.setCellEditors(new CellEditor[] {new TextCellEditor(table), null, null});
		viewer.setCellModifier(new ICellModifier() {

			@Override
			public void modify(Object element, String property, Object value) {
				if (property.equals(keyProperty)) {
					String newKey = (String) value;
					// JFace passes modify the TableItem, not the row's element, so the value is
					// unwrapped from the item's data.
					if (element instanceof TableItem) {
						element = ((TableItem) element).getData();
					}
					SerializedDictionaryValue dictionaryValue = (SerializedDictionaryValue) element;
					// Entering the same key again returns at once, with no refresh and no dialog
					// update.
					if (newKey.equals(dictionaryValue.getKey())) {
						return;
					}
					// a key already used by another value is rejected
					for (SerializedDictionaryValue serializedDictionaryValue : dictionaryValues) {
						if (serializedDictionaryValue != dictionaryValue
								&& serializedDictionaryValue.getKey().equals(newKey)) {
							return;
						}
					}
					// Example: with keys "x" and "y", renaming "y" to "z" reaches this point,
					// while renaming it to "x" was rejected by the loop above.
					dictionaryValue.setKey((String) value);
					refreshAfterChange();
				}
			}

			@Override
			public Object getValue(Object element, String property) {
				// getValue receives the element itself, so no TableItem unwrapping is needed here;
				// the returned key seeds the text cell editor.
				if (property.equals(keyProperty)) {
					SerializedDictionaryValue value = (SerializedDictionaryValue) element;
					return value.getKey();
				}
				return null;
			}

			@Override
			public boolean canModify(Object element, String property) {
				return property.equals(keyProperty);
			}
		});

	}

	private void createButtons(Composite composite) {
		Composite buttonComposite = new Composite(composite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, false, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		buttonComposite.setLayout(layout);

		newButton = new Button(buttonComposite, SWT.PUSH);
		newButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		newButton.setText(newLabel.toString());
		newButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The wizard gets the live list, but its key page copies the keys once on
				// construction, which is enough as the dialog is modal.
				final AddWizard wizard = new AddWizard(dictionaryValues);
				final WizardDialog dialog = new WizardDialog(getShell(), wizard);
				dialog.addPageChangedListener(new IPageChangedListener() {

					@Override
					public void pageChanged(PageChangedEvent event) {
						// The editor page's content comes from the plugin's factory only on moving
						// to it, so the dialog is resized to fit that editor; the key page keeps
						// its size.
						if (!dialog.getCurrentPage().getName().equals(commonPageName)) {
							dialog.updateSize();
						}
					}
				});
				// The new value is added only on OK, so cancelling leaves the list and the
				// configuration untouched.
				if (dialog.open() == WizardDialog.OK) {
					dictionaryValues.add(wizard.getDictionaryValue());
					refreshAfterChange();
				}
			}

		});
		editButton = new Button(buttonComposite, SWT.PUSH);
		editButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		editButton.setText(editLabel.toString());
		editButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				editSelected();
			}
		});
		removeButton = new Button(buttonComposite, SWT.PUSH);
		removeButton.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		removeButton.setText(removeLabel.toString());
		removeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				if (selection.isEmpty()) {
					return;
				}
				SerializedDictionaryValue selectedValue = (SerializedDictionaryValue) selection.getFirstElement();
				// List.remove(Object) drops the first element equal to the selected one, and only
				// that one.
				dictionaryValues.remove(selectedValue);
				refreshAfterChange();
			}

		});
	}

	/**
	 * Shared by the Edit button and double-clicks; with no selection it does nothing.
	 */
	private void editSelected() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		SerializedDictionaryValue value = (SerializedDictionaryValue) selection.getFirstElement();
		String type = value.getType();
		// The plugin is looked up from the type string stored in the value; if it is unknown, an
		// error dialog shows that type string as the status message and nothing is edited.
		DictionaryPlugin plugin = DictionaryPluginRegistry.getPlugin(type);
		if (plugin == null) {
			ErrorDialog.openError(getShell(), errorTitle.toString(), errorUnknownType.toString(), new Status(IStatus.ERROR, GuiPlugin.getID(), IStatus.OK, type, null));
		} else {
			EditWizard wizard = new EditWizard(value, plugin);
			WizardDialog dialog = new WizardDialog(getShell(), wizard);
			// EditWizard changes the selected value's properties in place, so on OK a refresh is
			// enough and no list update is needed.
			if (dialog.open() == WizardDialog.OK) {
				refreshAfterChange();
			}
		}
	}

	/**
	 * updateLaunchConfigurationDialog lets the launch dialog re-query the tab so the change can be
	 * applied; updateButtons then re-reads the selection, which may have been removed.
	 */
	private void refreshAfterChange() {
		viewer.refresh();
		updateLaunchConfigurationDialog();
		updateButtons();
	}

	@Override
	public String getName() {
		return nameResource.toString();
	}

	@Override
	public Image getImage() {
		return IconRegistry.getImage("icons/launcherMainTab.gif");
	}

	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		List<String> dictionary = null;
		try {
			// An absent attribute gives an empty list, so a new configuration shows an empty
			// table.
			dictionary = configuration.getAttribute("com.tordarel.gui.launching.DICTIONARY_ATTR", Collections.EMPTY_LIST);
			projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			mainTypeName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "");
		} catch (CoreException e) {
			GuiPlugin.getDefault().getLog().log(e.getStatus());
		}
		// The list is rebuilt on every initializeFrom, discarding values not yet applied, and
		// becomes the viewer's new input.
		dictionaryValues = new ArrayList<SerializedDictionaryValue>();
		for (String stringValue : dictionary) {
			SerializedDictionaryValue value = SerializedDictionaryValue.fromString(stringValue);
			dictionaryValues.add(value);
		}
		viewer.setInput(dictionaryValues);
		updateButtons();
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		List<String> result = new ArrayList<String>();
		// each value is stored as "key:type:name=value#name=value..."
		for (SerializedDictionaryValue value : dictionaryValues) {
			// Example: key "k", type "t" and properties a=1, b=2 give "k:t:a=1#b=2", with the
			// pairs in the key set's iteration order; empty properties give "k:t:".
			String valueString = value.getKey() + ":";
			valueString += value.getType() + ":";
			Properties properties = value.getProperties();
			Set<Object> keySet = properties.keySet();
			// first suppresses the separator before the first pair, so "#" only goes between
			// pairs.
			boolean first = true;
			for (Object key : keySet) {
				if (first) {
					first = false;
				} else {
					valueString += "#";
				}
				valueString += (String) key + "=" + properties.getProperty((String) key);
			}
			result.add(valueString);
		}
		configuration.setAttribute("com.tordarel.gui.launching.DICTIONARY_ATTR", result);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// A new configuration starts with no dictionary values.
		configuration.setAttribute("com.tordarel.gui.launching.DICTIONARY_ATTR", Collections.EMPTY_LIST);
	}

	private void updateButtons() {
		// Edit and Remove act on the first selected row, so both are enabled exactly when
		// something is selected.
		editButton.setEnabled(!viewer.getSelection().isEmpty());
		removeButton.setEnabled(!viewer.getSelection().isEmpty());
	}

	/**
	 * Renders one row per SerializedDictionaryValue: key, type, then the properties as text; no
	 * column has an image.
	 */
	private static class DictionaryLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			SerializedDictionaryValue value = (SerializedDictionaryValue) element;
			if (columnIndex == 0) {
				return value.getKey();
			} else if (columnIndex == 1) {
				return value.getType();
			} else if (columnIndex == 2) {
				// Properties.toString gives a form such as "{a=1, b=2}", which this column shows
				// as "a=1, b=2".
				Properties properties = value.getProperties();
				String result = properties.toString();
				if (result.equals("")) {
					return null;
				} else {
					// strip the surrounding braces
					return result.substring(1, result.length() - 1);
				}
			}
			return null;
		}

	}

	/**
	 * Two-page wizard that gathers a key, a plugin type and editor properties; performFinish
	 * copies them into fields, and the caller builds the result with getDictionaryValue only after
	 * OK.
	 */
	class AddWizard extends Wizard {

		private KeyPage keyPage;
		/**
		 * Package-visible so the anonymous key page below can give it the chosen plugin's factory.
		 */
		EditorPage editorPage;

		private String key;
		private String type;
		private Properties properties;

		List<SerializedDictionaryValue> dictionaryValues;

		public AddWizard(List<SerializedDictionaryValue> dictionaryValues) {
			setWindowTitle(newWizardTitle.toString());
			this.dictionaryValues = dictionaryValues;
		}

		@Override
		public void addPages() {
			keyPage = new KeyPage(commonPageName, dictionaryValues) {

				@Override
				public IWizardPage getNextPage() {
					// The selected plugin cannot be null here: Next is enabled only when the page
					// is complete, and validatePage makes it complete only with a plugin selected.
					DictionaryEditorFactory editorFactory = getSelectedPlugin().getEditorFactory();
					if (editorFactory == null) {
						ErrorDialog.openError(getShell(), errorTitle.toString(),
								errorNoEditorFactory.toString(),
								new Status(IStatus.ERROR, GuiPlugin.getID(), IStatus.OK,
										errorNoEditorFactory.toString(), null));
						// Returning null keeps the wizard on the key page after the error is
						// shown.
						return null;
					}
					// The editor page is handed the selected plugin's factory before the wizard
					// moves on, so its editor matches the current selection.
					editorPage.setEditorFactory(editorFactory);
					return super.getNextPage();
				}
			};
			// No initial properties are passed, so the factory builds its editor for a new, empty
			// value.
			editorPage = new EditorPage("editor", null);

			addPage(keyPage);
			addPage(editorPage);
		}

		@Override
		public boolean performFinish() {
			// The values are read when Finish is pressed, while the page controls still exist,
			// since the controls are disposed once the dialog closes.
			key = keyPage.getKey();
			type = keyPage.getSelectedPlugin().getType();
			properties = editorPage.getEditor().getProperties();
			return true;
		}

		public SerializedDictionaryValue getDictionaryValue() {
			// Copied into a fresh Properties object, so the stored value does not hold the
			// instance the editor returned.
			Properties props = new Properties();
			props.putAll(properties);

			return new SerializedDictionaryValue(key, type, props);
		}

		/**
		 * First page of AddWizard: takes the key and the plugin, and is complete only when the key
		 * is non-empty, not already used, and a plugin is selected.
		 */
		class KeyPage extends WizardPage {

			private Text keyText;
			private ListViewer pluginViewer;
			/**
			 * Snapshot of the keys in use when the wizard opens, used for the duplicate check.
			 */
			private Set<String> existingKeys;

			protected KeyPage(String pageName, List<SerializedDictionaryValue> dictionaryValues) {
				super(pageName);
				setTitle(commonPageTitle.toString());
				setDescription(commonPageDescription.toString());
				existingKeys = new HashSet<String>();
				for (SerializedDictionaryValue serializedDictionaryValue : dictionaryValues) {
					existingKeys.add(serializedDictionaryValue.getKey());
				}
			}

			public String getKey() {
				return keyText.getText();
			}

			public DictionaryPlugin getSelectedPlugin() {
				IStructuredSelection selection = (IStructuredSelection) pluginViewer.getSelection();
				return (DictionaryPlugin) selection.getFirstElement();
			}

			@Override
			public void createControl(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				setControl(composite);
				GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
				gd.widthHint = 300;
				composite.setLayoutData(gd);

				GridLayout layout = new GridLayout();
				layout.numColumns = 2;
				composite.setLayout(layout);

				Label label = new Label(composite, SWT.NONE);
				label.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));
				label.setText(keyLabel.toString() + ":");

				keyText = new Text(composite, SWT.BORDER);
				keyText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
				keyText.addModifyListener(new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent e) {
						validatePage();
					}
				});

				Group group = new Group(composite, SWT.NONE);
				gd = new GridData(GridData.FILL, GridData.FILL, true, true);
				gd.horizontalSpan = 2;
				group.setLayoutData(gd);
				group.setText(valueTypeLabel.toString());
				layout = new GridLayout();
				layout.numColumns = 1;
				group.setLayout(layout);

				pluginViewer = new ListViewer(group, SWT.SINGLE);
				pluginViewer.setContentProvider(new ArrayContentProvider());
				pluginViewer.setLabelProvider(new LabelProvider() {

					@Override
					public String getText(Object element) {
						DictionaryPlugin plugin = (DictionaryPlugin) element;
						return plugin.getName();
					}

				});
				pluginViewer.addSelectionChangedListener(new ISelectionChangedListener() {

					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						validatePage();
					}
				});
				org.eclipse.swt.widgets.List list = pluginViewer.getList();
				list.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				List<DictionaryPlugin> allDictionaryCommandLinePlugins = DictionaryPluginRegistry.getPlugins();
				pluginViewer.setInput(allDictionaryCommandLinePlugins);
				// The first plugin is preselected, so the missing type error only appears when the
				// registry returns no plugins.
				if (allDictionaryCommandLinePlugins.size() > 0) {
					pluginViewer.setSelection(new StructuredSelection(allDictionaryCommandLinePlugins.get(0)));
				}

				// Runs once at creation; the key starts empty, so the page opens with the empty
				// key error and Next disabled.
				validatePage();
			}

			private void validatePage() {
				// Checks run in order and only the first failure is shown; for example, an empty
				// key with no plugin selected reports only the empty key.
				String keyValue = keyText.getText();
				if (StringUtils.isEmpty(keyValue)) {
					setErrorMessage(errorEmptyKey.toString());
					setPageComplete(false);
				} else if (existingKeys.contains(keyValue)) {
					setErrorMessage(errorDuplicateKey.toString());
					setPageComplete(false);
				} else if (pluginViewer.getSelection().isEmpty()) {
					setErrorMessage(errorEmptyTypeSelection.toString());
					setPageComplete(false);
				} else {
					setErrorMessage(null);
					setPageComplete(true);
				}
			}

		}
	}

	/**
	 * One-page wizard that edits an existing value with the editor of that value's plugin; the key
	 * and the type stay the same.
	 */
	private class EditWizard extends Wizard {

		private EditorPage editorPage;
		private SerializedDictionaryValue dictionaryValue;
		private DictionaryPlugin dictionaryPlugin;

		public EditWizard(SerializedDictionaryValue dictionaryValue, DictionaryPlugin dictionaryPlugin) {
			setWindowTitle(editWizardTitle.toString());
			this.dictionaryValue = dictionaryValue;
			this.dictionaryPlugin = dictionaryPlugin;
		}

		@Override
		public void addPages() {
			// The page is given the value's current properties so the editor opens with them.
			editorPage = new EditorPage("editor", dictionaryValue.getProperties());
			addPage(editorPage);
			// addPage comes before this call, when the page has no control yet, so the factory is
			// only stored and the editor is built in createControl.
			editorPage.setEditorFactory(dictionaryPlugin.getEditorFactory());
		}

		@Override
		public boolean performFinish() {
			Properties props = editorPage.getEditor().getProperties();
			// The value's own Properties is cleared and refilled, so the same object, already in
			// the list and the table, holds the result.
			dictionaryValue.getProperties().clear();
			dictionaryValue.getProperties().putAll(props);
			return true;
		}

	}

	/**
	 * Page holding one plugin-supplied DictionaryEditor; it is complete only while the editor
	 * reports no error.
	 */
	class EditorPage extends WizardPage {

		private DictionaryEditorFactory editorFactory;
		private DictionaryEditor editor;
		private Composite container;
		/**
		 * Initial properties for the editor: null from AddWizard, the value's properties from
		 * EditWizard.
		 */
		private Properties properties;

		public EditorPage(String pageName, Properties properties) {
			super(pageName);
			setTitle(editorPageTitle.toString());
			setDescription(editorPageDescription.toString());
			// Starting incomplete keeps Finish disabled in the add wizard until this page has an
			// editor with no error.
			setPageComplete(false);
			this.properties = properties;
		}

		@Override
		public void createControl(Composite parent) {
			container = new Composite(parent, SWT.NONE);
			setControl(container);

			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			container.setLayout(layout);

			// A factory set before the control existed is applied now that the container is
			// available.
			if (editorFactory != null) {
				setEditorFactory(editorFactory);
			}
		}

		/**
		 * Creates the editor at once if the page control exists, otherwise keeps the factory for createControl.
		 */
		public void setEditorFactory(DictionaryEditorFactory editorFactory) {
			if (container != null) {
				// Any editor from an earlier factory is disposed first, so going back and choosing
				// another plugin leaves only the new editor in the container.
				disposeChildren();
				editor = editorFactory.getEditor(container, properties);
				editor.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
				// The editor receives the configuration's project and main type, as read in
				// initializeFrom.
				editor.setProjectName(projectName);
				editor.setGraphPath(mainTypeName);
				editor.addModifyListener(new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent e) {
						updateStatus();
					}
				});
				// Re-layout places the new editor, and updateStatus then sets the error message
				// and completeness from its state right away.
				container.layout();
				updateStatus();
			} else {
				this.editorFactory = editorFactory;
			}
		}

		private void updateStatus() {
			// A null error means the editor's input is acceptable; any other string is shown as
			// the page error and blocks Finish.
			String error = editor.getError();
			if (error != null) {
				setErrorMessage(error);
				setPageComplete(false);
			} else {
				setErrorMessage(null);
				setPageComplete(true);
			}
		}

		private void disposeChildren() {
			Control[] children = container.getChildren();
			for (Control control : children) {
				control.dispose();
			}
		}

		/**
		 * Null until a factory has been applied to a created page; both wizards read it in
		 * performFinish.
		 */
		public DictionaryEditor getEditor() {
			return editor;
		}

		@Override
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			// A shown page takes its completeness from the editor and a hidden one is incomplete,
			// so Finish in the add wizard depends on which page is visible.
			if (visible && editor != null) {
				updateStatus();
			} else {
				setPageComplete(visible);
			}
		}

	}

}
