/*
 * Lets the user point at a spreadsheet file, choose a sheet, a metadata row, a sample data row, a
 * charset and a preview length, and shows the sheet in a preview table with the chosen rows
 * highlighted. Each edit of the file URL builds a new parser inside a progress dialog, fills the
 * sheet combo, resets the row controls and redraws the preview. The sheet, charset and spinner
 * listeners then update the shared parser and the row fields before calling refreshPreview and one
 * of the two mark helpers. Spinners show 1-based row numbers, while metadataRow and dataRow hold
 * 0-based indexes. The page is complete only when there is no error message and the preview has
 * rows, and getNextPage passes the parser's metadata to the following metadata editor page.
 */
package com.tordarel.gui.wizard.metadata.xls;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ICommonResource;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.Defaults;
import org.aldetec.data.parser.JExcelXLSDataParser;
import org.aldetec.data.parser.XLSParser;
import org.aldetec.data.parser.XLSXDataParser;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.string.StringUtils;

public class XlsSheetPropertiesWizardPage extends WizardPage {
	
	private static final TextResource titleResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.Title", "Sheet properties");
	/**
	 * Public, and also used by the constructor as the page name.
	 */
	public static final TextResource nameResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.Name", "XLS(X) sheet properties");
	private static final TextResource descriptionResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.Description", "Set properties for XLS(X) sheet");
	private static final TextResource fileLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.FileLabel", "File URL");
	private static final TextResource browseLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.BrowseLabel", "Browse");
	private static final TextResource sheetNumberLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.SheetNumberLabel", "Sheet number");
	private static final TextResource sheetNameLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.SheetNameLabel", "Sheet name");
	private static final TextResource metadataRowLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.MetadataRowLabel", "Metadata row");
	private static final TextResource dataRowLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.DataRowLabel", "Sample data row");
	private static final TextResource encodingLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.EncodingLabel", "Charset");
	private static final TextResource metadataRowTooltipResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.MetadataRowTooltip", "Field's names will be extraxted from this row");
	private static final TextResource dataRowTooltipResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.DataRowTooltip", "Field's types will be extraxted from this row");
	private static final TextResource fileNotExistMessageResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.FileDoesntExistErrorMessage", "File doesn't exist :");
	private static final TextResource metadataRowFormatErrorResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.MetadataRowNumberFormatErrorMessage", "Invalid metadata row number format");
	private static final TextResource metadataRowMissingErrorResource  = GraphEditor.getResources().createText("XlsSheetPropertiesPage.MetadataRowNumberDoesNotExistErrorMessage", "Metadata row number does not exist");
	private static final TextResource dataRowEmptyErrorResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.DataRowEmptyMessage", "Data row number must be specified");
	private static final TextResource dataRowFormatErrorResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.DataRowNumberFormatErrorMessage", "Invalid data row number format");
	private static final TextResource dataRowMissingErrorResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.DataRowNumberDoesNotExistErrorMessage", "Data row number does not exist");
	private static final TextResource previewLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.PrewieLabel", "Sheet preview");
	private static final TextResource readingDataLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.ReadingDataLabel", "Reading data from XLS(X) file");
	private static final TextResource readingDataCanceledResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.ReadingDataCanceledLabel", "Reading data from XLS(X) file canceled");
	private static final TextResource previewLinesLabelResource = GraphEditor.getResources().createText("XlsSheetPropertiesPage.PreviewLinesLabel", "Number of lines in preview");

	/**
	 * One parser is shared by every listener and replaced whenever the file URL or the charset
	 * changes. It holds the current sheet, the metadata row and the first data row. It stays null
	 * until a file has been read, and dispose closes it.
	 */
	protected XLSParser parser;
	
	/**
	 * Preview length in rows, restored whenever a new file or sheet is loaded.
	 */
	private final int defaultPreviewSize = 100;	
	
	/**
	 * Smallest 0-based metadata row; the spinner minimum is also 0, which yields index -1, and the
	 * mark helpers treat -1 as no row.
	 */
	private final int minRowIndex = 0;
	/**
	 * The data row defaults to index 1, the second sheet row, and its spinner cannot go below 1,
	 * so dataRow is never below 0.
	 */
	private final int minDataRowIndex = 1;
	/**
	 * The preview starts at this sheet row, so a table item index is the row index minus this
	 * offset.
	 */
	private final int initialRowOffset = 0;
	private final int maxRowNumber = 10000;
	
	/**
	 * System colors fetched once at class load from the default display; rows that are not marked
	 * are repainted white.
	 */
	private static final Color dataRowColor = Display.getDefault().getSystemColor(SWT.COLOR_YELLOW);
	private static final Color metadataRowColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW);
	private static final Color defaultRowColor = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
	
	/**
	 * Charset names read once; their keys fill the charset combo.
	 */
	private static final Map<String,Charset> availableCharsets = java.nio.charset.Charset.availableCharsets();
	
	/**
	 * Each read reports half of these 20 steps before parsing and then finishes the task.
	 */
	private static final int progressSteps = 20;

	private ETLGraph graph;
	
	private Text fileUrlText;
	private Combo sheetCombo;
	private Spinner metadataRowSpinner;
	private Spinner dataRowSpinner;
	private Combo encodingCombo;
	private Spinner previewLinesSpinner;
	/**
	 * 0-based index of the row whose cells give the field names.
	 */
	private int metadataRow = 0;
	/**
	 * 0-based index of the sample row that gives the field types; 1 means the second sheet row.
	 */
	private int dataRow = 1;
	private int previewLines = defaultPreviewSize;
	/**
	 * Last 0-based row asked from the parser for the preview; initially 0 + 100 - 1 = 99.
	 */
	private int lastRow = initialRowOffset + previewLines - 1;

	/** Preview table */
	private Table previewTable;
	/**
	 * Receives one weight entry for each column that refreshPreview adds.
	 */
	private TableLayout tableLayout;
	

	/**
	 * Creates page for XLS(X) sheet properties.
	 */
	public XlsSheetPropertiesWizardPage() {
		super(nameResource.toString());
		setTitle(titleResource.toString());
		setDescription(descriptionResource.toString());
	}
	
	/**
	 * The graph is used to resolve the entered URL and the project-relative paths; with the
	 * no-argument constructor it stays null and the raw text is used.
	 */
	public XlsSheetPropertiesWizardPage(ETLGraph graph) {
		this();
		this.graph = graph;
	}

	/**
	 * Creates page's controls.
	 * 
	 * @param parent parent composite where the control will be added
	 */
	@Override
	public void createControl(Composite parent) {
		// initialize dialog units of the page
		initializeDialogUnits(parent);
		
		// container composite
		Composite container = new Composite(parent, SWT.NONE);
		
		// layout of the parent composite
		GridLayout gl = new GridLayout();
		container.setLayout(gl);
		
	    // file url widget
        Composite fileComposite = new Composite(container, SWT.NONE);
        // File row, laid out in three columns: label, URL text and browse button.
        fileComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        gl = new GridLayout();
        gl.numColumns = 3;
        fileComposite.setLayout(gl);
        
        Label label = new Label(fileComposite, SWT.NONE);
        label.setText(fileLabelResource.toString());
        
        fileUrlText = new Text(fileComposite, SWT.BORDER);
        // Each change of the URL text, including those made by browseFile and setFilePath,
        // re-reads the whole file and resets every option.
        fileUrlText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					setErrorMessage(null);
					// With a graph, the text is evaluated through ExString against it; without
					// one, the literal text is used.
					final String fileUrl = graph != null ?  new ExString(((Text)e.widget).getText(), graph).getValue() : fileUrlText.getText();
					final ICommonResource resource = ResourceUtil.getResource(graph, fileUrl);
					// The stream is opened here on the UI thread and handed to the parser inside
					// the runnable; a null stream shows the missing-file message instead.
					final InputStream is = resource.getInputStream();
					if (is != null) {
						ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
						// Forked and cancelable, so the runnable works off the UI thread and
						// touches only the parser; all widget updates wait until run returns.
						dialog.run(true, true, new IRunnableWithProgress() {
							@Override
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
								try {
									monitor.beginTask(readingDataLabelResource.toString(), progressSteps);
									monitor.worked(progressSteps / 2);
									
									// A case-insensitive ".xlsx" ending picks XLSXDataParser, and
									// any other name picks JExcelXLSDataParser; for example
									// "Book.XLSX" gets the first and "data.xls" the second.
									parser = fileUrl.matches("^.*\\.[Xx][Ll][Ss][Xx]$") ? new XLSXDataParser(null) : new JExcelXLSDataParser(null);
									// Sheet "0" is set before the data source, so the first sheet
									// is the one opened.
									parser.setSheetNumber("0");
									parser.setDataSource(is);
									
									// Cancellation is checked only after the parse; its message
									// becomes the page error.
									if (monitor.isCanceled()) {
										throw new InterruptedException(readingDataCanceledResource.toString());
									}
									monitor.done();
								} catch (ComponentNotReadyException e) {
									// Wrapped so that run can throw it; the outer catch unwraps it
									// with getTargetException.
									throw new InvocationTargetException(e);
								}
							}
						});
						// Fills the sheet combo from the new parser before the rows are reset.
						reloadSheets();
	
						// Resets the metadata row to the first sheet row and the data row to the
						// second; the spinners show each index plus one, so they show 1 and 2.
						metadataRow = minRowIndex;
						metadataRowSpinner.setSelection(metadataRow + 1);
						dataRow = minDataRowIndex;
						dataRowSpinner.setSelection(dataRow + 1);
						lastRow = initialRowOffset + previewLines - 1;
						parser.setMetadataRowWithAllowedNone(metadataRow);
						parser.setFirstRow(dataRow);
						previewLines = defaultPreviewSize;
						previewLinesSpinner.setSelection(previewLines);
						setErrorMessage(null);						
						// The preview must be rebuilt before marking, because the mark helpers
						// look up table items by row index.
						refreshPreview();
						markDataRow(dataRow);
						markMetadataRow(metadataRow);
					} else {
						// The message resource and the resolved URL are joined as text.
						setErrorMessage(fileNotExistMessageResource + fileUrl);
					}
				} catch (InvocationTargetException ex) {
					setErrorMessage(ex.getTargetException().getMessage());
				} catch (MalformedURLException ex) {
					setErrorMessage(ex.getMessage());
				} catch (InterruptedException ex) {
					setErrorMessage(ex.getMessage());
				} catch (ComponentNotReadyException ex) {
					setErrorMessage(ex.getMessage());
				} catch (Exception ex) {
					setErrorMessage(ex.getMessage());
				}
				// Runs on success and on every failure, so completion and enablement always match
				// the current text.
				updateCompletion();
				// Non-empty text enables the options, and the charset combo is enabled only for
				// names without an ".xlsx" ending.
				updateControlsEnabled(!StringUtils.isEmpty(fileUrlText.getText()), !fileUrlText.getText().matches("^.*\\.[Xx][Ll][Ss][Xx]$"));
			}
		});
        fileUrlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Button button = new Button(fileComposite, SWT.PUSH);
		button.setText(browseLabelResource.toString());
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseFile();
			}
		});

		// Five columns per row: label, control, label, control and color swatch; the third row
		// starts with two empty labels so that the preview-length controls fall under the row
		// controls.
		Group optionComposite = new Group(container, SWT.SHADOW_ETCHED_IN);
        optionComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        optionComposite.setText("Options");

        GridLayout layout = new GridLayout();
        layout.numColumns = 5;
        optionComposite.setLayout(layout);
		
	    // sheet names
        label = new Label(optionComposite, SWT.NONE);
        label.setText(sheetNameLabelResource.toString());
        
        sheetCombo = new Combo(optionComposite, SWT.BORDER);
        // Opens the sheet named in the combo in a progress dialog, then resets the rows and the
        // preview length exactly as a new file does.
        sheetCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setErrorMessage(null);
				final String sheetName = sheetCombo.getText();
				try {
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
					dialog.run(true, true, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							try {
								monitor.beginTask(readingDataLabelResource.toString(), progressSteps);
								monitor.worked(progressSteps / 2);
								// Asks the parser for the sheet by the combo's text, and later
								// previews read from the parser's current state.
								parser.getSheet(sheetName);

								if (monitor.isCanceled()) {
									throw new InterruptedException(readingDataCanceledResource.toString());
								}
								monitor.done();
							} catch (Exception e) {
								// Every failure, including a null parser, is wrapped and then
								// shown as the page error by the outer catch.
								throw new InvocationTargetException(e);
							}
						}
					});
					
					metadataRow = minRowIndex;
					metadataRowSpinner.setSelection(metadataRow + 1);				
					dataRow = minDataRowIndex;
					dataRowSpinner.setSelection(dataRow + 1);

					lastRow = initialRowOffset + previewLines - 1;
					parser.setMetadataRowWithAllowedNone(metadataRow);
					parser.setFirstRow(dataRow);
					previewLines = defaultPreviewSize;
					previewLinesSpinner.setSelection(previewLines);
					refreshPreview();
					markDataRow(metadataRow);
					markDataRow(dataRow);
				} catch (InvocationTargetException e1) {
					setErrorMessage(e1.getTargetException().getMessage());
				} catch (Exception e1) {
					setErrorMessage(e1.getMessage());
				}
				updateCompletion();
			}
		});
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        sheetCombo.setLayoutData(data);

        // metadata row number
        label = new Label(optionComposite, SWT.NONE);
        label.setText(metadataRowLabelResource.toString());
        data = new GridData();
        data.horizontalIndent = 10;
        label.setLayoutData(data);

        metadataRowSpinner = new Spinner(optionComposite, SWT.BORDER);
        metadataRowSpinner.setMinimum(minRowIndex);
        metadataRowSpinner.setMaximum(maxRowNumber);
		// Converts the 1-based spinner value to a row index. If the new row lies past the rows
		// asked for, lastRow grows to it and the preview is reloaded; otherwise only the parser is
		// told. For example, with 100 preview lines lastRow is 99, so a spinner value of 150 gives
		// index 149, sets lastRow to 149 and asks for 150 rows.
		metadataRowSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					setErrorMessage(null);
					int oldIndex = metadataRow;
					metadataRow = metadataRowSpinner.getSelection() - 1;
					if (metadataRow > lastRow || metadataRow > previewTable.getItemCount()) {
						parser.setMetadataRowWithAllowedNone(metadataRow);
						lastRow = metadataRow;
						refreshPreview();
					} else {
						parser.setMetadataRowWithAllowedNone(metadataRow);
					}					
					// Clears the highlight of the previous metadata row, then repaints both
					// current rows.
					markMetadataRow(oldIndex);
				} catch (Exception ex) {
					setErrorMessage(ex.getMessage());
				}
				updateCompletion();
			}
		});
		// The spinner shows 1 for the initial metadata index 0.
		metadataRowSpinner.setSelection(metadataRow + 1);
		metadataRowSpinner.setToolTipText(metadataRowTooltipResource.toString());
        data = new GridData(GridData.FILL_HORIZONTAL);
        metadataRowSpinner.setLayoutData(data);
        
        // metadata row - color code
		label = new Label(optionComposite, SWT.BORDER);
		label.setBackground(metadataRowColor);
		// Small swatch in the metadata row color, 20 pixels wide, placed beside the metadata
		// spinner.
		data = new GridData(3);
		data.widthHint = 20;
		label.setLayoutData(data);

		// encoding
        label = new Label(optionComposite, SWT.NONE);
        label.setText(encodingLabelResource.toString());

        encodingCombo = new Combo(optionComposite, SWT.BORDER);
        // Rebuilds the parser with the chosen charset and reopens the file from its URL, keeping
        // the current rows and sheet.
        encodingCombo.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String encoding = encodingCombo.getText();
				// The blank first entry of the combo means the parser's default charset decoder.
				if (StringUtils.isEmpty(encoding))
					encoding = Defaults.DataParser.DEFAULT_CHARSET_DECODER;
				URL urlTmp = null; 
				try {
					// With a graph, the path is resolved through the graph and made relative to
					// the project URL; a malformed URL leaves url null, and the failure then
					// reaches the runnable's catch and becomes the page error.
					urlTmp = (graph != null) ? FileUtils.getFileURL(graph.getProjectURL(), graph.resolveRef(fileUrlText.getText())) : FileUtils.getFileURL(fileUrlText.getText());
				} catch (MalformedURLException e1) {
				}
				final URL url = urlTmp;
				// Always builds a binary XLS parser with the chosen charset, because the charset
				// combo is only enabled for non-".xlsx" names. The data and metadata rows and the
				// selected sheet are carried over.
				parser = new JExcelXLSDataParser(null, encoding);
				parser.setSheetNumber("0");
				final String sheetName = sheetCombo.getText();
				// The row settings are applied to the new parser before its data source is set; a
				// failure on the metadata row sets the error message, but loading continues.
				parser.setFirstRow(dataRow);
				try {
					parser.setMetadataRowWithAllowedNone(metadataRow);
				} catch (ComponentNotReadyException e1) {
					setErrorMessage(e1.getMessage());
					
				}
				try {
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(getShell());
					dialog.run(true, true, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							try {							
								monitor.beginTask(readingDataLabelResource.toString(), progressSteps);
								monitor.worked(progressSteps / 2);								
								parser.setDataSource(url.openStream());		
								// With an empty sheet name the parser stays on sheet "0".
								if (!StringUtils.isEmpty(sheetName))
									parser.getSheet(sheetName);
								
								if (monitor.isCanceled()) {
									throw new InterruptedException(readingDataCanceledResource.toString());
								}
								monitor.done();
							} catch (Exception e) {
								throw new InvocationTargetException(e);
							}
						}
					});
					refreshPreview();
					markDataRow(dataRow);
					markMetadataRow(metadataRow);
				}
				catch (InvocationTargetException ex) {
					setErrorMessage(ex.getTargetException().getMessage());
				}
				catch (Exception ex) {
					setErrorMessage(ex.getMessage());
				}
				updateCompletion();
			}
		});
        // Lists every available charset in the map's key order, then inserts a blank entry at the
        // top for the default.
        encodingCombo.setItems(availableCharsets.keySet().toArray(new String[availableCharsets.size()]));
        encodingCombo.add("", 0);
        data = new GridData(GridData.FILL_HORIZONTAL);
        encodingCombo.setLayoutData(data);

        // data row number
        label = new Label(optionComposite, SWT.NONE);
        label.setText(dataRowLabelResource.toString());
        data = new GridData();
        data.horizontalIndent = 10;
        label.setLayoutData(data);

        dataRowSpinner = new Spinner(optionComposite, SWT.BORDER);
        dataRowSpinner.setMinimum(minDataRowIndex);
        dataRowSpinner.setMaximum(maxRowNumber);
        // Same logic as the metadata spinner, but it moves the parser's first data row and scrolls
        // the preview to the data row.
        dataRowSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					setErrorMessage(null);
					int oldIndex = dataRow;
					dataRow = dataRowSpinner.getSelection() - 1;					
					if (dataRow > lastRow || dataRow > previewTable.getItemCount()) {
						parser.setFirstRow(dataRow);
						lastRow = dataRow;
						refreshPreview();
					} else {
						parser.setFirstRow(dataRow);
					}					
					markDataRow(oldIndex);
				} catch (Exception ex) {
					setErrorMessage(ex.getMessage());
				}
				updateCompletion();
			}
		});
        // The spinner shows 2 for the initial data index 1.
        dataRowSpinner.setSelection(dataRow + 1);
        dataRowSpinner.setToolTipText(dataRowTooltipResource.toString());
        data = new GridData(GridData.FILL_HORIZONTAL);
        dataRowSpinner.setLayoutData(data);

		// data row - color code
		label = new Label(optionComposite, SWT.BORDER);
		label.setBackground(dataRowColor);
		data = new GridData(3);
		data.widthHint = 20;
		label.setLayoutData(data);
		
		// empty label to align UI
		label = new Label(optionComposite, SWT.NONE);
        
		// empty label to align UI
        label = new Label(optionComposite, SWT.NONE);

		// number if lines in preview
        label = new Label(optionComposite, SWT.NONE);
        label.setText(previewLinesLabelResource.toString());
        data = new GridData(GridData.BEGINNING);
        data.horizontalIndent = 10;
        label.setLayoutData(data);
        previewLinesSpinner = new Spinner(optionComposite, SWT.BORDER);
        previewLinesSpinner.setMinimum(1);
        previewLinesSpinner.setMaximum(10000);
        previewLinesSpinner.setPageIncrement(100);
        // Sets the preview length, so lastRow = previewLines - 1; for example 50 lines give
        // lastRow 49. Both row indexes are then re-read from their spinners, because
        // refreshPreview may have clamped the fields without changing the spinners, and the table
        // is rebuilt and re-marked.
        previewLinesSpinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					previewLines = previewLinesSpinner.getSelection();
					lastRow = initialRowOffset + previewLines - 1;
					setErrorMessage(null);
					if (metadataRow != metadataRowSpinner.getSelection() - 1)
						metadataRow = metadataRowSpinner.getSelection() - 1;
					if (dataRow != dataRowSpinner.getSelection() - 1)
						dataRow = dataRowSpinner.getSelection() - 1;
					refreshPreview();
					markDataRow(dataRow);
					markMetadataRow(metadataRow);
				} catch (Exception ex) {
					setErrorMessage(ex.getMessage());
				}
				updateCompletion();
			}
		});
        previewLinesSpinner.setSelection(previewLines);
        data = new GridData(GridData.FILL_HORIZONTAL);
        previewLinesSpinner.setLayoutData(data);
        
        // separator
        label = new Label(container, SWT.HORIZONTAL | SWT.SEPARATOR);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 4;
        label.setLayoutData(data);

        // preview widget
        label = new Label(container, SWT.NONE);
        label.setText(previewLabelResource.toString());
        data = new GridData(GridData.BEGINNING);
        label.setLayoutData(data);
        
		// Holds one table item per sheet row, starting at initialRowOffset; refreshPreview adds
		// the columns as they are needed.
		previewTable = new Table(container, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		previewTable.setLinesVisible(true);
        data = new GridData(GridData.FILL_BOTH);
        tableLayout = new TableLayout();
        previewTable.setLayout(tableLayout);
        previewTable.setLayoutData(data);

        // With the text still empty, every option control starts disabled until a URL is entered.
        updateControlsEnabled(!StringUtils.isEmpty(fileUrlText.getText()), !fileUrlText.getText().matches("^.*\\.[Xx][Ll][Ss][Xx]$"));
		
		setControl(container);
	}
	
	/**
	 * Enables the controls that need a loaded file, and enables the charset combo only when the
	 * file name is not ".xlsx".
	 */
	private void updateControlsEnabled(boolean urlNonEmpty, boolean plainXls) {
		sheetCombo.setEnabled(urlNonEmpty);
		metadataRowSpinner.setEnabled(urlNonEmpty);
		// charset applicable only for non-xlsx files 
		encodingCombo.setEnabled(urlNonEmpty && plainXls);
		dataRowSpinner.setEnabled(urlNonEmpty);
        previewLinesSpinner.setEnabled(urlNonEmpty);		
	}
	
	/**
	 * Repaints oldIndex white, then paints the data row and then the metadata row, so the metadata
	 * color wins when both are the same row. Finally it scrolls to the data row. -1 skips a row.
	 * Each index must have a table item, or SWT's getItem throws, which the calling listeners
	 * catch as an error.
	 */
	private void markDataRow(int oldIndex) {
		if (oldIndex != -1) 
        	previewTable.getItem(oldIndex - initialRowOffset).setBackground(defaultRowColor);
    	if (dataRow != -1) {
        	previewTable.getItem(dataRow - initialRowOffset).setBackground(dataRowColor);
        	previewTable.showItem(previewTable.getItem(dataRow - initialRowOffset));
        }
    	if (metadataRow != -1) {
    		previewTable.getItem(metadataRow - initialRowOffset).setBackground(metadataRowColor);
    	}
	}

	/**
	 * Same repainting order as markDataRow, but scrolls to the metadata row instead.
	 */
	private void markMetadataRow(int oldIndex) {
		if (oldIndex != -1) 
        	previewTable.getItem(oldIndex - initialRowOffset).setBackground(defaultRowColor);
    	if (dataRow != -1) {
        	previewTable.getItem(dataRow - initialRowOffset).setBackground(dataRowColor);        	
        }
    	if (metadataRow != -1) {
    		previewTable.getItem(metadataRow - initialRowOffset).setBackground(metadataRowColor);
        	previewTable.showItem(previewTable.getItem(metadataRow - initialRowOffset));
    	}
	}
	
	/**
	 * Asks the parser for lastRow - offset + 1 rows, so lastRow 99 gives 100 rows. A null result
	 * leaves the table untouched. Rows chosen past the returned count are clamped with an error
	 * message: with 40 rows returned and dataRow 60, dataRow and lastRow become 39.
	 */
	private void refreshPreview() {
		String[][] pview = parser.getPreview(initialRowOffset, lastRow - initialRowOffset + 1);
		if (pview == null) {
			return;
		}
		if (dataRow > initialRowOffset + pview.length - 1) {
			dataRow = initialRowOffset + pview.length - 1;
			lastRow = dataRow;
			setErrorMessage("Data row is greater than number of rows in current sheet or in preview.");
		}
		if (metadataRow > initialRowOffset + pview.length - 1) {
			metadataRow = initialRowOffset + pview.length - 1;
			lastRow = metadataRow;
			setErrorMessage("Metadata row is greater than number of rows in current sheet or in preview.");
		}
		// The rows are cleared and rebuilt, but existing columns are kept.
		previewTable.removeAll();
		// The column count is the widest returned row, since rows can differ in length.
		int length = pview.length > 0 ? pview[0].length : 0;
		for (String[] strings : pview) {
			if (strings.length > length) {
				length = strings.length;
			}
		}
		
		for (int i = 0; i < length; i++) {
        	// Columns are only added, never removed, so a narrower sheet keeps the earlier columns
        	// empty.
        	if (previewTable.getColumnCount() < i + 1) {
    			new TableColumn(previewTable, SWT.NONE);
        	    ColumnLayoutData layout = new ColumnWeightData(50);
        	    tableLayout.addColumnData(layout);
        	}
        }

        TableItem[] item = new TableItem[pview.length];
        for (int i = 0; i < pview.length; ++i) {
        	item[i] = new TableItem(previewTable, SWT.NONE);
        	item[i].setText(pview[i]);
        }

        // Sizes each column to its content after the rows are filled, then lays out the container
        // again.
        for (TableColumn column : previewTable.getColumns()) {
        	column.pack();
		}
        
        previewTable.getParent().layout();
	}
	
	/** 
	 * Updates the page completion state.
	 */
	protected void updateCompletion() {
		setPageComplete(isPageComplete());
	}
	
	@Override
	public boolean isPageComplete() {
		// Needs no error message and at least one preview row; previewTable is null before
		// createControl, so the page is incomplete until then.
		return (StringUtils.isEmpty(getErrorMessage()) && previewTable != null && previewTable.getItemCount() > 0);
	}
	
	/**
	 * Determines if we can flip to the next page. 
	 */
	@Override
	public boolean canFlipToNextPage() {
		// Needs a complete page, an owning wizard and a page after this one.
		if (! isPageComplete())
			return false;
		
		IWizard w = getWizard();
		if (w == null)
			return false;
		
		return w.getNextPage(this) != null;
	}
	
	protected void clearSheetSelection() {
		sheetCombo.clearSelection();
	}
	
	/**
	 * A null sheet list leaves the combo empty with nothing selected; otherwise the first sheet is
	 * selected.
	 */
	protected void reloadSheets() {
		clearSheetSelection();
    	if (sheetCombo.getItemCount() > 0)
    		sheetCombo.removeAll();
		
		String[] items = parser.getSheets();
		if (items != null) {
			for (String string : items) {
	    		sheetCombo.add(string);
			}
			sheetCombo.select(0);
		}
	}
	
	private void browseFile() {
		// Opens the URL dialog, starting from the current text and resolving against the graph.
		String result = ResourceUtil.getStringFromURLDialog(getShell(), fileUrlText.getText(), graph, null);
		if (result != null) {
			// A non-null result is normalized and written to the URL text, which fires its modify
			// listener and loads the file.
			fileUrlText.setText(com.tordarel.gui.utils.FileUtils.normalizeFilePath(result));
		}
	}

	/**
	 * Extracts metadata from the parser
	 */
	public GraphMetadata extractMetadata() {
		// Builds the metadata from the parser's current sheet and row settings, and wraps it with
		// a null first argument.
		return new GraphMetadata(null, parser.createMetadata());
	}

	@Override
	public IWizardPage getNextPage() {
		IWizard w = getWizard();
		if (w == null)
			return this;
		IWizardPage nextPage = w.getNextPage(this);
		try {			
			if (nextPage == null) {
				Assert.fail("No page follows");
				return this;
			}
	
			if (nextPage instanceof MetadataEditorWizardPage) {
				GraphMetadata metadataModel = extractMetadata();
				if (metadataModel == null)
					return this;
				((MetadataEditorWizardPage) nextPage).setMetadataModel(metadataModel);
				return nextPage;
			}
		} catch (Throwable t) {
			// Any failure in this block is shown in an error dialog and then rethrown as a
			// RuntimeException.
			MessageDialog.openError(getShell(), "Error", "Extraction of metadata failed:\n\n" + t);
			throw new RuntimeException("Metadata extract failed", t);
		}

		Assert.fail("Unknown page follows");
		
		return nextPage;
	}
	
	@Override
	public void dispose() {
		// Closes the current parser, if one was ever created.
		if (parser != null) {
			parser.close();
		}
	}
	
	/**
	 * Must be called after createControl, which creates the text; setting the text triggers the
	 * same full file load as typing.
	 */
	public void setFilePath(String path) {
		fileUrlText.setText(path);
	}
}
