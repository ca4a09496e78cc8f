package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.plugin.runtime.RecordReceiver;
import com.tordarel.gui.utils.DisplayUtils;
import com.tordarel.gui.utils.ErrorDialogs;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.ByteDataField;
import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.Defaults;
import org.aldetec.data.StringDataField;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Table dialog that buffers records pushed by a simulation. While loading, the OK button reads
 * "Stop" and halts loading instead of closing.
 */
public class GridViewDataDialog extends Dialog implements RecordReceiver {
	private static final TextResource errorTitle = GraphEditor.getResources().createText("GridViewDataDialog.ErrorTitle", "Data view error");
	private static final TextResource startedMessage = GraphEditor.getResources().createText("GridViewDataDialog.StartedMessage", "Loading records started");
	private static final TextResource loadingMessage = GraphEditor.getResources().createText("GridViewDataDialog.LoadingMessage", "Loading record: ");

	//serialized size of the buffered records at which the loading is stopped
	private static final int maxSerializedSize = 48<<20;

	//this is the maximum displayed size of a string. If there are any greater strings
	//loaded into grid table view, they will be truncated to this
	public static final int MAX_STRING_DISPLAYED_SIZE = 259; 

	/**
	 * Dialog title.
	 */
	private String title;
	private DataRecordsTableViewer gridView;
	private DataRecordMetadata metadata;
	private boolean editable = false;
	/**
	 * if the dialog is currently receiving records
	 */
	private boolean accepting = false;
	/**
	 * if the dialog is currently loading records
	 */
	protected boolean loading = false;
	/**
	 * if the OK button text should be set back to "Stop" on the next added record
	 */
	private boolean resetButtonPending = false;
	/**
	 * if the viewer has not been refreshed yet
	 */
	private boolean firstRefresh = true;
	/**
	 * If true, then too long fields will be truncated, their size will be set to MAX_STRING_DISPLAYED_SIZE
	 */
	private final boolean truncateStrings;
	private MenuManager[] menuBarContributions;

	public GridViewDataDialog(Shell parentShell, String dialogTitle, boolean truncateStringsAndByteArrays) {
		this(parentShell, false, dialogTitle, truncateStringsAndByteArrays);
	}

	public GridViewDataDialog(Shell parentShell, boolean modal, String dialogTitle, boolean truncateStringsAndByteArrays) {
		super(parentShell);
		setShellStyle((modal ? SWT.APPLICATION_MODAL : SWT.NONE) | SWT.MAX | SWT.RESIZE);
		this.title = dialogTitle;
		this.truncateStrings = truncateStringsAndByteArrays;
	}

	// =========================== RECORD RECEIVER ==========================================================

	/* (non-Javadoc)
	 * @see com.tordarel.gui.plugin.runtime.RecordReceiver#reset()
	 */
	/** Resets view to original look, removing any loaded data. */
	public void reset() {
		// accepting is always true afterwards, even if loading had been stopped.
		accepting = false;
		gridView.clearRecords();
		accepting = true;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.plugin.runtime.RecordReceiver#accepting()
	 */
	@Override
	public boolean accepting() {
		return accepting;
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.plugin.runtime.RecordReceiver#finished()
	 */
	@Override
	/** Sets the view into final state, when after last addRecord(), no more data 
	 * (records) are fed to the view. */
	public void finished() {
		// Widgets are touched only through runInUIThread because finished() is called from the
		// parsing side too.
		DisplayUtils.runInUIThread(new Runnable() {

			@Override
			public void run() {
				// gridView is null until createDialogArea has run.
				if (gridView != null) {
					gridView.refreshView();
					refreshViewer();
					Button button = getButton(IDialogConstants.OK_ID);
					if (button != null) {
						button.setText(IDialogConstants.OK_LABEL);
					}
				}
				loading = false;
				accepting = true;
				resetButtonPending = true; // initial button will be reset on first addrecord
			}
			
		});
	}

	/* (non-Javadoc)
	 * @see com.tordarel.gui.plugin.runtime.RecordReceiver#error(java.lang.Exception, boolean)
	 */
	@Override
	public void error(final Exception e, boolean finish) {
		// Cleared on the caller's thread, before the error dialog is shown.
		loading = false;
		DisplayUtils.runInUIThread(new Runnable() {

			@Override
			public void run() {
				String message = "Error occured while reading records";
				GuiPlugin.logErrorMessage(message, e);
				ErrorDialogs.showErrorDialog(getShell(), errorTitle.toString(), message, e);
			}
			
		});
		if (finish) {
			finished();
		}
	}

	@Override
	public void warning(final String cause, boolean finish) {
		loading = false;
		DisplayUtils.runInUIThread(new Runnable() {

			@Override
			public void run() {
				MessageDialog.openWarning(getShell(), "Cannot read records", cause);
			}
			
		});
		if (finish) {
			finished();
		}
	}

	// =========================== /RECORD RECEIVER ==========================================================

	/**
	 * While records are being loaded, the OK button stops the loading
	 * instead of closing the dialog.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// loading is set by addRecord, so OK pressed during loading stops the loading and keeps
		// the dialog open.
		if (buttonId == IDialogConstants.OK_ID && loading) {
			// do not close dialog, just prevent from loading more data...
			finished();      
			// finished() sets accepting to true, so this assignment must come after it.
			accepting = false;  // we are not accepting any data
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * @return textual representation of all data.
	 */
	public String getValue() {
		return gridView.getRecordsAsText();
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createButtonBar(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout1 = new GridLayout(2, false);
		container.setLayout(gridLayout1);
		container.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite bottomArea = new Composite(container, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false);
		bottomArea.setLayoutData(gd_composite);
		createBottomArea(bottomArea);

		Composite composite = new Composite(container, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 0; // this is incremented by createButton
		layout.makeColumnsEqualWidth = true;
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		composite.setLayout(layout);
		GridData data = new GridData(7);
		composite.setLayoutData(data);
		composite.setFont(parent.getFont());
		createButtonsForButtonBar(composite);
		return composite;
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (editable) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
		// Accepting starts only once the button bar exists. Until then, addRecord throws
		// IllegalStateException.
		accepting = true;
		getButton(IDialogConstants.OK_ID).setText("Stop");
	}

	/**
	 * Wanna create some custom widgets into bottom area of dialog above buttons? Do it in 
	 * descandants classes. Do not mess with parent's layout, please.
	 * Remember, parent composite has GridLayout.
	 * @param parent
	 */
	protected void createBottomArea(Composite parent) {
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 * hm, this is something like main dialog area, however there is 
	 * button bar below.....
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		// setMetadata must be called before the dialog area is created.
		gridView = new DataRecordsTableViewer(metadata);
		gridView.setEditable(editable);
		viewerControl = gridView.createControl(composite);
		viewerControl.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (menuBarContributions != null) {
			for(MenuManager manager: menuBarContributions) {
				manager.fill(gridView.getMenuBar(), -1);
			}
		}

		applyDialogFont(composite);
		return composite;
	}

	/**
	 * Only valid after createDialogArea, because gridView is null before that.
	 */
	public void setChunkDataFetcher(SettingsStore chunkDataFetcher) {
		gridView.setChunkDataFetcher(chunkDataFetcher);
	}

	public void setMetadata(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

		private int recordCounter = 0;
		private Control viewerControl;

	/** total serialized size of the buffered records */
	private int bufferedSize = 0;

	/* (non-Javadoc)
	 * @see com.tordarel.gui.plugin.runtime.RecordReceiver#addRecord(org.aldetec.data.DataRecord, int)
	 */
	@Override
	public boolean addRecord(DataRecord record, final int recordNumber) {
		// Set even when the method then throws.
		loading = true;
		// Senders treat this exception as a signal to stop sending.
		if (!accepting) {
			throw new IllegalStateException();
		}
		final Button button = getButton(IDialogConstants.OK_ID); //null until the button bar is created
		if (button != null && resetButtonPending) {
			DisplayUtils.runInUIThread(new Runnable() {
				
				@Override
				public void run() {
					button.setText("Stop");
					resetButtonPending = false;
				}
				
			});
		}
		if (truncateStrings) {  //truncate strings if too long
			truncateLongFields(record);
		}
		//stop buffering when the serialized size limit would be exceeded
		if (bufferedSize + record.getSizeSerialized() > maxSerializedSize) {    
			gridView.setDataLimitReached();
			//we don't need more records
			accepting = false;

			return false;
		}

		//copy record as the source tends to flip from record to record otherwise
		DataRecord dr = DataRecordFactory.newRecord(metadata);
		dr.init();
		dr.copyFrom(record);
		bufferedSize += dr.getSizeSerialized();
		gridView.addRecord(dr, recordNumber);

		// The counter is tested before it is incremented, so the label updates on the 1st, 101st,
		// 201st... call.
		if (recordCounter++ % 100 == 0) {
			DisplayUtils.runInUIThread(new Runnable() {
				public void run() {
					gridView.getPagingLink().setText(recordCounter == 0 ? startedMessage.toString() : 
						loadingMessage.toString() + recordNumber);
				}			
			});
		}

		return true;
	}

	/**
	 * Truncates record fields that are too long
	 * @param record
	 */
	private void truncateLongFields(DataRecord record) {
		// Null records are left untouched.
		if (record.isNull()) {
			return;
		}
		for (DataField field : record) {
			if (field instanceof StringDataField) {
				StringDataField sdf = (StringDataField)field;
				CharSequence sequence = sdf.getCharSequence();
				if (sequence != null && sequence.length() > MAX_STRING_DISPLAYED_SIZE) {
					sequence = sequence.subSequence(0, 253); 
					StringBuilder sb = new StringBuilder(sequence);
					sb.append(ReadFileURLDialog.TRUNCATED_INFO);
					field.setValue(sb.toString());
				}
			} else if (field instanceof ByteDataField) {
				ByteDataField sdf = (ByteDataField)field;
				byte[] byteArray = sdf.getByteArray(); 
				if (byteArray != null && byteArray.length > MAX_STRING_DISPLAYED_SIZE) {
					// Byte fields are cut through their string form and written back with the
					// default charset encoder.
					String asString = sdf.toString();
					if (asString.length() > 253) {
						asString = asString.substring(0, 253);
						StringBuilder sb = new StringBuilder(asString);
						sb.append(ReadFileURLDialog.TRUNCATED_INFO);
						sdf.fromString(sb, Defaults.DataFormatter.DEFAULT_CHARSET_ENCODER);
					}
				}
			}

		}
	}

	public void refreshViewer() {
		// Skips refreshing once the dialog's controls are disposed. Only the first refresh passes
		// true.
		if (!viewerControl.isDisposed()) {
			gridView.refresh(firstRefresh);
			firstRefresh = false;
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setMenuBarContributions(MenuManager ... menuContributions) {
		this.menuBarContributions = menuContributions;
	}

	@Override
	public void endOfDataReached() {
		DisplayUtils.runInUIThread(new Runnable() {
			
			@Override
			public void run() {
				gridView.refreshView();
				// End of data stops both accepting and loading.
				accepting = false;
				loading = false;
				refreshViewer();
			}
		});
	}

}
