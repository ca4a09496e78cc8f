/*
 * Builds a wizard page that generates a create-table statement from a record's metadata and lets
 * the user edit it before execution. createControl fills a connection combo from the graph's
 * database connections, adds a field-labels checkbox and sets up an SQL editor. Changing either
 * control reloads the completion proposals, regenerates the DDL with the selected connection's
 * JDBC specifics (or the default ones) and recomputes page completeness. The modified flag is set
 * by edits in the editor and cleared after each regeneration; it decides whether the user is asked
 * before the text is overwritten. The owning dialog reads the result through getSelectedConnection
 * and getQueryText.
 */
package com.tordarel.gui.wizard.createTable;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.ConnectionLabelFormatter;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.editors.query.ExpressionEditor;
import com.tordarel.gui.editors.query.Proposal;
import com.tordarel.gui.editors.query.SQLQueryEditor;
import com.tordarel.gui.editors.query.SimpleProposal;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.utils.IconRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.aldetec.connection.jdbc.specific.impl.DefaultJdbcSpecific;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Wizard page for creating database table from metadata 
 */
public class CreateTablePage extends WizardPage {
	/**
	 * Bold keyword style applied to the SQL type proposals built by loadSqlTypes.
	 */
	private static final Color keywordColor = new Color(Display.getCurrent(), new RGB(127, 0, 85));
	private static IToken keywordToken = new Token(new TextAttribute(keywordColor, null, SWT.BOLD));
	/**
	 * Colour for the record and field name proposals built by getFieldTokens.
	 */
	private static final Color identifierColor = new Color(Display.getCurrent(), new RGB(0, 0, 192));
	/**
	 * Resolved by getResourceAsStream relative to this class's package; loadSqlTypes turns each
	 * line into one proposal.
	 */
	private static final String sqlTypesResource = "sqlTypes.resource";
	
	public static final TextResource pageName = GraphEditor.getResources().createText("CreateTablePage.Name", "Create database table");
	private static final TextResource titleText = GraphEditor.getResources().createText("CreateTablePage.Title", "Create database table");
	private static final TextResource iconPath = GraphEditor.getResources().createText("CreateTablePage.Icon", "icons/editor64.png");
	private static final TextResource descriptionText = GraphEditor.getResources().createText("CreateTablePage.Description", "Create database table");
	
	private static final TextResource dbConnectionLabel = GraphEditor.getResources().createText("CreateTablePage.DBConnectionLabel", "DB connection");
	private static final TextResource ddlChangedTitle = GraphEditor.getResources().createText("CreateTablePage.DdlChangedTitle", "DDL statement will be changed");
	private static final TextResource regenerateDdlQuestion = GraphEditor.getResources().createText("CreateTablePage.RegenerateDdlQuestion", "Do you want to re-generate the DDL statement according new JDBC specification?");
	private static final String useLabelsText = "Use field labels";
	
	// controls
	private Combo connectionCombo;
	private Button useLabelsButton;
	private ExpressionEditor expressionEditor;
	
	// metadata
	private DataRecordMetadata metadata;
	// used to get available connections
	private ETLGraph graph;
	// list of connections available in graph
	private List<DBConnection> connections = new ArrayList<DBConnection>();

	// when set to true, a dialog is displayed asking whether to overwrite query
	private boolean modified = false;
	
	/**
	 * Constructor.
	 */
	public CreateTablePage() {
		// The icon descriptor comes from the localisable icon path resource.
		super(pageName.toString(), titleText.toString(),
				IconRegistry.getDescriptor(iconPath.toString()));
		setDescription(descriptionText.toString());
	}

	/**
	 * Constructor of the wizard page
	 * 
	 * @param graphMetadata
	 */
	public CreateTablePage(GraphMetadata graphMetadata) {
		// Runs the no-argument constructor first so title, icon and description are set before
		// metadata is read.
		this();
		// If metadata cannot be read it stays null; the DDL generation below then yields an
		// empty statement.
		this.graph = graphMetadata.getGraph();
		try {
			this.metadata = graphMetadata.getMetadata();
		} catch (MetadataException exception) {
			// The page has no control of its own yet, so the error uses the active workbench
			// window's shell.
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"Metadata error",
					"External metadata definition file is unavailable.");
			this.metadata = null;
		}
	}

	@Override
	/**
	 * Creates all contents of the page
	 */
	public void createControl(Composite parent) {
		Composite rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayout(new GridLayout(3, false));

		// ---------DB connection label-----------
		Label label = new Label(rootComposite, SWT.NONE);
		label.setText(dbConnectionLabel.toString());
		
		// ---------DB connection combo-----------
		SelectionListener updateListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					refreshQuery();
					updateDdl();
					updatePageComplete();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		};
		// Read-only, so the user can pick only listed entries, whose indices match the connections
		// list.
		connectionCombo = new Combo(rootComposite, SWT.READ_ONLY);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		connectionCombo.setLayoutData(gd);
		connectionCombo.addSelectionListener(updateListener);
		// Selecting an item programmatically does not fire the selection listener, so the initial
		// DDL is generated explicitly further down.
		loadConnections();

		// ---------field labels checkbox-----------
		useLabelsButton = new Button(rootComposite, SWT.CHECK);
		useLabelsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		useLabelsButton.setText(useLabelsText);
		// Checked by default, so the first statement uses quoted labels.
		useLabelsButton.setSelection(true);
		useLabelsButton.addSelectionListener(updateListener);

		// ---------query editor-----------
		setPageComplete(false);
		// Created without metadata; refreshQuery replaces these proposals with the record's fields
		// and the SQL types.
		expressionEditor = new ExpressionEditor(rootComposite, SQLQueryEditor.buildCompletionItems(null, null), false);
		Control queryViewerControl = expressionEditor.getControl();
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 3;
		queryViewerControl.setLayoutData(gd);
		refreshQuery();
		// Runs before the modify listener is registered and with modified still false, so the
		// first generation never prompts.
		updateDdl();;
		expressionEditor.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Marks any later edit, so the next regeneration asks before discarding the text.
				modified = true;
				updatePageComplete();
			}
		});
		updatePageComplete();
		setControl(rootComposite);
	}

	/**
	 * Refreshes query editor.
	 */
	private void refreshQuery() {
		expressionEditor.clearProposals();
		expressionEditor.addProposals(SQLQueryEditor.buildCompletionItems(metadata, null));
		expressionEditor.addProposals(loadSqlTypes());
	}

	/**
	 * Updates ddl statement in query editor.
	 */
	private void updateDdl() {
		// If the user declines, the current text is kept and modified stays true, so the next
		// change prompts again.
		if (modified && !MessageDialog.openQuestion(getShell(), ddlChangedTitle.toString(), regenerateDdlQuestion.toString())) {
			return;
		}
		String ddlStatement = "";
		int connectionIndex = connectionCombo.getSelectionIndex();
		boolean useLabels = useLabelsButton.getSelection();
		// With no selection (index -1), or a connection that has no JDBC specifics, the default
		// specifics are used.
		if (connectionIndex != -1) {
			// The combo index lines up with the connections list because loadConnections adds to
			// both in the same order.
			JdbcSpecific jdbcSpecific = connections.get(connectionIndex).getJdbcSpecific();
			if (jdbcSpecific != null) {
				ddlStatement = createTableDdl(metadata, jdbcSpecific, useLabels);
			} else {
				ddlStatement = createTableDdl(metadata, DefaultJdbcSpecific.getInstance(), useLabels);
			}
		} else {
			ddlStatement = createTableDdl(metadata, DefaultJdbcSpecific.getInstance(), useLabels);
		}
		ExString q = new ExString(ddlStatement, graph);
		expressionEditor.setValue(q);
		// Cleared after setValue so regenerated text counts as unmodified, even if setting it
		// notified the modify listener.
		modified = false;
	}
	
	/**
	 * Loads proposals with SQL data types from resources file
	 * 
	 * @return
	 */
	public static List<Proposal> loadSqlTypes() {
		// Each line is lowercased, e.g. VARCHAR becomes the proposal varchar; on an IOException
		// the lines read so far are returned.
		List list = new ArrayList();
		BufferedReader reader = new BufferedReader(new InputStreamReader(CreateTablePage.class.getResourceAsStream(sqlTypesResource)));
		try {
			String s;
			while((s = reader.readLine()) != null) {
				list.add(new SimpleProposal(s.toLowerCase(), keywordToken));
			}
		} catch (IOException e) {
		}
		return list;
	}
	
	/**
	 * Loads data tokens for given metadata for use in query editor
	 * 
	 * @param metadata
	 * @return
	 */
	private static List getFieldTokens(DataRecordMetadata metadata) {
		// A null record gives an empty list; otherwise the record name comes first, followed by
		// each field name in field order.
		if (metadata == null)
			return new ArrayList();
		DataFieldMetadata[] fields = metadata.getFields();
		List ret = new ArrayList();
		ret.add(new SimpleProposal(metadata.getName(), identifierColor));
		for (int i = 0; i < fields.length; i++) {
			ret.add(new SimpleProposal(fields[i].getName(), identifierColor));
		}
		return ret;
	}
	
	/**
	 * Loads available connections of the graph and add them to the connection
	 * combo.
	 */
	private void loadConnections() {
		ConnectionLabelFormatter uiProvider = new ConnectionLabelFormatter();
		boolean connectionExist = false;
		// Only DBConnection instances are kept; other connection kinds are skipped and never
		// appear in the combo.
		for (Connection connection : graph.getConnections()) {
			if (connection instanceof DBConnection) {
				connections.add((DBConnection) connection);
				uiProvider.setConnection((DBConnection) connection);
				connectionCombo.add(uiProvider.getLabel());
				connectionExist = true;
			}
		}
		// The first database connection is preselected so the page can complete without a choice;
		// with none, the selection stays at -1.
		if (connectionExist) {
			connectionCombo.select(0);
		}
	}	
	
	/**
	 * Updates page completeness. Page is not complete</br>
	 * <ul>
	 * <li>when no connection is selected</li>
	 * <li>when no statement is entered in query editor</ul>
	 */
	private void updatePageComplete() {
		// For example, a selected connection with editor text of only blanks and newlines trims to
		// empty and leaves the page incomplete.
		setPageComplete(connectionCombo.getSelectionIndex() != -1 && !StringUtils.isEmpty(expressionEditor.getValue().getValue().trim()));
	}
	
	/**
	 * Creates create table statement according to metadata.
	 * 
	 * @param metadata
	 * @return
	 */
	private static String createTableDdl(DataRecordMetadata metadata, JdbcSpecific jdbcSpecific, boolean useLabels) {
		if (metadata == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		// With labels, the label (or the name when there is none) is quoted by the JDBC specifics;
		// without labels, the raw name is used unquoted.
		String tableName = useLabels ? jdbcSpecific.quoteIdentifier(metadata.getLabelOrName()) : metadata.getName();
		sb.append("create table ").append(tableName).append(" (\n");
		DataFieldMetadata[] fields = metadata.getFields();
		for (int i = 0; i < fields.length; i++) {
			DataFieldMetadata field = fields[i];
			// The column type comes from the JDBC specifics, so the same field can produce
			// different DDL per connection.
			String strType = jdbcSpecific.aldetecType2sqlDDL(field);
			String fieldName = useLabels ? jdbcSpecific.quoteIdentifier(field.getLabelOrName()) : field.getName();
			sb.append('\t').append(fieldName).append(' ').append(strType);
			// A default clause is written only when the field has a default value string.
			if (field.getDefaultValueStr() != null) {
				sb.append(" default ");
				sb.append(formatDefaultValue(field));
			}
			if (!field.isNullable()) {
				sb.append(" not null");
			}
			sb.append(",\n");
		}
		// Removes the trailing comma and newline after the last column; for fields a and b the
		// body ends with a line for a, a comma, then a line for b.
		sb.setLength(sb.length() - 2);
		sb.append("\n)\n");
		sb.append(jdbcSpecific.getCreateTableSuffix(metadata));
		return sb.toString();
	}

	
	/**
	 * Only string fields are single-quoted, e.g. default abc becomes 'abc' while a numeric default
	 * 5 stays 5.
	 */
	private static String formatDefaultValue(DataFieldMetadata field) {
		StringBuilder sb = new StringBuilder();
		if (field.getType() == DataFieldMetadata.STRING_FIELD) {
			sb.append("'");
		}
		sb.append(field.getDefaultValueStr());
		if (field.getType() == DataFieldMetadata.STRING_FIELD) {
			sb.append("'");
		}		
		return sb.toString();
	}
	
	/**
	 * @return the selected connection
	 */
	public DBConnection getSelectedConnection() {
		// With no selection the index is -1 and the list lookup throws, so callers rely on page
		// completeness requiring a selection.
		return connections.get(connectionCombo.getSelectionIndex());
	}

	/**
	 * @return text in query editor
	 */
	public String getQueryText() {
		// Returned trimmed, matching the blank check used by updatePageComplete.
		return expressionEditor.getValue().getValue().trim();
	}
}
