/*
 * Lets the user edit an edge's debug settings: an optional filter expression, how many records to
 * keep, whether to keep them from the beginning or the end, and whether to sample them. The caller
 * passes the current values as Ex wrappers. createDialogArea builds the widgets, create fills them
 * from those values, and pressing OK replaces the wrappers with new ones read from the widgets,
 * which the getters then return. The filter row is built only when a non-null filter expression is
 * passed, so otherwise filterText stays null and every use of it is guarded. When the license
 * manager reports the community edition, the record count cannot be typed and is fixed at 100 on
 * OK.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.IntegerRangeValidator;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.ctl.IMetadataProvider;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.FilterEditorDialog;
import com.tordarel.gui.jface.viewers.MetadataListProvider;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.plugin.ExtensionLoader;
import com.tordarel.gui.utils.IconRegistry;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * A dialog for editing debug properties of an Edge.
 */
public class DebugPropertiesDialog extends TitleAreaDialog {
	
	private static final TextResource titleText = GraphEditor.getResources().createText("DebugPropertiesDialog.Title", "Debug properties");
	private static final TextResource descriptionText = GraphEditor.getResources().createText("DebugPropertiesDialog.Description", "Edit debug properties of the edge.");
	private static final ImageDescriptor gearIcon = IconRegistry.getDescriptor("icons/gear.gif");
	
	private static final TextResource filterLabelText = GraphEditor.getResources().createText("DebugPropertiesDialog.FilterExpressionLabel", "Filter expression:");
	private static final TextResource editButtonText = GraphEditor.getResources().createText("DebugPropertiesDialog.EditButton", "Edit");
	private static final TextResource filterEditorTitle = GraphEditor.getResources().createText("DebugPropertiesDialog.FilterExpressionEditorTitle", "Filter expression editor");

	private static final TextResource recordsLabelText = GraphEditor.getResources().createText("DebugPropertiesDialog.NumberOfRecordsLabel", "Number of records:");
	private static final TextResource recordsErrorText = GraphEditor.getResources().createText("DebugPropertiesDialog.NumberOfRecordsErrorMessage", "Number of records is invalid: ");
	private static final TextResource fromBeginningText = GraphEditor.getResources().createText("DebugPropertiesDialog.FromTheBeginningValue", "From the beginning");
	private static final TextResource fromEndText = GraphEditor.getResources().createText("DebugPropertiesDialog.FromTheEndValue", "From the end");
	
	private static final TextResource samplingLabelText = GraphEditor.getResources().createText("DebugPropertiesDialog.UseRecordSamplingLabel", "Sample records before storing");

	private final ETLGraph graph;
	/**
	 * Handed to the filter expression editor through a MetadataListProvider.
	 */
	private final List<DataRecordMetadata> metadataList;
	
	// dialog input
	private ExString filterExpression;
	private ExInteger numberOfRecords;
	/**
	 * True means the records are taken from the end, matching combo index 1.
	 */
	private ExBoolean storeLastRecords;
	private ExBoolean sampleRecords;

	// dialog controls
	private Text filterText;
	private Text numberText;
	private Combo orderCombo;
	private Button sampleButton;
	
	/**
	 * Constructs a new dialog.
	 * 
	 * @param parentShell the parent shell
	 */
	public DebugPropertiesDialog(Shell parentShell, ETLGraph graph, ExString filterExpression, ExInteger numberOfRecords, ExBoolean storeLastRecords, ExBoolean sampleRecords,
			List<DataRecordMetadata> metadata) {
		// Only stores the arguments; no widgets exist until create runs.
		super(parentShell);
		
		this.graph = graph;
		this.filterExpression = filterExpression;
		this.numberOfRecords = numberOfRecords;
		this.storeLastRecords = storeLastRecords;
		this.sampleRecords = sampleRecords;
		this.metadataList = metadata;
	}

	/**
	 * After OK these getters return fresh objects built from the widgets; after Cancel they return
	 * the objects the constructor received.
	 */
	public ExString getFilterExpression() {
		return filterExpression;
	}

	public ExInteger getNumberOfRecords() {
		return numberOfRecords;
	}

	public ExBoolean getStoreLastRecords() {
		return storeLastRecords;
	}

	public ExBoolean getSampleRecords() {
		return sampleRecords;
	}

	@Override
	public void create() {
		// super.create builds the dialog area and the button bar, so the control fields and the OK
		// button exist only after this call.
		super.create();
		getShell().setText(titleText.toString());
		setTitle(descriptionText.toString());
		setTitleImage(gearIcon.createImage());
		
		setErrorMessage("Dummy error message"); // trigger dialog size recomputation in order to fit the error message
		getShell().pack();
		setErrorMessage(null);

		// Null when the filter row was skipped because no filter expression was passed.
		if (filterText != null) {
			filterText.setText(filterExpression.toString());
		}
		
		// Setting the text fires the modify listener, which validates the value and sets the error
		// message, combo state and OK button; running it after the error message is cleared above
		// keeps that result from being wiped.
		numberText.setText(numberOfRecords.toString());

		// Index 1 is From the end and index 0 is From the beginning.
		orderCombo.select(storeLastRecords.getValue() ? 1 : 0);

		sampleButton.setSelection(sampleRecords.getValue());
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		Composite dialogComposite = new Composite(dialogArea, SWT.NONE);
		// Two columns, labels on the left and inputs on the right; each create*Area method adds
		// exactly two cells per row.
		dialogComposite.setLayout(new GridLayout(2, false));
		dialogComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		if (filterExpression != null) {
			createFilterArea(dialogComposite);			
		}
		createNumberArea(dialogComposite);	
		createSampleArea(dialogComposite);	
		
		return dialogArea;
	}

	private void createFilterArea(Composite dialogComposite) {
		Label filterExpressionLabel = new Label(dialogComposite, SWT.NONE);
		filterExpressionLabel.setText(filterLabelText.toString());

		// A nested two-column grid with no margins puts the text field and the Edit button side by
		// side inside the right cell.
		GridLayout filterExpressionLayout = new GridLayout(2, false);
		filterExpressionLayout.marginWidth = 0;
		filterExpressionLayout.marginHeight = 0;
		Composite filterExpressionComposite = new Composite(dialogComposite, SWT.NONE);
		filterExpressionComposite.setLayout(filterExpressionLayout);
		filterExpressionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		filterText = new Text(filterExpressionComposite, SWT.BORDER | SWT.SINGLE);
		filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button editButton = new Button(filterExpressionComposite, SWT.NONE);
		editButton.setText(editButtonText.toString());
		editButton.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Opens the filter editor seeded with the current text; the field is overwritten
				// only when the editor closes with OK, so Cancel leaves the typed expression
				// intact.
				IMetadataProvider metadataProvider = new MetadataListProvider(metadataList);
				FilterEditorDialog filterEditorDialog = new FilterEditorDialog(getShell(), filterEditorTitle.toString(), filterText.getText(),
						null, graph, metadataProvider, null, null, null, null);
				filterEditorDialog.create();
				// The editor's shell must exist before it can be centered, hence create is called
				// explicitly before open.
				ShellUtils.centerLarge(filterEditorDialog.getShell());
				if (filterEditorDialog.open() == OK) {
					filterText.setText(filterEditorDialog.getValue());
				}
			}
		});
	}

	private void createNumberArea(Composite dialogComposite) {
		Label numberOfRecordsLabel = new Label(dialogComposite, SWT.NONE);
		numberOfRecordsLabel.setText(recordsLabelText.toString());

		GridLayout numberOfRecordsLayout = new GridLayout(2, false);
		numberOfRecordsLayout.marginWidth = 0;
		numberOfRecordsLayout.marginHeight = 0;
		Composite numberOfRecordsComposite = new Composite(dialogComposite, SWT.NONE);
		numberOfRecordsComposite.setLayout(numberOfRecordsLayout);
		numberOfRecordsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		numberText = new Text(numberOfRecordsComposite, SWT.BORDER | SWT.SINGLE);
		numberText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		orderCombo = new Combo(numberOfRecordsComposite, SWT.READ_ONLY);
		orderCombo.setItems(new String[] {
				fromBeginningText.toString(),
				fromEndText.toString(),
		});
		// Placeholder selection; create overrides it from storeLastRecords.
		orderCombo.select(1);
		// In the community edition the count cannot be typed, and buttonPressed ignores the field
		// and stores 100.
		if (ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct())) {
			numberText.setEnabled(false);
		}
		numberText.addModifyListener(new ModifyListener() {
			
			// Each listener builds its own validator from 1 and null; a non-null result from
			// isValid is an error text.
			private ICellEditorValidator validator = new IntegerRangeValidator(1, null);
			
			public void modifyText(ModifyEvent event) {
				String errorMessage = validator.isValid(numberText.getText());
				// A non-null validator message is shown after the records error prefix in the
				// title area; a valid value clears the banner.
				setErrorMessage(errorMessage != null ? recordsErrorText.toString() + errorMessage : null);
				// The combo is enabled only for a non-empty valid count, so an empty field
				// disables it even if the validator accepts the empty string.
				orderCombo.setEnabled(!StringUtils.isEmpty(numberText.getText()) && errorMessage == null);
				// OK stays disabled while the count is invalid, so an invalid count cannot be
				// confirmed through that button.
				getButton(IDialogConstants.OK_ID).setEnabled(errorMessage == null);
			}
		});
	}

	private void createSampleArea(Composite dialogComposite) {
		// The empty label fills the left column so the checkbox lines up under the inputs.
		new Label(dialogComposite, SWT.NONE);
		sampleButton = new Button(dialogComposite, SWT.CHECK);
		sampleButton.setText(samplingLabelText.toString());
	}
	
	@Override
    protected void buttonPressed(int buttonId) {
        // Values are read before super.buttonPressed because OK closes the dialog, which disposes
        // the widgets.
        if (buttonId == IDialogConstants.OK_ID) {
    		if (filterText != null) {
    			filterExpression = new ExString(filterText.getText());
    		}
    		if (ExtensionLoader.licenseManager.isCommunity(GuiPlugin.getCloverProduct())) {
    			numberOfRecords = new ExInteger(100);
    		} else {
    			numberOfRecords = new ExInteger(numberText.getText());
    		}
    		// Selecting index 1, From the end, stores true; index 0 stores false.
    		storeLastRecords = new ExBoolean(orderCombo.getSelectionIndex() == 1);
    		sampleRecords = new ExBoolean(sampleButton.getSelection());
        }
        super.buttonPressed(buttonId);
    }


}
