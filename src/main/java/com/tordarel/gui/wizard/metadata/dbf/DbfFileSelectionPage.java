/*
 * Lets the user pick a DBF file, reads its header with a DBFAnalyzer, shows the DBF type and code
 * page, and previews up to twenty records decoded with the charset chosen in the combo. Editing
 * the path runs analyzeFile(null), which takes the charset from the file's code page; changing the
 * combo either re-analyzes with the chosen charset or only redraws the preview. The analyzer is
 * shared state: createColumns, fillPreview and createMetadata all read field layout, record size,
 * data offset and schema from its last analysis. The page is complete once the preview holds at
 * least one row, and getNextPage hands metadata built from the analyzer to the following metadata
 * editor page.
 */
package com.tordarel.gui.wizard.metadata.dbf;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.FileUtils;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.Defaults;
import org.aldetec.database.dbf.DBFAnalyzer;
import org.aldetec.database.dbf.DBFErrorException;
import org.aldetec.database.dbf.DBFFieldMetadata;
import org.aldetec.database.dbf.DBFTypes;
import org.aldetec.util.bytes.ByteBufferUtils;
import org.aldetec.util.string.StringUtils;

public class DbfFileSelectionPage extends WizardPage {

	private static final TextResource TITLE_TEXT = GraphEditor.getResources().createText("FileSelectionPage.Title", "Extract metadata from DBF file");
    private static final TextResource DESCRIPTION_TEXT = GraphEditor.getResources().createText("FileSelectionPage.Description", "Select DBF file to import from");
	private static final TextResource fileLabel = GraphEditor.getResources().createText("DbfFileSelectionPage.FileLabel", "File URL");
	private static final TextResource browseLabel = GraphEditor.getResources().createText("DbfFileSelectionPage.BrowseLabel", "Browse");
	private static final TextResource propertiesLabel = GraphEditor.getResources().createText("DbfFileSelectionPage.PropertiesLabel", "Table properties");
	private static final TextResource typeLabel = GraphEditor.getResources().createText("DbfFileSelectionPage.TypeLabel", "DBF type");
	private static final TextResource codePageLabel = GraphEditor.getResources().createText("DbfFileSelectionPage.CodePageLabel", "DBF Code Page");
	private static final TextResource codePageNameLabel = GraphEditor.getResources().createText("DbfFileSelectionPage.CodePageNAmeLabel", "corresponds to");
	private static final TextResource previewLabel = GraphEditor.getResources().createText("DbfFileSelectionPage.PreviewLabel", "Table preview");
	
	private static final TextResource fileNotExistMessage = GraphEditor.getResources().createText("DbfFileSelectionPage.FileDoesntExistErrorMessage", "File doesn't exist:");
	private static final TextResource unsupportedCharsetMessage = GraphEditor.getResources().createText("DbfFileSelectionPage.NotSupportedCharsetErrorMessage", "Not supported charset:");

	private static final TextResource unknownTypeText = GraphEditor.getResources().createText("DbfFileSelectionPage.UnknownType", "unknown");
	
	public static final String TITLE = TITLE_TEXT.toString();

    /**
     * Upper bound on previewed records; files with fewer records show all of them.
     */
    private final static int PREVIEW_ROWS = 20;

    
    /**
     * Keys of the sorted charset map; the combo gets exactly these items, so an index found in
     * this array is also the matching combo index.
     */
    String[] charsetNames = Charset.availableCharsets().keySet().toArray(new String[0]);
    
    private ETLGraph graph;
    
	/**
	 * Reused for every analysis, so it always describes the most recently analyzed file and
	 * charset.
	 */
	private DBFAnalyzer analyzer = new DBFAnalyzer();
	private Text fileText;
	private Text typeText;
	private Combo charsetCombo;
	private Table previewTable;
	private Text codePageText;

	private TableLayout tableLayout;

    public DbfFileSelectionPage(ETLGraph graph) {
        super(TITLE);
        setTitle(TITLE_TEXT.toString());
        setDescription(DESCRIPTION_TEXT.toString());
        this.graph = graph;
    }
	
	/**
	 * Analyse specified file and fill result to components to UI
	 */
	private void analyzeFile(Charset selectedCharset) {

		// A null selectedCharset means the charset comes from the code page byte in the file
		// header. Every failure ends up as the page error message, and the finally block
		// re-enables the combo only when the preview ended up with rows.
		try {
			// reset warning
			setErrorMessage(null);

			// reset ui
			previewTable.removeAll();
			typeText.setText("");
			codePageText.setText("");

			// With a graph, the typed text is resolved as an ExString against it before being
			// looked up as a resource.
			String fileURL = (graph != null) ?
					new ExString(fileText.getText(), graph).getValue() :
					fileText.getText();
			ICommonResource resource = ResourceUtil.getResource(graph, fileURL);
        	InputStream is = resource.getInputStream();
			// A null stream is reported as a missing file, leaving the cleared UI and an empty
			// preview.
			if (is != null) {
				analyzer.analyze(Channels.newChannel(is), resource.getName(), selectedCharset);

				// fill DBF type
				String type = analyzer.getDBFTypeName(analyzer.getDBFType());
				typeText.setText(type == null ? unknownTypeText.toString() : type);

				// fill code page
				String encoding = null;
				// Only the automatic case shows the raw code page byte; a charset picked by the
				// user leaves that field empty.
				if (selectedCharset == null) {
					byte codePage = analyzer.getDBFCodePage();
					codePageText.setText(String.valueOf(codePage));
					encoding = DBFTypes.dbfCodepage2Java(codePage);
				} else {
					encoding = selectedCharset.name();
				}
	    		
				// An encoding missing from charsetNames gets -1; the error is shown but columns
				// and preview are still built, and the combo keeps its old selection.
				int index = StringUtils.findString(encoding, charsetNames);
				if (index == -1) {
					setErrorMessage(unsupportedCharsetMessage.toString() + encoding);
				}

				// fill UI table
				createColumns();
				
	    		// set encoding to combo, if another, call modify event listener
	    		int oldIndex =  charsetCombo.getSelectionIndex();
	    		// Selecting a new index relies on the combo's modify listener to redraw or
	    		// re-analyze, so the preview is filled directly only when the selection does not
	    		// change or no match was found.
	    		if ((index != -1) && (index != oldIndex)) {
	    			charsetCombo.select(index);
	    		} else {
	    			fillPreview();
	    		}
			} else {
				setErrorMessage(fileNotExistMessage + fileURL);
			}
		} catch (IOException ex) {
			setErrorMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
		} catch (DBFErrorException ex) {
			setErrorMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
		} catch (Exception ex) {
			setErrorMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
		} finally {
			// The combo starts disabled and becomes usable only after a preview with rows exists.
			charsetCombo.setEnabled(previewTable.getItemCount() > 0);
		}

        updateCompleteState();
	}
	
	public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        
        Composite container = new Composite(parent, SWT.NULL);
        GridLayout gl = new GridLayout(); 
        container.setLayout(gl);

        //container
        //  fileComposite
        //     label, fileText, browseButton
        //  propertiesComposite
        //     typeLabel, typeText
        //     codePageLabel, codePageText, codePageNameLabel, charsetCombo
        //  previewLabel
        //  previewTable
        
        // file composite
        Composite fileComposite = new Composite(container, SWT.NONE);
        fileComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        gl = new GridLayout();
        gl.numColumns = 3;
        fileComposite.setLayout(gl);
        Label label = new Label(fileComposite, SWT.NONE);
        label.setText(fileLabel.toString());
                
        fileText = new Text(fileComposite, SWT.BORDER);
        // Every edit of the path re-analyzes the file from scratch, resetting the charset to the
        // one implied by the file.
        fileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				analyzeFile(null);
			}
        });
        fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button button = new Button(fileComposite, SWT.PUSH);
        button.setText(browseLabel.toString());
        button.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent e) {
            	browseFile();
            }
        });

        // properties composite
        Group propertiesComposite = new Group(container, SWT.SHADOW_ETCHED_IN);
        propertiesComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        propertiesComposite.setText(propertiesLabel.toString());
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        propertiesComposite.setLayout(layout);
		// type subcomposite
        label = new Label(propertiesComposite, SWT.NONE);
        label.setText(typeLabel.toString());
		typeText = new Text(propertiesComposite, SWT.BORDER);
		typeText.setEditable(false);
		typeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// code page subcomposite
		label = new Label(propertiesComposite, SWT.NONE);
		// This blank label and the one before it fill the last two cells of the type row in the
		// four-column grid, so the code page row starts on a new line.
		label = new Label(propertiesComposite, SWT.NONE);
		label = new Label(propertiesComposite, SWT.NONE);
		label.setText(codePageLabel.toString());
		codePageText = new Text(propertiesComposite, SWT.BORDER);
		codePageText.setEditable(false);
		codePageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label = new Label(propertiesComposite, SWT.NONE);
		label.setText(codePageNameLabel.toString());
		charsetCombo = new Combo(propertiesComposite, SWT.NONE);
		charsetCombo.setItems(charsetNames);
		
		charsetCombo.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					// The combo is editable, so its text may not be a known charset and forName
					// then throws; the catch still tries fillPreview, which decodes with the same
					// combo text, and any failure there becomes the page error.
					Charset selectedCharset = Charset.forName(charsetCombo.getText());
					Charset currentCharset = analyzer.getCurrentCharset();
					// A charset different from the one the analyzer used needs a fresh analysis;
					// the same charset only needs the preview redrawn.
					if (!selectedCharset.equals(currentCharset)) {
						analyzeFile(selectedCharset);
					} else {
						try {
							fillPreview();
						} catch (Exception ex) {
				        	setErrorMessage(ex.getMessage());
						}
					}
				} catch (Exception ex) {
					try {
						fillPreview();
					} catch (Exception ex1) {
			        	setErrorMessage(ex1.getMessage());
					}
				}
				// analyzeFile's select may run this only afterwards (GTK posts it during a key press).
				if (previewTable.getItemCount() > 0) charsetCombo.setEnabled(true);
				updateCompleteState();
			}
		});
		charsetCombo.setEnabled(false);
		
		// preview composite
        label = new Label(container, SWT.NONE);
        label.setText(previewLabel.toString());
		
		// table preview
		previewTable = new Table(container, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		previewTable.setLinesVisible(true);
		previewTable.setHeaderVisible(true);
        tableLayout = new TableLayout();
        previewTable.setLayout(tableLayout);
		previewTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		
        setControl(container);
    }
	
    /**
     * Create {@link TableColumn}s from dbf column definition or modify existing
     */
    @SuppressWarnings("null")
	private void createColumns() {
    	// Columns are reused between files: column 0 is the deletion flag and column i shows field
    	// i-1. Surplus columns left from a wider earlier file are hidden with zero width instead
    	// of being disposed. Example: after a 5-field file there are 6 columns; a 3-field file
    	// relabels columns 0 to 3 and sets columns 4 and 5 to width 0.
    	int columnCount = previewTable.getColumnCount();
		DBFFieldMetadata[] fields = analyzer.getFields();
		int i = 0;
		for (; i < analyzer.getNumFields() + 1; i++) {
			TableColumn column = null;
			if (i >= columnCount) {
				column = new TableColumn(previewTable, SWT.NONE); 
				// Each newly created column gets the same weight in the table layout.
				ColumnLayoutData layout = new ColumnWeightData(50);
				tableLayout.addColumnData(layout);
			} else {
				column = previewTable.getColumn(i);
			}
			
			column.setText(i == 0 ? "_IS_DELETED_" : StringUtils.specCharToString(fields[i - 1].name));
			column.pack();
		}
		
		// set width to zero to columns which aren't needed
		for (int j = i; j < previewTable.getColumnCount(); j++) {
			previewTable.getColumn(j).setWidth(0);
		}

    }

    /**
	 * Fill preview {@link Table}
	 * @throws Exception
	 */
	private void fillPreview() throws Exception {
		if (analyzer.getWarning() != null) {
			setErrorMessage(analyzer.getWarning());
		} else {
			setErrorMessage(null);
		}
	
		// remove all
		previewTable.removeAll();
	
		// preview rows or all rows if there is less than preview rows
		int length = (analyzer.getNumRows() < PREVIEW_ROWS) ? analyzer.getNumRows() : PREVIEW_ROWS;
	
		String fileURL = (graph != null) ?
				new ExString(fileText.getText(), graph).getValue() :
				fileText.getText();
		ICommonResource resource = ResourceUtil.getResource(graph, fileURL);
		InputStream is = resource.getInputStream();
	
		// Skipping the header bytes makes the first read begin at the first record.
		is.skip(analyzer.getDBFDataOffset());
		ReadableByteChannel dbFile = Channels.newChannel(is);
		// The char buffer holds one record's worth of characters, so each decode call stops after
		// one record and leaves the following bytes in the byte buffer for the next row.
		CharBuffer charBuffer = CharBuffer.allocate(analyzer.getRecSize());
		ByteBuffer buffer = ByteBuffer.allocateDirect(Defaults.DEFAULT_INTERNAL_IO_BUFFER_SIZE);
		// A new decoder is built on every call, so the replace actions set after an error last
		// only for this preview.
		CharsetDecoder decoder = Charset.forName(charsetCombo.getText()).newDecoder();
		
		decoder.reset();
		ByteBufferUtils.reload(buffer, dbFile);
		buffer.flip();
	
		// fill table rows
		DBFFieldMetadata[] fields = analyzer.getFields();
		int position = 0;
		int limit = 0;
		for (int i = 0; i < length; i++) {
			charBuffer.clear();
	
			// The buffer is refilled from the channel when fewer bytes than one record remain.
			if (buffer.remaining() < analyzer.getRecSize()) {
				ByteBufferUtils.reload(buffer, dbFile);
				buffer.flip();
			}
			// The mark lets a failed decode rewind to the start of the same record.
			buffer.mark();
	
			CoderResult result = decoder.decode(buffer, charBuffer, false);
			// On a malformed or unmappable sequence the error is shown, the decoder switches to
			// replacement characters and the same record is decoded again.
			if (result.isError()) {
				setErrorMessage("Can't convert from "+decoder.charset());
				// ignore all errors
				decoder.onMalformedInput(CodingErrorAction.REPLACE);
				decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
				buffer.reset();
				charBuffer.clear();
				decoder.decode(buffer, charBuffer,false);
			}
			charBuffer.flip();
	
			TableItem item = new TableItem(previewTable, SWT.NONE);
	
			position = 0;
			// Each decoded record is cut into cells: one character for the deletion flag, then
			// each field's length. Example: field lengths 10 and 4 give cells [0,1), [1,11) and
			// [11,15).
			for(int j = 0; j <= fields.length; j++) {
				limit = position + (j == 0 ? (short)1 : fields[j-1].length);
				charBuffer.position(position);
				charBuffer.limit(limit);
				item.setText(j, charBuffer.toString());
				position = limit;
			}
		}
	
		is.close();
		
		// pack all columns
		for (TableColumn tcolumn : previewTable.getColumns()) {
			// Zero-width columns are skipped because packing them would make the hidden surplus
			// columns visible again.
			if (tcolumn.getWidth() != 0) {
				tcolumn.pack();
			}
		}
		
		// relayout parent
		previewTable.getParent().layout();
	}

	private void browseFile() {
		// Setting the text fires the path's modify listener, which analyzes the chosen file; a
		// null dialog result leaves the path unchanged.
		String result = ResourceUtil.getStringFromURLDialog(getShell(), fileText.getText(), graph, null);
    	if (result != null) {
    		fileText.setText(FileUtils.normalizeFilePath(result));
    	}
	}

    protected void updateCompleteState() {
        setPageComplete(isPageComplete());
    }
 	
    /**
     * Only a MetadataEditorWizardPage is handled: it receives metadata built from the analyzer,
     * while a null model keeps the wizard on this page. Any other page type, or a Throwable thrown
     * while building metadata, reaches the final Assert.fail and nextPage is returned.
     */
    @Override
    public IWizardPage getNextPage() {
        IWizard w = getWizard();
        if (w == null) return this;
        
        IWizardPage nextPage = w.getNextPage(this);
        try {
	    	if (nextPage == null) {
	            Assert.fail("No page follows");//$NON-NLS-1$
	        	return this;
	        }
	    	if (nextPage instanceof MetadataEditorWizardPage) {
	        	GraphMetadata metadataModel = createMetadata();
	            if (metadataModel == null) return this;
	            
	            ((MetadataEditorWizardPage)nextPage).setMetadataModel(metadataModel);
	            return nextPage;
	        }
	   
        } catch (Throwable t) {
        	t.printStackTrace();
        }
        
        Assert.fail("Unknown page follows");//$NON-NLS-1$
        return nextPage;
    }
    
    private GraphMetadata createMetadata() {
    	// The metadata comes from the analyzer's last analysis, and the combo's charset is stored
    	// both as the preview charset and as the charset property of the first field.
    	GraphMetadata metadata = new GraphMetadata(null, analyzer.getCloverMetadata());
    	metadata.setPreviewAttachmentCharset(new ExString(charsetCombo.getText()));
    	metadata.getFields().get(0).setPropertyValue("charset", new ExString(charsetCombo.getText()));
    	return metadata;
    }

    @Override
    public boolean canFlipToNextPage() {
    	if (!isPageComplete()) {
    		return false;
    	}
    	
    	IWizard w = getWizard();
        if (w == null) return false;
        
        return w.getNextPage(this) != null;
    }

	@Override
	public boolean isPageComplete() {
		// Before createControl the table is null, so the page counts as incomplete.
		return previewTable != null && previewTable.getItemCount() > 0;
	}
	
	/**
	 * Sets filepath to page.
	 * Can be called only after the page control is created
	 * @param value
	 */
	public void setFilePath(String value) {
		// Requires the control to exist, since fileText is created in createControl; setting the
		// text runs a full analysis through its modify listener.
		if (value != null) {
    		fileText.setText(FileUtils.normalizeFilePath(value));
		}
	}
}
