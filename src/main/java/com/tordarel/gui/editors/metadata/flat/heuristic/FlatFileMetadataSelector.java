/*
 * An SWT composite for picking a flat file, choosing its charset and, when type recognition is
 * allowed, showing the record type guessed for it, with the file's first lines shown as a preview.
 * Each change to the file field's text starts the chain: the path is resolved (through an ExString
 * when a graph is given) and checked for readability, the options are enabled or disabled, the
 * preview is reloaded and, for a readable file, updateFromFile writes the name and charset into
 * the shared FlatFileMetadataModel and runs the fixed-length guesser, the delimited guesser and
 * header-row detection. setMetadataModel must be called before a readable name is entered.
 * Registered listeners are told asynchronously after each edit, and can then read isValid and
 * getErrorMessage.
 */
package com.tordarel.gui.editors.metadata.flat.heuristic;

import com.tordarel.gui.dialog.url.URLDialogConfiguration;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.aldetec.util.file.FileUtils;

public class FlatFileMetadataSelector extends Composite {
	
	public static final String DELIMITED_RECORD_TYPE = "Delimited";
	public static final String FIXED_LENGTH_RECORD_TYPE = "Fixed Length";
	
	private Text fileNameText;
	private Combo charsetCombo;
	private Combo recordTypeCombo; // created only when type recognition is allowed
	private Group optionsGroup;
	/**
	 * True only while the latest file-name edit resolved to a resource whose input stream could be
	 * opened.
	 */
	private boolean valid;
	/**
	 * Null after a readable file was entered; otherwise the "not specified" or "does not exist"
	 * text.
	 */
	private String errorMessage;
	private boolean typeRecognitionAllowed = false;
	/**
	 * Listeners are called with a null event, so they must read state from this selector rather
	 * than from the event.
	 */
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();
	private final static String[] recordTypeNames = {DELIMITED_RECORD_TYPE, FIXED_LENGTH_RECORD_TYPE};
	private final static String DEFAULT_CHARSET_NAME = "ISO-8859-1";
	/**
	 * Charset.availableCharsets returns a sorted map keyed by canonical names, so its key order
	 * sets the order of the charset combo items.
	 */
	private Map<String, Charset> availableCharsets = Charset.availableCharsets();
	private Text previewText;
	private FlatFileMetadataModel fileMetadata;
	private ETLGraph graph; 
	
	public FlatFileMetadataSelector(Composite parent, int style, boolean allowMetadataTypeRecognition, ETLGraph graph) {
		super(parent, style);
		valid = false;
		errorMessage = null;
		typeRecognitionAllowed = allowMetadataTypeRecognition;
		this.graph = graph;
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
		
		createControls(parent, style);
	}

	public void createControls(Composite parent, int style) {
		GridLayout layout;
		GridData layoutData;
		
		// The controls go into a new container under the given parent, and the same layout object
		// is set both on this composite and on that container.
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout();
		layout.marginHeight = 1;
		layout.numColumns = 1;
		setLayout(layout);
		container.setLayout(layout);
		
		// upper container contains only the "File:" label and editor with Browse button;
		// Options group contains character set and record type selectors; 
		// both locate in gridcells with grab false
		Composite upperContainer = new Composite(container, SWT.NONE);
		upperContainer.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 3;
		upperContainer.setLayout(layout);

		Label label = new Label(upperContainer, SWT.NONE);
		label.setText(HeuristicMessages.FlatFileMetadataSelector_fileLabel);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		fileNameText = new Text(upperContainer, SWT.BORDER | SWT.SINGLE);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		fileNameText.setLayoutData(layoutData);
		fileNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// check if the file is readable
				String fileName = graph == null 
						? ((Text)e.widget).getText() 
						: (new ExString(((Text)e.widget).getText().replace("\\", "\\\\"), graph)).getValue();
				// With a graph, backslashes are doubled before the text becomes an ExString, and
				// getValue gives the path to test; without one the raw text is used.
				if (isFileReadable(fileName)) {
					setErrorMessage(null);
		    		optionsGroup.setEnabled(true);
	    			// Each child keeps its own enabled flag, so the children are enabled one by
	    			// one as well as the group.
	    			Control[] child = optionsGroup.getChildren();
	    			int i = 0;
	    			while (i < child.length) {
	    				child[i++].setEnabled(true);
	    			}
	        		// The preview and guessing run before setValid(true), so listeners notified
	        		// below see the guessed values together with the valid flag.
	        		loadPreview();
	        		updateFromFile ();
					setValid(true);
				} else {
					setErrorMessage(HeuristicMessages.FlatFileMetadataSelector_fileDoesNotExist);
		    		optionsGroup.setEnabled(false);
	    			Control[] child = optionsGroup.getChildren();
	    			int i = 0;
	    			while (i < child.length) {
	    				child[i++].setEnabled(false);
	    			}
					// The preview is reloaded even for an unreadable name, so it shows a "not
					// found" or "can't open" notice instead of the previous file's lines.
					loadPreview();
					setValid(false);
				}
				// Runs after the valid flag and error message are updated, so listeners read the
				// state for this edit.
				notifyChangeListeners();
			}
		});
		
		Button button = new Button(upperContainer, SWT.PUSH);
		button.setText(HeuristicMessages.FlatFileMetadataSelector_browse);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseFile();
			}
		});
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		optionsGroup = new Group(container, SWT.SHADOW_ETCHED_IN);
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		optionsGroup.setText(HeuristicMessages.FlatFileMetadataSelector_options);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		optionsGroup.setLayout(layout);
		optionsGroup.setEnabled(false);
		
		label = new Label(optionsGroup, SWT.NONE);
		label.setText(HeuristicMessages.FlatFileMetadataSelector_encoding);
		label.setEnabled(false);
		// set content of charsetCombo with available charsets names
		Set<String> charsetNameSet = availableCharsets.keySet();
		// The default charset is searched for case-insensitively; if it is absent, defEncoding
		// reaches charsetNames.length and is reset to 0, so the first name is preselected.
		String[] charsetNames = charsetNameSet.toArray(new String[charsetNameSet.size()]);
		int defEncoding = 0;
		while (defEncoding < charsetNames.length && (charsetNames[defEncoding].compareToIgnoreCase(DEFAULT_CHARSET_NAME) != 0)) {
			defEncoding++;
		};
		defEncoding = defEncoding == charsetNames.length ? 0 : defEncoding;
		charsetCombo = new Combo(optionsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		charsetCombo.setItems(charsetNames);
		charsetCombo.setText(charsetNames[defEncoding]);
		charsetCombo.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));
		charsetCombo.setVisibleItemCount(10);
		charsetCombo.setEnabled(false);
		// A charset change only reloads the preview; the model's charset is written by
		// updateFromFile, which runs on the next file-name change or browse.
		charsetCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				loadPreview();
			}
		});
		
		// The record-type combo exists only in this mode, and updateFromFile touches it only
		// inside the same check.
		if (typeRecognitionAllowed) {
			label = new Label(optionsGroup, SWT.NONE);
			label.setText(HeuristicMessages.FlatFileMetadataSelector_recordType);
			label.setEnabled(false);
			recordTypeCombo = new Combo(optionsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
			recordTypeCombo.setItems(recordTypeNames);
			// Delimited is preselected until a guess picks a type.
			recordTypeCombo.setText(recordTypeCombo.getItem(0));
			recordTypeCombo.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));
			recordTypeCombo.setEnabled(false);
		}
		
		Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		separator.setLayoutData(layoutData);
		
		label = new Label(container, SWT.NONE);
		label.setText(HeuristicMessages.FlatFileMetadataSelector_inputFile);
		layoutData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		label.setLayoutData(layoutData);
		
		previewText = new Text(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		previewText.setEditable(false);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		previewText.setLayoutData(layoutData);
		
		// Starts with the "not specified" message while valid is still false, so the selector is
		// invalid until a readable file is entered.
		setErrorMessage(HeuristicMessages.FlatFileMetadataSelector_fileNotSpecified);
	}
	
	/**
	 * Opens file browser, let the user choose a file and stores result to the related text field.
	 */
	private void browseFile() {
		URLDialogConfiguration conf = new URLDialogConfiguration(graph);
		String result = ResourceUtil.getStringFromURLDialog(getShell(), fileNameText.getText(), conf);
		// A null result leaves the text unchanged; local paths are normalized before being stored,
		// other locations are kept as returned.
		if (result != null) {
			if (FileUtils.isLocalFile(null, result)) {
				fileNameText.setText(com.tordarel.gui.utils.FileUtils.normalizeFilePath(result));
			} else {
				fileNameText.setText(result);
			}
		}
		// Runs whatever the dialog returned, including on cancel, in addition to the run that
		// setText triggers through the modify listener for a readable file.
		updateFromFile();
	}

	/**
	 * Updates the other fields in the wizard according to the selected file.
	 */
	private void updateFromFile () {
		
		// Fixed length is tried first, so it wins when both guessers would accept the file.
		int delimited = 0; // 1 = delimited; 0 = unknown; -1 = fixed length
		
		// set metadata model
		ExString exOrigin = graph != null ?
				(new ExString(fileNameText.getText().replace("\\", "\\\\"), graph)).inferAllParameters(true):
				new ExString(fileNameText.getText());
		// The guessers read the file through this model (origin name, preview charset and graph),
		// so these values must be written before any guessing.
		fileMetadata.setOriginName(exOrigin);
		fileMetadata.setRecordCharsetName(charsetCombo.getText());
		fileMetadata.getMetadataModel().setPreviewAttachment(exOrigin);
		fileMetadata.getMetadataModel().setGraph(graph);

		if (typeRecognitionAllowed) {
			
			// reset the previously guessed delimiter
			fileMetadata.setDelimiter(null);
			
			// field sizes and types
			fileMetadata.setFieldCounts(null);
			// Clears the previous file's results; with field sizes null, getFieldCount returns
			// FIELD_COUNT_UNSPECIFIED (-1).
			fileMetadata.setProposedTypes(null);
			
			// Guessing starts from the first row; header detection below may raise this to 1.
			fileMetadata.setSkipSourceRows(0);

			// try parsing the file as fixed length
			try {
				FixedLengthFormatGuesser.guessFieldSizes(fileMetadata);
				int fieldCount = fileMetadata.getFieldCount();
				// Fixed length is accepted only for more than one field; for example 3 field sizes
				// set delimited to -1, while 1 field or -1 leaves it at 0 so the delimited guesser
				// runs.
				if (fieldCount > 1) {
					delimited = -1;
				}
			} catch (IOException ioe) {
				// making sure fixed size fields are not specified
				fileMetadata.setFieldCounts(null);
			}
			if (delimited == 0) {
				// try parsing the file as delimited
				try {
					DelimitedFormatGuesser.guess(fileMetadata, true);
					// Delimited is accepted only when more than one field type was proposed.
					if (fileMetadata.getProposedTypes().length > 1) {
						delimited = 1;
					}
				} catch (IOException ioe) {
					// making sure the delimiter is not specified
					fileMetadata.setDelimiter(null);
				}
			}
			
			// Each branch selects the matching combo item and runs header detection with the same
			// guesser; it sets one row to skip when the first row is all strings and the second
			// row is not.
			if (delimited == 1) {
				recordTypeCombo.setText(recordTypeCombo.getItem(0));
				HeaderRowDetector.detectHeaderRow(fileMetadata, new TypesGuesser() {
					@Override
					public void guessTypes(FlatFileMetadataModel importedMetadata, boolean forceImpliedSettings) throws IOException {
						DelimitedFormatGuesser.guess(importedMetadata, forceImpliedSettings);
					}
				});
			} 
			// If neither guess succeeds, the combo keeps its previous value and no header
			// detection runs.
			if (delimited == -1) {
				recordTypeCombo.setText(recordTypeCombo.getItem(1));
				HeaderRowDetector.detectHeaderRow(fileMetadata, new TypesGuesser() {
					@Override
					public void guessTypes(FlatFileMetadataModel importedMetadata, boolean forceImpliedSettings) throws IOException {
						FixedLengthFormatGuesser.guessTypes(importedMetadata);
					}
				});				
			}
		}
	}

	/**
	 * Returns true, if a file which user specified is valid for reading data.
	 * @param userInput file name which user specified
	 * @return true , if a file which user specified is valid for reading data
	 */
	private boolean isFileReadable(String userInput) {
		// Null or empty input is rejected before any resource lookup.
		if (userInput == null || userInput.length() == 0) {
			return false;
		}
		String filePath = graph == null ?
				userInput :
				(new ExString(userInput.replace("\\", "\\\\"), graph)).getValue();
		// Readability is checked by opening the stream and closing it at once; any exception from
		// the lookup or the open counts as unreadable.
		try {
    		ICommonResource file = ResourceUtil.getResource(graph, filePath);
			file.getInputStream().close();
    	} catch (Exception ex) {
    		return false;
    	}
    	return true;
	}
	
	public void addChangeListener(ModifyListener listener) {
		// The same listener can be added twice and will then be called twice.
		modifyListeners.add(listener);
	}
	
	public void removeChangeListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}
	
	private void notifyChangeListeners() {
		// asyncExec defers the calls until the current UI event finishes and runs them on the
		// display thread.
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (ModifyListener listener : modifyListeners) {
					listener.modifyText(null);
				}
			}
		});
	}	
	
	/**
	 * Loads the selected file to the file preview control.
	 */
	private void loadPreview() {
		// Gathers at most 20 lines, each ending with a newline: a 25-line file shows its first 20,
		// a 3-line file all 3.
		String fileLines = ""; //$NON-NLS-1$
		
		String originName = fileNameText.getText();
		if (graph != null) {
			originName = originName.replace("\\", "\\\\");
		}
		String recordCharsetName = charsetCombo.getText();
		
		try {
			String filePath = graph != null ?
					(new ExString(originName, graph)).getValue() :
					originName;
    		ICommonResource res = ResourceUtil.getResource(graph, filePath);
    		// An unsupported charset name throws here and falls into the general catch, giving the
    		// "Can't open" text.
    		BufferedReader input = new BufferedReader(new InputStreamReader(res.getInputStream(), recordCharsetName));
        	String line = ""; //$NON-NLS-1$
        	try {
        	for (int i = 0; i < 20 && line != null; i++) {
        		line = input.readLine();
        		if (line == null) {
        			break;
        		}
        		fileLines += line + '\n';
        	}
        	} finally {
        		// The reader is closed even if a read fails partway.
        		input.close();
        	}
		} catch (FileNotFoundException fnfe) {
			// A FileNotFoundException gives the "not found" text; every other exception gives
			// "Can't open", where MessageFormat turns the doubled apostrophe into one.
			fileLines = MessageFormat.format("[ File: {0} not found ]\n", originName);
		} catch (Exception ioe) {
			fileLines = MessageFormat.format("[ Can''t open: {0} ]\n", originName);
		} finally {
			// Runs in every case, so the preview always shows either file lines or a notice.
			previewText.setText(fileLines);
		}
	}
	
	private void setValid(boolean valididty) {
		this.valid = valididty;
	}
	
	public boolean isValid() {
		return valid;
	}
	
	private void setErrorMessage(String message) {
		this.errorMessage = message;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getRecordType() {
		// should be used only in context where typeRecognitionAllowed is true
		return recordTypeCombo.getText();
	}

	/**
	 * Setting the text fires the modify listener, which repeats the full readability check,
	 * preview and guessing.
	 */
	public void setFileName(String text) {
		fileNameText.setText(text);
	}
	
	public ExString getFileNameExpression() {
		// Builds the expression as updateFromFile does, but with the graph taken from the model's
		// metadata model, so the model must already be set.
		return new ExString(fileNameText.getText().replace("\\", "\\\\"), fileMetadata.getMetadataModel().getGraph()).inferAllParameters(true);
	}

	/**
	 * This may differ from the model's charset if the combo changed after the last file update.
	 */
	public String getCharsetName() {
		return charsetCombo.getText();
	}
	
	/**
	 * The model is shared: this selector and the guessers write the origin, charset, delimiter,
	 * field sizes, types and rows to skip into it, and the caller reads the results from the same
	 * object.
	 */
	public void setMetadataModel(FlatFileMetadataModel importedMetadata) {
		fileMetadata = importedMetadata;		
	}

	public void setFilePath(String path) {
		fileNameText.setText(path);
	}
	
}
