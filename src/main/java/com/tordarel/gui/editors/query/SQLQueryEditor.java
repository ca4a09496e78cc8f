/*
 * Builds an SWT editor that pairs a browsable database schema with a SQL text editor, and lets the
 * user generate, validate and preview queries. createControl lays out a draggable split: the
 * schema group and optional input and output field lists on top, the query editor below, then a
 * row of buttons. Schema selections feed getGeneratedQuery. Validate runs each statement through
 * ValidateQueryOperation, and View runs a SELECT through QueryValidator and shows the rows in a
 * grid dialog. The `valid` flag is pushed to the registered listeners on every change. Metadata
 * and incremental settings must be set before createControl, which reads them once; getQuery and
 * setQuery need it to have run.
 */
package com.tordarel.gui.editors.query;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.GuiPlugin;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.wizard.metadata.db.ValidateQueryOperation;
import com.tordarel.gui.wizard.metadata.db.DBSchemaViewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Text;
import org.aldetec.connection.jdbc.SQLCloverStatement;
import org.aldetec.connection.jdbc.SQLIncremental;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.Defaults;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.QueryType;
import org.aldetec.database.sql.SqlConnection;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Layout
 * +-----------------------------------+
 * |schemaComposite +----------------+ |
 * |                |optionsComposite| |
 * |                +----------------+ |
 * +-----------------------------------+
 */
public class SQLQueryEditor {
	/**
	 * The editor type changes the layout: TYPE_SELECT adds the optimize checkbox and the View
	 * button, while any other value adds the operation combo. Generate inserts text at the caret
	 * only for TYPE_INSERT and replaces the whole query otherwise.
	 */
	public static final int TYPE_SELECT = 0;
	public static final int TYPE_INSERT = 1;
	
	public static final String SELECT_KEYWORD = "select";
	public static final String INSERT_KEYWORD = "insert";
	public static final String UPDATE_KEYWORD = "update";
	public static final String DELETE_KEYWORD = "delete";
	
	/**
	 * The array order is also the item order of operationCombo, and getGeneratedQuery maps the
	 * selected index back through this array. Index 0 (insert) is the default selection.
	 */
	public static final String[] QUERY_OPERATIONS = new String[] {INSERT_KEYWORD, UPDATE_KEYWORD, DELETE_KEYWORD};
	
	private final static TextResource QUERY_VIEW_TITLE = GraphEditor.getResources().createText("SQLQueryEditor.QueryViewDialogTitle", "View query");
	private final static TextResource SCHEMA_LABEL = GraphEditor.getResources().createText("SQLQueryEditor.DatabaseSchemaLabel", "Database schema");
	private final static TextResource PREFIX_TABLES_LABEL = GraphEditor.getResources().createText("SQLQueryEditor.PrefixTableNames", "Prefix table names with schema");
	private final static TextResource QUOTE_IDENTIFIERS_LABEL = GraphEditor.getResources().createText("SQLQueryEditor.QuoteIdentifiers", "Quote identifiers");
	private final static TextResource QUERY_LABEL = GraphEditor.getResources().createText("SQLQueryEditor.QueryLabel", "Query");
	private final static TextResource GENERATE_BUTTON_TEXT = GraphEditor.getResources().createText("SQLQueryEditor.GenerateButton", "Generate query");
	private final static TextResource GENERATE_BUTTON_TOOLTIP = GraphEditor.getResources().createText("SQLQueryEditor.GenerateButtonTooltip", "Generate query from selected items in database schema.");
	private final static TextResource VIEW_BUTTON_TEXT = GraphEditor.getResources().createText("SQLQueryEditor.ViewButton", "View");
	private final static TextResource VIEW_BUTTON_TOOLTIP = GraphEditor.getResources().createText("SQLQueryEditor.ViewButtonTooltip", "View query data.");
	
	private final static TextResource VALIDATE_BUTTON_TOOLTIP = GraphEditor.getResources().createText("SQLQueryEditor.ValidateButtonTooltip", "Validate query.");
	private final static TextResource VALIDATE_BUTTON_TEXT = GraphEditor.getResources().createText("SQLQueryEditor.ValidateButton", "Validate");
	private final static TextResource VALIDATE_SUCCESS_TEXT = GraphEditor.getResources().createText("DBMetadataSelectPage.ValidateSuccess", "Query valid");
	private final static TextResource VALIDATE_ERROR_TEXT = GraphEditor.getResources().createText("DBMetadataSelectPage.ValidateError", "Query invalid");

	private final static TextResource IN_METADATA_LABEL = GraphEditor.getResources().createText("DBMetadataSelectPage.InMetadataLabel", "Input metadata");
	private final static TextResource OUT_METADATA_LABEL = GraphEditor.getResources().createText("DBMetadataSelectPage.OutMetadataLabel", "Output metadata");
	private static final TextResource CASE_SENSITIVE_LABEL = GraphEditor.getResources().createText("DBMetadataSelectPage.CaseSensitiveButton", "Case sensitive");
	private static final TextResource FILTER_BUTTON_TEXT = GraphEditor.getResources().createText("DBMetadataSelectPage.FilterButton", "Filter");
	private static final TextResource REGEX_BUTTON_TEXT = GraphEditor.getResources().createText("DBMetadataSelectPage.RegexButton", "Regular expression");
	private static final TextResource RESET_BUTTON_TEXT = GraphEditor.getResources().createText("DBMetadataSelectPage.ResetButton", "Reset");

	/**
	 * Resolved relative to this class's package by getResourceAsStream and read with one keyword
	 * per line.
	 */
	private static final String KEYWORDS_RESOURCE = "sqlKeywords.resource";
	/**
	 * Built once, at class-load time, from the display of the thread that loads the class, and
	 * shared by every instance through KEYWORD_TOKEN.
	 */
	private static final Color KEYWORD_COLOR = new Color(Display.getCurrent(), new RGB(127, 0, 85));
	
	/**
	 * FILTER_TYPE_NAMES matches this array index by index. The filter button turns a name back
	 * into a constant with valueOf, which accepts only the declared constant name, so each
	 * toString result has to equal that name.
	 */
	private static DBSchemaViewer.FilterType[] FILTER_TYPES = DBSchemaViewer.FilterType.values();
	private static final String[] FILTER_TYPE_NAMES = new String[FILTER_TYPES.length];
	
	static {
		for (int i = 0; i < FILTER_TYPE_NAMES.length; i++) {
			FILTER_TYPE_NAMES[i] = FILTER_TYPES[i].toString();
		}
	}
	
	/**
	 * Bold keyword styling, attached to every keyword proposal that buildCompletionItems creates.
	 */
	private static IToken KEYWORD_TOKEN = new Token(new TextAttribute(KEYWORD_COLOR, null, SWT.BOLD));
	
	/**
	 * Added to the computed minimum height of the top area to give the preferred height of the
	 * split area.
	 */
	private static final int HEIGHT_HINT_OFFSET = 310;

	/**
	 * Created in createSchemaGroup, so it exists only after createControl has started.
	 */
	private DBSchemaViewer schemaViewer;
	/**
	 * Stays null until the end of createControl, which is why setConnection and the optimize
	 * listener check it for null.
	 */
	private ValidateQueryOperation metadataQuery;
	/**
	 * Created in the constructor, so setConnection and setIncremental can reach it before any
	 * controls exist; the preview uses it to run SELECT queries.
	 */
	private final QueryValidator statementRunner;
	
	/**
	 * Set to true after the first successful setConnection and never reset.
	 */
	private boolean connected = false;

	private Group schemaGroup;
	private Composite optionsComposite;
	private Composite buttonRow;

	private Button generateButton;

	private Button viewButton;

	private Button validateButton;
	private Button optimizeCheckBox;

	private Button prefixTablesCheckBox;
	
	private Combo operationCombo;

	private Composite parentComposite;
	private DBConnection connection;
	
	private DataRecordMetadata inMetadata;
	private DataRecordMetadata outMetadata;
	
	private int editorType;
	private ExpressionEditor expressionEditor;
	private ExString queryValue;
	
	/**
	 * Stores validation listeners as plain objects, but notifyValidChanged casts each one to
	 * ValidationListener, so only such instances may be added.
	 */
	private boolean valid = false;
	private List<Object> validationListeners = new LinkedList<Object>();
	private org.eclipse.swt.widgets.List inFieldList;
	private org.eclipse.swt.widgets.List outFieldList;
	private SQLIncremental incremental;
	private Button regexButton;
	private Button resetButton;

	public SQLQueryEditor() {
		// The cast picks the model-connection overload, which wraps a new empty ExString; the type
		// is SELECT.
		this((com.tordarel.gui.model.DBConnection)null, null, TYPE_SELECT);
	}
	
	public SQLQueryEditor(DBConnection connection) {
		// With a null value, the four-argument constructor creates a fresh empty ExString.
		this(connection, null, TYPE_SELECT);
	}
	
	public SQLQueryEditor(com.tordarel.gui.model.DBConnection connection, ExString value, int type) {
		// Delegates with a null engine connection so that an empty ExString can be built around
		// the model connection, then fills in the engine connection only when a model connection
		// was given.
		this((DBConnection)null, (value != null) ? value : new ExString("", connection), type);
		if (connection != null) {
			this.connection = connection.getEngineConnection();
		}
	}
	
	/**
	 * @param connection
	 *            Not set, if query user has not db connection
	 */
	public SQLQueryEditor(DBConnection connection, ExString value, int type) {
		// May stay null; createControl then skips setConnection, and the validation operation is
		// built with a null connection.
		this.connection = connection;
		this.queryValue = (value != null) ? value : new ExString();
		this.editorType = type;
		statementRunner = new QueryValidator();
	}
	
	/**
	 * Creates the editor controls.
	 *
	 * @return the root control, or <code>null</code> if the given connection cannot be used
	 */
	public Control createControl(Composite parent) {
		// Kept as the owner shell for the progress and result dialogs.
		parentComposite = parent;
		
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		rootComposite.setLayout(new GridLayout(1, false));

		Composite sashComposite = new Composite(rootComposite, SWT.NONE);
		GridData sgd = new GridData(GridData.FILL, GridData.FILL, true, true);
		sashComposite.setLayoutData(sgd);
		sashComposite.setLayout(new FormLayout());
		
		final Sash horizontalSash = new Sash(sashComposite, SWT.HORIZONTAL);
		
		// One grid column for the schema group plus one for each metadata list that will be
		// created. For example, with both metadata objects set there are 3 columns, which is why
		// they must be set before this method runs.
		int columnNo = 1;
		if (inMetadata != null) {
			columnNo++;
		}
		if (outMetadata != null) {
			columnNo++;
		}
		
		// The top area stretches from the top edge down to the sash, and the bottom area from the
		// sash to the bottom edge, so moving the sash alone resizes both.
		Composite topComposite = new Composite(sashComposite, SWT.NONE);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(horizontalSash, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		topComposite.setLayoutData(data);
		GridLayout gridLayout = new GridLayout(columnNo, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		topComposite.setLayout(gridLayout);
		
		Composite bottomComposite = new Composite(sashComposite, SWT.NONE);
		data = new FormData();
		data.top = new FormAttachment(horizontalSash, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		bottomComposite.setLayoutData(data);
		gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		bottomComposite.setLayout(gridLayout);

		// The schema group is created before the metadata lists, so it takes the leftmost grid
		// column.
		createSchemaGroup(topComposite);
		createMetadataLists(topComposite);

		// The height hint handed to computeSize is the button row plus the options column, plus
		// one vertical gap and both margins, the two rows stacked in the schema group's right
		// side. computeSize then adds the group's trim. For example, 30 + 200 + 5 + 2·5 = 245
		// before trim.
		GridLayout gl = (GridLayout)schemaGroup.getLayout();
		final int MINIMUM_TOP_COMPOSITE_HEIGHT = schemaGroup.computeSize(SWT.DEFAULT, buttonRow.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + optionsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + gl.verticalSpacing + 2*gl.marginHeight).y;
		
		data = new FormData();
		// The sash starts at the minimum height, so the schema area opens at its smallest complete
		// size.
		data.top = new FormAttachment(0, MINIMUM_TOP_COMPOSITE_HEIGHT);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		horizontalSash.setLayoutData(data);
		horizontalSash.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Clamps the sash so the top area never gets shorter than its minimum; for
				// example, a drop at y=100 with a minimum of 280 becomes 280. While dragging, only
				// the feedback position is clamped. The layout is applied once the drag is
				// released.
				event.y = Math.max(event.y, MINIMUM_TOP_COMPOSITE_HEIGHT);
				if (event.detail != SWT.DRAG) {
					((FormData)horizontalSash.getLayoutData()).top = new FormAttachment(0, event.y);
					horizontalSash.getParent().layout();
				}
			}
		});
		
		// minimumHeight leaves 75 pixels for the query editor, and heightHint adds
		// HEIGHT_HINT_OFFSET. For example, a minimum of 280 gives 355 and 590.
		sgd = (GridData)sashComposite.getLayoutData();
		sgd.minimumHeight = MINIMUM_TOP_COMPOSITE_HEIGHT + 75;
		sgd.heightHint = MINIMUM_TOP_COMPOSITE_HEIGHT + HEIGHT_HINT_OFFSET;
		
		Label queryLabel = new Label(bottomComposite, SWT.NONE);
		queryLabel.setText(QUERY_LABEL.toString());

		// Completion proposals are built once from the metadata present now; later metadata
		// changes do not update them.
		expressionEditor = new ExpressionEditor(bottomComposite, buildCompletionItems(inMetadata, outMetadata), false);
		Control expressionViewerControl = expressionEditor.getControl();
		expressionViewerControl.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		// The value is loaded before the modify listener is attached, so the initial load does not
		// reset validity or change the buttons.
		expressionEditor.setValue(queryValue);
		
		expressionEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Any edit clears validity. View is enabled only for non-empty text, and text that
				// starts with insert (after trimming, in any case) disables Validate and the
				// optimize checkbox. Both buttons are created after this listener, hence the null
				// checks.
				String query = expressionEditor.getValue().getValue();
				boolean en = !StringUtils.isEmpty(query);
				if (viewButton != null) {
					viewButton.setEnabled(en);
				}
				setValid(false);
				if (query != null && validateButton != null) {
					query = query.trim().toLowerCase();
					if (query.startsWith(INSERT_KEYWORD)) {
						validateButton.setEnabled(false);
						if (optimizeCheckBox != null) {
							optimizeCheckBox.setEnabled(false);
						}
					} else {
						validateButton.setEnabled(true);
						if (optimizeCheckBox != null) {
							optimizeCheckBox.setEnabled(true);
						}
					}
				}
			}
		});
		
		// Two columns for SELECT, with the checkbox spanning both and Validate and View side by
		// side below it; otherwise a single column for Validate.
		Composite buttonComposite = new Composite(rootComposite, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false));
		buttonComposite.setLayout(new GridLayout(editorType == TYPE_SELECT ? 2 : 1, false));
		
		if (editorType == TYPE_SELECT) {
			optimizeCheckBox = new Button(buttonComposite, SWT.CHECK);
			optimizeCheckBox.setText("Optimize query for validation (append WHERE 1=0)");
			optimizeCheckBox.setSelection(true);
			GridData gd = new GridData(GridData.FILL, GridData.FILL, false, false);
			gd.horizontalSpan = 2;
			optimizeCheckBox.setLayoutData(gd);
			// metadataQuery does not exist yet at this point, so the listener forwards only later
			// toggles, and only once the operation has been created.
			optimizeCheckBox.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (metadataQuery != null) {
						metadataQuery.setOptimizeSelectQuery(optimizeCheckBox.getSelection());
					}
				}
			});
		}
		
		validateButton = new Button(buttonComposite, SWT.PUSH);
		validateButton.setText(VALIDATE_BUTTON_TEXT.toString());
		validateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				validateQuery();
			}
		});
		validateButton.setToolTipText(VALIDATE_BUTTON_TOOLTIP.toString());
		
		if (editorType == TYPE_SELECT) {
			viewButton = new Button(buttonComposite, SWT.PUSH);
			viewButton.setText(VIEW_BUTTON_TEXT.toString());
			viewButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					previewQueryData();
				}
			});
			viewButton.setToolTipText(VIEW_BUTTON_TOOLTIP.toString());
		}

		// The schema viewer and the checkboxes must already exist, because setConnection updates
		// them. A connection the viewer rejects makes this method return null, and the rest of the
		// setup is skipped.
		if (connection != null) {
			if (!setConnection(connection)) {
				return null;
			}
		}

		// Matches the initial checked state of the quote-identifiers checkbox created in
		// createDragDropGroup.
		schemaViewer.setQuoteIdentifiers(true);
		
		// Built last with the connection and metadata current at this moment, and given the
		// incremental stored by setIncremental; a later setIncremental reaches only
		// statementRunner.
		metadataQuery = new ValidateQueryOperation(connection, inMetadata, outMetadata);
		metadataQuery.setIncremental(incremental);
		
		return rootComposite;
	}

	private void createSchemaGroup(Composite parent) {
		// The group has two columns: the schema tree on the left, the options column on the right,
		// and the button row on a second row aligned to the end.
		schemaGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
		schemaGroup.setText(SCHEMA_LABEL.toString());
		schemaGroup.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		schemaGroup.setLayout(new GridLayout(2, false));

		schemaViewer = new DBSchemaViewer(schemaGroup);
		Control schemaViewerControl = schemaViewer.getControl();
		schemaViewerControl.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		schemaViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Generate stays enabled only while the current selection and operation yield a
				// non-null query.
				generateButton.setEnabled(getGeneratedQuery() != null);
			}
		});

		optionsComposite = new Composite(schemaGroup, SWT.NONE);
		optionsComposite.setLayout(new GridLayout(1, false));
		optionsComposite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));

		createFilterGroup(optionsComposite);
		createDragDropGroup(optionsComposite);
		createButtonRow(schemaGroup);
	}

	private void createMetadataLists(Composite parent) {
		// Both lists drag plain text. An input field drags the field indicator plus its name, and
		// an output field adds the assignment sign as well. A drag with no item selected is
		// cancelled in dragStart.
		Transfer[] types = new Transfer[] {TextTransfer.getInstance()};

		if (inMetadata != null) {
			Composite inMetaComposite = new Composite(parent, SWT.NONE);
			inMetaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			inMetaComposite.setLayout(new GridLayout(1, false));
			Label metadataLabel = new Label(inMetaComposite, SWT.NONE);
			metadataLabel.setText(IN_METADATA_LABEL.toString());
			inFieldList = new org.eclipse.swt.widgets.List(inMetaComposite, SWT.BORDER | SWT.V_SCROLL);
			inFieldList.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			inFieldList.setItems(inMetadata.getFieldNamesArray());

			DragSource source = new DragSource(inFieldList, DND.DROP_COPY | DND.DROP_MOVE);
			source.setTransfer(types);
			source.addDragListener(new DragSourceAdapter() {
				@Override
				public void dragStart(DragSourceEvent event) {
					if (inFieldList.getSelectionCount() == 0) {
						event.doit = false;
					}
				}

				@Override
				public void dragSetData(DragSourceEvent event) {
					if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
						// The lists are created without SWT.MULTI, so getSelectionIndex names the
						// single selected field.
						event.data = Defaults.CLOVER_FIELD_INDICATOR + inFieldList.getItem(inFieldList.getSelectionIndex());
					}
				}
			});
		}

		if (outMetadata != null) {
			Composite outMetaComposite = new Composite(parent, SWT.NONE);
			outMetaComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			outMetaComposite.setLayout(new GridLayout(1, false));
			
			Label metadataLabel = new Label(outMetaComposite, SWT.NONE);
			metadataLabel.setText(OUT_METADATA_LABEL.toString());
			outFieldList = new org.eclipse.swt.widgets.List(outMetaComposite, SWT.BORDER | SWT.V_SCROLL);
			outFieldList.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			outFieldList.setItems(outMetadata.getFieldNamesArray());
			
			DragSource source = new DragSource(outFieldList, DND.DROP_COPY | DND.DROP_MOVE);
			source.setTransfer(types);
			source.addDragListener(new DragSourceAdapter() {
				@Override
				public void dragStart(DragSourceEvent event) {
					if (outFieldList.getSelectionCount() == 0) {
						event.doit = false;
					}
				}
			
				@Override
				public void dragSetData(DragSourceEvent event) {
					if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
						event.data = Defaults.CLOVER_FIELD_INDICATOR + outFieldList.getItem(outFieldList.getSelectionIndex()) + Defaults.ASSIGN_SIGN;
					}
				}
			});
		}
	}
	
	private void createDragDropGroup(Composite parent) {
		// These checkboxes change how the schema viewer writes table and column names into
		// generated and dragged text.
		Group dragDropGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
		dragDropGroup.setText("Drag and Drop");
		dragDropGroup.setLayout(new GridLayout(1, false));
		dragDropGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		prefixTablesCheckBox = new Button(dragDropGroup, SWT.CHECK);
		prefixTablesCheckBox.setText(PREFIX_TABLES_LABEL.toString());
		prefixTablesCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				schemaViewer.setPrefixTablesNames(prefixTablesCheckBox.getSelection());
			}
		});
		
		final Button quoteIdentifiersCheckBox = new Button(dragDropGroup, SWT.CHECK);
		quoteIdentifiersCheckBox.setText(QUOTE_IDENTIFIERS_LABEL.toString());
		quoteIdentifiersCheckBox.setSelection(true);
		quoteIdentifiersCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				schemaViewer.setQuoteIdentifiers(quoteIdentifiersCheckBox.getSelection());
			}
		});
	}
	
	private void createButtonRow(Composite parent) {
		buttonRow = new Composite(parent, SWT.NONE);
		// Aligned to the end of its cell, so the button row sits under the options column.
		buttonRow.setLayoutData(new GridData(SWT.END, GridData.FILL, false, false));
		buttonRow.setLayout(new RowLayout());
		
		generateButton = new Button(buttonRow, SWT.PUSH);
		generateButton.setText(GENERATE_BUTTON_TEXT.toString());
		generateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				generateQuery();
			}
		});
		generateButton.setToolTipText(GENERATE_BUTTON_TOOLTIP.toString());
		
		if (editorType != TYPE_SELECT) {
			// Only non-SELECT editors get the operation combo, and getGeneratedQuery reads it only
			// in that case.
			operationCombo = new Combo(buttonRow, SWT.PUSH);
			operationCombo.setItems(QUERY_OPERATIONS);
			operationCombo.select(0);
		}
	}
	
	private void createFilterGroup(Composite parent) {
		// The filter applies only to the tree view; the search text, case, regex and filter-type
		// settings are all read when Filter is pressed.
		Group filterGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
		filterGroup.setText("Filter in view");
		filterGroup.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		filterGroup.setLayout(new GridLayout(1, false));
		GridData gd;
		
		final Text searchText = new Text(filterGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		searchText.setLayoutData(gd);
		
		final Button caseSensitiveButton = new Button(filterGroup, SWT.CHECK);
		caseSensitiveButton.setText(CASE_SENSITIVE_LABEL.toString());
		gd = new GridData(GridData.BEGINNING);
		caseSensitiveButton.setLayoutData(gd);
		
		regexButton = new Button(filterGroup, SWT.CHECK);
		regexButton.setText(REGEX_BUTTON_TEXT.toString());
		gd = new GridData(GridData.BEGINNING);
		regexButton.setLayoutData(gd);
		
		final Combo searchTypeCombo = new Combo(filterGroup, SWT.PUSH);
		searchTypeCombo.setItems(FILTER_TYPE_NAMES);
		searchTypeCombo.select(0);
		gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		searchTypeCombo.setLayoutData(gd);
		
		Button searchButton = new Button(filterGroup, SWT.PUSH);
		searchButton.setText(FILTER_BUTTON_TEXT.toString());
		gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		searchButton.setLayoutData(gd);
		searchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String searchFor;
				boolean regex = regexButton.getSelection();
				//automatically use regular expression if '*' or '?' occur in the search string
				if (!regex && (searchText.getText().contains("*") || searchText.getText().contains("?"))) {
					// Without the regex box checked, wildcards still switch on regex mode: the
					// text is anchored at the start with "^", each "*" gets a "." inserted before
					// it, and each "?" becomes ".". For example, "cust*" gives "^cust.*" and "a?c"
					// gives "^a.c". The "*" loop steps by 2 to pass over the ".*" it just
					// produced.
					StringBuilder buildRegex = new StringBuilder("^");
					buildRegex.append(searchText.getText());
					for (int index = 0; (index = buildRegex.indexOf("*", index)) > -1; index += 2) {
						if (buildRegex.charAt(index) == '\\') {
							break;
						}
						buildRegex.insert(index, '.');
					}
					for (int index = 0; (index = buildRegex.indexOf("?", index)) > -1; index += 1) {
						if (buildRegex.charAt(index) == '\\') {
							break;
						}
						buildRegex.replace(index, index + 1, ".");
					}
					searchFor = buildRegex.toString();
					regex = true;
				} else {
					searchFor = searchText.getText();
				}
				
				// Converts the combo's selected name back to its enum constant by the shared
				// index.
				try {
					schemaViewer.setFilter(
							searchFor,
							DBSchemaViewer.FilterType.valueOf(FILTER_TYPE_NAMES[searchTypeCombo.getSelectionIndex()]),
							caseSensitiveButton.getSelection(),
							regex);
				} catch (InterruptedException e1) {
					// An interrupted filter fires the Reset button's own handler, which clears the
					// search text and the viewer filter.
					resetButton.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		
		resetButton = new Button(filterGroup, SWT.PUSH);
		resetButton.setText(RESET_BUTTON_TEXT.toString());
		gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		resetButton.setLayoutData(gd);
		resetButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears the search box as well, so the next filter starts empty.
				searchText.setText("");
				schemaViewer.resetFilter();
			}
		});
	}

	/**
	 * Sets the given db connection to use.
	 *
	 * @param connection
	 * @return <code>true</code> if the given connection is valid
	 */
	public boolean setConnection(DBConnection connection) {
		// The connection is stored before the attempt. If the viewer rejects it, the method
		// returns false without touching the checkbox, the validation operation or
		// statementRunner.
		this.connection = connection;
		
		// try to connect
		if (!schemaViewer.setConnection(connection)) {
			return false;
		}

		// set gui according to the given connection
		prefixTablesCheckBox.setSelection(connection.getJdbcSpecific().isSchemaRequired());

		schemaViewer.setPrefixTablesNames(prefixTablesCheckBox.getSelection());
		// Null during the call from createControl, because metadataQuery is then created with this
		// connection right afterwards.
		if (metadataQuery != null) {
			metadataQuery.setConnection(connection);
		}
		statementRunner.setConnection(connection);
		
		if (!connected) {
			connected = true;
		}
		
		return true;
	}
	
	public static List<Proposal> buildCompletionItems(DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) {
		// Proposals come in this order: keywords in resource order, then input fields, then output
		// fields. Duplicate names are kept. If reading the resource fails partway, the keywords
		// read so far stay in the list.
		List<Proposal> list = new ArrayList<Proposal>();
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(SQLQueryEditor.class.getResourceAsStream(KEYWORDS_RESOURCE)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				list.add(new SimpleProposal(line, KEYWORD_TOKEN));
			}
		} catch (IOException e) {
		}

		if (inMetadata != null) {
			for (Iterator iterator = inMetadata.iterator(); iterator.hasNext();) {
				DataFieldMetadata field = (DataFieldMetadata) iterator.next();
				list.add(new FieldProposal(field, false));
			}
		}
	
		if (outMetadata != null) {
			for (Iterator iterator = outMetadata.iterator(); iterator.hasNext();) {
				DataFieldMetadata field = (DataFieldMetadata) iterator.next();
				list.add(new FieldProposal(field, false));
			}
		}
		
		return list;
	}
	
	/**
	 * Generates a query from the selected tables in connection schema.
	 */
	private void generateQuery() {
		// The generated query is bound to the element of the current queryValue, so
		// setGraphElement changes where generated text belongs. Generating also marks the query
		// valid without running it.
		if (editorType == TYPE_INSERT) {
			expressionEditor.insertValue(new ExString(getGeneratedQuery(), queryValue.getElementBase()));
		} else {
			expressionEditor.setValue(new ExString(getGeneratedQuery(), queryValue.getElementBase()));
		}
		setValid(true);
	}
	
	private String getGeneratedQuery() {
		// SELECT editors always generate a select. Other types dispatch on the text of the
		// selected operation in the combo.
		if (editorType == TYPE_SELECT) {
			return schemaViewer.getQuerySelect(inMetadata, outMetadata);
		} else if (QUERY_OPERATIONS[operationCombo.getSelectionIndex()].equals(INSERT_KEYWORD)) {
			return schemaViewer.getQueryInsert(inMetadata, outMetadata);
		} else if (QUERY_OPERATIONS[operationCombo.getSelectionIndex()].equals(DELETE_KEYWORD)) {
			return schemaViewer.getQueryDelete(inMetadata, outMetadata);
		} else if (QUERY_OPERATIONS[operationCombo.getSelectionIndex()].equals(UPDATE_KEYWORD)) {
			return schemaViewer.getQueryUpdate(inMetadata, outMetadata);
		}
		return null;
	}
	
	/**
	 * Wraps QueryValidator.close as a progress runnable; previewQueryData runs it directly with a
	 * NullProgressMonitor rather than in a dialog.
	 */
	private static class CloseConnectionTask implements IRunnableWithProgress {
		private QueryValidator viewOperation;

		public CloseConnectionTask(QueryValidator viewOperation) {
			this.viewOperation = viewOperation;
		}
		
		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			// The total is UNKNOWN, since closing reports no measurable steps.
			monitor.beginTask("Finishing connection", IProgressMonitor.UNKNOWN);
			
			viewOperation.close();
			
			monitor.done();
		}
	}
	
	/**
	 * Validates query specified in the 'query source' text area.
	 */
	public void validateQuery() {
		// An empty (null) query does nothing and leaves validity as it is.
		if (expressionEditor.getValue().isNull()) {
			return;
		}
		
		// Splits on ";" and any whitespace after it. For example, "select a from t; select b from
		// u" gives two statements, and a trailing ";" yields no empty last element because split
		// drops trailing empties.
		String[] q = expressionEditor.getValue().getValue().split(";\\s*");
		for (int i = 0; i < q.length; i++) {
			try {
				metadataQuery.setQuery(q[i]);
				// Each statement runs in a modal, cancelable progress dialog that forks the
				// operation off the UI thread.
				new ProgressMonitorDialog(parentComposite.getShell()).run(true, true, metadataQuery);
				if (!StringUtils.isEmpty(metadataQuery.getErrorMessage())) {
					// The failing statement is appended in parentheses only when there are
					// several, so a single query reports just the error text.
					showMessage(metadataQuery.getErrorMessage() + (q.length == 1 ? "" : " (" + q[i] + ")"));
					setValid(false);
				} else {
					showMessage(VALIDATE_SUCCESS_TEXT.toString());
					setValid(true);
				}
			} catch (InvocationTargetException e) {
				showMessage(e.getTargetException().getMessage() + (q.length == 1 ? "" : " (" + q[i] + ")"));
			} catch (InterruptedException e) {
				showMessage(e.getMessage() + (q.length == 1 ? "" : " (" + q[i] + ")"));
			}
			// Stops at the first statement that leaves the editor invalid, so later statements are
			// not run.
			if (!valid) {
				break;
			}
		}
	}

	/**
	 * Evaluates query specified in the 'query source' text area.
	 */
	private void previewQueryData() {
		// An initialized record is built from the input metadata when it exists and handed to the
		// statement; otherwise the statement gets null.
		DataRecord record = null;
		if (inMetadata != null) {
			record = DataRecordFactory.newRecord(inMetadata);
			record.init();
		}
		
		// A random id opens a dedicated connection that the finally block can close by the same
		// id.
		final String connectionId = UUID.randomUUID().toString();
		try {
			SqlConnection connection2 = connection.getConnection(connectionId);
			connection2.setAutoCommit(true);
			SQLCloverStatement statement = new SQLCloverStatement(connection2, expressionEditor.getValue().getValue(), record);
			statement.init();
			// Only SELECT statements are run; any other query type ends without a message.
			if (statement.getQueryType() == QueryType.SELECT) {
				statementRunner.setQuery(statement.getQuery());
				new ProgressMonitorDialog(parentComposite.getShell()).run(true, true, statementRunner);
				
				if (statementRunner.getErrorMessage() != null) {
					showMessage(statementRunner.getErrorMessage());
				} else {
					// The result grid opens only when the runner reports success; that clears the
					// message and marks the query valid.
					if (statementRunner.isValid()) {
						GridViewDataDialog2 resultView = new GridViewDataDialog2(parentComposite.getShell(), QUERY_VIEW_TITLE.toString(), statementRunner.getResultSet());
						resultView.create();
						ShellUtils.center(resultView.getShell());
						resultView.open();
						showMessage("");
						setValid(true);
					}
				}
			}
		} catch (Exception e) {
			// Any failure here, including a null connection, is reported with the one generic
			// invalid-query text.
			showMessage(VALIDATE_ERROR_TEXT.toString());
		} finally {
			// The named connection and the runner's resources are released whether the preview
			// succeeded or not; a failure while closing is only logged.
			if (connection != null) {
				connection.closeConnection(connectionId);
			}
			
			try {
				new CloseConnectionTask(statementRunner).run(new NullProgressMonitor());
			} catch (Exception e) {
				GuiPlugin.logErrorMessage("Failed to close DB connection.", e);
			}
		}
	}
	
	/**
	 * Every status and error text from validation and preview passes through here; this body does
	 * nothing with them, so an overriding subclass decides how they are shown.
	 */
	public void showMessage(String message) {
	}
	
	public ExString getQuery() {
		// Needs createControl to have run, since the editor widget holds the current text.
		return expressionEditor.getValue();
	}

	public boolean isValid() {
		return valid;
	}
	
	private void setValid(boolean isValid) {
		// Listeners are notified on every call, even when the value does not change.
		this.valid = isValid;
		notifyValidChanged(isValid);
	}
	
	public void addValidationListener(Object listener) {
		validationListeners.add(listener);
	}
	
	private void notifyValidChanged(boolean isValid) {
		// Notifies listeners in the order they were added.
		for (Iterator<Object> iterator = validationListeners.iterator(); iterator.hasNext();) {
			Object listener = iterator.next();
			((ValidationListener) listener).validChanged(isValid);
		}
	}
	
	public static int getQueryTypeIndex(String type) {
		// Matches exactly and case-sensitively: "select" gives TYPE_SELECT, "insert" gives
		// TYPE_INSERT, and anything else, including "SELECT", gives TYPE_SELECT. A null type
		// throws NullPointerException.
		if (type.equals(SELECT_KEYWORD)) {
			return TYPE_SELECT;
		} else if (type.equals(INSERT_KEYWORD)) {
			return TYPE_INSERT;
		} else {
			return TYPE_SELECT;
		}
	}

	public DataRecordMetadata getInMetadata() {
		return inMetadata;
	}

	public void setInMetadata(DataRecordMetadata metadata) {
		// Has an effect only before createControl, which reads it for the layout columns,
		// completion proposals and validation operation.
		this.inMetadata = metadata;
	}

	public DataRecordMetadata getOutMetadata() {
		return outMetadata;
	}

	public void setOutMetadata(DataRecordMetadata outMetadata) {
		// Same timing rule as the input metadata: it is read once in createControl.
		this.outMetadata = outMetadata;
	}

	public void setIncremental(SQLIncremental incremental) {
		// Reaches statementRunner at once; metadataQuery gets the value only if this is called
		// before createControl.
		this.incremental = incremental;
		this.statementRunner.setIncremental(incremental);
	}

	public void setGraphElement(ElementBase graphElement) {
		// Keeps the reparented copy as the element base for generated queries; the editor's
		// displayed value is not replaced.
		queryValue = queryValue.reparent(graphElement);
	}

	/**
	 * Sets expression value to expressionEditor.
	 * WARNING: does not reparent the new ExString!
	 */
	public void setQuery(ExString value) {
		// Needs createControl to have run, because the value is pushed straight into the editor
		// widget.
		queryValue = value;
		expressionEditor.setValue(value);
	}

	/**
	 * Receives changes of the query validity.
	 */
	public interface ValidationListener {
		/**
		 * Called on every setValid call, with the new validity.
		 */
		void validChanged(boolean isValid);
	}
}
