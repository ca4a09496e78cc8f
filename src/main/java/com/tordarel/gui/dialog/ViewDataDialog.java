/*
 * Collects the options for viewing a graph element's data: the first record, how many records to
 * show, plain text or grid display, the charset for plain text, a filter expression and whether
 * grid values are truncated. The constructor opens or creates a settings section, setElement
 * supplies the element and its record metadata, and createDialogArea builds widgets whose
 * listeners write straight into the option fields. open() creates the shell if needed and runs
 * validation, while create() reserves the error area, packs the shell and restores history. OK and
 * Cancel both save the filter history and the last count, and callers read the results afterwards
 * through the getters.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.FilterEditorDialog;
import com.tordarel.gui.jface.viewers.MetadataListProvider;
import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.ExternalLookupTable;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.Port;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Dialog for adjusting options when viewing data.
 * 
 * <br><br><b>Note:</b>Don't forget to localize dialog texts when adjusting
 * dialog layout!
 *
 */
public class ViewDataDialog extends TitleAreaDialog {
	
	/**
	 * Name of the section in the plugin's dialog settings that holds this dialog's filter history
	 * and last record count.
	 */
	private static final String SETTINGS_SECTION_KEY = "ViewDataDialogSection";
	
	/**
	 * The filter history is stored as one string joined with HISTORY_SEPARATOR, and the count as
	 * the raw text of the count combo.
	 */
	private static final String FILTER_HISTORY_KEY = "FILTER_HIST"; //$NON-NLS-1$
	private static final String COUNT_LAST_KEY = "COUNT_LAST"; //$NON-NLS-1$
	/**
	 * loadHistory splits the stored filter string on this separator, so saveHistory joins entries
	 * with it.
	 */
	private static final String HISTORY_SEPARATOR = ";"; //$NON-NLS-1$
	
	/**
	 * Index 1 ("10") is the initial count, both in recordCount below and in the combo's select(1).
	 */
	private static final String[] RECORD_COUNT_CHOICES = { "1", "10", "100", "1000" }; //widen this as necessary //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final int FIRST_RECORD = 1;
	/**
	 * Read once when the class loads; its keys, the charset names, become the items of the charset
	 * combo.
	 */
	private static final Map<String,Charset> AVAILABLE_CHARSETS = Charset.availableCharsets();
	/**
	 * Used when a constructor receives a null charset.
	 */
	private static final String DEFAULT_CHARSET = "ISO-8859-1"; //$NON-NLS-1$
	
	public static final int MODE_PLAIN_TEXT = 0;
	public static final int MODE_GRID = 1;
	
	/**
	 * Which views the caller offers; when both are false, validation keeps OK disabled and shows a
	 * data-source error.
	 */
	private boolean plainTextEnabled, gridEnabled;
	private int startRecord = FIRST_RECORD;
	/**
	 * Starts at 10, matching the combo's initial selection.
	 */
	private int recordCount = Integer.parseInt(RECORD_COUNT_CHOICES[1]);
	private int displayMode = MODE_PLAIN_TEXT;
	/**
	 * These option fields are updated live by widget listeners and read by the getters once the
	 * dialog closes.
	 */
	private String charset;
	private String filter;
	private boolean truncateStrings = true;
	
	private Combo charsetCombo;
	private Button truncateButton;
	
	private ElementBase element;
	private List<DataRecordMetadata> metadataList;
	
	private IDialogSettings dialogSettings;
	private Combo filterCombo, countCombo;
	private Text startRecordText;
	/**
	 * When false, createDialogArea stops after the start and count widgets, so filterCombo,
	 * charsetCombo and truncateButton stay null.
	 */
	private boolean showAdvanced = true;
	
	/**
	 * Non-modal, with the default charset.
	 */
	public ViewDataDialog(Shell parentShell, boolean isPlainTextOption, boolean isGridOption) {
		this(parentShell, isPlainTextOption, isGridOption, null);
	}
	
	public ViewDataDialog(Shell parentShell, boolean isPlainTextOption, boolean isGridOption, String defaultCharset) {
		this(parentShell, false, isPlainTextOption, isGridOption, defaultCharset);
	}

	public ViewDataDialog(Shell parentShell, boolean modal, boolean isPlainTextOption, boolean isGridOption, String defaultCharset) {
		super(parentShell);
		// The modal flag only adds SWT.APPLICATION_MODAL; the title bar and resizing are always
		// present.
		setShellStyle(SWT.TITLE | (modal ? SWT.APPLICATION_MODAL : 0) | SWT.RESIZE);
		
		plainTextEnabled = isPlainTextOption;
		gridEnabled = isGridOption;
		charset = defaultCharset == null ? DEFAULT_CHARSET : defaultCharset;

		// dialog settings:
		final IDialogSettings rootSettings = GuiPlugin.getGuiPlugin().getDialogSettings();
		// Reuses the stored section when present, otherwise adds an empty one, so dialogSettings
		// is never null afterwards.
		this.dialogSettings = rootSettings.getSection(SETTINGS_SECTION_KEY);
		
		if (dialogSettings == null) {
			this.dialogSettings = rootSettings.addNewSection(SETTINGS_SECTION_KEY);
		}
	}
	
	/**
	 * Read in createDialogArea, so it only has an effect when called before create() or open().
	 */
	public void setShowAdvanced(boolean showAdvanced) {
		this.showAdvanced = showAdvanced;
	}

	@Override
	public int open() {
		// Validation needs startRecordText and the OK button, so the widgets are created here
		// when the caller has not called create() yet.
		if (getShell() == null) {
			create();
		}
		// The count check calls validateStartRecord again when the count is valid, so the final
		// message and OK state reflect both fields.
		validateStartRecord();
		validateRecordCount();
		
		return super.open();
	}

	/**
	 * Sets the title and shell text from the element, then builds the start and count row, and in
	 * advanced mode also the filter row and the display-mode group.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite rootComposite = new Composite(area, SWT.NONE);
		GridLayout gridLayout = null;
		
		gridLayout = new GridLayout(1, false);
		rootComposite.setLayout(gridLayout);
		
		//general info:
		
		setTitle(DialogMessages.ViewDataDialog_viewDataTitle);
		setTitleImage(IconRegistry.getImage("icons/gear.gif")); //$NON-NLS-1$
		
		// The shell text becomes e.g. "<viewData> (myGraph:Reader[out:0])" for a connector from
		// component Reader through port 0, or "<viewData> (myGraph:Reader)" for a component.
		final StringBuffer componentDescription = new StringBuffer(DialogMessages.ViewDataDialog_viewData);
		
		if (element != null) {
			//the element might be null
			
			if (element instanceof LookupTable) {
				// lookup
				final LookupTable lookupTable = (LookupTable) element;
				
				componentDescription.append(" ("); //$NON-NLS-1$
				
				Object name;

				// External lookups show only their table name; internal ones are prefixed with the
				// graph name and a colon.
				if (lookupTable instanceof ExternalLookupTable) {
					name = lookupTable.getPropertyValue(ExternalLookupTable.TABLE_NAME_PROPERTY);
				} else {
					componentDescription.append(lookupTable.getGraph().getPropertyValue(ETLGraph.NAME_PROPERTY) + ":"); //$NON-NLS-1$
					name = lookupTable.getPropertyValue(AbstractLookupTable.NAME_PROPERTY);
				}
				
				// Falls back to the element id when the name property is null.
				componentDescription.append(name != null ? name : lookupTable.getId());
				componentDescription.append(")"); //$NON-NLS-1$
			} else {
				//component or connectror
				ETLComponent component = null;
				Port port = null;

				if (element instanceof ETLComponent) {
					// component
					component = (ETLComponent) element;
				} else if (element instanceof Connector) {
					// connector
					final Connector connector = (Connector) element;
					
					// A connector is described by its source component and the output port it
					// leaves from.
					component = connector.getSource();
					port = connector.getOutputPort();
				} else  {
					// Any other element type aborts building the dialog area.
					throw new IllegalArgumentException("Invalid graph element type: " + element.getClass()); //$NON-NLS-1$
				}
					
				componentDescription.append(" ("); //$NON-NLS-1$
				componentDescription.append(component.getGraph().getPropertyValue(ETLGraph.NAME_PROPERTY) + ":"); //$NON-NLS-1$
				componentDescription.append(component.getName());
				componentDescription.append(port != null ? "[out:" + port.getName() + "]" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				componentDescription.append(")"); //$NON-NLS-1$
			}
		}
		
		getShell().setText(componentDescription.toString());
		
		//location options:
		
		Composite upperComposite = new Composite(rootComposite, SWT.NONE);
		
		GridData data = new GridData();
		data.horizontalAlignment = GridData.FILL_HORIZONTAL;
		data.grabExcessHorizontalSpace = true;
		upperComposite.setLayoutData(data);
		
		// Four columns: start label, start text, count label, count combo; the filter label and a
		// composite spanning the other three columns follow in advanced mode.
		gridLayout = new GridLayout(4, false);
		upperComposite.setLayout(gridLayout);
		
		Label label = new Label(upperComposite, SWT.NONE);
		label.setText(DialogMessages.ViewDataDialog_recordsFrom);
		
		startRecordText = new Text(upperComposite, SWT.BORDER | SWT.SINGLE);
		startRecordText.setText(Integer.toString(startRecord));
		
		data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		data.widthHint = 70;
		startRecordText.setLayoutData(data);
		
		// Both checks run because validateStartRecord alone would clear a count error still
		// present; the count check runs last and restores it.
		startRecordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent ev) {
				validateStartRecord();
				validateRecordCount();
			}
		});
		
		label = new Label(upperComposite, SWT.NONE);
		label.setText(DialogMessages.ViewDataDialog_count);
		
		// Editable, so any typed count is accepted and checked by the listener below.
		countCombo = new Combo(upperComposite, SWT.DROP_DOWN);
		countCombo.setItems(RECORD_COUNT_CHOICES);
		countCombo.select(1);
		
		data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		countCombo.setLayoutData(data);
		
		countCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent ev) {
				validateRecordCount();
			}
		});

		// In simple mode the display is fixed to grid; filter stays null, charset keeps its
		// constructor value and truncateStrings stays true.
		if (!showAdvanced) {
			displayMode = MODE_GRID;
			return area;
		}
		
		//filter:
		
		final Label filterLabel = new Label(upperComposite, SWT.NONE);
		filterLabel.setText(DialogMessages.ViewDataDialog_filterExpression);

		data = new GridData(GridData.FILL_HORIZONTAL);
		filterLabel.setLayoutData(data);
		
		Composite filterComposite = new Composite(upperComposite, SWT.NONE);
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		filterComposite.setLayoutData(data);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		filterComposite.setLayout(layout);
		
		filterCombo = new Combo(filterComposite, SWT.BORDER);
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		filterCombo.setLayoutData(data);

		filterCombo.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent arg0) {
				// The combo shows the text as FilterTextCodec.encodeNewlines produces it, while
				// the field holds the decoded form returned by getFilter.
				filter = FilterTextCodec.decodeNewlines(filterCombo.getText());
			}
		});

		final Button filterButton = new Button(filterComposite, SWT.PUSH);
		filterButton.setText("..."); //$NON-NLS-1$
		
		data = new GridData(3);
		filterButton.setLayoutData(data);
		
		filterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// ignore clicks while the filter combo is disabled
				if (!filterCombo.getEnabled()) {
					return;
				}
				// Built from the metadata gathered in setElement.
				final IMetadataProvider metadataProvider = new MetadataListProvider(metadataList);
				// The editor edits the decoded filter; its result is encoded back into the combo,
				// whose modify listener then updates the filter field.
				final FilterEditorDialog dialog = new FilterEditorDialog(((Button)e.getSource()).getShell(), DialogMessages.ViewDataDialog_filterEditor,
						FilterTextCodec.decodeNewlines(filterCombo.getText()), null, element.getGraph(),
						metadataProvider, null, null, null, null);
				
				dialog.create();
				// Centering happens after create() because the editor's shell exists only then.
				ShellUtils.centerLarge(dialog.getShell());

				if (dialog.open() == Dialog.OK) {
					filterCombo.setText(FilterTextCodec.encodeNewlines(dialog.getValue()));
				}
			}
		});

		Group displayAsGroup;
		
		displayAsGroup = new Group(rootComposite, SWT.NONE);
		displayAsGroup.setText(DialogMessages.ViewDataDialog_displayAs);
		
		data = new GridData();
		data.horizontalAlignment = SWT.FILL;
		data.grabExcessHorizontalSpace = true;
		displayAsGroup.setLayoutData(data);
		
		displayAsGroup.setLayout(new FillLayout());
		
		Composite secondLineComposite = new Composite(displayAsGroup, SWT.NONE);
		
		gridLayout = new GridLayout(2, false);
		secondLineComposite.setLayout(gridLayout);
		
		Button plainTextRadioButton = new Button(secondLineComposite, SWT.RADIO);
		plainTextRadioButton.setText(DialogMessages.ViewDataDialog_plainText);
		plainTextRadioButton.setSelection(plainTextEnabled);
		plainTextRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A radio change also fires on the button being deselected; this guard ignores
				// that event.
				if (!((Button) e.widget).getSelection()) return;
				displayMode = MODE_PLAIN_TEXT;
				
				charsetCombo.setEnabled(true);
				
				filterLabel.setEnabled(false);
				filterCombo.setEnabled(false);
				
				truncateButton.setEnabled(false);
			}
		});
		plainTextRadioButton.setEnabled(plainTextEnabled);
		// Starts in plain text mode when it is offered, otherwise in grid mode, including when
		// neither is offered.
		displayMode = plainTextRadioButton.getEnabled() ? MODE_PLAIN_TEXT: MODE_GRID;
		
		charsetCombo = new Combo(secondLineComposite, SWT.READ_ONLY);
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalIndent = 15;	//similar to button fill for checkbox
		
		charsetCombo.setLayoutData(data);
		charsetCombo.setItems(AVAILABLE_CHARSETS.keySet().toArray(new String[AVAILABLE_CHARSETS.size()]));
		charsetCombo.setText(charset);
		charsetCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Until the user picks another item, charset keeps the value given to the
				// constructor.
				charset = charsetCombo.getText();
			}
		});
		charsetCombo.setEnabled(plainTextEnabled);
		
		Button gridRadioButton = new Button(secondLineComposite, SWT.RADIO);
		gridRadioButton.setText(DialogMessages.ViewDataDialog_grid);
		
		// Grid is preselected only when plain text is not selected and grid is offered, so with
		// neither offered no radio is selected.
		gridRadioButton.setSelection(!plainTextRadioButton.getSelection() && gridEnabled);
		gridRadioButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!((Button) e.widget).getSelection()) return;
				displayMode  = MODE_GRID;
				charsetCombo.setEnabled(false);
				
				filterLabel.setEnabled(true);
				filterCombo.setEnabled(true);
				
				truncateButton.setEnabled(true);
			}
		});
		gridRadioButton.setEnabled(gridEnabled);
		
		// The filter and truncation controls are enabled only in grid mode; the radio listeners
		// switch them afterwards.
		filterLabel.setEnabled(gridRadioButton.getSelection());
		filterCombo.setEnabled(gridRadioButton.getSelection());

		truncateButton = new Button(secondLineComposite, SWT.CHECK);
		truncateButton.setText(DialogMessages.ViewDataDialog_truncateStringsByteArrays);
		// Checked by default, matching the initial truncateStrings value of true.
		truncateButton.setSelection(true);
		
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalIndent = 15;
		truncateButton.setLayoutData(data);
		
		truncateButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				truncateStrings = truncateButton.getSelection();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				truncateStrings = truncateButton.getSelection();
			}
		});
		
		truncateButton.setEnabled(gridRadioButton.getSelection());
		
		return area;
	}
	
	/**
	 * Parses the start text into startRecord before any check, so e.g. "0" stores 0, shows the
	 * start-required error and disables OK, while non-numeric text keeps the previous value.
	 */
	private void validateStartRecord() {
		try {
			startRecord = Integer.parseInt(startRecordText.getText());
			
			if (!gridEnabled && !plainTextEnabled) {
				setErrorMessage(DialogMessages.ViewDataDialog_dataSourceMissing);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			} else if (startRecord < FIRST_RECORD) {
				setErrorMessage(DialogMessages.ViewDataDialog_startRecordRequired);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			} else {
				setErrorMessage(null);
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			}
		} catch (NumberFormatException nfe) {
			setErrorMessage(DialogMessages.ViewDataDialog_startRecordNotANumber);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
	}
	
	/**
	 * Parses the count only when a data source exists; "-5" gives the too-small error, "abc" the
	 * not-a-number error, and a valid count hands the final state to validateStartRecord.
	 */
	private void validateRecordCount() {
		try {
			if (!gridEnabled && !plainTextEnabled) {
				setErrorMessage(DialogMessages.ViewDataDialog_dataSourceMissing);
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			} else {
				recordCount = Integer.parseInt(countCombo.getText());
				
				// Start and count validations share one error area and one OK button, so a valid
				// count defers to the start record validation for the final state.
				if (recordCount < 1) {
					setErrorMessage(DialogMessages.ViewDataDialog_recordCountTooSmall);
					getButton(IDialogConstants.OK_ID).setEnabled(false);
				} else {
					validateStartRecord();
				}
			}
		} catch (NumberFormatException nfe) {
			setErrorMessage(DialogMessages.ViewDataDialog_recordCountNotANumber);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		}
	}

	@Override
	public void create() {
		super.create();
		
		setErrorMessage("XXX"); //$NON-NLS-1$ guarantee the error area will be reserved, so it doesn't cause the resize
		
		// Packing while the placeholder message is shown sizes the shell to include the error
		// line.
		getShell().pack();
		
		// When the dialog is opened through open(), the validation that follows replaces this
		// message with the data-source message.
		if (!gridEnabled && !plainTextEnabled) {
			setErrorMessage(DialogMessages.ViewDataDialog_fileDoesntExist);
			getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			setErrorMessage(null);
		}
		
		// Runs after super.create() because it fills the filter and count widgets built there.
		loadHistory();
	}

	/**
	 * @return MODE_PLAIN_TEXT or MODE_GRID
	 */
	public int getDisplayMode() {
		// Updated live by the radio listeners; in simple mode it is always MODE_GRID.
		return displayMode;
	}

	public int getStartRecord() {
		return startRecord;
	}
	
	public int getRecordCount() {
		return recordCount;
	}
	
	public String getCharset() {
		return charset;
	}
	
	public String getFilter() {
		return filter;
	}
	
	public ElementBase getElement() {
		return element;
	}

	/**
	 * Collects the record metadata the filter editor offers: a component's output metadata, a
	 * lookup's record metadata, or a connector's metadata.
	 */
	public void setElement(ElementBase graphElement) {
		this.element = graphElement;
		
		if (graphElement instanceof ETLComponent) {
			metadataList = ((ETLComponent) graphElement).getOutMetadata();
		} else {
			// At most one metadata entry is added in the branches below.
			metadataList = new ArrayList<DataRecordMetadata>(1);
			
			try {
				if (graphElement instanceof LookupTable) {
					if (graphElement instanceof ExternalLookupTable) {
						//external lookup
						metadataList.add(((ExternalLookupTable)graphElement).getRecordMetadata());
					} else {
						//internal lookup
						final ExString exMetadata = (ExString) ((LookupTable)graphElement).getPropertyValue(
							DialogMessages.ViewDataDialog_metadata);
						
						// The property holds a metadata id, resolved through the graph; an unset
						// id leaves the list empty.
						if (exMetadata.getValue() != null) {
							final DataRecordMetadata lookupMetadata = graphElement.getGraph().getMetadata(exMetadata.getValue()).getMetadata();
							
							if (lookupMetadata != null) {
								metadataList.add(lookupMetadata);
							}
						}
					}
				} else {
					//edge
					final GraphMetadata graphMetadata = ((Connector) graphElement).getMetadata();
					
					if (graphMetadata != null) {
						metadataList.add(graphMetadata.getMetadata());
					} else {
						// the metadata may be null for metadataless edges
						MessageDialog.openError(Display.getDefault().getActiveShell(), DialogMessages.ViewDataDialog_missingMetadata,
								DialogMessages.ViewDataDialog_noMetadataOnEdge);
					}
				}
			} catch (MetadataException me) {
				// A metadata failure shows the exception text and keeps whatever entries were
				// already added.
				MessageDialog.openError(getShell(), DialogMessages.ViewDataDialog_metadataError,
					DialogMessages.ViewDataDialog_problemWithMetadata + me);
			}
		}
	}
	
	/**
	 * Loads the filter and the record count histories
	 */
	private void loadHistory () {
		// Missing keys yield null values; an exception while reading returns early and leaves the
		// widgets at their defaults.
		String sFilter, sCountLast;
		
		try {
			sFilter = dialogSettings.get(FILTER_HISTORY_KEY);
			sCountLast = dialogSettings.get(COUNT_LAST_KEY);
		} catch (Exception e) {
			// values not found - the widgets keep their default values
			return;
		}
		
		// filterCombo is null in simple mode, so the filter history is then neither loaded nor
		// saved.
		if (filterCombo != null && sFilter != null && !sFilter.equals("")) { //$NON-NLS-1$
			String[] aFilter = sFilter.split(HISTORY_SEPARATOR);
			
			for (String s : aFilter) {
				// Entries are stored decoded and encoded again for display in the combo.
				filterCombo.add(FilterTextCodec.encodeNewlines(s));
			}
		}
		
		if (sCountLast != null && !sCountLast.equals("")) { //$NON-NLS-1$
			try {
				// Only checks the text parses; a negative value such as "-3" is restored and then
				// rejected by the count listener.
				Integer.parseInt(sCountLast);
				// validated that it really is a number and not just a string
				countCombo.setText(sCountLast);
			} catch (NumberFormatException e) {
				return;
			}
		}
	}
	
	/**
	 * Saves the filter and the record count histories
	 */
	private void saveHistory() {
		// Builds "current;item0;item1"; e.g. items a and b with current c give "a;b;", then
		// "c;a;b;", then "c;a;b" after trimming.
		StringBuilder sb = new StringBuilder();

		if (filterCombo != null) {
			// the current filter goes first, followed by up to 20 history items
			String currentFilter = FilterTextCodec.decodeNewlines(filterCombo.getText());
			int size = filterCombo.getItemCount();
			boolean duplicated = false;
			// At most 20 combo items are kept, plus the current filter at the front, so up to 21
			// entries are stored.
			for (int i = 0; i < size && i < 20; i++) {
				String item = FilterTextCodec.decodeNewlines(filterCombo.getItem(i));
				sb.append(item);
				sb.append(HISTORY_SEPARATOR);
				// Compares decoded forms, so the current filter is not stored twice when it
				// already appears among the first 20 items.
				duplicated = duplicated || item.equals(currentFilter);
			}
			// the current filter is already in the filterCombo. Don't add it again at the beginning.
			if (!duplicated && currentFilter != null && !currentFilter.equals("")) { //$NON-NLS-1$
				sb.insert(0, HISTORY_SEPARATOR);
				sb.insert(0, currentFilter);
			}
			// removing the trailing separator
			if (size > 0) {
				// Only trims when the combo had items; with an empty combo and current filter c
				// the result is "c;", which split still reads back as the single entry c.
				sb.deleteCharAt(sb.length() - 1);
			}
			dialogSettings.put(FILTER_HISTORY_KEY, sb.toString());
		}
		// The count text is saved even when invalid; loadHistory discards it unless it parses as
		// an integer.
		dialogSettings.put(COUNT_LAST_KEY, countCombo.getText());
	}
	
	@Override
	protected void okPressed() {
		// History is saved on OK and on Cancel alike.
		saveHistory();
		super.okPressed();
	}
	
	@Override
	protected void cancelPressed() {
		saveHistory();
		super.cancelPressed();
	}

	/**
	 * Returns the element description set in createDialogArea, which needs the shell to exist.
	 */
	public String getShellText() {
		return getShell().getText();
	}
	
	/*
	 * Only relevant in grid mode
	 */
	public boolean isTruncateStrings () {
		// Callers check getDisplayMode() first, since asking outside grid mode throws.
		if (getDisplayMode() != MODE_GRID) {
			throw new IllegalStateException(DialogMessages.ViewDataDialog_optionIrrelevant);
		}
		return truncateStrings;
	}
}
