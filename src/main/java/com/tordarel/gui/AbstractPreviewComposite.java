/*
 * Builds a flat-file preview panel: a bordered frame holding the options area supplied by a
 * subclass, an optional maximize bar, a table of sample rows and an input row with a line-count
 * field and a message strip. setExampleLines reads the flat-file model through two readers.
 * inputReader reports the problematic fields. sampleReader, loaded with string-typed metadata,
 * supplies the cell texts. Cells whose field is problematic get errorColor, and picking a cell
 * with the table cursor selects its field in the metadata editor and shows that cell's error text.
 * setMetadataModel must be called first, because loading does nothing while the model is null.
 */
package com.tordarel.gui;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.metadata.MaximizeRestoreBar;
import com.tordarel.gui.editors.metadata.MetadataEditorPanel;
import com.tordarel.gui.editors.metadata.flat.heuristic.FlatFileMetadataModel;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.aldetec.data.DataRecord;

public abstract class AbstractPreviewComposite extends Composite {
	/**
	 * Set to true only while setExampleLines assigns a computed column width, and reset right
	 * after. Being static, it is shared by every instance.
	 */
	protected static boolean sizingColumns = false;
	/**
	 * NONE creates no maximize bar. LEFT puts the bar in an extra grid column after the options
	 * area. RIGHT puts it beside the table in the table's row.
	 */
	public static final int MAXIMIZE_NONE = 0;
	public static final int MAXIMIZE_LEFT = 1;
	public static final int MAXIMIZE_RIGHT = 2;

	/**
	 * Number of sample rows in the preview; set by the constructor, replaced by setExampleLines
	 * and shown in lineCountText.
	 */
	protected int exampleLines;

	/**
	 * Background for problematic cells. showSelectedCellInfo compares cell backgrounds against
	 * this exact color to decide whether to look up an error message.
	 */
	public static final Color errorColor = new Color(null, 0xe5, 0x73, 0x73);
	private static final TextResource inputColumnTitle = GraphEditor.getResources().createText("MetadataEditorPage.InputColumnLabel", "Input");
	private static final TextResource previewLinesLabel = GraphEditor.getResources().createText("MetadataEditorPage.LinesOfInputFileForPreview", "Lines of input file for preview:");

	protected Text lineCountText;

	/**
	 * Read alongside sampleReader. After each record, its getFields list decides error
	 * highlighting and feeds the model's problematic fields. Its values are not displayed.
	 */
	protected MetadataSource inputReader;

	/**
	 * Loaded with string-typed display metadata; its records supply the text of each table cell.
	 */
	protected MetadataSource sampleReader;

	protected MetadataEditorPanel metadataEditor;

	/**
	 * Must be set before any preview: setExampleLines returns at once while it is null.
	 */
	protected FlatFileMetadataModel flatFileModel;

	/**
	 * Notified by notifyListeners; these are separate from the listeners that addModifyListener
	 * attaches to the line-count text.
	 */
	private List<ModifyListener> modifyListeners = new ArrayList<ModifyListener>();

	/**
	 * Average character width in pixels of the preview font, measured in setExampleLines and used
	 * as the unit of computed column widths.
	 */
	private int fontSize;

	private int maximizeButtonPlacement;

	/**
	 * When true, column widths come from field sizes; when false, the columns are packed to their
	 * content.
	 */
	private boolean computeColumnSize;
	
	protected boolean includeCharsetCombo;

	protected int getMaximizeButtonPlacement() {
		return maximizeButtonPlacement;
	}

	public AbstractPreviewComposite(Composite parent, int style, int exampleLines, int maximizeButtonPlacement,
			boolean computeColumnSize, boolean includeCharsetCombo) {
		super(parent, style);
		this.exampleLines = exampleLines;
		this.maximizeButtonPlacement = maximizeButtonPlacement;
		this.computeColumnSize = computeColumnSize;
		this.includeCharsetCombo = includeCharsetCombo;
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0; 
		fontSize = 0;
		this.setLayout(layout);

		
		this.inputReader = new FlatFileSampleReader();
		this.sampleReader = new FlatFileSampleReader();
		// createContentArea calls the abstract createOptionsArea and getColumnCount while this
		// constructor is still running. Subclass overrides therefore run before the subclass's own
		// field initializers and constructor body, and must not depend on them.
		createContentArea(this, style);

	}

	public void setMetadataModel(FlatFileMetadataModel importedMetadata) {
		this.flatFileModel = importedMetadata;
	}

	public void setMetadataEditor(MetadataEditorPanel editor) {
		this.metadataEditor = editor;
	}

	/**
	 * Has effect only for LEFT or RIGHT placement; with NONE no bar exists and the listener is not
	 * attached.
	 */
	public void addMaximizeSelectionListener(SelectionListener listener) {
		if (maximizeButton != null) {
			maximizeButton.addSelectionListener(listener);
		}
	}

	private void createContentArea(Composite parent, int style) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;

		composite.setLayout(layout);

		this.createTable(composite);
	}

	protected abstract void createOptionsArea(Composite parent);
	
	protected abstract int getColumnCount();

	private Table table;

	private MaximizeRestoreBar maximizeButton;
	private Composite messageFrame;
	private Label errorLabel;
	private TableCursor tableCursor;
	private Color defaultBackground;

	private void createTable(Composite composite) {
		Composite parsedFrame = new Composite(composite, SWT.BORDER);
		parsedFrame.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		GridLayout layout = new GridLayout();
		boolean maximizeInSpecial = maximizeButtonPlacement == MAXIMIZE_LEFT;
		boolean maximizeOut = maximizeButtonPlacement == MAXIMIZE_RIGHT;
		// Examples: LEFT with two option columns gives 3 grid columns and a table spanning all 3.
		// RIGHT with three option columns gives 3 columns, a table spanning 2 and the bar in the
		// last one.
		int numColumns = getColumnCount() + (maximizeInSpecial ? 1 : 0);
		if (numColumns == 1 && maximizeButtonPlacement == MAXIMIZE_RIGHT) {
			// keep a separate column for the maximize button
			numColumns = 2; 
		}
		layout.numColumns = numColumns;		
		parsedFrame.setLayout(layout);

		// Created before the table so its controls fill the first grid cells.
		createOptionsArea(parsedFrame);

		if (maximizeInSpecial) {
			this.maximizeButton = new MaximizeRestoreBar(parsedFrame);
		}

		
		table = new Table(parsedFrame, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		// With RIGHT placement, one column is left free so the bar sits next to the table in the
		// same row.
		gd.horizontalSpan = numColumns - (maximizeOut ? 1 : 0);
		table.setLayoutData(gd);

		if (maximizeOut) {
			this.maximizeButton = new MaximizeRestoreBar(parsedFrame);
		}
		if (maximizeButton != null) {
			GridData data = new GridData();
			data.horizontalAlignment = SWT.END;
			data.verticalAlignment = SWT.TOP;
			maximizeButton.setLayoutData(data);
		}

		tableCursor = new TableCursor(table, SWT.NONE);
		// Moving the cursor selects the whole row in the table, then refreshes the field selection
		// and the error message for the new cell.
		tableCursor.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				table.setSelection(new TableItem[] { tableCursor.getRow() });

				showSelectedCellInfo();
			}

		});
		// Spans every grid column, so the input row sits alone below the table.
		createInputRow(parsedFrame, numColumns);
	}

	private void createInputRow(Composite parent, int columns) {
		Composite inputFrame = new Composite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
		gd.horizontalSpan = columns;
		inputFrame.setLayoutData(gd);

		GridLayout layout = new GridLayout();
		layout.numColumns = 4;

		inputFrame.setLayout(layout);

		Label label = new Label(inputFrame, SWT.NONE);
		label.setText(previewLinesLabel.toString());
		label.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false, false));

		lineCountText = new Text(inputFrame, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(GridData.FILL, SWT.CENTER, false, false);
		data.widthHint = 100;

		lineCountText.setLayoutData(data);
		lineCountText.setText(String.valueOf(exampleLines));
		
		messageFrame = new Composite(inputFrame, SWT.BORDER);
		messageFrame.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		
		// Captured before any error color is applied, so clearing a message can restore the
		// original background.
		defaultBackground = messageFrame.getBackground();
		
		layout = new GridLayout();
		layout.numColumns = 1;
		messageFrame.setLayout(layout);
		
		errorLabel = new Label(messageFrame, SWT.NONE);
		errorLabel.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
		
		setErrorBackground(defaultBackground);
		
	}

	/**
	 * Null or empty text clears the label and restores the default background; any other text is
	 * shown on errorColor.
	 */
	private void setErrorMessage(String errorMessage) {
		if (errorMessage == null || errorMessage.equals("")) {
			errorLabel.setText("");
			setErrorBackground(defaultBackground);
		} else {
			errorLabel.setText(errorMessage);
			setErrorBackground(errorColor);
		}
	}

	private void setErrorBackground(Color color) {
		messageFrame.setBackground(color);
		errorLabel.setBackground(color);
	}

	private void showSelectedCellInfo() {
		if (tableCursor == null || tableCursor.isDisposed()) {
			return;
		}
		final TableItem row = tableCursor.getRow();
		final int column = tableCursor.getColumn();
		if (row == null) {
			return;
		}
		// Finds the row index by identity. If the row is not found, i ends at items.length and the
		// error lookup below is skipped.
		TableItem[] items = row.getParent().getItems();
		int i = 0;
		for (; i < items.length; i++) {
			if (items[i] == row) {
				break;
			}
		}

		if (metadataEditor != null) {
			// Assumes the first top-level field is the record and its children match the table
			// columns by index; the trailing input column has no field and is skipped.
			List<FieldMetadata> childFields = flatFileModel.getMetadataModel().getFields().get(0).getChildFields();
			if (column < childFields.size()) {
				metadataEditor.setFields(new FieldMetadata[] { childFields.get(column) });
			}
		}

		// Only cells that setExampleLines painted errorColor get a message. The row index i and
		// the column are passed to the model's getErrorMessage.
		if (row.getBackground(column).equals(errorColor) && i < items.length) {
			setErrorMessage(flatFileModel.getErrorMessage(i, column));
		} else {
			setErrorMessage((String) null);
		}

	}

	/**
	 * Listeners run asynchronously, so they fire after this synchronous reload has finished.
	 */
	protected void refreshAll() {
		notifyListeners();
		reload(true);
	}

	protected abstract void updateImpliedSettings(boolean force);

	public abstract void updateSampleRows();

	public void addModifyListener(ModifyListener listener) {
		if (lineCountText != null) {
			lineCountText.addModifyListener(listener);
		}
	}

	public void addVerifyListener(VerifyListener listener) {
		if (lineCountText != null) {
			lineCountText.addVerifyListener(listener);	
		}
	}

	public abstract void addTextModifyListener(ModifyListener listener);

	/**
	 * @param forceImpliedSettings if true, the explicit "implied settings"
	 *  stored with metadata will be ignored and new implied settings will
	 *  be scanned out of the preview data
	 */
	public void reload(boolean forceImpliedSettings) {
		// The input reader is reset before the implied settings are updated; setExampleLines then
		// resets the sample reader itself.
		inputReader.reset();
		updateImpliedSettings(forceImpliedSettings);
		setExampleLines(exampleLines);
	}
	
	/**
	 * Reloads data preview, keeping the current implied settings.
	 */
	public void refreshPreview() {
		inputReader.reset();
		setExampleLines(exampleLines);
	}

	private void removeExtraRows() {
		// Removes items from index exampleLines to the last one. For example, 10 items with
		// exampleLines lowered to 6 removes indices 6 to 9.
		table.remove(exampleLines, table.getItemCount() - 1);
	}

	/**
	 * @param fontSize
	 *            The fontSize to set.
	 */
	protected void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * @return Returns the fontSize.
	 */
	protected int getFontSize() {
		return fontSize;
	}

	public void addChangeListener(ModifyListener listener) {
		modifyListeners.add(listener);
	}

	public void removeChangeListener(ModifyListener listener) {
		modifyListeners.remove(listener);
	}

	protected void notifyListeners() {
		// Deferred to the UI thread's queue. Each listener receives a null event, so it must not
		// dereference it.
		getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				for (ModifyListener listener : modifyListeners) {
					listener.modifyText(null);
				}
			}
		});
	}

	public int getExampleLines() {
		return exampleLines;
	}

	protected void clearColumns() {
		// Rows are cleared first and then every column is disposed, so a column rebuild starts
		// from an empty table.
		table.removeAll();
		TableColumn[] columns = table.getColumns();
		for (int i = 0; i < columns.length; i++) {
			columns[i].dispose();
		}
		table.redraw();

	}

	/**
	 * A smaller count only trims rows without reading the file again; for example, 20 to 5 keeps
	 * rows 0 to 4. An equal or larger count reloads both readers and refills every row.
	 */
	public void setExampleLines(int lineCount) {
		if (flatFileModel == null) {
			return;
		}
		if (lineCount < exampleLines) {
			exampleLines = lineCount;
			removeExtraRows();
			return;
		}
		exampleLines = lineCount;
		try {

			List<FieldMetadata> recordFields = flatFileModel.getMetadataModel().getFields().get(0).getChildFields();
			// The table holds one column per field plus the trailing input column. Any other count
			// means the columns must be rebuilt.
			boolean firstTimeGenerate = table.getColumnCount() != recordFields.size() + 1;

			// Cleared before reading and refilled row by row through addAllProblematicFields
			// below.
			flatFileModel.resetProblematicFields();
			inputReader.loadFromFlatFile(flatFileModel, exampleLines);

			sampleReader.reset(); 
			sampleReader.loadFromFlatFile(flatFileModel, exampleLines);
			
			// create clean copy of the model for displaying the preview
			GraphMetadata displayMetadata = flatFileModel.getMetadataModel().createCopy();
			// all data is displayed as string
			for (Iterator<?> fieldIterator = displayMetadata.getFields().get(0).getChildFields().iterator(); fieldIterator.hasNext();) {
				// Every display field becomes a string with a blank name attribute, so the sample
				// reader yields text for each value whatever its real type is.
				FieldMetadata dataField = (FieldMetadata) fieldIterator.next();
				dataField.setType(new ExString("string"));
				dataField.setPropertyValue(AttributeConstants.NAME.getName(), "");
			}
			sampleReader.loadFromGraph(displayMetadata);

			// A fixed monospaced font lets a single average character width size every column.
			Font font = new Font(null, new FontData[] { new FontData("Courier New", 10, SWT.NORMAL) });

			GC gc = new GC(table);
			gc.setFont(font);
			setFontSize(gc.getFontMetrics().getAverageCharWidth());
			gc.dispose();

			if (firstTimeGenerate) {
				clearColumns();
				for (int i = 0; i < recordFields.size(); i++) {
					TableColumn column = new TableColumn(table, SWT.LEFT);
					column.setText(recordFields.get(i).getName().toString());

					if (computeColumnSize) {
						sizingColumns = true;
						// Width is (size + 1) × char width + 2 × char width / 3, using integer
						// division. For size 10 and width 7: 11 × 7 + 14 / 3 = 77 + 4 = 81 pixels.
						// A non-numeric size throws NumberFormatException, which the outer catch
						// handles.
						table.getColumn(i).setWidth((Integer.valueOf(recordFields.get(i).getSize().toString()) + 1) *
								getFontSize() + 2 * getFontSize() / 3);
						sizingColumns = false;
					}
				}
				// Trailing column with no field behind it; showSelectedCellInfo skips it when
				// choosing a field.
				TableColumn inputColumn = new TableColumn(table, SWT.NONE);

				inputColumn.setText(inputColumnTitle.toString());
			} else {
				for (int i = 0; i < recordFields.size(); i++) {
					table.getColumn(i).setText(recordFields.get(i).getName().toString());

					if (computeColumnSize) {
						sizingColumns = true;
						table.getColumn(i).setWidth(
								(Integer.valueOf(recordFields.get(i).getSize().toString()) + 1)
								* getFontSize() + 2 * getFontSize() / 3);
						sizingColumns = false;
					}
				}
				// Columns are reused, and only titles and widths are refreshed; the input column
				// sits at index recordFields.size().
				table.getColumn(recordFields.size()).setText(inputColumnTitle.toString());
			}

			// Reads the first record from each reader. An IllegalArgumentException from the input
			// reader is ignored so the preview still fills.
			DataRecord record = sampleReader.createRecord();
			try {
				inputReader.createRecord();
			} catch (IllegalArgumentException e) {
				// nothing
			}
			
			// skip several lines in input preview
			for (int skipSourceRows = flatFileModel.getSkipSourceRows(); skipSourceRows > 0 && record != null; skipSourceRows--) {
				// Both readers advance together, so loop index i refers to the same source line in
				// each.
				record = sampleReader.createRecord(); 
				inputReader.createRecord();
			}

			int lastIndex = 0;
			// Stops after exampleLines rows or as soon as the sample reader returns null.
			for (int i = 0; i < exampleLines && record != null; i++) {
				List<MetadataField> flds = inputReader.getFields();
				flatFileModel.addAllProblematicFields(flds);

				TableItem item;
				if (table.getItemCount() > i) {
					item = table.getItem(i);
				} else {
					item = new TableItem(table, SWT.NONE);
				}

				String fields[] = new String[record.getNumFields()];
				for (int j = 0; j < fields.length; j++) {
					if (flds.contains(new MetadataField(i + flatFileModel.getSkipSourceRows() + 1, j))) {
						item.setBackground(j, errorColor);
					} else {
						item.setBackground(j, Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
					}
					// Empty values are shown as ""; all others pass through specCharToString.
					if(!StringUtils.isEmpty(record.getField(j).toString())) {
						fields[j] = org.aldetec.util.string.StringUtils
								.specCharToString(record.getField(j).toString());
					} else {
						fields[j] = "";
					}
				}
				item.setText(fields);
				item.setFont(font);

				record = sampleReader.createRecord();
				inputReader.createRecord();
				lastIndex = i;
			}
			// remove extra rows:
			if (lastIndex < table.getItemCount() - 1) {
				table.remove(lastIndex + 1, table.getItemCount() - 1);
			}

			if (firstTimeGenerate) {
				// The column hooks fire only when the columns were rebuilt.
				onColumnsCreated(table.getColumns().length);
				// the last column is only packed
				for (int i = 0; i < table.getColumns().length; i++) {
					// Field columns are sized from the field size or packed, and then passed to
					// onColumnCreated.
					if (i < table.getColumns().length - 1) {
						if (computeColumnSize) {
							table.getColumn(i).setWidth(
								(Integer.valueOf(recordFields.get(i).getSize().toString()) + 1)	* getFontSize() + 2 * getFontSize() / 3);
						}
						else {
							table.getColumn(i).pack();
						}
						onColumnCreated(table.getColumn(i), i);
					} else {
						table.getColumn(i).pack();
					}
				}
				table.setFont(font);
			}

		} catch (Exception e) {
			// Any failure is only printed, and the table keeps whatever state it had reached; the
			// cell info is refreshed regardless.
			e.printStackTrace();
		}
		showSelectedCellInfo();
	}

	/**
	 * Empty hooks that subclasses may override to adjust columns after a rebuild.
	 */
	protected void onColumnsCreated(int columnCount) {}

	protected void onColumnCreated(TableColumn column, int index) {}
}
