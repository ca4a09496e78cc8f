/*
 * Spreadsheet mapping editor dialog for a reader or writer component. It loads an XML mapping
 * through JAXB into a SpreadsheetMapping, expands the header range groups into a MappingSheet of
 * per-cell, per-row and per-column properties, and lets the user edit those against a tabbed
 * spreadsheet viewer and a metadata field tree. Edits to cell properties, the mapping model, the
 * metadata combo or the sheet tab reach MappingResolverListener. That listener re-resolves cells
 * to fields and then drives validation, cell footers, the cell context menu, the tree refresh and
 * field highlighting. serializeMapping collapses the MappingSheet back into header range groups
 * before marshalling. OK writes the record limit and metadata changes to the component, while
 * Cancel and window close compare a fresh serialization with the original text and ask before
 * discarding.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.CellSelectionAdapter;
import com.tordarel.gui.CellSelectionProvider;
import com.tordarel.gui.CellSelection;
import com.tordarel.gui.CellPropertiesModel;
import com.tordarel.gui.CellLabelProviderAdapter;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.ConfigurationStatus2.Severity;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.MapByNameAction;
import com.tordarel.gui.MapByOrderAction;
import com.tordarel.gui.MapToFieldAction;
import com.tordarel.gui.MappingProperties;
import com.tordarel.gui.MappingResolver;
import com.tordarel.gui.MappingResolver.CellMappingInfo;
import com.tordarel.gui.MappingSheet;
import com.tordarel.gui.MappingStateMonitor;
import com.tordarel.gui.MetadataWidgetsManager;
import com.tordarel.gui.SkipOffsetsEditor;
import com.tordarel.gui.SpreadsheetDropAdapter;
import com.tordarel.gui.SpreadsheetDropAdapter2;
import com.tordarel.gui.SpreadsheetMappingSummary;
import com.tordarel.gui.ExtractMetadataAction;
import com.tordarel.gui.UnmapAction;
import com.tordarel.gui.CellSelectionDragSource;
import com.tordarel.gui.commands.PropertyChangeCommand;
import com.tordarel.gui.editors.spreadsheet.mapping.model.HeaderRange;
import com.tordarel.gui.editors.spreadsheet.mapping.model.HeaderRangesGroup;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.CloverFieldProperty;
import com.tordarel.gui.editors.spreadsheet.properties.DataOffsetProperty;
import com.tordarel.gui.editors.spreadsheet.properties.FormatFieldProperty;
import com.tordarel.gui.editors.spreadsheet.properties.LabeledProperty;
import com.tordarel.gui.editors.spreadsheet.properties.MappingMode;
import com.tordarel.gui.editors.spreadsheet.properties.MappingModeProperty;
import com.tordarel.gui.editors.spreadsheet.properties.MappingModelProperty;
import com.tordarel.gui.editors.spreadsheet.properties.MappingProperty2;
import com.tordarel.gui.editors.spreadsheet.properties.MaxRecordsProperty;
import com.tordarel.gui.editors.spreadsheet.properties.Orientation;
import com.tordarel.gui.editors.spreadsheet.properties.OrientationProperty;
import com.tordarel.gui.editors.spreadsheet.properties.CellsProperty;
import com.tordarel.gui.editors.spreadsheet.properties.StepProperty;
import com.tordarel.gui.editors.spreadsheet.properties.WriteHeaderProperty;
import com.tordarel.gui.editors.spreadsheet.validation.CompoundValidationMessages;
import com.tordarel.gui.editors.spreadsheet.validation.MappingValidator;
import com.tordarel.gui.editors.spreadsheet.validation.ValidationMessages;
import com.tordarel.gui.editors.spreadsheet.validation.ValidationMessages.Message;
import com.tordarel.gui.editors.spreadsheet.validation.ValidationMessagesProvider;
import com.tordarel.gui.editors.spreadsheet.viewer.Cell;
import com.tordarel.gui.editors.spreadsheet.viewer.CellFooter;
import com.tordarel.gui.editors.spreadsheet.viewer.CellFormatPanel;
import com.tordarel.gui.editors.spreadsheet.viewer.CellLocator;
import com.tordarel.gui.editors.spreadsheet.viewer.Row;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetHost;
import com.tordarel.gui.editors.spreadsheet.viewer.SpreadsheetViewer;
import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.UndoableElementBasePropertySource;
import com.tordarel.gui.utils.IconRegistry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.helpers.DefaultValidationEventHandler;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.views.properties.IPropertySource;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.JAXBContextProvider;
import org.aldetec.util.ReadableChannelIterator;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.aldetec.util.string.StringUtils;

/**
 * The dialog holds two forms of one mapping. mapping is the serializable list of header range
 * groups. cellsMapping is the cell, row and column model that the widgets and actions edit. The
 * constructor fills cellsMapping from mapping, and serializeMapping replaces all of mapping's
 * groups with ones rebuilt from cellsMapping. A group that exists only in mapping therefore does
 * not survive serialization.
 */
public class SpreadsheetMappingDialog extends TitleAreaDialog {
	
	private ETLComponent component;
	private URL inputURL;
	private String password;
	private IPropertySource propertySource;
	/**
	 * Raw mapping text as passed to the constructor. cancelPressed compares it with a fresh
	 * serialization to decide whether anything changed; a null value always counts as changed.
	 */
	private String mappingText;
	
	private SpreadsheetMapping mapping;
	/**
	 * Per-cell, per-row and per-column mapping properties. buildCellsMapping fills it from
	 * mapping's header ranges and storeHeaderRanges turns it back into groups.
	 */
	private MappingSheet cellsMapping;
	private CellPropertiesModel selectionPropertiesProvider;
	private MappingResolver mappingResolver;
	/**
	 * Created with the dialog so it can be registered as a selection listener before any menu
	 * exists. Each createCellMenu call makes it track the newest menu.
	 */
	private CellMenuUpdater selectionMenu = new CellMenuUpdater();
	/**
	 * Merges the validator's messages with the resolver's messages. It feeds the title-area
	 * message, footer icons, cell tooltips, the summary page and the metadata tree icons.
	 */
	private CompoundValidationMessages compoundValidationMessages;
	private TreeViewer metadataViewer;
	private MetadataWidgetsManager metadataManager;
	private TabSpreadsheetViewer spreadsheetViewer;
	private CellFormatPanel cellColorHelper;
	private MapByNameAction mapByNameAction;
	private MapByOrderAction mapByOrderAction;
	private UnmapAction unmapAction;
	private SpreadsheetMappingSummary summaryPage;
	
	/**
	 * In writer mode the sash split is mirrored, the metadata label reads "Input metadata", and
	 * the reader-only buttons, format panel, combo, placeholder row and tree drop support are not
	 * created.
	 */
	private boolean writerMode = false;
	/**
	 * When set, the spreadsheet viewer is opened with no file URL even if the input URL resolves
	 * to a file.
	 */
	private boolean clearSheets = false;
	private boolean ignoreNonExistingTargetFile = false;

	/**
	 * Used as the pixel offset of the initial sash FormAttachments.
	 */
	private final static int ZERO = 0;
	private final static String NEW_LABEL = "New";
	private final static String EDIT_LABEL = "Edit";
	/**
	 * Component property holding the record limit. loadMapping reads it into the mapping and
	 * okPressed writes the mapping's value back.
	 */
	private final static String MAX_RECORDS_PROPERTY = "numRecords";
	private final static String ADD_FIELD_LABEL = "Add new field";
	/**
	 * Local selection transfer used by the metadata tree, the grid drag sources and the grid drop
	 * adapters. The property tree builds its own array with the same transfer.
	 */
	private final static Transfer[] LOCAL_TRANSFERS = new Transfer[] { LocalSelectionTransfer.getTransfer() };
	
	/**
	 * Unmapped fields offered directly in the cell menu; further ones go under "More", capped at
	 * MAX_MORE_ITEMS.
	 */
	private final static int MAX_VISIBLE_MENU_ITEMS = 5;
	private final static int MAX_MORE_ITEMS = 50;
	
	private static final Image MAPPING_BY_NAME_ICON = IconRegistry.getImage("icons/misc/MappingByName-16.png");
	private static final Image MAPPING_BY_ORDER_ICON = IconRegistry.getImage("icons/misc/MappingByOrder-16.png");
	private static final Image MAPPING_AUTO_ICON = IconRegistry.getImage("icons/misc/MappingAuto-16.png");
	/**
	 * The explicit-mapping icon is the same image MapToFieldAction uses, so footers, tree icons
	 * and menu entries share one icon.
	 */
	private static final Image MAPPING_EXPLICIT_ICON = MapToFieldAction.ICON;
	private static final Image MAPPING_FORMAT_ICON = IconRegistry.getImage("icons/misc/MappingFormat-16.png");
	private static final Image MAPPING_AUTOFILLING_ICON = IconRegistry.getImage("icons/misc/MappingAutofilling-16.png");
	
	public final static String SHEET_PREFIX_LABEL = "Sheet";
	public final static Integer DEFAULT_SHEET_INDEX = 0;
	/**
	 * Prefix followed by index 0, giving "Sheet0".
	 */
	public final static String DEFAULT_SHEET_NAME = SHEET_PREFIX_LABEL + DEFAULT_SHEET_INDEX.toString();

	/**
	 * Row-major order: y (row) first, then x (column). For example, (5,1) sorts before (0,2), and
	 * (1,3) sorts before (4,3).
	 */
	private final static Comparator<Point> POINT_ORDER = new Comparator<Point>() {
		@Override
		public int compare(Point p1, Point p2) {
			return (p1.y == p2.y) ? p1.x - p2.x : p1.y - p2.y;
		}
	};

	/**
	 * Puts cell entries into reading order so collectCellRanges appends single-cell ranges row by
	 * row.
	 */
	private final static Comparator<Map.Entry<Point, MappingProperties>> CELL_PROPERTY_ORDER = new Comparator<Map.Entry<Point, MappingProperties>>() {
		@Override
		public int compare(Map.Entry<Point, MappingProperties> o1, Map.Entry<Point, MappingProperties> o2) {
			return POINT_ORDER.compare(o1.getKey(), o2.getKey());
		}
	};

	/**
	 * Ascending by row or column index, so header ranges are appended in index order.
	 */
	private final static Comparator<Map.Entry<Integer, MappingProperties>> INTEGER_ENTRY_ORDER = new Comparator<Map.Entry<Integer, MappingProperties>>() {
		@Override
		public int compare(Map.Entry<Integer, MappingProperties> o1, Map.Entry<Integer, MappingProperties> o2) {
			return o1.getKey() - o2.getKey();
		}
	};

	/**
	 * Orders property groups by the begin point of their first range. The lists are never empty
	 * because the collect methods create a list only when adding to it. Cells are collected first
	 * in sorted order, so a group that has cells is placed by its earliest cell.
	 */
	private final static Comparator<Map.Entry<MappingProperties, List<HeaderRange>>> RANGE_ORDER = new Comparator<Map.Entry<MappingProperties, List<HeaderRange>>>() {
		@Override
		public int compare(Map.Entry<MappingProperties, List<HeaderRange>> o1, Map.Entry<MappingProperties, List<HeaderRange>> o2) {
			List<HeaderRange> ranges1 = o1.getValue();
			List<HeaderRange> ranges2 = o2.getValue();
			return POINT_ORDER.compare(ranges1.get(0).getBegin(), ranges2.get(0).getBegin());
		}
	};
	
	/**
	 * Stores the inputs, loads the mapping, and builds cellsMapping. No widgets are created here;
	 * createDialogArea does that later.
	 */
	public SpreadsheetMappingDialog(Shell parentShell, ETLComponent component, URL inputURL, String password, String mapping, IPropertySource propertySource, boolean writerMode, boolean clearSheets, boolean ignoreNonExistingTargetFile) {
		super(parentShell);
		// Resizable trimmed shell that blocks its parent while open.
		setShellStyle(SWT.SHELL_TRIM | SWT.PRIMARY_MODAL);

		this.inputURL = inputURL;
		this.password = password;
		this.component = component;
		this.writerMode = writerMode;
		this.clearSheets = clearSheets;
		this.ignoreNonExistingTargetFile = ignoreNonExistingTargetFile;
		this.propertySource = propertySource;
		this.mappingText = mapping;
		
		// If the XML cannot be parsed, the user sees an error and the editor continues with an
		// empty mapping. The retry passes null, which takes loadMapping's no-parse branch.
		try {
			this.mapping = loadMapping(mapping, propertySource);
		} catch (JAXBException e) {
			MessageDialog.openError(Display.getDefault().getActiveShell(), "Mapping loading error", "Failed to load mapping definition. Editor will open with empty mapping.\n\nCause:\n" + e);
			try {
				this.mapping = loadMapping(null, propertySource);
			} catch (JAXBException e1) {
				//should never happen
			}
		}
		// Built after the fallback so cellsMapping always reflects the mapping actually in use,
		// including an empty one.
		cellsMapping = buildCellsMapping(this.mapping);
	}
	
	/**
	 * Wraps the mapping page in a tab folder with a "Mapping" tab selected first and a "Summary"
	 * tab whose control is created only when the tab is first selected.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Spreadsheet Mapping Editor");
        setTitleImage(IconRegistry.getImage(writerMode ? "icons/writers/XLSDataWriter-64x64.png" : "icons/readers/XLSDataReader-64x64.png"));
		
		Composite rootComposite = new Composite((Composite)super.createDialogArea(parent), SWT.NONE);
		rootComposite.setLayout(new GridLayout());
		rootComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final CTabFolder tabFolder = new CTabFolder(rootComposite, SWT.BORDER);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final CTabItem mappingTab = new CTabItem(tabFolder, SWT.NONE);
		mappingTab.setText("Mapping");
		mappingTab.setControl(createMappingPage(tabFolder));

		final CTabItem summaryTab = new CTabItem(tabFolder, SWT.NONE);
		summaryTab.setText("Summary");
		tabFolder.setSelection(mappingTab);
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (e.item == summaryTab) {
					// The summary page is constructed once. It is rebuilt on every visit with the
					// currently selected metadata so it reflects edits made on the mapping tab.
					if (summaryPage == null) {
						summaryPage = new SpreadsheetMappingSummary(spreadsheetViewer, mapping, cellsMapping, mappingResolver, compoundValidationMessages);
						summaryTab.setControl(summaryPage.createControl(tabFolder));
					}
					summaryPage.buildSummary(metadataManager.getSelectedMetadata(), writerMode);
				}
			}
		});
		return tabFolder;
	}

	/**
	 * Builds the mapping tab and wires the model objects together. Many later steps assume objects
	 * created earlier in this method. The resolver, its listener, the header tracker and the
	 * validation containers must exist before the actions, highlighters, property tree and sheet
	 * initializer are created. The final fireAllPropertiesChanged must come after every listener
	 * is registered.
	 */
	protected Control createMappingPage(Composite parent) {
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		rootComposite.setLayout(new GridLayout(1, false));
		
		Composite topComposite = new Composite(rootComposite, SWT.NONE);
		// In writer mode the toolbar row is aligned to the end instead of filling the width.
		GridData gd = new GridData(writerMode ? GridData.END : SWT.FILL, SWT.FILL, true, false);
		topComposite.setLayoutData(gd);
		GridLayout layout = new GridLayout(5, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		topComposite.setLayout(layout);

		Composite bottomComposite = new Composite(rootComposite, SWT.NONE);
		bottomComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		bottomComposite.setLayout(new FormLayout());

		// The vertical sash starts at 70% of the width in reader mode (spreadsheet on the left) or
		// 30% in writer mode (spreadsheet on the right, metadata on the left).
		Sash verticalSash = createSash(bottomComposite, SWT.VERTICAL, new FormAttachment(writerMode ? 30 : 70, ZERO), null, new FormAttachment(0), new FormAttachment(100));

		spreadsheetViewer = new TabSpreadsheetViewer(bottomComposite, SWT.BORDER | SWT.BOTTOM, ignoreNonExistingTargetFile);
		FormData fd = new FormData();
		fd.left = writerMode ? new FormAttachment(verticalSash) : new FormAttachment(0);
		fd.right = writerMode ? new FormAttachment(100) : new FormAttachment(verticalSash);
		fd.top = new FormAttachment(0);
		fd.bottom = new FormAttachment(100);
		spreadsheetViewer.getControl().setLayoutData(fd);

		//preparation for mapping
		final CellSelectionProvider cellSelectionProvider = new CellSelectionAdapter(spreadsheetViewer);
		selectionPropertiesProvider = new CellPropertiesModel(cellSelectionProvider, cellsMapping, mapping);
		mappingResolver = new MappingResolver(cellsMapping, mapping, spreadsheetViewer, writerMode);
		final CellFooterProvider cellFooterProvider = new CellFooterProvider(spreadsheetViewer);
		metadataManager = new MetadataWidgetsManager(component, parent, writerMode);
		metadataManager.setAutoSelectNewMetadata(true);
		// The listener asks RecordMetadataProvider for the current record on every refresh, so a
		// metadata change is picked up without rewiring anything.
		MappingResolverListener mappingResolverListener = new MappingResolverListener(new MappingResolverListener.RecordMetadataProvider(metadataManager),
		        mappingResolver, cellFooterProvider);
		// The tracker registers itself with mapping and with the selection properties model in its
		// own constructor.
		ColumnHeadersTracker columnHeadersTracker = new ColumnHeadersTracker(mapping, cellsMapping, selectionPropertiesProvider);
		// Switching sheet tabs triggers re-resolution through widgetSelected.
		spreadsheetViewer.addTabSelectionLintener(mappingResolverListener);
		
		final ValidationMessages validatorMessages = new ValidationMessages();
		final MappingValidator mappingValidator = new MappingValidator(mappingResolver, columnHeadersTracker, cellsMapping, mapping, validatorMessages);
		// Runs after every re-resolution. It validates first, then rebuilds the cell menu, because
		// the menu's unmapped-field entries depend on the new resolution. The null checks cover
		// the time before a sheet viewer and grid exist.
		mappingResolverListener.addUpdateListener(new MappingResolverListener.UpdateListener() {
			@Override
			public void onUpdate() {
				mappingValidator.validate();
				if (spreadsheetViewer != null && spreadsheetViewer.getSpreadsheetViewer() != null && spreadsheetViewer.getSpreadsheetViewer().getGrid() != null) {
					Menu menu = createCellMenu(getShell(), spreadsheetViewer, cellSelectionProvider);
					spreadsheetViewer.getSpreadsheetViewer().getGrid().setMenu(menu);
				}
			}
		});

		// Keeps the enabled state of MapToFieldAction menu entries in step with the cell
		// selection.
		selectionPropertiesProvider.addSelectionListener(selectionMenu);
		// MappingResolverListener ignores "Step", so a step change does not re-resolve. It still
		// affects validation, which is therefore run directly here.
		mapping.addListener(new SpreadsheetMapping.SpreadsheetMappingListener() {
			@Override
			public void propertyChanged(String propertyName, HeaderRangesGroup group, Object newValue, Object oldValue) {
				if ("Step" == propertyName)
					mappingValidator.validate();
			}
		});
		// The resolver reports into its own container; the compound provider below merges it with
		// the validator's messages.
		final ValidationMessages resolverValidationMessages = new ValidationMessages();
		mappingResolver.setValidationMessages(resolverValidationMessages);

		compoundValidationMessages = new CompoundValidationMessages();
		compoundValidationMessages.addValidationMessageProvider(validatorMessages);
		compoundValidationMessages.addValidationMessageProvider(resolverValidationMessages);

		// After each validation, shows the first message in the title area once the messages are
		// sorted with the severity comparator, unless that message is INFO. It then rebuilds a
		// footer for every resolved cell.
		mappingValidator.addValidationListener(new MappingValidator.ValidationListener() {
			@Override
			public void onValidated() {
				setMessage(null);
				List<Message> messages = compoundValidationMessages.getMessages();
				if (messages.size() > 0) {
					Collections.sort(messages, ValidationMessages.MESSAGE_SEVERITY_COMPARATOR);
					Message firstMessage = messages.get(0);
					if (firstMessage.getSeverity()!= Severity.INFO)
						setMessage(firstMessage.toString(), severityRank(firstMessage.getSeverity()));
				}
				// Cleared first so cells that are no longer resolved lose their old footers.
				cellFooterProvider.clearFooters();
				for (CellMappingInfo resolvedCell : mappingResolver.getMappings()) {
					Point cell = resolvedCell.getCell();
					CellFooter footer = new CellFooter();
					if (resolvedCell.getField() != null) {
						// A resolved field is shown as "$name", in italics when the mode is NAME
						// or ORDER rather than an explicit choice.
						footer.setText("$" + resolvedCell.getField().getName());
						footer.setItalic(resolvedCell.getMappingMode() == MappingMode.NAME || resolvedCell.getMappingMode() == MappingMode.ORDER);
					} else {
						SpreadsheetViewer spreadsheetViewer = SpreadsheetMappingDialog.this.spreadsheetViewer.getSpreadsheetViewer();
						if (resolvedCell.getCell() != null && spreadsheetViewer != null) {
							// For an unresolved cell: an empty cell mapped by name shows "(by
							// name)", a by-order cell shows that fields ran out, and any other
							// cell shows a generic text.
							if (isEmptyNameMapping(resolvedCell, spreadsheetViewer))
								footer.setText("(by name)");
							else if (resolvedCell.getMappingMode() == MappingMode.ORDER)
								footer.setText("not enough metadata fields");
							else
								footer.setText("unresolved mapping");
						} else {
							// Without a cell or a sheet viewer the footer still exists, with empty
							// text, so it can carry the icon.
							footer.setText("");
						}
					}
					// A null field makes getCellImage take the icon from the cell's own messages.
					footer.setImage(getCellImage(resolvedCell, compoundValidationMessages, null));
					cellFooterProvider.setFooter(cell, footer);
				}
			}
			
			// True only when the mapping mode is NAME and StringUtils.isEmpty holds for the cell's
			// text.
			private boolean isEmptyNameMapping(CellMappingInfo resolvedCell, SpreadsheetViewer spreadsheetViewer) {
				return StringUtils.isEmpty(spreadsheetViewer.getCellValue(resolvedCell.getCell())) && resolvedCell.getMappingMode() == MappingMode.NAME;
			}

			// Maps severities to the dialog message types: WARNING to IMessageProvider.WARNING and
			// ERROR to IMessageProvider.ERROR, anything else to IMessageProvider.INFORMATION.
			private int severityRank(Severity severity) {
				return severity == Severity.WARNING ? IMessageProvider.WARNING : severity == Severity.ERROR ? IMessageProvider.ERROR : IMessageProvider.INFORMATION;
			}
		});

		// All three actions share the selection adapter, the properties model and both mapping
		// forms. The same instances are reused in every cell menu.
		mapByNameAction = new MapByNameAction(cellSelectionProvider, selectionPropertiesProvider, cellsMapping, mapping);
		mapByOrderAction = new MapByOrderAction(cellSelectionProvider, selectionPropertiesProvider, cellsMapping, mapping);
		unmapAction = new UnmapAction(cellSelectionProvider, selectionPropertiesProvider, cellsMapping, mapping);

		// The buttons are filled into the toolbar row in this order. The items are kept so writer
		// mode can hide them.
		ActionContributionItem mapByNameItem = createActionItem(topComposite, mapByNameAction);
		ActionContributionItem mapByOrderItem = createActionItem(topComposite, mapByOrderAction);
		ActionContributionItem unmapItem = createActionItem(topComposite, unmapAction);

		// The monitor listens to both mapping-level and cell-level property changes and is shared
		// with the skip-offsets editor.
		MappingStateMonitor offsetsTracker = new MappingStateMonitor(mapping, cellsMapping);
		mapping.addListener(offsetsTracker);
		selectionPropertiesProvider.addPropertyChangeListener(offsetsTracker);

		SkipOffsetsEditor dataOffsetWidget = new SkipOffsetsEditor(mapping, cellsMapping, selectionPropertiesProvider, offsetsTracker);
		dataOffsetWidget.createControl(topComposite);
		gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd.horizontalIndent = 15;
		dataOffsetWidget.getControl().setLayoutData(gd);
		mapping.addListener(dataOffsetWidget);

		// Container for the metadata and properties panes, attached to the opposite side of the
		// sash from the spreadsheet.
		Composite rightSide = new Composite(bottomComposite, SWT.NONE);
		rightSide.setLayout(new FormLayout());
		fd = new FormData();
		fd.left = writerMode ? new FormAttachment(0) : new FormAttachment(verticalSash);
		fd.right = writerMode ? new FormAttachment(verticalSash) : new FormAttachment(100);
		fd.top = new FormAttachment(0);
		fd.bottom = new FormAttachment(100);
		rightSide.setLayoutData(fd);

		// A horizontal sash at 50% of the height separates the metadata pane (top) from the
		// properties pane (bottom).
		Sash horizontalSash = createSash(rightSide, SWT.HORIZONTAL, new FormAttachment(0), new FormAttachment(100), new FormAttachment(50, ZERO), null);

		Composite rightTopComposite = new Composite(rightSide, SWT.NONE);
		rightTopComposite.setLayout(new GridLayout(1, false));
		fd = new FormData();
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(100);
		fd.top = new FormAttachment(0);
		fd.bottom = new FormAttachment(horizontalSash);
		rightTopComposite.setLayoutData(fd);

		Composite metadataButtonsComposite = new Composite(rightTopComposite, SWT.NONE);
		layout = new GridLayout(4, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		metadataButtonsComposite.setLayout(layout);
		metadataButtonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label metadataLabel = new Label(metadataButtonsComposite, SWT.NONE);
		metadataLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		metadataLabel.setText(writerMode ? "Input metadata" : "Output metadata");
		
		// Starts on port 0 of the component.
		metadataManager.selectPort(0);
		// Suggests a name for new metadata from the file name without suffix, an underscore and
		// the current sheet name. For example, path "/data/report.xlsx" with sheet "Sheet0" gives
		// "report_Sheet0". Without an input URL only the sheet name is used. The result is
		// normalized when it is not a valid object name.
		metadataManager.setNewMetadataProvider(new MetadataWidgetsManager.NewMetadataNameProvider() {
			@Override
			public String getNewMetadataName() {
				String newMetadataName = "";
				if (inputURL != null) {
					String fileUrl = inputURL.getPath();
					String fileNameWithoutSuffix = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.lastIndexOf("."));
					newMetadataName += fileNameWithoutSuffix + "_";
				}
				newMetadataName += spreadsheetViewer.getCurrentSheetName();
				if (!StringUtils.isValidObjectName(newMetadataName))
					newMetadataName = StringUtils.normalizeName(newMetadataName);
				return newMetadataName;
			}
		});

		// The combo exists only in reader mode and stays null in writer mode, which is checked
		// before it is used later.
		ComboViewer metadataCombo = null;
		final CellColorProvider cellColorProvider = new CellColorProvider(mapping, cellsMapping, cellSelectionProvider, columnHeadersTracker);
		if (!writerMode) {
			Button button = MetadataWidgetsManager.createNewMetadataButton(component.getGraph(), metadataButtonsComposite);
			button.setText(NEW_LABEL);
			button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			button = metadataManager.createEditButton(metadataButtonsComposite);
			button.setText(EDIT_LABEL);
			button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			final Button generateMetadataButton = new Button(metadataButtonsComposite, SWT.PUSH);
			generateMetadataButton.setText("From selection");
			generateMetadataButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Passes a snapshot of the selected cells, rows and columns to metadata
					// extraction, with 0 as the index argument.
					CellSelection cellsSelection = new CellSelection(cellSelectionProvider.getSelectedCells(), cellSelectionProvider.getRowSelection(), cellSelectionProvider.getColumnSelection());
					ExtractMetadataAction.extractMetadata(null, spreadsheetViewer, cellsSelection, 0, metadataManager, mapping, cellsMapping, cellColorHelper);
				}
			});
			// The button is enabled exactly when isSelectionActive() is false, and is re-evaluated
			// on every cell selection change.
			cellSelectionProvider.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					generateMetadataButton.setEnabled(!cellSelectionProvider.isSelectionActive());
				}
			});
			cellColorHelper = new CellFormatPanel();
			cellColorHelper.createControl(rightTopComposite);
			cellColorHelper.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

			metadataCombo = metadataManager.createMetadataCombo(rightTopComposite);
			metadataCombo.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// Redraws the grid when another record is chosen so the cell highlighting matches it.
			metadataCombo.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					spreadsheetViewer.getSpreadsheetViewer().getGrid().redraw();
				}
			});
		} else {
			// In writer mode with no metadata selected, the three mapping buttons are hidden. That
			// decision is made once here.
			if (metadataManager.getSelectedMetadata() == null) {
				mapByNameItem.setVisible(false);
				mapByOrderItem.setVisible(false);
				unmapItem.setVisible(false);
			}
		}
		
		metadataViewer = metadataManager.createFieldsTree(rightTopComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI, !writerMode);
		
		if (!writerMode) {
			// In reader mode the tree shows an "Add new field" row after the fields, and the same
			// row when the record has none. The cast expects MetadataWidgetsManager's tree content
			// provider.
			MetadataWidgetsManager.MetadataTreeContentProvider metadataContentProvider = (MetadataWidgetsManager.MetadataTreeContentProvider)metadataViewer.getContentProvider();
			metadataContentProvider.setExtraElement(ADD_FIELD_LABEL);
			metadataContentProvider.setNoElementsPlaceholder(ADD_FIELD_LABEL);
		}

		// The label provider derives its bold font from the tree control's font.
		MetadataLabelProvider metadataLabelProvider = new MetadataLabelProvider(metadataViewer.getControl(), mappingResolver, compoundValidationMessages, writerMode);
		if (!writerMode)
			metadataLabelProvider.setElementIcon(ADD_FIELD_LABEL, IconRegistry.getImage("icons/addField.gif"));
		metadataViewer.setLabelProvider(new CellLabelProviderAdapter(metadataLabelProvider));
		metadataViewer.refresh();
		// Dragging fields puts the tree selection into LocalSelectionTransfer, where the grid and
		// property tree drop adapters read it.
		metadataViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, LOCAL_TRANSFERS, new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				LocalSelectionTransfer.getTransfer().setSelection(metadataViewer.getSelection());
			}
		});
		ColumnViewerToolTipSupport.enableFor(metadataViewer);

		// Drops onto the metadata tree are accepted only in reader mode. The adapter receives the
		// placeholder label and the widgets and models it updates.
		if (!writerMode)
			metadataViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, LOCAL_TRANSFERS, new SpreadsheetDropAdapter2(metadataViewer, ADD_FIELD_LABEL, mappingResolver, spreadsheetViewer, cellsMapping, mapping, selectionPropertiesProvider, metadataManager, cellColorHelper));

		// The two highlighters form a pair. A grid selection selects the mapped field in the tree,
		// and a tree selection selects the field's cells in the grid. Each one disables the other
		// while it sets the selection, so neither echoes back.
		final MetadataFieldHighlighter metadataFieldHighlighter = new MetadataFieldHighlighter(cellSelectionProvider, mappingResolver, metadataViewer);
		cellSelectionProvider.addSelectionListener(metadataFieldHighlighter);

		final CellSelectionHighlighter cellSelectionHighlighter = new CellSelectionHighlighter(spreadsheetViewer, mappingResolver);

		// The tree drives the grid only on mouse-up and on up/down arrow releases, not through a
		// viewer selection listener. Other keys leave the grid unchanged.
		metadataViewer.getTree().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cellSelectionHighlighter.selectionChanged(new SelectionChangedEvent(metadataViewer, metadataViewer.getSelection()));
			}
		});
		metadataViewer.getTree().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) {
					cellSelectionHighlighter.selectionChanged(new SelectionChangedEvent(metadataViewer, metadataViewer.getSelection()));
				}
			}
		});
		
		// Both links must be set before the first selection event, because each highlighter calls
		// the other without a null check.
		metadataFieldHighlighter.setHighlighter(cellSelectionHighlighter);
		cellSelectionHighlighter.setFieldHighlighter(metadataFieldHighlighter);

		Composite rightBottomComposite = new Composite(rightSide, SWT.NONE);
		rightBottomComposite.setLayout(new GridLayout());
		fd = new FormData();
		fd.left = new FormAttachment(0);
		fd.right = new FormAttachment(100);
		fd.top = new FormAttachment(horizontalSash);
		fd.bottom = new FormAttachment(100);
		rightBottomComposite.setLayoutData(fd);

		Label propertiesLabel = new Label(rightBottomComposite, SWT.NONE);
		propertiesLabel.setText("Properties");
		gd = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gd.verticalIndent = 10;
		propertiesLabel.setLayoutData(gd);

		// The full property set: cell properties for the selection and the global properties for
		// the chosen mode.
		PropertyTreeContentProvider mappingPropertiesProvider = new PropertyTreeContentProvider(mapping, selectionPropertiesProvider, 
		    cellsMapping, metadataManager, new CellSelector(spreadsheetViewer), columnHeadersTracker, mappingResolver, writerMode);
		createPropertiesViewer(rightBottomComposite, mapping, cellsMapping, selectionPropertiesProvider, mappingPropertiesProvider, writerMode);
		
		// Cell property edits and mapping model changes both lead to re-resolution.
		selectionPropertiesProvider.addPropertyChangeListener((PropertyChangeListener)mappingResolverListener);
		mapping.addListener(mappingResolverListener);

		// Update listeners run in the order they were added: validation and menu rebuild, then
		// field highlighting, then the tree refresh.
		mappingResolverListener.addUpdateListener(metadataFieldHighlighter);
		mappingResolverListener.addUpdateListener(new MappingResolverListener.UpdateListener() {
			@Override public void onUpdate() {
				metadataViewer.refresh();
			}
		});
		// In reader mode, choosing another record in the combo re-resolves against it.
		if (metadataCombo != null)
			metadataCombo.addSelectionChangedListener(mappingResolverListener);
		// Re-resolves when the grid gains rows or columns, but only if header rows or columns
		// exist; see ResolverRefreshListener.
		final PropertyChangeListener gridGrowListener = new ResolverRefreshListener(mappingResolverListener, cellsMapping);
		// Called for each sheet viewer that gets created. It installs footers, colors, tooltips,
		// the menu, drag and drop, and the header and grid-growth listeners. The tooltip provider
		// and menu in its fields are created once, when the initializer is constructed, and shared
		// by every sheet.
		spreadsheetViewer.setSpreadsheetViewerInitializer(new TabSpreadsheetViewer.SheetInitializer() {
			private SpreadsheetViewer.CellTooltipProvider tooltipProvider = new CellInfoTooltipProvider(compoundValidationMessages);
			private Menu cellMenu = createCellMenu(getShell(), spreadsheetViewer, cellSelectionProvider);
			@Override
			public void initialize(SpreadsheetViewer spreadsheetViewer) {
				spreadsheetViewer.setCellFooterProvider(cellFooterProvider);
				spreadsheetViewer.setCellHighlightProvider(cellColorProvider);
				spreadsheetViewer.setCellTooltipProvider(tooltipProvider);
				spreadsheetViewer.getGrid().setMenu(cellMenu);
				spreadsheetViewer.getTableViewer().addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, LOCAL_TRANSFERS, new CellSelectionDragSource(cellSelectionProvider));
				spreadsheetViewer.getTableViewer().addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, LOCAL_TRANSFERS, new SpreadsheetDropAdapter(spreadsheetViewer, selectionPropertiesProvider, cellsMapping, mapping));
				spreadsheetViewer.addPropertyChangeListener(columnHeadersTracker);
				spreadsheetViewer.addPropertyChangeListener(gridGrowListener);
			}
		});

		// Opens the spreadsheet. Only the first file from the channel iterator is used, resolved
		// against the project URL. With clearSheets, or without an input URL, the viewer opens
		// without a file. Errors are only printed, leaving the viewer without input.
		try {
			String sheetName = ((ExString)propertySource.getPropertyValue("sheet")).getValue();
			if (inputURL != null) {
				URL projectURL = component.getGraph().getProjectURL();
				ReadableChannelIterator channelIterator = new ReadableChannelIterator(null, projectURL, inputURL.toString());
				channelIterator.init();
				Iterator<String> it = channelIterator.getFileIterator();
				if (it.hasNext()) {
					URL fileURL = FileUtils.getFileURL(projectURL, it.next());
					if (clearSheets) {
						spreadsheetViewer.setInputURL(null, password, sheetName, writerMode, false);
					} else {
						spreadsheetViewer.setInputURL(fileURL, password, sheetName, writerMode, true);
					}
				}
			} else {
				spreadsheetViewer.setInputURL(null, password, sheetName, writerMode, false);
			}
		} catch (ComponentNotReadyException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
		RedrawListener.register(mapping, selectionPropertiesProvider, spreadsheetViewer);
		// Fired last so every listener registered above computes its initial state from the loaded
		// mapping.
		mapping.fireAllPropertiesChanged();
		return rootComposite;
	}

	/**
	 * Creates a sash with the given attachments; null attachments are left unset. While it is
	 * dragged, its position is clamped to the shell's client area and stored as an absolute pixel
	 * offset.
	 */
	private Sash createSash(Composite bottomComposite, final int sashStyle, FormAttachment left, FormAttachment right, FormAttachment top, FormAttachment bottom) {
		final Sash sash = new Sash(bottomComposite, sashStyle);
		FormData fd = new FormData();
		if (left != null) fd.left = left;
		if (right != null) fd.right = right;
		if (top != null) fd.top = top;
		if (bottom != null) fd.bottom = bottom;
		sash.setLayoutData(fd);
		sash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Sash sash = (Sash) e.widget;
				Rectangle sashRect = sash.getBounds ();
				Rectangle shellRect = sash.getShell ().getClientArea ();
				// For a vertical sash, x is clamped to between 0 and the client width minus the
				// sash width. For example, with width 800 and sash width 5, a drag to 900 becomes
				// 795. The layout runs only when the position actually changes.
				if ((sashStyle & SWT.VERTICAL) != 0) {
					int right = shellRect.width - sashRect.width;
					e.x = Math.max (Math.min (e.x, right), 0);
					if (e.x != sashRect.x)
					{
						FormData fd = (FormData) sash.getLayoutData ();
						fd.left = new FormAttachment (0, e.x);
						sash.getParent().layout ();
					}
				} else {
					int top = shellRect.height - sashRect.height;
					e.y = Math.max (Math.min (e.y, top), 0);
					if (e.y != sashRect.y)
					{
						FormData fd = (FormData) sash.getLayoutData ();
						fd.top = new FormAttachment (0, e.y);
						sash.getParent().layout ();
					}
				}
			}
		});
		return sash;
	}

	/**
	 * Fills the action into the parent as a button. MODE_FORCE_TEXT shows the label even though
	 * the action has an image.
	 */
	private ActionContributionItem createActionItem(Composite parent, Action action) {
		ActionContributionItem contributionItem = new ActionContributionItem(action);
		contributionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		contributionItem.fill(parent);
		return contributionItem;
	}

	/**
	 * Static so other editors can reuse it. The tree is refreshed on any mapping model change,
	 * cell selection change or cell property change.
	 */
	public static TreeViewer createPropertiesViewer(Composite parent, final SpreadsheetMapping spreadsheetMapping,
			MappingSheet cellsMapping, CellPropertiesModel selectionMappingPropertiesProvider, PropertyTreeContentProvider mappingPropertiesProvider, boolean writerMode) {
		final TreeViewer propertiesViewer = createPropertyTree(parent, mappingPropertiesProvider);
		propertiesViewer.setInput(mappingPropertiesProvider.getRootElements());
		// Everything starts expanded. After that, ExpandAwareTreeViewer restores the user's expand
		// and collapse choices on each refresh.
		propertiesViewer.expandAll();
		spreadsheetMapping.addListener(new SpreadsheetMapping.SpreadsheetMappingListener() {
			@Override
			public void propertyChanged(String propertyName, HeaderRangesGroup group, Object newValue, Object oldValue) {
				propertiesViewer.refresh();
			}
		});
		selectionMappingPropertiesProvider.addSelectionListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				propertiesViewer.refresh();
			}
		});
		selectionMappingPropertiesProvider.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				propertiesViewer.refresh();
			}
		});
		return propertiesViewer;
	}
	
	/**
	 * Builds a two-column Name/Value property tree with editing and drop support. Properties
	 * accept drops and decide themselves whether the dragged data fits.
	 */
	public static TreeViewer createPropertyTree(Composite composite, PropertyTreeContentProvider contentProvider) {
		PropertyTreeViewer treeViewer = new ExpandAwareTreeViewer(composite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
		treeViewer.getTree().setLinesVisible(true);
		treeViewer.getTree().setHeaderVisible(true);
		treeViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new ViewerDropAdapter(treeViewer) {
			
			// Set by validateDrop and used by the performDrop that follows it.
			private LabeledProperty droppedProperty;
			
			@Override
			public boolean performDrop(Object data) {
				// Succeeds only when a property was validated as the target and that property
				// accepts the data; then only that row is updated.
				if (droppedProperty != null && droppedProperty.performDrop(data)) {
					((TreeViewer)getViewer()).update(droppedProperty, null);
					return true;
				} else {
					return false;
				}
			}
			
			@Override
			public boolean validateDrop(Object target, int operation, TransferData transferType) {
				// Root nodes are not LabeledProperty instances, so they reject drops.
				if (target != null && target instanceof LabeledProperty) {
					droppedProperty = (LabeledProperty)target;
					return droppedProperty.isDropAllowed(operation, transferType);
				} else {
					return false;
				}
			}
			
			// Any position reported near a row (before or after it) is treated as on the row, so
			// every drop targets a property rather than a gap.
			@Override
			protected int determineLocation(DropTargetEvent event) {
				int location = super.determineLocation(event);
				return location == LOCATION_NONE ? LOCATION_NONE : LOCATION_ON;
			}
		});
		TreeViewerColumn column1 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column1.getColumn().setText("Name");
		column1.getColumn().setWidth(175);
		column1.getColumn().setResizable(true);
		column1.getColumn().setMoveable(true);
		column1.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof LabeledProperty) {
					return ((LabeledProperty)element).getLabel();
				} else {
					return element.toString();
				}
			}
		});
		TreeViewerColumn column2 = new TreeViewerColumn(treeViewer, SWT.NONE);
		column2.getColumn().setText("Value");
		column2.getColumn().setWidth(110);
		column2.getColumn().setResizable(true);
		column2.getColumn().setMoveable(true);
		column2.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof LabeledProperty) {
					Object value = ((LabeledProperty)element).getValue();
					// A mapping mode value is displayed through the property's labeler object
					// instead of the enum's own text.
					if (element instanceof MappingModeProperty && value instanceof MappingMode) {
						MappingMode mappingMode = (MappingMode)value;
						value = ((MappingModeProperty)element).createLabeler(mappingMode);
					}
					// The NO_VALUE marker is shown as "?" and null as an empty string.
					if (value == CellPropertiesModel.NO_VALUE)
						return "?";
					else
						return value == null ? "" : value.toString();
				}
				else
					return "";
			}
		});
		// The same instance is given to the column and to the viewer, so PropertyTreeViewer can
		// check whether a combo edit is in progress when it refreshes.
		ValueEditingSupport editingSupport = new ValueEditingSupport(column2.getViewer());
		column2.setEditingSupport(editingSupport);
		treeViewer.setEditingSupport(editingSupport);
		return treeViewer;
	}
	
	/**
	 * Builds a fresh menu, which selectionMenu then tracks. Order: metadata extraction and a
	 * separator (reader mode only), map by name, map by order, unmap, then entries for unmapped
	 * fields.
	 */
	private Menu createCellMenu(Shell shell, SpreadsheetHost spreadsheetViewerProvider, CellSelectionProvider cellSelectionProvider) {
		Menu menu = selectionMenu.createMenu(getShell());
		if (!writerMode) {
			new ActionContributionItem(new ExtractMetadataAction(spreadsheetViewerProvider, cellSelectionProvider, metadataManager, mapping, cellsMapping, cellColorHelper)).fill(menu, -1);
			new MenuItem(menu, SWT.SEPARATOR);
		}
		new ActionContributionItem(mapByNameAction).fill(menu, -1);
		new ActionContributionItem(mapByOrderAction).fill(menu, -1);
		new ActionContributionItem(unmapAction).fill(menu, -1);
		addUnmappedFieldItems(menu, cellSelectionProvider);
		return menu;
	}
	
	/**
	 * Adds one MapToFieldAction per unmapped field. The first MAX_VISIBLE_MENU_ITEMS go in the
	 * menu itself and up to MAX_MORE_ITEMS more go under a "More" submenu. Returns without adding
	 * anything when no resolver exists yet.
	 */
	private void addUnmappedFieldItems(Menu menu, CellSelectionProvider cellSelectionProvider) {
		if (mappingResolver == null)
			return;
		
		int fieldCount = 0;
		int extraCount = 0;
		boolean moreLimitHit = false;
		List<ActionContributionItem> firstItems = new ArrayList<ActionContributionItem>();
		List<ActionContributionItem> extraItems = new ArrayList<ActionContributionItem>();

		// Only top-level tree items whose data is a record are scanned. A field counts as unmapped
		// when the resolver returns null for it. With 60 unmapped fields, 5 appear directly, 50
		// appear under More, and the last 5 are not offered.
		for (TreeItem item : metadataViewer.getTree().getItems()) {
			Object data = item.getData();
			if (data instanceof DataRecordMetadata) {
				for (DataFieldMetadata metadata : ((DataRecordMetadata)data).getFields()) {
					if (mappingResolver.getFieldMappings(metadata) == null) {
						fieldCount++;
						if (fieldCount <= MAX_VISIBLE_MENU_ITEMS) {
							firstItems.add(new ActionContributionItem(new MapToFieldAction(cellSelectionProvider, selectionPropertiesProvider, cellsMapping, mapping, metadata.getName())));
						} else {
							extraCount++;
							extraItems.add(new ActionContributionItem(new MapToFieldAction(cellSelectionProvider, selectionPropertiesProvider, cellsMapping, mapping, metadata.getName())));
							// The fiftieth extra entry ends both loops.
							if (extraCount == MAX_MORE_ITEMS) {
								moreLimitHit = true;
								break;
							}
						}
					}
				}
				if (moreLimitHit) break;
			}
		}

		// The separator appears only when at least one direct entry follows.
		if (firstItems.size() != 0) {
			new MenuItem(menu, SWT.SEPARATOR);
			for (ActionContributionItem item : firstItems)
				item.fill(menu, -1);
		}
		
		if (extraItems.size() != 0) {
			MenuItem item = new MenuItem(menu, SWT.CASCADE);
			Menu moreMenu = new Menu(menu);
			item.setMenu(moreMenu);
			item.setText("More");
			// The cascade item carries a MapToFieldAction with no field name, so CellMenuUpdater
			// can enable or disable the "More" entry.
			item.setData(new ActionContributionItem(new MapToFieldAction(cellSelectionProvider, selectionPropertiesProvider, cellsMapping, mapping, null)));
			for (ActionContributionItem extraItem : extraItems)
				extraItem.fill(moreMenu, -1);
		}	
	}

	/**
	 * Updates MapToFieldAction entries in the current cell menu when the cell selection changes.
	 * createMenu must have run before the first selection event.
	 */
	private static class CellMenuUpdater implements ISelectionChangedListener {
		private Menu menu;
		
		public Menu createMenu(Control control) {
			menu = new Menu(control);
			return menu;
		}
		
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			for (MenuItem menuItem : menu.getItems()) {
				if (menuItem.getData() instanceof ActionContributionItem) {
					ActionContributionItem actionContributionItem = (ActionContributionItem)menuItem.getData();
					if (actionContributionItem.getAction() instanceof MapToFieldAction) {
						MapToFieldAction action = (MapToFieldAction)actionContributionItem.getAction();
						action.updateEnabledState();
						// Only cascade items, such as "More", get their enabled state set here
						// from the refreshed action.
						if (menuItem.getMenu() != null)
							menuItem.setEnabled(action.isEnabled());
					}
				}
			}
		}
	}

	/**
	 * A null or blank text gives an empty mapping. Otherwise the XML is unmarshalled, with errors
	 * about unexpected elements tolerated. In both cases the record limit comes from the component
	 * property and replaces any serialized value.
	 */
	private SpreadsheetMapping loadMapping(String mapping, IPropertySource propertySource) throws JAXBException {
		SpreadsheetMapping loadedMapping;
		if (mapping == null || mapping.trim().length() == 0) {
			loadedMapping = new SpreadsheetMapping();
		} else {
			StringReader reader = new StringReader(mapping);
			Unmarshaller unmarshaller = JAXBContextProvider.getInstance().getContext(new Class[] { SpreadsheetMapping.class }).createUnmarshaller();
			unmarshaller.setEventHandler(new DefaultValidationEventHandler() {
				@Override
				public boolean handleEvent(ValidationEvent event) {
					// Returning true lets unmarshalling continue past unknown elements. Other
					// events go to the default handler, which stops on errors.
					if (event.getSeverity() == ValidationEvent.ERROR && event.getMessage() != null && event.getMessage().startsWith("unexpected element")) {
						return true;
					}
					return super.handleEvent(event);
				}
			});
			loadedMapping = (SpreadsheetMapping)unmarshaller.unmarshal(reader);
		}
		loadedMapping.setMaxRecords(getIntProperty(MAX_RECORDS_PROPERTY));
		return loadedMapping;
	}
	
	/**
	 * Expands each header range group into MappingSheet entries. A group's skip, field, format
	 * field and mode are copied into a MappingProperties object, and each range gets its own copy
	 * of that object.
	 */
	private MappingSheet buildCellsMapping(SpreadsheetMapping mapping) {
		MappingSheet result = new MappingSheet();
		for (HeaderRangesGroup group : mapping.getHeaderRangesGroups()) {
			MappingProperties groupProperties = new MappingProperties();
			groupProperties.setSkip(group.getSkip());
			String cloverField = group.getCloverField();
			groupProperties.setCloverField(cloverField);
			// A non-empty field name forces EXPLICIT mode regardless of the stored mode.
			if (cloverField != null && cloverField.length() > 0)
				groupProperties.setMappingMode(MappingMode.EXPLICIT);
			else
				groupProperties.setMappingMode(group.getMappingMode());
			groupProperties.setFormatField(group.getFormatField());
			for (HeaderRange range : group.getHeaderRanges()) {
				MappingProperties rangeProperties = new MappingProperties(groupProperties);
				// Integer.MAX_VALUE - 1 at the end of a range marks a whole row (same y, open x)
				// or a whole column (same x, open y). A range without an end is one cell. Anything
				// else is a rectangle.
				if (range.getEnd() == null) {
					result.setCellProperties(range.getBegin(), rangeProperties);
				} else if (range.getBegin().y == range.getEnd().y && range.getEnd().x == Integer.MAX_VALUE - 1) {
					result.setRowProperties(range.getBegin().y, rangeProperties);
				} else if (range.getBegin().x == range.getEnd().x && range.getEnd().y == Integer.MAX_VALUE - 1) {
					result.setColumnProperties(range.getBegin().x, rangeProperties);
				} else {
					// Rectangles are expanded cell by cell. For example, begin (1,2) to end (2,3)
					// yields cells (1,2), (2,2), (1,3) and (2,3).
					for (int y = range.getBegin().y; y <= range.getEnd().y; y++) {
						for (int x = range.getBegin().x; x <= range.getEnd().x; x++) {
							result.setCellProperties(new Point(x, y), new MappingProperties(rangeProperties));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Expects the property to be an ExInteger. A null ExInteger maps to a null Integer.
	 */
	private Integer getIntProperty(String propertyName) {
		ExInteger propertyValue = (ExInteger)propertySource.getPropertyValue(propertyName);
		return propertyValue.isNull() ? null : propertyValue.getValue();
	}

	/**
	 * Rebuilds mapping's groups from cellsMapping and marshals the result as formatted XML. On any
	 * failure it logs, shows an error dialog and throws a RuntimeException, which also reaches
	 * callers such as cancelPressed.
	 */
	public String serializeMapping() {
		storeHeaderRanges();
		try {
			Marshaller marshaller = JAXBContextProvider.getInstance().getContext(new Class[] { SpreadsheetMapping.class }).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			StringWriter writer = new StringWriter();
			marshaller.marshal(mapping, writer);
			return writer.getBuffer().toString();
		} catch (Exception e1) {
			GuiPlugin.getDefault().getLog().log(new Status(Status.ERROR, GuiPlugin.getID(), "Mapping serialization failed", e1));
			MessageDialog.openError(getShell(), "Oh no!!!", "Dear user,\n\nOnly with heavy heart and utmost sorrow I carry out my obligation to inform you that an error has occurred during serialization of your mapping into XML. Please accept my most sincere apology for this regrettable inconvenience.\n\nDetails of the unfortunate error:\n" + e1);
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Replaces every group in mapping. Cells, row headers and column headers are collected into
	 * one map keyed by their properties, so entries with equal properties share one group. Groups
	 * are ordered by their first range, and UNMAPPED groups are omitted.
	 */
	private void storeHeaderRanges() {
		mapping.removeAllHeaderRangesGroups();
		Map<MappingProperties, List<HeaderRange>> propertyRanges = new HashMap<MappingProperties, List<HeaderRange>>();
		collectCellRanges(propertyRanges, cellsMapping.getCellEntries());
		// Row entries get ranges built with the column count; column entries get ranges built with
		// the row count.
		collectHeaderRanges(propertyRanges, cellsMapping.getRowEntries(), Orientation.VERTICAL, cellsMapping.getColumnCount());
		collectHeaderRanges(propertyRanges, cellsMapping.getColumnEntries(), Orientation.HORIZONTAL, cellsMapping.getRowCount());
		List<Map.Entry<MappingProperties, List<HeaderRange>>> sortedPropertyRanges = new ArrayList<Map.Entry<MappingProperties, List<HeaderRange>>>(propertyRanges.entrySet());
		Collections.sort(sortedPropertyRanges, RANGE_ORDER);
		for (Map.Entry<MappingProperties, List<HeaderRange>> entry : sortedPropertyRanges) {
			MappingProperties properties = entry.getKey();
			if (properties.getMappingMode() != MappingMode.UNMAPPED) {
				List<HeaderRange> ranges = entry.getValue();
				HeaderRangesGroup group = new HeaderRangesGroup(ranges);
				group.setCloverField(properties.getCloverField());
				group.setMappingMode(properties.getMappingMode());
				group.setSkip(properties.getSkip());
				group.setFormatField(properties.getFormatField());
				mapping.addHeaderRangesGroup(group);
			}
		}
	}
	
	/**
	 * Each cell becomes a single-cell range added to the list for its properties, in row-major
	 * order.
	 */
	private void collectCellRanges(Map<MappingProperties, List<HeaderRange>> propertyRanges, Set<Map.Entry<Point, MappingProperties>> cellProperties) {
		List<Map.Entry<Point, MappingProperties>> sortedCellProperties = new ArrayList<Map.Entry<Point,MappingProperties>>(cellProperties);
		Collections.sort(sortedCellProperties, CELL_PROPERTY_ORDER);
		for (Map.Entry<Point, MappingProperties> entry : sortedCellProperties) {
			Point cell = entry.getKey();
			MappingProperties properties = entry.getValue();
			List<HeaderRange> ranges = propertyRanges.get(properties);
			if (ranges == null) {
				ranges = new ArrayList<HeaderRange>();
				propertyRanges.put(properties, ranges);
			}
			ranges.add(new HeaderRange(cell));
		}
	}

	/**
	 * Each row or column header becomes one range added to the list for its properties. Entries
	 * with null properties are skipped.
	 */
	private void collectHeaderRanges(Map<MappingProperties, List<HeaderRange>> propertyRanges, Set<Map.Entry<Integer, MappingProperties>> rowProperties, Orientation orientation, int columnCount) {
		List<Map.Entry<Integer, MappingProperties>> sortedRowProperties = new ArrayList<Map.Entry<Integer,MappingProperties>>(rowProperties);
		Collections.sort(sortedRowProperties, INTEGER_ENTRY_ORDER);
		for (Map.Entry<Integer, MappingProperties> entry : sortedRowProperties) {
			Integer row = entry.getKey();
			MappingProperties properties = entry.getValue();
			if (properties != null) {
				List<HeaderRange> ranges = propertyRanges.get(properties);
				if (ranges == null) {
					ranges = new ArrayList<HeaderRange>();
					propertyRanges.put(properties, ranges);
				}
				// The end point uses Integer.MAX_VALUE - 1, the marker buildCellsMapping
				// recognizes as an open row or column.
				Point point = orientation.getPoint(Integer.MAX_VALUE - 1, row.intValue());
				ranges.add(new HeaderRange(orientation.getPoint(columnCount, row.intValue()), point));
			}
		}
	}

	/**
	 * Stays open if the user declines to unlock metadata. Otherwise it stores the record limit,
	 * applies metadata changes through the graph's command stack, and then closes.
	 */
	@Override
	protected void okPressed() {
		if (!metadataManager.confirmUnlockChanges())
			return;
		setIntProperty(MAX_RECORDS_PROPERTY, mapping.getMaxRecords());
		metadataManager.applyChanges(component.getGraph().getGraphEditor().getCommandStack());
		super.okPressed();
	}

	/**
	 * Treats the dialog as changed when metadata changed or when the serialized mapping differs
	 * from the original text, ignoring CR and LF characters. When changed, it asks the user.
	 * "Save" runs okPressed, "Don't save" closes, and any other answer leaves the dialog open.
	 */
	@Override
	protected void cancelPressed() {
		boolean changed = false;
		if (metadataManager.hasChangedMetadata()) {
			changed = true;
		} else {
			String lineBreaks = "\\n|\\r";
			String currentText = serializeMapping().replaceAll(lineBreaks, "");
			if (mappingText == null || !mappingText.replaceAll(lineBreaks, "").equals(currentText))
				changed = true;
		}
		if (changed) {
			MessageDialog dlg = new MessageDialog(getShell(), "Confirmation", null, "There are unsaved changes. Do you want to save them?",
				MessageDialog.QUESTION_WITH_CANCEL, new String[] {"Save", "Don't save", "Cancel"}, 0);
			switch (dlg.open()) {
				case 0:
					okPressed();
					break;
				case 1:
					super.cancelPressed();
					break;
			}
		} else {
			super.cancelPressed();
		}
	}

	/**
	 * Closing the window goes through the same unsaved-changes check as Cancel.
	 */
	@Override
	protected void handleShellCloseEvent() {
		cancelPressed();
	}

	/**
	 * Writes only when the value differs; two nulls, or two equal values in different Integer
	 * objects, count as unchanged. An undoable property source is set directly. Otherwise a
	 * PropertyChangeCommand is executed on the graph's command stack, so the change can be undone
	 * there.
	 */
	private void setIntProperty(String propertyName, Integer newValue) {
		Integer oldValue = getIntProperty(propertyName);
		if (oldValue != newValue && (newValue == null || !newValue.equals(oldValue))) {
			ExInteger newExInteger = new ExInteger(newValue);
			if (propertySource instanceof UndoableElementBasePropertySource) {
				propertySource.setPropertyValue(propertyName, newExInteger);
			} else {
				component.getGraph().getGraphEditor().getCommandStack().execute(new PropertyChangeCommand(new ElementBase[] {component}, propertyName, newExInteger));
			}
		}
	}
	
	/**
	 * With a field, the icon comes from that field's messages; without one, from the cell's
	 * messages. A non-INFO message wins over the mapping-mode icon. The format icon is used when
	 * the cell is linked through getFormatField instead.
	 */
	public static Image getCellImage(CellMappingInfo cmi, ValidationMessagesProvider validationMessagesProvider, DataFieldMetadata field) {
		List<Message> messages;
		// Without a field, the cell's messages are used; with a field, that field's messages are
		// used.
		if (field == null) {
			messages = validationMessagesProvider.getCellMessages(cmi.getCell());
		} else {
			messages = validationMessagesProvider.getFieldMessages(field);
		}

		if (messages.size() > 0) {
			Collections.sort(messages, ValidationMessages.MESSAGE_SEVERITY_COMPARATOR);
			if (messages.get(0).getSeverity() != Severity.INFO)
				return messages.get(0).getSeverity().getIcon();
		}
		
		if (isSameField(field, cmi.getField()) || (field == null && cmi.getField() != null) || isNameMappedCell(cmi, field)) {
			// Only these four modes have icons; any other mode falls through and returns null.
			switch (cmi.getMappingMode()) {
				case AUTO: return MAPPING_AUTO_ICON;
				case NAME: return MAPPING_BY_NAME_ICON;
				case ORDER: return MAPPING_BY_ORDER_ICON;
				case EXPLICIT: return MAPPING_EXPLICIT_ICON;
			}
		} else if (isSameField(field, cmi.getFormatField()) || (field == null && cmi.getFormatField() != null)) {
			return MAPPING_FORMAT_ICON;
		}
		return null;
	}

	/**
	 * Matches a by-name mapping when neither the caller nor the resolver has a field, so
	 * unresolved by-name cells still get the by-name icon.
	 */
	private static boolean isNameMappedCell(CellMappingInfo cmi, DataFieldMetadata field) {
		return field == null && cmi.getField() == null && cmi.getMappingMode() == MappingMode.NAME;
	}

	/**
	 * Fields are compared by name; a null on either side never matches.
	 */
	private static boolean isSameField(DataFieldMetadata field1, DataFieldMetadata field2) {
		return field1 != null && field2 != null && field1.getName().equals(field2.getName());
	}
	
	/**
	 * Re-resolves the mapping when a relevant change arrives, then notifies its update listeners.
	 * It reacts to cell property changes, mapping model changes, combo selection changes and sheet
	 * tab selection.
	 */
	public static class MappingResolverListener implements SpreadsheetMapping.SpreadsheetMappingListener, PropertyChangeListener, ISelectionChangedListener, SelectionListener {

		private MetadataProvider metadataProvider;
		private MappingResolver mappingResolver;
		private CellFooterProvider footerProvider;
		private List<UpdateListener> updateListeners;
		
		public MappingResolverListener(MetadataProvider metadataProvider, MappingResolver mappingResolver, CellFooterProvider footerProvider) {
			this.metadataProvider = metadataProvider;
			this.mappingResolver = mappingResolver;
			this.footerProvider = footerProvider;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// When the selection becomes UNMAPPED, the footers of the selected cells are removed
			// right away, before the resolution runs.
			if (evt.getPropertyName() == "MappingMode" && evt.getNewValue() == MappingMode.UNMAPPED) {
				CellPropertiesModel mappingPropertiesProvider = (CellPropertiesModel)evt.getSource();
				for (Point cell : mappingPropertiesProvider.getSelectedCells()) {
					footerProvider.setFooter(cell, null);
				}
			}
			refreshMapping();
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			refreshMapping();
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			refreshMapping();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
		
		@Override
		public void propertyChanged(String propertyName, HeaderRangesGroup group, Object newValue, Object oldValue) {
			// Only these mapping properties re-resolve; changes such as Step or MaxRecords do not.
			if (propertyName == "MappingMode" || propertyName == "CloverField" || propertyName == "Skip" || propertyName == "Orientation" || propertyName == "All") {
				refreshMapping();
			}			
		}
		
		/**
		 * Metadata is read fresh on each call, and may be null. Listeners are notified only after
		 * buildMappings has finished.
		 */
		private void refreshMapping() {
			DataRecordMetadata metadata = metadataProvider.getMetadata();
			mappingResolver.setMetadata(metadata);
			mappingResolver.buildMappings();
			if (updateListeners != null)
				for (UpdateListener listener : updateListeners)
					listener.onUpdate();
		}
		
		/**
		 * The list is created on first use; listeners are notified in the order they were added.
		 */
		public void addUpdateListener(UpdateListener listener) {
			if (updateListeners == null)
				updateListeners = new LinkedList<UpdateListener>();
			updateListeners.add(listener);
		}
		
		public void removeUpdateListener(UpdateListener listener) {
			updateListeners.remove(listener);
		}

		public interface MetadataProvider {
			DataRecordMetadata getMetadata();
		}
		
		public interface UpdateListener {
			void onUpdate();
		}

		/**
		 * Supplies the manager's current record, or null when the manager throws
		 * MetadataException.
		 */
		public static class RecordMetadataProvider implements MetadataProvider {
			MetadataWidgetsManager metadataManager;
			public RecordMetadataProvider(MetadataWidgetsManager manager) {
				metadataManager = manager;
			}
			@Override
			public DataRecordMetadata getMetadata() {
				try {
					return metadataManager.getRecordMetadata();
				} catch (MetadataException e) {
					return null;
				}
			}
		}
	}

	/**
	 * Content for the property tree: a "Selected cells" root with the selection's properties and a
	 * "Global" root with mapping-wide properties. Roots are recognized by identity, and only
	 * properties whose isEnabled() is true are shown.
	 */
	public static class PropertyTreeContentProvider implements ITreeContentProvider {
		
		private CellPropertiesModel selectionPropertiesProvider;
		private MappingModelProperty[] mappingProperties;
		private MappingProperty2[] cellProperties;

		private static final String GLOBAL_LABEL = "Global";
		private static final String SELECTED_CELLS_LABEL = "Selected cells";
		
		private static class PropertyRoot {
			
			private String label;
			
			public PropertyRoot(String label) {
				this.label = label;
			}
			
			@Override
			public String toString() {
				return label;
			}
		}

		private PropertyRoot globalRoot = new PropertyRoot(GLOBAL_LABEL);
		private PropertyRoot selectedCellsRoot = new PropertyRoot(SELECTED_CELLS_LABEL);


		/**
		 * The metadata variant shows only orientation. The writer adds write-header to
		 * orientation, step and max records, which the reader also gets.
		 */
		private void initProperties(SpreadsheetMapping mapping, boolean propertiesForMetadata, boolean writerMode) {
			if (propertiesForMetadata) {
				mappingProperties = new MappingModelProperty [] {
					new OrientationProperty(mapping),
				};
			} else if (writerMode) {
				mappingProperties = new MappingModelProperty [] {
					new OrientationProperty(mapping),
					new StepProperty(mapping),
					new MaxRecordsProperty(mapping),
					new WriteHeaderProperty(mapping),
				};
			} else {
				mappingProperties = new MappingModelProperty [] {
					new OrientationProperty(mapping),
					new StepProperty(mapping),
					new MaxRecordsProperty(mapping),
				};
			}
		}

		/**
		 * Full variant: cell range, field, mapping mode, data offset and format field for the
		 * selection.
		 */
		public PropertyTreeContentProvider(SpreadsheetMapping mapping, CellPropertiesModel mappingPropertiesProvider,
				MappingSheet cellsMapping, MetadataWidgetsManager metadataManager,
				CellSelector selectionUpdater, ColumnHeadersTracker columnHeadersTracker, MappingResolver mappingResolver, boolean writerMode) {
			selectionPropertiesProvider = mappingPropertiesProvider;
			initProperties(mapping, false, writerMode);
			cellProperties = new MappingProperty2 [] {
				new CellsProperty(mappingPropertiesProvider, selectionUpdater),
				new CloverFieldProperty(mappingPropertiesProvider, metadataManager),
				new MappingModeProperty(mappingPropertiesProvider, cellsMapping, mapping, columnHeadersTracker, mappingResolver),
				new DataOffsetProperty(mappingPropertiesProvider, mapping),
				new FormatFieldProperty(mappingPropertiesProvider, metadataManager),
			};
		}

		/**
		 * Reduced variant with only orientation, the cell range and data offset.
		 */
		public PropertyTreeContentProvider(SpreadsheetMapping mapping, CellPropertiesModel mappingPropertiesProvider, CellSelector selectionUpdater) {
			selectionPropertiesProvider = mappingPropertiesProvider;
			initProperties(mapping, true, false);
			cellProperties = new MappingProperty2 [] {
				new CellsProperty(mappingPropertiesProvider, selectionUpdater),
				new DataOffsetProperty(mappingPropertiesProvider, mapping), 
			};
		}

		/**
		 * Selected cells first, then Global; getElements drops the first root while nothing is
		 * selected.
		 */
		public Object[] getRootElements() {
			return new PropertyRoot[] { selectedCellsRoot, globalRoot };
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
			selectionPropertiesProvider = null;
			mappingProperties = null;
			cellProperties = null;
		}

		/**
		 * With an empty selection, only the Global root is returned. Any input that is not a root
		 * array yields no elements.
		 */
		@Override
		public Object[] getElements(Object inputElements) {
			if (inputElements instanceof PropertyRoot[]) {
				if (!selectionPropertiesProvider.isSelectionEmpty())
					return (PropertyRoot[])inputElements;
				PropertyRoot[] allElements = (PropertyRoot[])inputElements;
				List<PropertyRoot> filteredElements = new ArrayList<PropertyRoot>();
				for (PropertyRoot propertyRoot : allElements) {
					if (propertyRoot != selectedCellsRoot)
						filteredElements.add(propertyRoot);
				}
				return filteredElements.toArray();
			} else {
				return new Object[0];
			}
		}

		/**
		 * Returns the enabled properties of the given root. Selected cells yields nothing while
		 * the selection is empty. Any other parent throws an IllegalArgumentException.
		 */
		@Override
		public Object[] getChildren(Object parentElement) {
			LabeledProperty[] properties = null;
			if (parentElement == selectedCellsRoot) {
				if (selectionPropertiesProvider.isSelectionEmpty())
					return new Object[0];
				properties = cellProperties;
			}
			if (parentElement == globalRoot) {
				properties = mappingProperties;
			}
			if (properties != null) {
				List<LabeledProperty> visibleProperties = new ArrayList<LabeledProperty>(properties.length);
				for (int i = 0; i < properties.length; i++) {
					if (properties[i].isEnabled())
						visibleProperties.add(properties[i]);
				}
				return visibleProperties.toArray();
			} else {
				throw new IllegalArgumentException("Unexpected table model " + parentElement);
			}
		}

		/**
		 * The parent follows from the property type: mapping-wide properties belong to Global and
		 * cell properties to Selected cells.
		 */
		@Override
		public Object getParent(Object propertyObject) {
			if (propertyObject instanceof MappingModelProperty)
				return globalRoot;
			else if (propertyObject instanceof MappingProperty2)
				return selectedCellsRoot;
			else
				return null;
		}

		@Override
		public boolean hasChildren(Object object) {
			return object == globalRoot || object == selectedCellsRoot;
		}

	}
	
	/**
	 * Selects in the metadata tree the field resolved for the focused grid cell, or clears the
	 * tree selection when the cell has none. It runs on grid selection changes (only while
	 * enabled) and after every re-resolution.
	 */
	public static class MetadataFieldHighlighter extends SelectionAdapter implements MappingResolverListener.UpdateListener {
		
		private CellSelectionProvider selectionProvider;
		private TreeViewer metadataViewer;
		private MappingResolver mappingResolver;
		private CellSelectionHighlighter highlighter;
		private boolean enabled = true;
		
		public MetadataFieldHighlighter(CellSelectionProvider selectionProvider, MappingResolver mappingResolver, TreeViewer metadataViewer) {
			this.mappingResolver = mappingResolver;
			this.selectionProvider = selectionProvider;
			this.metadataViewer = metadataViewer;
		}
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (enabled)
				highlight();
		}
		
		@Override
		public void onUpdate() {
			highlight();
		}

		private void highlight() {
			CellMappingInfo cellMappingInfo = mappingResolver.getMapping(selectionProvider.getFocusCell());
			DataFieldMetadata field = cellMappingInfo != null ? cellMappingInfo.getField() : null;
			IStructuredSelection selection;
			if (field != null) {
				selection = new StructuredSelection(field);
			} else {
				selection = new StructuredSelection();
			}
			// The cell highlighter is turned off while the tree selection is set, so the change
			// does not reselect cells.
			highlighter.setEnabledFlag(false);
			metadataViewer.setSelection(selection);
			highlighter.setEnabledFlag(true);
		}
		
		public void setHighlighter(CellSelectionHighlighter cellSelectionHighlighter) {
			this.highlighter = cellSelectionHighlighter;
		}
		
		public void setEnabledFlag(boolean enabled) {
			this.enabled = enabled;
		}

	}

	/**
	 * Selects in the grid every cell mapped to the fields selected in the tree. Empty selections
	 * and fields without mappings leave the grid as it is.
	 */
	public static class CellSelectionHighlighter implements ISelectionChangedListener {

		private SpreadsheetHost spreadsheetViewerProvider;
		private MappingResolver mappingResolver;
		private MetadataFieldHighlighter fieldHighlighter;
		private boolean enabled = true;
		
		public CellSelectionHighlighter(SpreadsheetHost spreadsheetViewerProvider, MappingResolver mappingResolver) {
			this.spreadsheetViewerProvider = spreadsheetViewerProvider;
			this.mappingResolver = mappingResolver;
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			IStructuredSelection selection = (IStructuredSelection)event.getSelection();
			if (!enabled || selection.isEmpty())
				return;
			SpreadsheetViewer spreadsheetViewer = spreadsheetViewerProvider.getSpreadsheetViewer();
			fieldHighlighter.setEnabledFlag(false);
			boolean firstSelect = true;
			for (Iterator<?> selectionIterator = selection.iterator(); selectionIterator.hasNext(); ) {
				Object item = selectionIterator.next();
				if (item instanceof DataFieldMetadata) {
					DataFieldMetadata field = (DataFieldMetadata)item;
					List<CellMappingInfo> cellsMappingInfo = mappingResolver.getFieldMappings(field);
					if (cellsMappingInfo != null && cellsMappingInfo.size() > 0) {
						// The grid is cleared only before the first field that has cells, so cells
						// of several selected fields build up into one selection.
						if (firstSelect) {
							spreadsheetViewer.getGrid().deselectAll();
							firstSelect = false;
						}
						// Each field focuses its first mapped cell, so the focus ends on the first
						// cell of the last such field.
						spreadsheetViewer.focusCell(cellsMappingInfo.get(0).getCell());
						Point[] cellsToSelect = new Point[cellsMappingInfo.size()];
						int i = 0;
						for (CellMappingInfo info : cellsMappingInfo){ 
							cellsToSelect[i++] = info.getCell();
						}
						spreadsheetViewer.getGrid().selectCells(cellsToSelect);
					}
				}
			}
			// A Selection event is sent so grid listeners see the new cells. The field highlighter
			// is disabled during this so it does not rewrite the tree selection.
			spreadsheetViewer.getGrid().notifyListeners(SWT.Selection, null);
			fieldHighlighter.setEnabledFlag(true);
		}
		
		public void setFieldHighlighter(MetadataFieldHighlighter metadataFieldSelectionHighlighter) {
			this.fieldHighlighter = metadataFieldSelectionHighlighter;
		}
		
		public void setEnabledFlag(boolean enabled) {
			this.enabled = enabled;
		}
		
	}

	/**
	 * Keeps two indexes of header cells, column to rows and row to columns, updated from
	 * mapping-mode edits on the selection, new grid columns or rows, and "All" notifications.
	 * getHeadersForColumn picks the index that matches the orientation.
	 */
	public static class ColumnHeadersTracker implements SpreadsheetMapping.SpreadsheetMappingListener, PropertyChangeListener {
		
		private SpreadsheetMapping mapping;
		private MappingSheet cellsMapping;
		private CellPropertiesModel selectionPropertiesProvider;
		private Map<Integer, Set<Integer>> headersByColumn = new HashMap<Integer, Set<Integer>>();
		private Map<Integer, Set<Integer>> headersByRow = new HashMap<Integer, Set<Integer>>();

		public ColumnHeadersTracker(SpreadsheetMapping mapping, MappingSheet cellsMapping, CellPropertiesModel mappingPropertiesProvider) {
			this.mapping = mapping;
			this.cellsMapping = cellsMapping;
			this.selectionPropertiesProvider = mappingPropertiesProvider;
			mapping.addListener(this);
			mappingPropertiesProvider.addPropertyChangeListener(this);
		}
		
		/**
		 * Names are compared by identity with the literals. Setting a mapped mode adds each
		 * selected cell whose own properties are mapped; UNMAPPED removes the selected cells from
		 * both indexes. New columns gain a header cell for each mapped row header, and a new row
		 * gains one for each mapped column header.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName() == "MappingMode") {
				if (evt.getNewValue() != MappingMode.UNMAPPED) {
					for (Point cell : selectionPropertiesProvider.getSelectedCells()) {
						MappingProperties cellProps = cellsMapping.getCellProperties(cell);
						if (cellProps != null && cellProps.getMappingMode() != MappingMode.UNMAPPED) {
							addHeaderCell(cell);
						}
					}
				} else {
					for (Point cell : selectionPropertiesProvider.getSelectedCells()) {
						removeHeaderCell(cell, Orientation.VERTICAL, headersByColumn);
						removeHeaderCell(cell, Orientation.HORIZONTAL, headersByRow);
					}
				}
			} else if (evt.getPropertyName() == "propertyColumn") {
				@SuppressWarnings("unchecked")
				List<GridColumn> columns = (List<GridColumn>)evt.getNewValue();
				for (GridColumn column : columns) {
					int col = (Integer)column.getData("columnIndex"); //$NON-NLS-1$
					for (Map.Entry<Integer, MappingProperties> entry : cellsMapping.getRowEntries()) {
						if (entry.getValue().getMappingMode() != MappingMode.UNMAPPED)
							addHeaderCell(new Point(col, entry.getKey()));
					}
				}
			} else if (evt.getPropertyName() == "propertyRow") {
				int row = Integer.valueOf(((Row)evt.getNewValue()).getRowIndex());
				for (Map.Entry<Integer, MappingProperties> entry : cellsMapping.getColumnEntries()) {
					if (entry.getValue().getMappingMode() != MappingMode.UNMAPPED)
						addHeaderCell(new Point(entry.getKey(), row));
				}
			}
		}

		/**
		 * Records the cell in both indexes. For example, cell (3,7) adds 7 to the set for column 3
		 * and 3 to the set for row 7.
		 */
		private void addHeaderCell(Point cell) {
			Set<Integer> set = headersByColumn.get(cell.x);
			if (set == null)
				headersByColumn.put(cell.x, set = new HashSet<Integer>());
			set.add(cell.y);
			set = headersByRow.get(cell.y);
			if (set == null)
				headersByRow.put(cell.y, set = new HashSet<Integer>());
			set.add(cell.x);
		}

		/**
		 * The orientation's column and row accessors choose the key and the member, and a set that
		 * becomes empty is removed from the map.
		 */
		private void removeHeaderCell(Point cell, Orientation orientation, Map<Integer, Set<Integer>> headersMap) {
			Set<Integer> set = headersMap.get(orientation.getColumn(cell));
			if (set != null) {
				set.remove(orientation.getRow(cell));
				if (set.isEmpty()) {
					headersMap.remove(Integer.valueOf(orientation.getColumn(cell)));
				}
			}
		}

		@Override
		public void propertyChanged(String propertyName, HeaderRangesGroup group, Object newValue, Object oldValue) {
			// Adds every cell entry in cellsMapping, whatever its mode.
			if (propertyName == "All") {
				for (Map.Entry<Point, MappingProperties> entry : cellsMapping.getCellEntries()) {
					Point cell = entry.getKey();
					addHeaderCell(cell);
				}
			}
		}

		public Set<Integer> getHeadersForColumn(int column) {
			return mapping.getOrientation() == Orientation.VERTICAL ? headersByColumn.get(column) : headersByRow.get(column);
		}

		public Set<Map.Entry<Integer, Set<Integer>>> getHeadersMap() {
			return mapping.getOrientation() == Orientation.VERTICAL ? headersByColumn.entrySet() : headersByRow.entrySet();
		}

		public boolean isHeaderMapEmpty() {
			return headersByColumn.isEmpty();
		}
		
	}
	
	/**
	 * Colors grid cells from the header tracker. Header cells, the first data cell under each
	 * header, and the cells of later records are shown with colors or frames, all in virtual
	 * coordinates given by the orientation.
	 */
	public static class CellColorProvider implements SpreadsheetViewer.CellHighlightProvider {

		/**
		 * headerDataColor aliases headerColor, headerDataSelectionColor aliases
		 * headerSelectionColor, and headerAndDataColor aliases dataColor. Several branches of
		 * getHighlight therefore yield the same color objects.
		 */
		private final Color headerColor = new Color(Display.getDefault(), 255, 160, 60);
		private final Color headerDataColor = headerColor;
		private final Color headerSelectionColor = new Color(Display.getDefault(), blend(headerColor, Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION)));
		private final Color headerDataSelectionColor = headerSelectionColor;
		private final Color dataColor = new Color(Display.getDefault(), 240, 240, 0);
		private final Color headerAndDataColor = dataColor;

		private SpreadsheetMapping mapping;
		private MappingSheet cellsMapping;
		private CellSelectionProvider selectionProvider;
		private ColumnHeadersTracker columnHeadersTracker;
		private static final SpreadsheetViewer.CellHighlight EMPTY_CELL_HIGHLIGHT = new SpreadsheetViewer.CellHighlight(null, null, false);
		
		/**
		 * Averages each RGB channel with integer division. For example, (255,160,60) blended with
		 * (0,120,215) gives (127,140,137).
		 */
		private static RGB blend(Color c1, Color c2) {
			RGB c1RGB = c1.getRGB();
			RGB c2RGB = c2.getRGB();
			return new RGB((c1RGB.red + c2RGB.red) / 2, (c1RGB.green + c2RGB.green) / 2, (c1RGB.blue + c2RGB.blue) / 2);
		}
		
		public CellColorProvider(SpreadsheetMapping mapping, MappingSheet cellsMapping,
		        CellSelectionProvider cellSelectionProvider, ColumnHeadersTracker columnHeadersTracker) {
			this.mapping = mapping;
			this.cellsMapping = cellsMapping;
			this.selectionProvider = cellSelectionProvider;
			this.columnHeadersTracker = columnHeadersTracker;
		}
		
		/**
		 * Works per header found in this cell's virtual column. Skip gives the header's first data
		 * row, and isFramedDiff decides which later rows belong to records. A header whose skip is
		 * 0 is also its own data cell. Example: header at virtual row 2 with skip 1 and step 2
		 * gives first data row 3; rows 3, 5, 7 and so on are framed when the header is selected,
		 * and only row 3 is colored as data.
		 */
		@Override
		public SpreadsheetViewer.CellHighlight getHighlight(int row, int column) {
			
			Orientation orientation = mapping.getOrientation();
			
			int virtColumn = orientation.getColumn(column, row); 
			int virtRow = orientation.getRow(column, row);

			Set<Integer> headerCells = columnHeadersTracker.getHeadersForColumn(virtColumn);
			// collect the selected cells that lie in this virtual column
			Set<Point> selectionInVirtColumn = new HashSet<Point>();
			for (Point selectedCellCoords : selectionProvider.getSelectedCells()) {
				if (orientation.getColumn(selectedCellCoords.x, selectedCellCoords.y) == virtColumn)
					selectionInVirtColumn.add(selectedCellCoords);
			}
			// A column without headers is never colored or framed, whatever is selected.
			if (headerCells == null)
				return EMPTY_CELL_HIGHLIGHT;
			
			boolean framed = false;
			boolean isHeaderCell = false;
			boolean isDataCell = false;
			boolean isHeaderAndItsData = false;
			for (Integer mappedCellRow : headerCells) {
				int skip = cellsMapping.getCellProperties(new Point(orientation.getColumn(column, mappedCellRow), orientation.getRow(row,mappedCellRow))).getSkip();
				int firstRow = mappedCellRow + skip;
				// The header cell itself is framed when any selected cell in its virtual column
				// lies on one of its record offsets.
				if (mappedCellRow == virtRow) {
					isHeaderCell = true;
					if (skip == 0) {
						isDataCell = true;
						isHeaderAndItsData = true;
					}
					for (Point selectedCellCoords : selectionInVirtColumn) {
						int selectionDiff = orientation.getRow(selectedCellCoords.x, selectedCellCoords.y) - firstRow;
						if (isFramedDiff(selectionDiff))
							framed = true;
					}
				} else if (firstRow <= virtRow) {
					// A data cell below the header is framed when it lies on a record offset and
					// the header cell is selected.
					int diff = virtRow - firstRow;
					if (diff == 0)
						isDataCell = true;
					if (isFramedDiff(diff)) {
						Point cell = new Point(orientation.getColumn(column, mappedCellRow), orientation.getRow(row, mappedCellRow));
						framed |= selectionProvider.isSelected(cell);
					}
				}
			}
			// Header with skip 0 gets the data color. Any other header gets the header color,
			// since headerDataColor is the same object. Plain first data cells get the data color.
			Color color = null;
			if (isHeaderCell) {
				if (isHeaderAndItsData) {
					color = headerAndDataColor;
				} else {
					color = isDataCell ? headerDataColor : headerColor;
				}
			} else if (isDataCell) {
				color = dataColor;
			}
			// Only the header color has a selection variant; data-colored cells get a null
			// selection color.
			Color selectionColor = color == headerColor ? headerSelectionColor : color == headerDataColor ? headerDataSelectionColor : null;
			return new SpreadsheetViewer.CellHighlight(color, selectionColor, framed);
		}

		/**
		 * True for non-negative offsets that fall on a step boundary within the record limit. With
		 * step 2 and max records 3, the offsets 0, 2 and 4 pass. Offset 3 fails because it is odd,
		 * and 6 fails because 6/2 = 3 is not below 3.
		 */
		private boolean isFramedDiff(int diff) {
			return diff >= 0 && diff / getStep() < getMaxRecords() && diff % getStep() == 0;
		}
		
		/**
		 * The aliased fields point to the same objects, so the isDisposed check keeps each color
		 * from being disposed twice.
		 */
		public void reset() {
			List<Color> colors = Arrays.asList(headerDataColor, headerColor, headerDataSelectionColor, headerSelectionColor, dataColor);
			for (Color color : colors) {
				if (!color.isDisposed())
					color.dispose();
			}
		}

		private int getStep() {
			return mapping.getStep();
		}
		
		/**
		 * A missing record limit is treated as Integer.MAX_VALUE, so every step offset counts.
		 */
		private int getMaxRecords() {
			Integer maxRec = mapping.getMaxRecords();
			return maxRec == null ? Integer.MAX_VALUE : maxRec.intValue();
		}
	}

	/**
	 * Stores footers per row and column. Its row check tells the viewer whether a row has any
	 * footer sitting on a cell with text.
	 */
	public static class CellFooterProvider implements CellLocator {

		private Map<Integer, Map<Integer, CellFooter>> footers = new HashMap<Integer, Map<Integer,CellFooter>>();
		private int lastRow = -1;
		private boolean lastRowHasText;
		private SpreadsheetHost spreadsheetViewerProvider;
		
		public CellFooterProvider(SpreadsheetHost spreadsheetViewerProvider) {
			this.spreadsheetViewerProvider = spreadsheetViewerProvider;
		}
		
		public void clearFooters() {
			footers.clear();
		}

		@Override
		public CellFooter findCellIndex(Point cell) {
			Map<Integer, CellFooter> rowFooters = footers.get(cell.y);
			if (rowFooters == null)
				return null;
			return rowFooters.get(cell.x);
		}
		
		/**
		 * A null footer removes the entry and never creates a row map; a non-null footer creates
		 * the row map when needed.
		 */
		public void setFooter(Point cell, CellFooter cellFooter) {
			Map<Integer, CellFooter> rowFooters = footers.get(cell.y);
			if (rowFooters == null && cellFooter != null) {
				rowFooters = new HashMap<Integer, CellFooter>();
				footers.put(cell.y, rowFooters);
			}
			if (rowFooters != null) {
				if (cellFooter != null)
					rowFooters.put(cell.x, cellFooter);
				else
					rowFooters.remove(Integer.valueOf(cell.x));
			}
		}
		
		/**
		 * Caches the answer for the last row asked about and returns it for repeated queries of
		 * that row. Otherwise it checks whether any footer in the row sits on a data cell with
		 * non-empty text.
		 */
		@Override
		public boolean isValidIndex(int row) {
			if (lastRow == row)
				return lastRowHasText;
			lastRow = row;
			Map<Integer, CellFooter> rowFooters = footers.get(row);
			if (rowFooters == null) {
				lastRowHasText = false;
				return false;
			}
			SpreadsheetViewer spreadsheetViewer = spreadsheetViewerProvider.getSpreadsheetViewer();
			for (Map.Entry<Integer, CellFooter> e : rowFooters.entrySet()) {
				Cell cell = spreadsheetViewer.getDataCell(new Point(e.getKey(), row));
				if (cell != null && cell.getText() != null && cell.getText().length() > 0) {
					lastRowHasText = true;
					return true;
				}
			}
			lastRowHasText = false;
			return false;
		}
	}

	/**
	 * Shows mapped fields and reader-mode auto-filled fields in a bold font, with an icon for the
	 * mapping or for auto-filling, and a tooltip with the field number, name and its messages.
	 */
	public static class MetadataLabelProvider extends MetadataWidgetsManager.MetadataTableLabelProvider implements IFontProvider {
		private MappingResolver mappingResolver;
		private ValidationMessagesProvider validationMessagesProvider;
		private Font italicFont;
		private boolean writerMode;
		
		public MetadataLabelProvider(Control control, MappingResolver resolver, ValidationMessagesProvider validationMessagesProvider, boolean writerMode) {
			mappingResolver = resolver;
			this.validationMessagesProvider = validationMessagesProvider;
			this.writerMode = writerMode;
			// Builds the font from the control's first FontData with SWT.BOLD added to its style.
			FontData defaultFontData = control.getFont().getFontData()[0];
			FontData italicsFontData = new FontData(defaultFontData.toString());
			italicsFontData.setStyle(italicsFontData.getStyle() | SWT.BOLD);
			italicFont = new Font(control.getDisplay(), italicsFontData);
		}
		
		@Override
		public Font getFont(Object element) {
			if (element instanceof DataFieldMetadata) {
				DataFieldMetadata field = (DataFieldMetadata)element;
				// Returns null (the default font) only when the field is neither mapped nor
				// auto-filled in reader mode.
				return !mappingResolver.isFieldMapped(field) && ! isAutoFilled(field)? null : italicFont;
			}
			return null;
		}
		
		private boolean isAutoFilled(DataFieldMetadata field) {
			return field.isAutoFilled() && ! writerMode;
		}
		
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// Only column 0 gets a mapping icon. An unmapped field shows the auto-fill icon or
			// nothing; a mapped field takes the icon of its first mapped cell, chosen for this
			// field.
			if (columnIndex == 0 && element instanceof DataFieldMetadata) {
				DataFieldMetadata field = (DataFieldMetadata)element;
				List<CellMappingInfo> cells = mappingResolver.getFieldMappings(field);
				if (cells == null || cells.size() == 0)
					if (isAutoFilled(field))
						return MAPPING_AUTOFILLING_ICON;
					else
						return null;
				return getCellImage(cells.get(0), validationMessagesProvider, field);
			}
			return super.getColumnImage(element, columnIndex);
		}
		
		@Override
		public String getToolTipText(Object element) {
			if (element instanceof DataFieldMetadata) {
				DataFieldMetadata field = (DataFieldMetadata)element;
				List<Message> messages = validationMessagesProvider.getFieldMessages(field);
				// Built as "Field number N with name 'X'", followed by "Auto-filled" and then the
				// messages, each block separated by a blank line.
				StringBuilder text = new StringBuilder("Field number ").append(field.getNumber()).append(" with name '").append(field.getName()).append("'");
				if (isAutoFilled(field))
					text.append("\n\n").append("Auto-filled");
				if (messages.size() > 0) {
					text.append("\n\n");
					CellInfoTooltipProvider.appendMessages(text, messages);
				}
				return text.toString();
			} else {
				return null;
			}
		}
		
	}

	/**
	 * Tooltip for a grid cell with its position, type, format and any mapping messages.
	 */
	public static class CellInfoTooltipProvider implements SpreadsheetViewer.CellTooltipProvider {

		private ValidationMessagesProvider validationMessagesProvider;

		public CellInfoTooltipProvider(ValidationMessagesProvider validationMessagesProvider) {
			this.validationMessagesProvider = validationMessagesProvider;
		}

		@Override
		public String getTooltip(Row row, int columnIndex) {
			if (row != null) {
				Cell cell = null;
				StringBuilder text = new StringBuilder();
				// The index may lie past the row's last stored cell; then no cell is used and the
				// type falls back to a fixed code.
				if (columnIndex < row.getCellCount()) {
					cell = row.getCell(columnIndex);
				}
				Point cellCoords = new Point(columnIndex, row.getRowIndex());
				List<Message> messages = validationMessagesProvider.getCellMessages(cellCoords);
				text.append("Cell info:");
				// Column reference from SpreadsheetUtils followed by the 1-based row number, so
				// row index 4 is shown as 5.
				text.append("\n - Position: ").append(SpreadsheetUtils.getColumnReference(columnIndex)).append(row.getRowIndex() + 1);
				text.append("\n - Excel type: ").append(Cell.getCellTypeName(cell == null ? 3 : cell.getCellType()));
				if (cell != null && cell.getCellStyle() != null)
					text.append("\n - Excel format: ").append(cell.getCellStyle().getDataFormatString());
				if (messages.size() > 0) {
					text.append("\n\nMapping info:\n");
					appendMessages(text, messages);
				}
				return text.toString();
			} else {
				return null;
			}
		}

		private static String severityName(Severity severity) {
			switch (severity) {
				case INFO: return "Info";
				case WARNING: return "Warning";
				case ERROR: return "Error";
				default: return "?";
			}
		}

		/**
		 * Appends one " - Severity: text" line per message, then removes the trailing newline left
		 * after the last line.
		 */
		public static void appendMessages(StringBuilder sb, List<Message> messages) {
			if (messages != null) {
				for (Message msg : messages) {
					sb.append(" - ").append(severityName(msg.getSeverity()) + ": " + msg.toString()).append("\n");
				}
				if (sb.length() > 0)
					sb.setLength(sb.length() - 1);
			}
		}
	}

	/**
	 * Reads and writes values through LabeledProperty and uses each property's own editor. Every
	 * row is treated as editable.
	 */
	public static class PropertyEditingSupport extends EditingSupport {
		public PropertyEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected void setValue(Object element, Object value) {
			((LabeledProperty)element).setValue(value);
			getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			Object value = ((LabeledProperty) element).getValue();
			// The NO_VALUE marker becomes null so the editor starts empty instead of showing the
			// marker.
			return value == CellPropertiesModel.NO_VALUE ? null : value;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			return ((LabeledProperty)element).createEditor((Composite)getViewer().getControl());
		}

		@Override
		protected boolean canEdit(Object element) {
			return true;
		}
	}

	/**
	 * Applies combo edits on every change and text edits on commit. While a combo value is
	 * applied, getEditingValue returns the edited element so PropertyTreeViewer does not cancel
	 * that editor during the refresh.
	 */
	public static class ValueEditingSupport extends PropertyEditingSupport implements ICellEditorListener {

		private CellEditor editor;
		private Object element;
		private Object editingValue;
		
		public ValueEditingSupport(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected void setValue(Object element, Object value) {
			super.setValue(element, value);
		}

		@Override
		protected Object getValue(Object element) {
			return super.getValue(element);
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			CellEditor editor = super.getCellEditor(element);
			// Only combo and text editors are tracked; the last such editor requested is the one
			// the listener callbacks act on.
			if (editor instanceof ObjectComboCellEditor || editor instanceof TextCellEditor) {
				this.editor = editor;
				this.element = element;
				editor.addListener(this);
			}
			return editor;
		}

		public Object getEditingValue() {
			return editingValue;
		}

		@Override
		public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			// A combo change is written immediately. editingValue marks the element as being
			// edited only for the duration of setValue.
			if (editor instanceof ObjectComboCellEditor) {
				editingValue = element;
				setValue(element, editor.getValue());
				editingValue = null;
			}
		}

		@Override
		public void cancelEditor() {
		}

		@Override
		public void applyEditorValue() {
			// Text is written only when the editor commits its value.
			if (editor instanceof TextCellEditor) {
				setValue(element, editor.getValue());
				editingValue = null;
			}
		}
		
	}

	/**
	 * Remembers which elements the user expanded or collapsed, keyed by item data. After each
	 * refresh it re-expands the remembered ones, plus any root that was never toggled.
	 */
	public static class ExpandAwareTreeViewer extends PropertyTreeViewer {

		Map<Object, Boolean> expansionState = new HashMap<Object, Boolean>();
		
		public ExpandAwareTreeViewer(Composite parent, int style) {
			super(parent, style);
			getTree().addTreeListener(new TreeListener() {
				
				private void setExpansion(TreeEvent treeEvent, boolean expanded) {
					if (treeEvent.item instanceof TreeItem) {
						TreeItem treeItem = (TreeItem)treeEvent.item;
						expansionState.put(treeItem.getData(), expanded);
					}
				}
				
				@Override
				public void treeExpanded(TreeEvent treeEvent) {
					setExpansion(treeEvent, true);
				}
				
				@Override
				public void treeCollapsed(TreeEvent treeEvent) {
					setExpansion(treeEvent, false);
				}
			});
		}
		
		@Override
		public void refresh(Object element) {
			super.refresh(element);
			LinkedHashSet<Object> toExpand = new LinkedHashSet<Object>();
			for (Map.Entry<Object, Boolean> expansionInfo : expansionState.entrySet()) {
				if (expansionInfo.getValue())
					toExpand.add(expansionInfo.getKey());
			}
			if (getInput() instanceof Object[]) {
				Object[] inputElements = (Object[]) getInput();
				for (Object inputElement : inputElements) {
					// Roots with no recorded state default to expanded.
					if (!expansionState.containsKey(inputElement))
						toExpand.add(inputElement);
				}
			}
			setExpandedElements(toExpand.toArray());
		}
		
	}

	/**
	 * A property tree that ends an active cell editor on refresh, except when the root itself or
	 * the element being edited by a combo is refreshed. It also skips applyEditorValue while a
	 * combo value is being applied.
	 */
	public static class PropertyTreeViewer extends TreeViewer {

		private ValueEditingSupport editingSupport;
		
		public PropertyTreeViewer(Composite parent, int style) {
			super(parent, style);
		}
		
		public void setEditingSupport(ValueEditingSupport editingSupport) {
			this.editingSupport = editingSupport;
		}
		
		@Override
		public void refresh(final Object element) {
			if (editingSupport != null) {
				Object updatedElement = editingSupport.getEditingValue();
				// Without this, refreshing another element would leave an editor open over rows
				// that may have changed.
				if (element != getRoot() && element != updatedElement) {
					if (isCellEditorActive())
						cancelEditing();
				}
			}
			// Refreshes inside preservingSelection so the selected property rows stay selected.
			preservingSelection(new Runnable() {
				@Override
				public void run() {
					internalRefresh(element);
				}
			});
		}
		
		@Override
		public void applyEditorValue() {
			if (editingSupport != null && editingSupport.getEditingValue() == null)
				super.applyEditorValue();
		}

	}

	/**
	 * Redraws the grid when mapping or cell properties that affect highlighting change. Names are
	 * compared by identity with the literals.
	 */
	public static class RedrawListener implements SpreadsheetMapping.SpreadsheetMappingListener, PropertyChangeListener {

		private SpreadsheetHost spreadsheetViewerProvider;
		
		public RedrawListener(SpreadsheetHost spreadsheetViewerProvider) {
			this.spreadsheetViewerProvider = spreadsheetViewerProvider;
		}
		
		@Override
		public void propertyChanged(String propertyName, HeaderRangesGroup group, Object newValue, Object oldValue) {
			if (propertyName == "Step" || propertyName == "Skip" || propertyName == "MaxRecords" || propertyName == "Orientation") {
				spreadsheetViewerProvider.getSpreadsheetViewer().getGrid().redraw();
			}
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName() == "MappingMode" || evt.getPropertyName() == "Skip")
				spreadsheetViewerProvider.getSpreadsheetViewer().getGrid().redraw();
		}
		
		/**
		 * Creates one listener and registers it with both the mapping model and the cell
		 * properties model.
		 */
		public static void register(SpreadsheetMapping spreadsheetMapping, CellPropertiesModel cellMappingPropertiesProvider, SpreadsheetHost spreadsheetViewerProvider) {
			RedrawListener redrawer = new RedrawListener(spreadsheetViewerProvider);
			spreadsheetMapping.addListener(redrawer);
			cellMappingPropertiesProvider.addPropertyChangeListener(redrawer);
		}

	}

	public static class CellSelector {

		private TabSpreadsheetViewer spreadsheetViewer;
		
		public CellSelector(TabSpreadsheetViewer tabSpreadsheetViewer) {
			spreadsheetViewer = tabSpreadsheetViewer;
		}
		
		/**
		 * Replaces the grid selection with the given cells and notifies selection listeners
		 * explicitly, since Grid.selectCells alone does not notify them.
		 */
		public void selectCells(Point[] cells) {
			Grid grid = spreadsheetViewer.getSpreadsheetViewer().getGrid();
			grid.deselectAllCells();
			grid.selectCells(cells);
			grid.notifyListeners(SWT.Selection, null);
		}
		
	}

	/**
	 * The current sheet name, quoted by SpreadsheetUtils when needed.
	 */
	public String getCurrentSheetName() {
		return SpreadsheetUtils.quoteSheetNameIfNeeded(spreadsheetViewer.getCurrentSheetName());
	}
	
	public List<String> getSheetNames() {
		return spreadsheetViewer.getSheetNames();
	}

	/**
	 * Grid growth listener attached to each sheet viewer by the sheet initializer.
	 */
	private static class ResolverRefreshListener implements PropertyChangeListener {
		
		private MappingResolverListener mappingResolverListener;
		private MappingSheet cellsMapping;
		
		private ResolverRefreshListener(MappingResolverListener mappingResolverListener, MappingSheet cellsMapping) {
			this.mappingResolverListener = mappingResolverListener;
			this.cellsMapping = cellsMapping;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// when a new column or row is added, mapping must be resolved again if there are any
			// row or column headers respectively 
			if (evt.getPropertyName() == "propertyColumn") {
				if (!cellsMapping.getRowEntries().isEmpty())
					mappingResolverListener.refreshMapping();
			} else if (evt.getPropertyName() == "propertyRow") {
				if (!cellsMapping.getColumnEntries().isEmpty())
					mappingResolverListener.refreshMapping();
			}
		}
		
	}
	
}
