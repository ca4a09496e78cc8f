/*
 * Shows a list of numbered data records one at a time as a two-column table of field names and
 * values, with buttons to move between records, an Edit menu that copies to the clipboard and a
 * View menu that toggles unprintable characters. The shared state is currentIndex: the constructor
 * sets it, the navigation listeners change it, and the content provider reads it to build the
 * table rows. setEditable and setHiddenUnprintable should be called before the dialog opens,
 * because the button bar and the View menu check state read them while the dialog is being built.
 * Edits are passed to CellEditorFactory.setFieldValue for the DataField objects of the shown
 * record.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.dialog.DataRecordsTableViewer.AbstractFieldLabelProvider;
import com.tordarel.gui.dialog.DataRecordsTableViewer.CellEditorFactory;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.utils.EditorPreferences;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;
import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Dialog used for showing and editing data record.
 */
public class RecordViewDialog extends Dialog {
	
	private static final TextResource fieldHeaderText = GraphEditor.getResources().createText("GridViewRecordDialog.FieldName","Field");
	private static final TextResource valueHeaderText = GraphEditor.getResources().createText("GridViewRecordDialog.FieldValue", "Value");
	
	private static final TextResource firstButtonText = GraphEditor.getResources().createText("GridViewRecordDialog.FirstButton", "First record");
	private static final TextResource previousButtonText = GraphEditor.getResources().createText("GridViewRecordDialog.LeftButton", "Previous record");
	private static final TextResource nextButtonText = GraphEditor.getResources().createText("GridViewRecordDialog.RightButton", "Next record");
	private static final TextResource lastButtonText = GraphEditor.getResources().createText("GridViewRecordDialog.LastButton", "Last record");
	
	/**
	 * Width hint applied to each of the four navigation buttons.
	 */
	private static final int buttonWidth = 50;
	
	/**
	 * Dialog title text 
	 */
	private java.lang.String title;
	
	/**
	 * Table viewer
	 */
	private TableViewer viewer;

	/**
	 * Position in records of the record now shown; the content provider reads it, so it must be
	 * set before each viewer.setInput call.
	 */
	private int currentIndex;
	
	/**
	 * Despite its name, ValueColumnSupport returns this flag from isShowUnprintable, and the View
	 * menu check item toggles it.
	 */
	private boolean hiddenUnprintable = false;
	private boolean editable = false;
	
	/**
	 * Data records
	 */
	private List<NumberedRecord> records;
	/**
	 * Metadata for the data records
	 */
	private DataRecordMetadata metadata;
	/**
	 * Used buttons
	 */
	private Button nextButton;
	/**
	 * Shortcut key name and modifier mask, both read from EditorPreferences when the dialog area
	 * is built; they are used for the menu item texts and accelerators.
	 */
	private java.lang.String ctrlKeyLabel;
	private int modifierMask;

	public RecordViewDialog(Shell parentShell, java.lang.String dialogTitle, List<NumberedRecord> records, int number) {
		super(parentShell);
		setShellStyle(SWT.RESIZE | SWT.MAX);
		this.title = dialogTitle;
		this.records = records;
		// The metadata is taken from the first record only, so an empty list throws here; the copy
		// dialog uses it for every record.
		this.metadata = records.get(0).record.getMetadata();
		// An index at or beyond the list size falls back to the first record; for example, number
		// 7 with 5 records shows index 0.
		this.currentIndex = number >= records.size() ? 0 : number;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// Cancel is offered only in editable mode; a read-only dialog has just OK.
		if(editable)
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		ctrlKeyLabel = EditorPreferences.getShortcutKeyName();
		modifierMask = EditorPreferences.getShortcutModifierMask();
		
		final Table table = new Table(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		final TableColumn fieldColumn = new TableColumn(table, SWT.LEFT);
		fieldColumn.setText(fieldHeaderText.toString());
		
		final TableColumn valueColumn = new TableColumn(table, SWT.LEFT);
		valueColumn.setText(valueHeaderText.toString());
		
		viewer = new TableViewer(table);
		
		final TableViewerColumn fieldColumnViewer = new TableViewerColumn(viewer, fieldColumn);
		fieldColumnViewer.setLabelProvider(new FieldNameLabelProvider());
		
		final TableViewerColumn valueColumnViewer = new TableViewerColumn(viewer, valueColumn);
		valueColumnViewer.setLabelProvider(new ValueColumnSupport());
		valueColumnViewer.setEditingSupport(new ValueEditingSupport(viewer));
		
		viewer.setContentProvider(new FieldsContentProvider());

		// The content provider ignores this input object and reads currentIndex instead; passing a
		// new input makes the viewer fetch its rows again.
		viewer.setInput(records.get(currentIndex));
		ColumnViewerToolTipSupport.enableFor(viewer);

		// Packing after the input is set sizes both columns to the content of the first record
		// shown.
		table.pack();
		fieldColumn.pack();
		valueColumn.pack();
		
		Menu menuBar = new Menu(getShell(), SWT.BAR);
	    MenuItem editMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
	    editMenuHeader.setText("&Edit");
	    Menu editMenu = new Menu(getShell(), SWT.DROP_DOWN);
	    editMenuHeader.setMenu(editMenu);
	    
	    MenuItem copyItem = new MenuItem(editMenu, SWT.PUSH);
	    copyItem.setText("&Copy..."+"\t"+ctrlKeyLabel+"+C");
	    // The accelerator is the modifier mask added to the character code, so the shortcut
	    // follows the user's preferred modifier key.
	    copyItem.setAccelerator(modifierMask + 'c');
	    copyItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				CopyOptionsDialog cod = new CopyOptionsDialog(table.getShell(), "Copy", metadata);
				if (cod.open() == Dialog.OK) {
				    java.lang.String toClipBoard;
				    DataRecord record = records.get(currentIndex).record;
				    // Field number -1 copies the whole record's string and -2 copies every field,
				    // each followed by the delimiter, so fields "a" and "b" with ";" give "a;b;".
				    // Any other value copies that one field.
				    if (cod.getFieldNo() == -1) { //copy whole data record
						toClipBoard = record.toString();
					} else if (cod.getFieldNo() == -2) { //copy all fields
						StringBuilder tmp = new StringBuilder();
						for(DataField df : record) {
							tmp.append(df.toString()).append(cod.getDelimiter());
						}
						toClipBoard = tmp.toString();
					} else { //copy only one field
				    	toClipBoard = record.getField(cod.getFieldNo()).toString();
				    }
					// The clipboard is disposed right after its contents are set, so a new one is
					// created for each copy.
					Clipboard cb = new Clipboard(PlatformUI.getWorkbench().getDisplay());
					cb.setContents(new java.lang.Object[]{ toClipBoard }, new Transfer[]{ TextTransfer.getInstance() });
					cb.dispose();
				}
			}
		});

	    MenuItem viewMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
	    viewMenuHeader.setText("&View");
	    Menu viewMenu = new Menu(getShell(), SWT.DROP_DOWN);
	    viewMenuHeader.setMenu(viewMenu);

	    final MenuItem showUnpritableItem = new MenuItem(viewMenu, SWT.CHECK);
	    showUnpritableItem.setText("Show &unprintable chars"+"\t"+ctrlKeyLabel+"+u");
	    showUnpritableItem.setAccelerator(modifierMask + 'u');
	    showUnpritableItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// refresh makes the label provider run again, and it reads the new flag; the
				// columns are repacked because the shown text can change width.
				hiddenUnprintable = !hiddenUnprintable;
				viewer.refresh();
				fieldColumn.pack();
				valueColumn.pack();
			}
		});
	    // The initial check state follows any value given through setHiddenUnprintable before the
	    // dialog opened.
	    showUnpritableItem.setSelection(hiddenUnprintable);
	    
	    getShell().setMenuBar(menuBar);
		
		Composite buttons = new Composite(composite, SWT.NONE);
		GridLayout gl = new GridLayout();
		// Five columns hold, in order of creation, first, previous, the record number label, next
		// and last.
		gl.numColumns = 5;
		buttons.setLayout(gl);
		buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Button firstButton = new Button(buttons, SWT.PUSH);
		firstButton.setImage(com.tordarel.gui.utils.IconRegistry.getImage("icons/navFirst.png"));
		firstButton.setToolTipText(firstButtonText.toString());

		GridData gd = new GridData();
		gd.widthHint = buttonWidth;
		firstButton.setLayoutData(gd);

		final Button previousButton = new Button(buttons, SWT.PUSH);
		previousButton.setImage(com.tordarel.gui.utils.IconRegistry.getImage("icons/navLeft.png"));
		previousButton.setToolTipText(previousButtonText.toString());

		gd = new GridData();
		gd.widthHint = buttonWidth;
		gd.grabExcessHorizontalSpace = true;
		previousButton.setLayoutData(gd);
		// Previous starts disabled when the first record is shown.
		previousButton.setEnabled(currentIndex > 0);
		
		final Label recordNumberLabel = new Label(buttons, SWT.NONE);
		// The label shows the record's own number field, not its position in the list.
		recordNumberLabel.setText(java.lang.String.valueOf(records.get(currentIndex).number));

		gd = new GridData();
		gd.horizontalAlignment = GridData.CENTER;
		gd.grabExcessHorizontalSpace = true;
		recordNumberLabel.setLayoutData(gd);
		
		nextButton = new Button(buttons, SWT.PUSH);
		nextButton.setImage(com.tordarel.gui.utils.IconRegistry.getImage("icons/navRight.png"));
		nextButton.setToolTipText(nextButtonText.toString());

		gd = new GridData();
		gd.widthHint = buttonWidth;
		gd.horizontalAlignment = GridData.END;
		gd.grabExcessHorizontalSpace = true;
		nextButton.setLayoutData(gd);
		// Next starts disabled when the last record is shown, or when there is only one record.
		nextButton.setEnabled(currentIndex < records.size() - 1);

		final Button lastButton = new Button(buttons, SWT.PUSH);
		lastButton.setImage(com.tordarel.gui.utils.IconRegistry.getImage("icons/navLast.png"));
		lastButton.setToolTipText(lastButtonText.toString());

		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.widthHint = buttonWidth;
		lastButton.setLayoutData(gd);

		firstButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				currentIndex = 0;
				viewer.setInput(records.get(currentIndex));
				// At index 0 previous is always disabled, while next is enabled only if the list
				// has more than one record.
				previousButton.setEnabled(false);
				nextButton.setEnabled(currentIndex < records.size() - 1);
				recordNumberLabel.setText(java.lang.String.valueOf(records.get(currentIndex).number));
				// Packing lets the label grow when the new number has more digits.
				recordNumberLabel.pack();
			}
		});

		previousButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index is decremented before the lookup; this stays in range only because the
				// button is disabled at index 0.
				viewer.setInput(records.get(--currentIndex));
				previousButton.setEnabled(currentIndex > 0);
				nextButton.setEnabled(currentIndex < records.size() - 1);
				recordNumberLabel.setText(java.lang.String.valueOf(records.get(currentIndex).number));
				recordNumberLabel.pack();
			}
		});

		nextButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index is incremented before the lookup; this stays in range only because the
				// button is disabled at the last index.
				viewer.setInput(records.get(++currentIndex));
				previousButton.setEnabled(currentIndex > 0);
				nextButton.setEnabled(currentIndex < records.size() - 1);
				recordNumberLabel.setText(java.lang.String.valueOf(records.get(currentIndex).number));
				recordNumberLabel.pack();
			}
		});

		lastButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Jumping to the end disables next, and previous stays enabled unless the list has
				// one record.
				currentIndex = records.size() - 1;
				viewer.setInput(records.get(currentIndex));
				previousButton.setEnabled(currentIndex > 0);
				nextButton.setEnabled(false);
				recordNumberLabel.setText(java.lang.String.valueOf(records.get(currentIndex).number));
				recordNumberLabel.pack();
			}
		});

		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Gives the viewer one row for each field of the current record; the input and dispose hooks
	 * need no work.
	 */
	private class FieldsContentProvider implements IStructuredContentProvider {
		@Override
		public void inputChanged(Viewer v, java.lang.Object oldInput, java.lang.Object newInput) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public java.lang.Object[] getElements(java.lang.Object parent) {
			// The parent argument is ignored; rows always come from records at currentIndex.
			DataRecord record = records.get(currentIndex).record;
			// Fields are collected by index from 0 to getNumFields() - 1, so the rows follow the
			// field order of the record.
			DataField[] elements = new DataField[record.getNumFields()];
			for(int i=0;i<elements.length;i++) {
				elements[i] = record.getField(i);
			}
			
			return elements;
		}
	}

	private class FieldNameLabelProvider extends ColumnLabelProvider {

		@Override
		public java.lang.String getText(java.lang.Object element) {
			// The first column shows the field's metadata name.
			return ((DataField)element).getMetadata().getName();
		}
	}

	/**
	 * The value column uses the shared field label provider, which takes each row element as a
	 * DataField and reads this dialog's unprintable flag.
	 */
	private class ValueColumnSupport extends AbstractFieldLabelProvider {		
		
		@Override
		public DataField getField(java.lang.Object element) {
			return (DataField) element;
		}

		@Override
		public boolean isShowUnprintable() {
			return hiddenUnprintable;
		}
	
	}

	private class ValueEditingSupport extends EditingSupport {
		/**
		 * One factory serves every cell editor made for this column.
		 */
		private CellEditorFactory editor = new DataRecordsTableViewer.CellEditorFactory();

		/**
		 * Creates a new instance which will use the given viewer to access the
		 * model.
		 * 
		 * @param viewer
		 *            the viewer
		 */
		public ValueEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected CellEditor getCellEditor(java.lang.Object element) {
			DataField field = (DataField) element;
			// A read-only dialog gets no editor for a null field; for other fields an editor is
			// still made, and the editable flag is passed to the factory.
			if(!editable && field.isNull()) {
				return null;
			}
			return editor.createCellEditor(editable, field.getMetadata(), (Composite) getViewer().getControl());
		}

		@Override
		protected boolean canEdit(java.lang.Object element) {
			// Every cell is reported editable, while getCellEditor and setValue decide what really
			// happens.
			return true;
		}

		@Override
		protected java.lang.Object getValue(java.lang.Object element) {
			// The editor is given the field's string form.
			return ((DataField) element).toString();
		}

		@Override
		protected void setValue(java.lang.Object element, java.lang.Object value) {
			// In read-only mode the value from the editor is dropped, so the record is not
			// changed.
			if(!editable) return;
			CellEditorFactory.setFieldValue((DataField) element, value);
			// Only the edited row is updated, and a null property list means all its columns are
			// redrawn.
			getViewer().update(element, null);
		}

	}
	
	/**
	 * Sets the initial unprintable flag; it affects the View menu check state only if called
	 * before the dialog area is built.
	 */
	public void setHiddenUnprintable(boolean hiddenUnprintableChars) {
		this.hiddenUnprintable = hiddenUnprintableChars;
	}

	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * Must be called before the dialog opens for the Cancel button to appear; cell editors read
	 * the flag each time an edit starts.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Returns the list given to the constructor, holding any field edits made through the dialog.
	 */
	public List<NumberedRecord> getRecords() {
		return records;
	}
}
