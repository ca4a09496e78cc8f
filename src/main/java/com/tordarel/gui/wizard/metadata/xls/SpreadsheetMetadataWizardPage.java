/*
 * Builds a wizard page that loads an Excel spreadsheet from a URL, with an optional password, into
 * a tabbed preview next to a properties panel, and turns the header cells the user marks into
 * child fields of a delimited metadata record. The two fields `mapping` (sheet-wide settings) and
 * `cellsMapping` (per-cell settings) are shared by every widget built in `createControl`, so that
 * method must run before `loadFile` or any button handler. Loading a file auto-marks the selected
 * header cells. `isPageComplete` and `getNextPage` then call `extractGraphMetadata`, which pairs
 * each mapped header cell with a data cell offset by its skip, takes field names from the headers
 * and types and formats from the data cells, and inserts the fields into a copy of a default
 * record.
 */
package com.tordarel.gui.wizard.metadata.xls;

import com.tordarel.gui.SkipOffsetsEditor;
import com.tordarel.gui.MappingModeAction;
import com.tordarel.gui.MappingProperties;
import com.tordarel.gui.MappingSheet;
import com.tordarel.gui.CellSelectionProvider;
import com.tordarel.gui.CellTypeConverter;
import com.tordarel.gui.CellPropertiesModel;
import com.tordarel.gui.CellPropertiesMapping;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.editors.metadata.type.attribute.AttributeConstants;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.editors.spreadsheet.properties.Orientation;
import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer;
import com.tordarel.gui.editors.spreadsheet.viewer.Row;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHost;
import com.tordarel.gui.editors.spreadsheet.viewer.Cell;
import com.tordarel.gui.editors.spreadsheet.viewer.ExtractMode;
import com.tordarel.gui.editors.spreadsheet.viewer.CellFormatPanel;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetViewer;
import com.tordarel.gui.CellSelection;
import com.tordarel.gui.MappingStateMonitor;
import com.tordarel.gui.PointSorter;
import com.tordarel.gui.jface.dialogs.SpreadsheetMappingDialog;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.CellSelectionAdapter;
import com.tordarel.gui.utils.ResourceUtil;
import com.tordarel.gui.wizard.metadata.MetadataEditorWizardPage;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;
import org.aldetec.metadata.DataFieldFormatType;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.aldetec.util.string.StringUtils;

public class SpreadsheetMetadataWizardPage extends WizardPage {

	/**
	 * Serves as both the page name passed to the superclass and the page title.
	 */
	private static final String PAGE_NAME = "Extract metadata from an Excel XLS(X) spreadsheet";
	
	private static final String DESCRIPTION =
		"Pick a file you want to extract metadata from (Excel .xls or .xlsx), select cells that represent the headers of " +
		"your data and hit Mark selection as field(s).\n" +
		"Optionally you can adjust Data Offset to the first data cell for correct type extraction.";
	
	private static final String PAGE_TITLE = PAGE_NAME;
	
	private static final String FILE_URL_LABEL = "File URL";
	private static final String PASSWORD_LABEL = "Encryption password";
	private static final String BROWSE_BUTTON_LABEL = "Browse";
	private static final String MARK_BUTTON_LABEL = "Mark selection as field(s)";
	private static final String CLEAR_BUTTON_LABEL = "Clear";
	
	/**
	 * Prefix for the fallback label of a header cell with no value in vertical orientation;
	 * `createFieldsFromCells` appends the column reference to it.
	 */
	private static final String COLUMN_PREFIX = "Column";
	/**
	 * Prefix for the fallback label in other orientations, followed by the 1-based row number, so
	 * a header at y=4 becomes "Row5".
	 */
	private static final String ROW_PREFIX = "Row";
	
	/**
	 * Used to resolve property references in the file URL and passed to the URL dialog; it stays
	 * null when the no-argument constructor is used, and `loadFile` then uses the typed path as
	 * is.
	 */
	private ETLGraph graph;
	
	/**
	 * File name without extension of the last loaded file; it is set by `loadFile` and combined
	 * with the selected sheet name to name the record in `createDefaultGraphMetadata`.
	 */
	private String baseName;
	
	/**
	 * Composite containing the spreadsheet preview and the properties, divided by a sash.
	 */
	private Composite sashContainer;

	/**
	 * Sash used for resizing the spreadsheetControl
	 */
	private Sash sash;

	/**
	 * Control with all sheets in spreadsheet.
	 */
	private TabSpreadsheetViewer spreadsheetViewer;
	
	/**
	 * Per-cell mapping modes and skips; the mark and clear buttons write it, and `isPageComplete`
	 * and the extraction read it.
	 */
	private MappingSheet cellsMapping = new MappingSheet();
	
	/**
	 * Sheet-wide settings such as orientation and default skip, shared with the offset editor, the
	 * controller and the color provider.
	 */
	private SpreadsheetMapping mapping = new SpreadsheetMapping();
	
	private Text fileUrlText;
	private Text passwordText;
	
	private Button markButton;
	private Button clearButton;
	
	/**
	 * Composite containing all Properties -related stuff.
	 */
	private Composite propertiesComposite;
	
	private CellSelectionProvider cellSelection;
	private CellPropertiesModel mappingController;
	/**
	 * Holds the chosen extract mode (CLOVER, EXCEL or other), which decides whether and how a
	 * FORMAT attribute is written on each extracted field.
	 */
	CellFormatPanel extractFormatWidget;

	/**
	 * Chains to the public constructor for the title and description, then keeps the graph for
	 * resolving the file URL.
	 */
	protected SpreadsheetMetadataWizardPage(ETLGraph graph) {
		this();
		this.graph = graph;
	}

	public SpreadsheetMetadataWizardPage() {
		super(PAGE_NAME);
		
		setTitle(PAGE_TITLE);
		setDescription(DESCRIPTION);
	}

	/**
	 * Builds three areas in order: the file and password row, the mark/clear/offset/format
	 * toolbar, and a sash-split area holding the preview and the properties tree. It then creates
	 * the selection adapter and the controller that all later listeners depend on. The listeners
	 * registered at the end keep button states, page completion, the offsets editor and the
	 * highlighting in step with the shared mapping objects.
	 */
	public void createControl(Composite parent) {
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayout(new GridLayout());
		
		// address line
		Composite fileAndPasswordComposite = new Composite(rootComposite, SWT.NONE);
		fileAndPasswordComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Five columns hold the URL label, the URL text, the Browse button, the password label and
		// the password text.
		GridLayout layout = new GridLayout(5, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		fileAndPasswordComposite.setLayout(layout);
		
		Label fileLabel = new Label(fileAndPasswordComposite, SWT.NONE);
		fileLabel.setText(FILE_URL_LABEL);

		fileUrlText = new Text(fileAndPasswordComposite, SWT.BORDER);
		fileUrlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button fileButton = new Button(fileAndPasswordComposite, SWT.PUSH);
		fileButton.setText(BROWSE_BUTTON_LABEL);
		fileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseFile();
			}
		});
		
		Label passwordLabel = new Label(fileAndPasswordComposite, SWT.NONE);
		// The leading spaces add a visual gap between the Browse button and the password label.
		passwordLabel.setText("   " + PASSWORD_LABEL);

		passwordText = new Text(fileAndPasswordComposite, SWT.BORDER | SWT.PASSWORD);
		GridData gd = new GridData();
		passwordText.setLayoutData(gd);
		
		// field extraction mark buttons
		Group mainGroup = new Group(rootComposite, SWT.NONE);
		mainGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		mainGroup.setLayout(new GridLayout(1, false));

		Composite topComposite = new Composite(mainGroup, SWT.NONE);
		topComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		// Four columns hold the Mark button, the Clear button, the data offset editor and the
		// format panel.
		layout = new GridLayout(4, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		topComposite.setLayout(layout);

		markButton = new Button(topComposite, SWT.NONE);
		markButton.setText(MARK_BUTTON_LABEL);
		// Both buttons start disabled; `updateButtonStates` enables them once the selection
		// listener added further down fires.
		markButton.setEnabled(false);
		
		clearButton = new Button(topComposite, SWT.NONE);
		clearButton.setText(CLEAR_BUTTON_LABEL);
		clearButton.setEnabled(false);

		// The tracker listens to both the sheet mapping and the controller (registered at the end
		// of this method), so the offset editor reflects changes from either.
		MappingStateMonitor offsetsTracker = new MappingStateMonitor(mapping, cellsMapping);
		SkipOffsetsEditor dataOffsetWidget = new SkipOffsetsEditor(mapping, cellsMapping, offsetsTracker);
		dataOffsetWidget.createControl(topComposite);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.horizontalIndent = 15;
		dataOffsetWidget.getControl().setLayoutData(gd);

		extractFormatWidget = new CellFormatPanel();
		extractFormatWidget.createControl(topComposite);
		extractFormatWidget.getControl().setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		
		// Sets every selected cell to AUTO mode, then refreshes the buttons and the completion
		// state, because the set of mapped cells decides both.
		markButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MappingModeAction.applyMapping(mappingController, MappingMode.AUTO, cellsMapping, mapping);
				updateButtonStates();
				setPageComplete(isPageComplete());
			}
		});
		// The same as Mark but sets the selected cells back to UNMAPPED, which can drop the page
		// back to incomplete.
		clearButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MappingModeAction.applyMapping(mappingController, MappingMode.UNMAPPED, cellsMapping, mapping);
				updateButtonStates();
				setPageComplete(isPageComplete());
			}
		});
		
		// sash form
		sashContainer = new Composite(mainGroup, SWT.NONE);
		sashContainer.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		sashContainer.setLayout(new FormLayout());
		
		sash = new Sash(sashContainer, SWT.VERTICAL);
		FormData formData = new FormData();
		// The sash starts at 70% of the container width; its drag handler below replaces this with
		// a pixel offset.
		formData.left = new FormAttachment(70, 0);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		sash.setLayoutData(formData);
		// Clamps the drag position to between 0 and the shell client width minus the sash width,
		// then re-attaches the sash at that pixel offset and lays out again. For example, a client
		// width of 800 and a sash width of 5 give right=795, so a drag to 900 lands at 795 and a
		// drag to -10 lands at 0.
		sash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				final Sash sash = (Sash) e.widget;
				Rectangle sashRect = sash.getBounds();
				Rectangle shellRect = sash.getShell().getClientArea();
				final int right = shellRect.width - sashRect.width;
				e.x = Math.max(Math.min(e.x, right), 0);
				if (e.x != sashRect.x) {
					FormData fd = (FormData) sash.getLayoutData();
					fd.left = new FormAttachment(0, e.x);
					sash.getParent().layout();
				}
			}
		});
		
		// spreadsheet preview
		spreadsheetViewer = new TabSpreadsheetViewer(sashContainer, SWT.BORDER | SWT.BOTTOM, false);
		formData = new FormData();
		formData.left = new FormAttachment(0);
		// The preview's right edge and the properties panel's left edge (below) are both attached
		// to the sash, so moving the sash resizes both.
		formData.right = new FormAttachment(sash);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		spreadsheetViewer.getControl().setLayoutData(formData);
		
		// properties viewer
		propertiesComposite = new Composite(sashContainer, SWT.NONE);
		propertiesComposite.setLayout(new GridLayout(1, false));
		formData = new FormData();
		formData.left = new FormAttachment(sash);
		formData.right = new FormAttachment(100);
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100);
		propertiesComposite.setLayoutData(formData);
		
		Label propertiesLabel = new Label(propertiesComposite, SWT.NONE);
		propertiesLabel.setText("Properties");
		
		
		// Set the maximum records to 1
		mapping.setMaxRecords(1);
		
		
		// Wraps the viewer's cell selection; the controller, the color provider and
		// `updateButtonStates` all read the selection through this object.
		cellSelection = new CellSelectionAdapter(spreadsheetViewer);
		mappingController = new CellPropertiesModel(cellSelection, cellsMapping, mapping);
		
		SpreadsheetMappingDialog.PropertyTreeContentProvider mappingPropertiesProvider =
				new SpreadsheetMappingDialog.PropertyTreeContentProvider(mapping, mappingController,
						new SpreadsheetMappingDialog.CellSelector(spreadsheetViewer));
		// Builds the property tree inside the properties panel; the returned control is not kept
		// because the panel owns it.
		SpreadsheetMappingDialog.createPropertiesViewer(
				propertiesComposite, mapping, cellsMapping, mappingController, mappingPropertiesProvider, false).getControl();
		
		// Enter in either the URL or the password field loads the file, as Browse does.
		TraverseListener traverseListener = new EnterKeyTraverseListener();
		fileUrlText.addTraverseListener(traverseListener);
		passwordText.addTraverseListener(traverseListener);
		
		cellSelection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateButtonStates();
			}
		});
		
		// The color provider is installed through a sheet initializer, so it is set on the sheet
		// viewer passed to `initialize`, not only on one sheet.
		SpreadsheetViewer.CellHighlightProvider cellColorProvider = new SpreadsheetMappingDialog.CellColorProvider(mapping,
				cellsMapping, cellSelection,
				new SpreadsheetMappingDialog.ColumnHeadersTracker(mapping, cellsMapping, mappingController));
		spreadsheetViewer.setSpreadsheetViewerInitializer(new TabSpreadsheetViewer.SheetInitializer() {
			@Override
			public void initialize(SpreadsheetViewer spreadsheetViewer) {
				spreadsheetViewer.setCellHighlightProvider(cellColorProvider);
			}
		});
		// Starts the viewer with no input, so the page opens empty until a file is loaded.
		spreadsheetViewer.setInputURL(null, null, false);
		// Switching tabs changes the sheet name used in the record name, so completion is
		// recomputed, which also re-runs the extraction.
		spreadsheetViewer.addTabSelectionLintener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(isPageComplete());
			}
		});
		
		mapping.addListener(offsetsTracker);
		mappingController.addPropertyChangeListener(offsetsTracker);
		dataOffsetWidget.setPropertiesProvider(mappingController);
		SpreadsheetMappingDialog.RedrawListener.register(mapping, mappingController, spreadsheetViewer);
		
		// JFace requires this call so the wizard can show the page.
		setControl(rootComposite);
	}
	
	/**
	 * Enables Clear if any selected cell has properties with a mode other than UNMAPPED, and Mark
	 * if any selected cell is unmapped or has no properties. A mixed selection enables both, and
	 * an empty selection disables both.
	 */
	private void updateButtonStates() {
		boolean isEnabledAddButton = false;
		boolean isEnabledRemoveButton = false;
		for (Point point : cellSelection.getSelectedCells()) {
			MappingProperties properties = cellsMapping.getCellProperties(point);
			if (properties != null && MappingMode.UNMAPPED != properties.getMappingMode()) {
				isEnabledRemoveButton = true;
			} else {
				isEnabledAddButton = true;
			}
		}
		markButton.setEnabled(isEnabledAddButton);
		clearButton.setEnabled(isEnabledRemoveButton);
	}
	
	
	/**
	 * A null result means the dialog produced no choice, so the text and preview stay unchanged;
	 * otherwise the normalized path is written to the URL field and loaded.
	 */
	private void browseFile() {
		String result = ResourceUtil.getStringFromURLDialog(getShell(), fileUrlText.getText(), graph, null);
		if (result == null) {
			return;
		}
		result = FileUtils.normalizeFilePath(result);
		fileUrlText.setText(result);
		loadFile(result);
	}

	private void markSelectionAsFields() {
		// select single cell
		spreadsheetViewer.getSpreadsheetViewer().getGrid().setSelection(0);

		// For each selected header cell, the paired data cell is taken from row 1 of the same
		// column, whatever the skip settings.
		List<Point> headerCellCoords = cellSelection.getSelectedCells();
		List<Point> dataCellCoords = new ArrayList<>();
		for (Point headerPoint : headerCellCoords) {
			dataCellCoords.add(new Point(headerPoint.x, 1));
		}
		List<Cell> headerCells = spreadsheetViewer.getSpreadsheetViewer().getDataCells(headerCellCoords);
		List<Cell> dataCells = spreadsheetViewer.getSpreadsheetViewer().getDataCells(dataCellCoords);
		// If the viewer returns lists of unequal length, the two lists can't be paired by index,
		// so the method returns without mapping anything.
		if (headerCells.size() != dataCells.size()) {
			return;
		}
		// Trims the selection from the left: leading cells whose header and row-1 values are both
		// null are deselected, and the loop stops at the first column with any value. The loop
		// below does the same from the right, so a selection A..E with A and E empty leaves B..D.
		for (int i = 0; i < headerCells.size(); i++) {
			Cell headerCell = headerCells.get(i);
			Cell dataCell = dataCells.get(i);
			String headerCellValue = headerCell == null ? null : headerCell.getValue();
			String dataCellValue = dataCell == null ? null : dataCell.getValue();
			if (headerCellValue != null || dataCellValue != null) {
				break;
			}
			spreadsheetViewer.getSpreadsheetViewer().getGrid().deselectCell(headerCellCoords.get(i));
		}
		for (int i = headerCells.size() - 1; i >= 0; i--) {
			Cell headerCell = headerCells.get(i);
			Cell dataCell = dataCells.get(i);
			String headerCellValue = headerCell == null ? null : headerCell.getValue();
			String dataCellValue = dataCell == null ? null : dataCell.getValue();
			if (headerCellValue != null || dataCellValue != null) {
				break;
			}
			spreadsheetViewer.getSpreadsheetViewer().getGrid().deselectCell(headerCellCoords.get(i));
		}
		// The properties and the selection event are refreshed after the deselection so that
		// `applyMapping` sees the trimmed selection.
		mappingController.refreshAllProperties(true);
		mappingController.fireSelectionChanged();
		
		MappingModeAction.applyMapping(mappingController, MappingMode.AUTO, cellsMapping, mapping);
		
		updateButtonStates();
		setPageComplete(isPageComplete());
	}
	
	/**
	 * Creates a metadata object with one delimited record using "|" as the field delimiter and the
	 * default record delimiter. The record is named baseName_sheetName, for example
	 * "report_Sheet1", and the name is normalized only when `isValidObjectName` rejects it.
	 */
	private GraphMetadata createDefaultGraphMetadata() {
		GraphMetadata graphMetadata = new GraphMetadata(null);
		// Reads the sheet name from the text of the selected tab, which relies on the viewer's
		// control being a `CTabFolder`.
		String sheetName = ((CTabFolder) spreadsheetViewer.getControl()).getSelection().getText();
		String fieldMetadataName = baseName + '_' + sheetName;
		if (!StringUtils.isValidObjectName(fieldMetadataName)) {
			fieldMetadataName = StringUtils.normalizeName(fieldMetadataName);
		}
		FieldMetadata fieldMetadata = new FieldMetadata(graphMetadata, null);
		fieldMetadata.setName(new ExString(fieldMetadataName));
		fieldMetadata.setType(new ExString("delimited"));
		fieldMetadata.setPropertyValue("fieldDelimiter", new ExString("|"));
		fieldMetadata.setPropertyValue("recordDelimiter", new ExString(MetadataUtils.getDefaultRecordDelimiter()));
		graphMetadata.getFields().add(fieldMetadata);
		return graphMetadata;
	}

	/**
	 * Appends the mapped cells as fields to a fresh default record. On a `ParseException` the page
	 * shows the message and returns the default record without any extracted fields.
	 */
	private GraphMetadata extractGraphMetadata() {
		GraphMetadata graphMetadata = createDefaultGraphMetadata();
        try {
			graphMetadata = extractMetadataAtEnd(graphMetadata, mapping, cellsMapping, spreadsheetViewer, extractFormatWidget.getExtractMode());
		} catch (ParseException e) {
			setErrorMessage(e.getMessage());
		}
		return graphMetadata;
	}
	
	/**
	 * Extracts metadata from the current selection, not from the saved mapping. Each selected cell
	 * counts as ORDER with the default skip, and data cells use the cell's own skip if it is
	 * mapped, or the default skip otherwise. The fields are inserted at `insertPosition`.
	 */
	public static GraphMetadata extractMetadata(GraphMetadata editedGraphMetadata, int insertPosition,
			CellSelection cellsSelection, SpreadsheetMapping mapping, MappingSheet cellsMapping,
			SpreadsheetHost spreadsheetViewerProvider, ExtractMode extractFormat) throws ParseException {
		return extractMetadataFromProviders(editedGraphMetadata,
				insertPosition,
				new MappingDataCellProvider(cellsMapping, mapping),
				new SelectionCellPropertiesProvider(cellsSelection, mapping, spreadsheetViewerProvider),
				mapping,
				spreadsheetViewerProvider.getSpreadsheetViewer(),
				extractFormat);
	}
	
	/**
	 * Extracts from the saved per-cell mapping, with each data cell offset by its own skip.
	 * `Integer.MAX_VALUE` is clamped in `createFieldsFromCells` to the child count, so the fields
	 * are appended.
	 */
	public static GraphMetadata extractMetadataAtEnd(GraphMetadata editedGraphMetadata,
			SpreadsheetMapping mapping, MappingSheet cellsMapping,
			SpreadsheetHost spreadsheetViewerProvider, ExtractMode extractFormat) throws ParseException {
		return extractMetadataFromProviders(editedGraphMetadata,
				Integer.MAX_VALUE,
				new CellPropertiesDataCellProvider(cellsMapping, mapping.getOrientation()),
				cellsMapping,
				mapping,
				spreadsheetViewerProvider.getSpreadsheetViewer(),
				extractFormat);
	}
	
	/**
	 * Collects index-aligned lists of header and data coordinates, loads the cells for both, and
	 * hands them to `createFieldsFromCells`. Header cells are visited in the order `PointSorter`
	 * gives for the orientation, so field order follows the sheet and not the order of selection.
	 */
	public static GraphMetadata extractMetadataFromProviders(GraphMetadata editedGraphMetadata,
			int insertPosition, DataCellProvider dataCellProvider,
			CellPropertiesMapping cellPropertiesProvider, SpreadsheetMapping mapping,
			SpreadsheetViewer spreadsheetViewer, ExtractMode extractFormat)
			throws ParseException {
		List<Point> headerCellCoords = new ArrayList<>();
		List<Point> dataCellCoords = new ArrayList<>();
		
		List<Point> sortedHeaderCells = PointSorter.sortPoints(cellPropertiesProvider.getCells(), mapping.getOrientation());
		
		int columnsCount = spreadsheetViewer.getColumnCount();
		// A negative last loaded row disables the row limit for whole-column mappings in the
		// condition below.
		int rowsCount = spreadsheetViewer.getLastLoadedRow();
		
		for (Point headerCell : sortedHeaderCells) {
			MappingProperties afterLastColumnCellProps = cellPropertiesProvider.getRowProperties(headerCell.y);
			MappingProperties afterLastRowCellProps = cellPropertiesProvider.getColumnProperties(headerCell.x);
			MappingProperties cellProperties = cellPropertiesProvider.getCellProperties(headerCell);
			Point dataCell = dataCellProvider.getDataCell(headerCell);
			// A cell is kept if it is mapped and both of these hold. First, its row is not mapped
			// as a whole, or the header or the data cell lies inside the row's actual cells.
			// Second, its column is not mapped as a whole, or the row count is unknown, or the
			// header or data row lies before the last loaded row. For example, with column C
			// mapped whole and `rowsCount` 10, a header at y=12 with data at y=13 is dropped.
			if (MappingMode.UNMAPPED != cellProperties.getMappingMode()
					&& (afterLastColumnCellProps == null || afterLastColumnCellProps.getMappingMode() == MappingMode.UNMAPPED
						|| !isBeyondRowExtent(headerCell, spreadsheetViewer) || !isBeyondRowExtent(dataCell, spreadsheetViewer))
					&& (afterLastRowCellProps == null || afterLastRowCellProps.getMappingMode() == MappingMode.UNMAPPED
						|| rowsCount < 0 || headerCell.y < rowsCount || dataCell.y < rowsCount)) {
				addCellPair(headerCell, dataCell, headerCellCoords, dataCellCoords);
			}
		}
		// For rows mapped as a whole, adds the cells that reach past the viewer's column count.
		// With `columnsCount` 5 and a row of 8 cells, columns 5, 6 and 7 are added.
		for (Map.Entry<Integer, MappingProperties> entry : cellPropertiesProvider.getRowEntries()) {
			MappingProperties cellProperties = entry.getValue();
			if (cellProperties != null && cellProperties.getMappingMode() != MappingMode.UNMAPPED) {
				int rowIndex = entry.getKey();
				Row row = spreadsheetViewer.getOrLoadRow(rowIndex);
				if (row != null && row.getCellCount() > columnsCount) {
					for (int column = columnsCount; column < row.getCellCount(); column++) {
						Point headerCell = new Point(column, rowIndex);
						Point dataCell = dataCellProvider.getDataCell(headerCell);
						addCellPair(headerCell, dataCell, headerCellCoords, dataCellCoords);
					}
				}
			}
		}
		
		List<Cell> headerCells = spreadsheetViewer.getDataCellsLoading(headerCellCoords);
		List<Cell> dataCells = spreadsheetViewer.getDataCellsLoading(dataCellCoords);
		
		return createFieldsFromCells(headerCellCoords, headerCells, dataCells,
				editedGraphMetadata, insertPosition, mapping, extractFormat);
	}

	/**
	 * Adding both points in one call keeps the two lists the same length, and
	 * `createFieldsFromCells` depends on that.
	 */
	private static void addCellPair(Point headerCell, Point dataCell,
			List<Point> headerCellCoords, List<Point> dataCellCoords) {
		headerCellCoords.add(headerCell);
		dataCellCoords.add(dataCell);
	}

	/**
	 * True when the row can't be loaded or x is at or past its cell count; for a row of 4 cells,
	 * x=4 is beyond it.
	 */
	private static boolean isBeyondRowExtent(Point cell, SpreadsheetViewer spreadsheetViewer) {
		Row row = spreadsheetViewer.getOrLoadRow(cell.y);
		return row == null || cell.x >= row.getCellCount();
	}
	
	/**
	 * Turns paired header and data cells into child fields of the first field of a copy of
	 * `editedGraphMetadata`. Labels come from the header text, or from the Column/Row prefix plus
	 * the position when a header has no value. Names are normalized against the existing child
	 * names, the type comes from the data cell, and the FORMAT attribute depends on the extract
	 * mode. The fields are inserted in list order starting at `insertPosition`.
	 */
	public static GraphMetadata createFieldsFromCells(
			List<Point> headerCellCoords, List<Cell> headerCells, List<Cell> dataCells,
			GraphMetadata editedGraphMetadata, int insertPosition, SpreadsheetMapping mapping, ExtractMode extractFormat) throws ParseException {
		
		if (headerCells.size() != dataCells.size()) {
			throw new IllegalArgumentException("Unequal counts of header cells and data cells");
		}
		if (insertPosition < 0) {
			throw new IllegalArgumentException("insertPosition has to be non-negative");
		}
		
		Orientation orientation = mapping.getOrientation();
		
		// treat header cells with null string values like empty cells
		for (int index = 0; index < headerCells.size(); index++) {
			Cell cell = headerCells.get(index);
			String stringValue = cell == null ? null : cell.getValue();
			if (stringValue == null) {
				headerCells.set(index, null);
			}
		}
		
		// Fields are added to the result of `createCopy`, not to the object that was passed in;
		// the first field of the copy is the record that receives them.
		GraphMetadata result = editedGraphMetadata.createCopy();
		FieldMetadata parentField = result.getFields().get(0);
		
		List<String> labels = new ArrayList<String>(headerCells.size());
		for (int index = 0; index < headerCells.size(); index++) {
			Cell cell = headerCells.get(index);
			if (cell == null) {
				Point point = headerCellCoords.get(index);
				if (Orientation.VERTICAL == orientation) {
					labels.add(COLUMN_PREFIX + SpreadsheetUtils.getColumnReference(point.x));
				} else {
					labels.add(ROW_PREFIX + (point.y + 1));
				}
			} else {
				labels.add(cell.getText());
			}
		}
		
		List<String> existingNames = new ArrayList<String>(headerCells.size());
		for (FieldMetadata childField : parentField.getChildFields()) {
			existingNames.add(childField.getName().getValue());
		}
		
		// Passing the existing child names lets `normalizeNames` produce names that take those
		// into account.
		String[] names = StringUtils.normalizeNames(labels, existingNames);
		
		// shift insertPosition if out of bounds
		if (insertPosition > parentField.getChildFields().size()) {
			insertPosition = parentField.getChildFields().size();
		}

		CellTypeConverter typeConverter = new CellTypeConverter();
		for (int index = 0; index < names.length; index++) {
			Cell cell = dataCells.get(index);
			
			String fieldType = typeConverter.getCloverType(cell);
			FieldMetadata field = new FieldMetadata(result, parentField);
			field.setName(new ExString(names[index]));
			field.setLabel(new ExString(labels.get(index)));
			// CLOVER always writes a Java format string, even for a null data cell. EXCEL writes
			// only when the cell has a style, with "General" turned into an empty format and
			// anything else prefixed. Other modes write no FORMAT.
			if (extractFormat == ExtractMode.CLOVER) {
				// FORMAT attribute with Java format string value
				field.setPropertyValue(AttributeConstants.FORMAT.getName(), new ExString(typeConverter.getJavaFormatString(cell)));
			} else if (extractFormat == ExtractMode.EXCEL && cell != null && cell.getCellStyle() != null) {
				// FORMAT attribute with Excel format string value
				String dataFormatString = cell.getCellStyle().getDataFormatString();
				String formatString;
				if (dataFormatString.equalsIgnoreCase("General")) { //$NON-NLS-1$
					formatString = "";
				} else {
					formatString = DataFieldFormatType.EXCEL.prependFormatPrefix(dataFormatString);
				}
				field.setPropertyValue(AttributeConstants.FORMAT.getName(), new ExString(formatString));
			}
			field.setType(new ExString(fieldType));
			
			// Post-incrementing keeps the extracted order: the first field goes to position p, the
			// next to p+1, and so on.
			parentField.getChildFields().add(insertPosition++, field);
		}
		
		return result;
	}
	
	/**
	 * Re-extracts the metadata on each call and hands it to the next page; the cast requires that
	 * page to be a `MetadataEditorWizardPage`.
	 */
	@Override
	public IWizardPage getNextPage() {
		MetadataEditorWizardPage nextPage = (MetadataEditorWizardPage) getWizard().getNextPage(this);
		nextPage.setMetadataModel(extractGraphMetadata());
		return nextPage;
	}
	
	/**
	 * Complete only when at least one cell has a mode other than UNMAPPED and the extraction
	 * returns non-null, so each call runs a full extraction. As a side effect, the next page is
	 * marked complete whenever this page is.
	 */
	@Override
	public boolean isPageComplete() {
		boolean result = false;
		for (Map.Entry<Point, MappingProperties> entry : cellsMapping.getCellEntries()) {
			if (MappingMode.UNMAPPED != entry.getValue().getMappingMode()) {
				result = extractGraphMetadata() != null;
				break;
			}
		}
		MetadataEditorWizardPage nextPage = (MetadataEditorWizardPage) getWizard().getNextPage(this);
		if (result && !nextPage.isPageComplete()) {
			nextPage.setPageComplete(true);
		}
		return result;
	}
	
	/**
	 * A null path reloads the current URL text, unless that text is empty. The base name is the
	 * part of the resolved path after the last "/" and before the last ".". For
	 * "/data/in/report.xlsx", `nameStart` is 9 and `nameEnd` is 15, giving "report". If the last
	 * dot comes before the name start, as in "dir.v1/file", the end moves to the path length and
	 * the name is "file". An empty password is passed as null. After loading, the selection is
	 * marked as fields automatically.
	 */
	public void loadFile(String filePath) {
		if (filePath == null && "".equals(fileUrlText.getText())) {
			return;
		}
		if (filePath != null) {
			fileUrlText.setText(filePath);
		}
		URL url = null;
		try {
			String resolvedPath = graph != null
					? new ExString(fileUrlText.getText(), graph).getValue(RefResFlag.SPEC_CHARACTERS_OFF)
							: fileUrlText.getText();
			int nameStart = resolvedPath.lastIndexOf("/") + 1;
			int nameEnd = resolvedPath.lastIndexOf(".");
			// file name without extension
			if (nameEnd < nameStart) {
				nameEnd = resolvedPath.length();
			}
			baseName = resolvedPath.substring(nameStart, nameEnd);
			url = ResourceUtil.getResource(graph, resolvedPath).toURL();
		} catch (MalformedURLException e1) {
			// On a malformed URL the error is shown and `url` stays null, so the viewer is given
			// no input below.
			setErrorMessage(e1.getMessage());
		}
		String text = passwordText.getText();
		spreadsheetViewer.setInputURL(url, "".equals(text) ? null : text, true);
		markSelectionAsFields();
	}

	/**
	 * Consumes Enter so the wizard's default button doesn't fire, then loads the file in the URL
	 * field and moves focus to the properties panel.
	 */
	private class EnterKeyTraverseListener implements TraverseListener {
		
		public void keyTraversed(TraverseEvent e) {
			if (e.detail == SWT.TRAVERSE_RETURN) {
				// disable activation of default button
				e.doit = false;
				e.detail = SWT.TRAVERSE_NONE;
				
				loadFile(fileUrlText.getText());
				propertiesComposite.setFocus();
			}
		}
	}
	
	/**
	 * Offsets the header cell by the skip stored in its own mapping properties, down in vertical
	 * orientation and right otherwise. For example, (3,0) with skip 1 gives (3,1). The header cell
	 * must have properties.
	 */
	private static class CellPropertiesDataCellProvider implements DataCellProvider {

		private MappingSheet cellsMapping;
		private Orientation orientation;
		
		public CellPropertiesDataCellProvider(MappingSheet cellsMapping,
				Orientation orientation) {
			this.cellsMapping = cellsMapping;
			this.orientation = orientation;
		}
		
		@Override
		public Point getDataCell(Point headerCell) {
	        MappingProperties cellProperties = cellsMapping.getCellProperties(headerCell);
	        Point dataCell = new Point(headerCell.x, headerCell.y);
	        int skip = cellProperties.getSkip();
	        if (Orientation.VERTICAL == orientation) {
	        	dataCell.y += skip;
	        } else {
	        	dataCell.x += skip;
	        }
	        return dataCell;
		}
		
	}
	
	/**
	 * Offsets every header cell by the sheet-wide default skip, reading the orientation and skip
	 * at call time.
	 */
	private static class DefaultSkipDataCellProvider implements DataCellProvider {
		private SpreadsheetMapping mapping;

		public DefaultSkipDataCellProvider(SpreadsheetMapping spreadsheetMapping) {
			this.mapping = spreadsheetMapping;
		}

		@Override
		public Point getDataCell(Point headerCell) {
			Point dataCell = new Point(headerCell.x, headerCell.y);
			if (mapping.getOrientation() == Orientation.VERTICAL) {
				dataCell.y += mapping.getDefaultSkip();
			} else {
				dataCell.x += mapping.getDefaultSkip();
			}
			return dataCell;
		}
		
	}
	
	/**
	 * Uses the cell's own skip when it is mapped, or the default skip when it has no properties or
	 * is UNMAPPED, so unmapped selected cells still get a data cell.
	 */
	private static class MappingDataCellProvider implements DataCellProvider {

		private SpreadsheetMapping mapping;
		private MappingSheet cellsMapping;

		public MappingDataCellProvider(MappingSheet cellsMapping, SpreadsheetMapping spreadsheetMapping) {
			this.cellsMapping = cellsMapping;
			this.mapping = spreadsheetMapping;
		}

		@Override
		public Point getDataCell(Point headerCell) {
			MappingProperties cellProperties = cellsMapping.getCellProperties(headerCell);
			int skip;
			if (cellProperties == null || cellProperties.getMappingMode() == MappingMode.UNMAPPED) {
				skip = mapping.getDefaultSkip();
			} else {
				skip = cellProperties.getSkip();
			}
			Point dataCell = new Point(headerCell.x, headerCell.y);
			if (Orientation.VERTICAL == mapping.getOrientation()) {
				dataCell.y += skip;
			} else {
				dataCell.x += skip;
			}
			return dataCell;
		}
		
	}
	
	/**
	 * Presents the current selection as a mapping in which every cell, whole row and whole column
	 * has the same properties: ORDER mode with the default skip. The row and column bit sets are
	 * read once in the constructor.
	 */
	private static class SelectionCellPropertiesProvider implements CellPropertiesMapping {
		private BitSet rowSelection;
		private BitSet columnSelection;
		
		private MappingProperties defaultCellProperties;
		
		private SpreadsheetHost viewerProvider;
		private CellSelection cellsSelection;
		
		public SelectionCellPropertiesProvider(CellSelection cellsSelection,
				SpreadsheetMapping spreadsheetMapping,
				SpreadsheetHost spreadsheetViewerProvider) {
			super();
			rowSelection = cellsSelection.getRows();
			columnSelection = cellsSelection.getColumns();
			this.cellsSelection = cellsSelection;
			this.viewerProvider = spreadsheetViewerProvider;
			defaultCellProperties = new MappingProperties();
			defaultCellProperties.setMappingMode(MappingMode.ORDER);
			defaultCellProperties.setSkip(spreadsheetMapping.getDefaultSkip());
		}
		
		@Override
		public MappingProperties getCellProperties(Point cell) {
			return defaultCellProperties; // All cells properties are the default ones for selection
		}
		
		@Override
		public Collection<Point> getCells() {
			// Extends the selection on the viewer before returning its cells, so calling this
			// changes the selection.
			cellsSelection.extendSelection(viewerProvider.getSpreadsheetViewer(), true);
			return cellsSelection.getCells();
		}
		
		@Override
		public MappingProperties getRowProperties(int row) {
			return rowSelection.get(row) ? defaultCellProperties : null;
		}
		
		@Override
		public MappingProperties getColumnProperties(int column) {
			return columnSelection.get(column) ? defaultCellProperties : null;
		}
		
		@Override
		public Set<Map.Entry<Integer, MappingProperties>> getRowEntries() {
			return entriesOf(rowSelection);
		}
		
		@Override
		public Set<Map.Entry<Integer, MappingProperties>> getColumnEntries() {
			return entriesOf(columnSelection);
		}
		
		/**
		 * Produces one entry per set bit, all sharing the same default properties; bits {2, 5}
		 * give entries for 2 and 5.
		 */
		private Set<Map.Entry<Integer, MappingProperties>> entriesOf(BitSet selection) {
			Set<Map.Entry<Integer, MappingProperties>> result = new HashSet<Map.Entry<Integer,MappingProperties>>(selection.cardinality());
			for (int i = selection.nextSetBit(0); i >= 0; i = selection.nextSetBit(i + 1)) {
				result.add(new MapEntry<Integer, MappingProperties>(i, defaultCellProperties));
			}
			return result;
		}
		
		/**
		 * A read-only pair with no `equals` or `hashCode` override, so the `HashSet` in
		 * `entriesOf` tells entries apart by identity.
		 */
		private class MapEntry<K, V> implements Map.Entry<K, V> {
			private K key;
			private V value;
			
			public MapEntry(K key, V value) {
				this.key = key;
				this.value = value;
			}

			@Override
			public K getKey() {
				return key;
			}

			@Override
			public V getValue() {
				return value;
			}

			@Override
			public V setValue(V object) {
				return null; // The mapping cannot be set since it is unmodifiable
			}
			
		}
	}
	
	/**
	 * Maps a header cell to the cell whose content decides the field's type and format.
	 */
	private static interface DataCellProvider {
		Point getDataCell(Point headerCell);
	}

}
