/*
 * Builds the options page of the graph export wizard: six check boxes for export options, plus an
 * output directory combo with a Browse button. Every change to the directory text runs
 * updatePageComplete, which marks the page incomplete when the directory does not exist or equals
 * the on-disk folder of a selected graph. When finishing, the wizard reads the choices through the
 * getters and getOutputDirectory and then calls saveWidgetValues; restoreWidgetValues refills the
 * boxes and the directory history from the dialog settings under the same keys.
 */
package com.tordarel.gui.export;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class GraphExportWizardPage extends AbstractWizardPage {

	private Button stripGuiTagsButton;
	private Button insertMetadataButton;
	private Button insertConnectionsButton;
	private Button insertParametersButton;
	private Button insertSequencesButton;
	private Button insertLookupsButton;

	// controls
	private Combo outputDirectoryCombo;

	// constants
	private static final String CONVERSION_TYPE_KEY = "GraphExportWizardPage.STORE_CONVERSION_TYPE_ID";
	/**
	 * Each key stores one check box state; CONVERSION_TYPE_KEY holds the strip gui tags box, and
	 * save and restore must use the same key for each box.
	 */
	private static final String INSERT_METADATA_KEY = "GraphExportWizardPage.STORE_INSERT_METADATA";
	private static final String INSERT_CONNECTIONS_KEY = "GraphExportWizardPage.STORE_INSERT_CONNECTIONS";
	private static final String INSERT_PARAMETERS_KEY = "GraphExportWizardPage.STORE_INSERT_PARAMETERS";
	/**
	 * Stores an array of previously used directories rather than a single value.
	 */
	private static final String OUTPUT_DIRECTORY_KEY = "GraphExportWizardPage.OUTPUT_DIRECTORY";
	private static final String INSERT_SEQUENCES_KEY = "GraphExportWizardPage.STORE_INSERT_SEQUENCES";
	private static final String INSERT_LOOKUPS_KEY = "GraphExportWizardPage.STORE_INSERT_LOOKUPS";

	public GraphExportWizardPage(IStructuredSelection selection) {
		// Passes the page name, the workbench selection and the "grf" extension to the base page,
		// which supplies the selected-resources iterator used here.
		super("graphExport", selection, new String[] { "grf" });

		setTitle("Specify which graphs to export.");
		setDescription("Select the graphs for which to create transformation.");

	}

	@Override
	protected void createPageControl(Composite parent) {
	}

	/* 
	 * Creates additional controls on the export page.
	 */
	protected void createOptionsGroupButtons(Group optionsGroup) {
		Composite rootComposite = new Composite(optionsGroup, SWT.NONE);
		rootComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout();
		rootComposite.setLayout(layout);
		// Three columns hold the label, the combo and the Browse button of the directory row.
		layout.numColumns = 3;

		// export options
		Composite exportTypeComposite = new Composite(rootComposite, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning all three columns lets the options box fill a whole row above the directory
		// controls.
		gridData.horizontalSpan = 3;
		exportTypeComposite.setLayoutData(gridData);
		GridLayout topLayout = new GridLayout();
		exportTypeComposite.setLayout(topLayout);
		topLayout.makeColumnsEqualWidth = true;
		// Two equal-width columns put the six check boxes in three rows of two.
		topLayout.numColumns = 2;

		stripGuiTagsButton = new Button(exportTypeComposite, SWT.CHECK);
		stripGuiTagsButton.setFont(exportTypeComposite.getFont());
		stripGuiTagsButton.setText("&Strip gui tags");

		insertMetadataButton = new Button(exportTypeComposite, SWT.CHECK);
		insertMetadataButton.setFont(exportTypeComposite.getFont());
		insertMetadataButton.setText("Insert &metadata files into graph file");

		insertConnectionsButton = new Button(exportTypeComposite, SWT.CHECK);
		insertConnectionsButton.setFont(exportTypeComposite.getFont());
		insertConnectionsButton.setText("Insert &connection files into graph file");

		insertParametersButton = new Button(exportTypeComposite, SWT.CHECK);
		insertParametersButton.setFont(exportTypeComposite.getFont());
		insertParametersButton.setText("Insert &parameter files into graph file");
		
		insertSequencesButton = new Button(exportTypeComposite, SWT.CHECK);
		insertSequencesButton.setFont(exportTypeComposite.getFont());
		insertSequencesButton.setText("Insert &sequence files into graph file");

		insertLookupsButton = new Button(exportTypeComposite, SWT.CHECK);
		insertLookupsButton.setFont(exportTypeComposite.getFont());
		insertLookupsButton.setText("Insert &lookup files into graph file");

		// output directory controls
		new Label(rootComposite, SWT.NONE); // vertical spacer
		// Three empty labels fill exactly one row of the three-column grid, leaving a blank gap
		// before the directory row.
		new Label(rootComposite, SWT.NONE);
		new Label(rootComposite, SWT.NONE);

		Label outputDirectoryLabel = new Label(rootComposite, SWT.NONE);
		outputDirectoryLabel.setText("&Output directory:");

		outputDirectoryCombo = new Combo(rootComposite, SWT.BORDER | SWT.DROP_DOWN);
		outputDirectoryCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		outputDirectoryCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Revalidates on each text change, whether typed, chosen from the list or set by
				// the Browse button.
				updatePageComplete();
			}

		});

		Button outputDirectoryButton = new Button(rootComposite, SWT.PUSH);
		outputDirectoryButton.setText("Browse...");
		outputDirectoryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				// The dialog opens at the directory currently typed in the combo.
				dialog.setFilterPath(outputDirectoryCombo.getText());
				String result = dialog.open();
				if (result != null) {
					// Path makes the separators forward slashes, so the same folder is not stored
					// twice in different forms.
					result = new Path(result).toString();
					addOutputDirectory(result);
				}
			}

		});

		// finish
		setControl(rootComposite);
		// Sets the initial message and completion state before the user changes anything.
		updatePageComplete();
	}

	private void addOutputDirectory(String directory) {
		// Adds the directory only if it is not already listed, then selects its entry, so the
		// history holds no duplicates.
		if (outputDirectoryCombo.indexOf(directory) == -1) {
			outputDirectoryCombo.add(directory);
		}
		outputDirectoryCombo.select(outputDirectoryCombo.indexOf(directory));
	}
	
	/**
	 * An empty directory leaves the page complete with no message. A non-empty one must be an
	 * existing directory and must not equal the folder of any selected graph. For example, for a
	 * graph whose folder is /ws/proj/graph, choosing /ws/proj/graph is refused, while /ws/proj/out
	 * passes.
	 */
	private void updatePageComplete() {
		boolean pageComplete = true;
		
		if(outputDirectoryCombo.getText().length() > 0) {
			File file = new File(outputDirectoryCombo.getText());
		    if (!file.isDirectory()) {
		    	setMessage("Output directory does not exist.", IMessageProvider.ERROR);
		    	setPageComplete(false);
		    	return;
		    } else {
		    	String absolutePath = file.getAbsolutePath();
		    	
		    	for (Iterator<IFile> iterator = getSelectedResourcesIterator(); iterator.hasNext();) {
					org.eclipse.core.internal.resources.File source = (org.eclipse.core.internal.resources.File) iterator.next();
					// The parent's local file system location gives the source folder on disk;
					// exporting into the same folder is refused.
					String path = source.getParent().getLocation() == null ? null : source.getParent().getLocation().toFile().getAbsolutePath();
					// A resource whose parent has no local location gives a null path, which never
					// matches.
					if (absolutePath.equals(path)) {
						setMessage("Source is in the hierarchy of the destination.", IMessageProvider.ERROR);
				    	setPageComplete(false);
				    	return;
					}
				}
		    }
		}
		
		// Clears any earlier error once every check has passed.
		setMessage(null);
		setPageComplete(pageComplete);
	}
	
	@Override
	public void handleEvent(Event event) {
		;
	}

	public List<IFile> getSelectedGraphs() {
		List<IFile> ret = new ArrayList<IFile>();
		// Copies the base page's selection into a new list on each call.
		for (Iterator<IFile> iterator = getSelectedResourcesIterator(); iterator.hasNext();) {
			IFile file = iterator.next();
			ret.add(file);
		}
		return ret;

	}

	public boolean isStripGuiTags() {
		return stripGuiTagsButton.getSelection();
	}

	public boolean isInsertMetadata() {
		return insertMetadataButton.getSelection();
	}

	public boolean isInsertConnections() {
		return insertConnectionsButton.getSelection();
	}

	public boolean isInsertParameters() {
		return insertParametersButton.getSelection();
	}
	
	public boolean isInsertSequences() {
		return insertSequencesButton.getSelection();
	}

	public boolean isInsertLookups() {
		return insertLookupsButton.getSelection();
	}

	public File getOutputDirectory() {
		// An empty combo gives null; a non-empty text is returned as a File without checking that
		// it exists.
		if (outputDirectoryCombo.getText().length() == 0) {
			return null;
		}
		
		return new File(outputDirectoryCombo.getText());
	}

	@Override
	protected void saveWidgetValues() {
		IDialogSettings settings = getDialogSettings();

		if (settings != null) {
			settings.put(CONVERSION_TYPE_KEY, stripGuiTagsButton.getSelection());
			settings.put(INSERT_METADATA_KEY, insertMetadataButton.getSelection());
			settings.put(INSERT_CONNECTIONS_KEY, insertConnectionsButton.getSelection());
			settings.put(INSERT_PARAMETERS_KEY, insertParametersButton.getSelection());
			settings.put(INSERT_SEQUENCES_KEY, insertSequencesButton.getSelection());
			settings.put(INSERT_LOOKUPS_KEY, insertLookupsButton.getSelection());

			// The directory history is read back and passed to the base class addToHistory
			// together with the current text, then stored again.
			String[] directories = settings.getArray(OUTPUT_DIRECTORY_KEY);
			if (directories == null) {
				directories = new String[0];
			}
			directories = addToHistory(directories, outputDirectoryCombo.getText());
			settings.put(OUTPUT_DIRECTORY_KEY, directories);
		}
	}

	@Override
	protected void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();

		if (settings != null) {
			// The strip box changes only when a value was saved; each insert box falls back to
			// checked when its key is absent.
			if (settings.get(CONVERSION_TYPE_KEY) != null) {
				stripGuiTagsButton.setSelection(settings.getBoolean(CONVERSION_TYPE_KEY));
			}
			if (settings.get(INSERT_METADATA_KEY) != null) {
				insertMetadataButton.setSelection(settings.getBoolean(INSERT_METADATA_KEY));
			} else {
				insertMetadataButton.setSelection(true);
			}
			if (settings.get(INSERT_CONNECTIONS_KEY) != null) {
				insertConnectionsButton.setSelection(settings.getBoolean(INSERT_CONNECTIONS_KEY));
			} else {
				insertConnectionsButton.setSelection(true);
			}
			if (settings.get(INSERT_PARAMETERS_KEY) != null) {
				insertParametersButton.setSelection(settings.getBoolean(INSERT_PARAMETERS_KEY));
			} else {
				insertParametersButton.setSelection(true);
			}
			if (settings.get(INSERT_SEQUENCES_KEY) != null) {
				insertSequencesButton.setSelection(settings.getBoolean(INSERT_SEQUENCES_KEY));
			} else {
				insertSequencesButton.setSelection(true);
			}
			if (settings.get(INSERT_LOOKUPS_KEY) != null) {
				insertLookupsButton.setSelection(settings.getBoolean(INSERT_LOOKUPS_KEY));
			} else {
				insertLookupsButton.setSelection(true);
			}

			// Earlier directories become choices in the combo; none is selected here, so the text
			// stays as it was.
			String[] directories = settings.getArray(OUTPUT_DIRECTORY_KEY);
			if (directories != null) {
				for (String directory : directories) {
					outputDirectoryCombo.add(directory);
				}
			}
		}
	}
}
