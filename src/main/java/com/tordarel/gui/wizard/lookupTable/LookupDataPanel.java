/*
 * A composite that edits two entries of a caller-owned Properties object: a file URL and inline
 * lookup data. Each text field writes its content into the properties on every change, so the
 * dialogs, which only set the text, update the properties through those listeners. Call
 * createControls once after construction, before addDataModifyListener, because the data field is
 * created there. The Browse button opens a single-URL dialog seeded with the current URL. The Edit
 * data button opens an editable grid seeded from the data text, needs setMetadata to have been
 * called first, and copies the grid result back on OK.
 */
package com.tordarel.gui.wizard.lookupTable;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.dialog.FromStringSimulation;
import com.tordarel.gui.dialog.GridViewDataDialog;
import com.tordarel.gui.dialog.url.URLDialog;
import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FlatfileLookupTable;
import com.tordarel.gui.model.SimpleLookupTable;

import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.file.FileUtils;

/**
 * Component for flat file path and data manipulation.
 */
public class LookupDataPanel extends Composite {
	private static final TextResource DATA_LABEL = GraphEditor.getResources().createText("LookupTablePage.DataLabel", "Data");
	private static final TextResource FILE_URL_LABEL = GraphEditor.getResources().createText("LookupTablePage.FileURLLabel", "File URL");
	public static final TextResource BROWSE_BUTTON_TEXT = GraphEditor.getResources().createText("LookupTablePage.BrowseButton", "Browse");
	private static final TextResource DATA_BUTTON_TEXT = GraphEditor.getResources().createText("LookupTablePage.DataButton", "Edit data");

	private static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("LookupTablePage.ErrorTitle", "Lookup table error");
	private static final TextResource NULL_METADATA_MESSAGE = GraphEditor.getResources().createText("LookupTablePage.NullMetadataErrorMessage", "Metadata are not set.");

	private static final TextResource DATA_DIALOG_TITLE = GraphEditor.getResources().createText("LookupTablePage.DataDialogTitle", "Data");

	/**
	 * Both keys alias SimpleLookupTable constants; the reads in createControls use those constants
	 * directly, so reads and writes go to the same entries.
	 */
	private static final String DATA_PROPERTY_KEY = SimpleLookupTable.DATA_PROPERTY;
	private static final String FILE_URL_PROPERTY_KEY = SimpleLookupTable.FILE_URL_PROPERTY;

	/**
	 * Width hint in pixels applied to both the Browse and Edit data buttons.
	 */
	public static final int BUTTON_WIDTH = 70;

	private Text fileUrlText;

	/**
	 * Not copied: every edit in the panel is written straight into the object the caller passed
	 * in.
	 */
	private Properties properties;
	private ETLGraph graph;
	private Text dataText;
	/**
	 * Stays null until setMetadata is called; while null, the Edit data button shows a warning
	 * instead of opening the grid.
	 */
	protected DataRecordMetadata metadata;
	private GridLayout layout;

	/**
	 * @param lookupTableProperties properties of {@link FlatfileLookupTable}
	 * @param graph graph needed for browse dialog
	 */
	public LookupDataPanel(Composite parent, int style, Properties lookupTableProperties, ETLGraph graph) {
		super(parent, style);
		this.properties = lookupTableProperties;
		this.graph = graph;
	}

	public void createControls() {
		// data page
		layout = new GridLayout();
		// Three columns make each row a label, an input and a button.
		layout.numColumns = 3;
		layout.verticalSpacing = 10;
		this.setLayout(layout);

		Label label2 = new Label(this, SWT.NONE);
		label2.setText(FILE_URL_LABEL.toString());

		fileUrlText = new Text(this, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		fileUrlText.setLayoutData(gd);
		// The listener is registered before the initial setText, so loading the stored value can
		// echo it back into the properties; a missing URL is loaded as an empty string.
		fileUrlText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				properties.setProperty(FILE_URL_PROPERTY_KEY, fileUrlText.getText());
			}
		});
		fileUrlText.setText(properties.getProperty(SimpleLookupTable.FILE_URL_PROPERTY, ""));

		Button fileButton = new Button(this, SWT.NONE);
		fileButton.setText(BROWSE_BUTTON_TEXT.toString());
		// Aligns the button to the right end of its cell.
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.widthHint = BUTTON_WIDTH;
		fileButton.setLayoutData(gd);
		fileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseFileUrl(e);
			}
		});

		Label label3 = new Label(this, SWT.NONE);
		label3.setText(DATA_LABEL.toString());

		dataText = new Text(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		// Spanning two rows leaves free space under the Edit data button and gives the data area
		// its 300 by 200 size hint.
		gd.verticalSpan = 2;
		gd.widthHint = 300;
		gd.heightHint = 200;
		dataText.setLayoutData(gd);
		dataText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				properties.setProperty(DATA_PROPERTY_KEY, dataText.getText());
			}
		});
		// The listener above is already attached, so loading the stored data can write it back; a
		// missing value loads as an empty string.
		dataText.setText(properties.getProperty(SimpleLookupTable.DATA_PROPERTY, ""));

		Button dataButton = new Button(this, SWT.NONE);
		dataButton.setText(DATA_BUTTON_TEXT.toString());
		gd = new GridData();
		gd.widthHint = BUTTON_WIDTH;
		dataButton.setLayoutData(gd);
		dataButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The grid and its parser need the record layout, so the dialog is not opened
				// without metadata.
				if (metadata == null) {
					MessageDialog.openWarning(getShell(), ERROR_TITLE.toString(), NULL_METADATA_MESSAGE.toString());
					return;
				}
				// The dialog is parented to the shell of the clicked button.
				Shell shell = ((Control) e.getSource()).getShell();
				final GridViewDataDialog gridViewDataDialog = new GridViewDataDialog(shell, DATA_DIALOG_TITLE.toString(), true);

				gridViewDataDialog.setMetadata(metadata);
				// The simulation gets the metadata, the current data text and the dialog; its
				// start is deferred until the dialog is showing.
				final FromStringSimulation simulation = new FromStringSimulation(metadata, dataText.getText(), gridViewDataDialog);
				simulation.setShowEmptyInsertingRecord(true);
				// The charset comes from the flat-file charset entry and is null when that entry
				// is absent.
				simulation.setCharset(properties.getProperty(FlatfileLookupTable.CHARSET_PROPERTY));
				
				gridViewDataDialog.setEditable(true);
				// create() builds the dialog's shell before open(), so it can be centered below
				// and the deferred simulation finds existing widgets.
				gridViewDataDialog.create();
				
				// asyncExec runs the runnable on the UI thread at a later event-loop pass; open()
				// blocks in its own loop, so the simulation starts once the dialog is shown.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						simulation.start();
					}
				});
				
				ShellUtils.center(gridViewDataDialog.getShell());
				// Only OK replaces the text; the setText fires the modify listeners, which store
				// the new data and notify any listeners added through addDataModifyListener.
				if(gridViewDataDialog.open() == IDialogConstants.OK_ID) {
					dataText.setText(gridViewDataDialog.getValue());
				}
			}

			
		});

	}
	
	/**
	 * Add listener to data text.
	 */
	public void addDataModifyListener(ModifyListener listener) {
		// dataText exists only after createControls, so calling this earlier fails with a
		// NullPointerException.
		dataText.addModifyListener(listener);
	}

	/**
	 * Opens the URL dialog with the current field value and writes the chosen URL back into the
	 * field.
	 */
	private void browseFileUrl(SelectionEvent e) {
		URLDialog dialog = new URLDialog(this.getShell());
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		conf.setSingleURL(true);
		// A relative base path is set only when the graph's resource loader has a project
		// container rather than the workspace root; URLs are then relative to the project URL.
		if (graph.getResourceLoader().getProjectContainer() != ResourcesPlugin.getWorkspace().getRoot()) {
			conf.setRelativePath(FileUtils.convertUrlToString(graph.getProjectURL()));
		}
		dialog.setConfiguration(conf);
		dialog.setInputData(fileUrlText.getText());
		// Cancelling leaves the field and the property unchanged.
		if (dialog.open() == URLDialog.CANCEL)
			return;

		// The modify listener on the field stores the chosen URL under the file URL key.
		fileUrlText.setText(dialog.getResult());
	}

	/**
	 * Set metadata to data editor button.
	 */
	public void setMetadata(DataRecordMetadata metadata) {
		// The value is only read when Edit data is clicked, so it can be set before or after
		// createControls.
		this.metadata = metadata;
	}
}
