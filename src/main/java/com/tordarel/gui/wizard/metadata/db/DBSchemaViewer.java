/*
 * Shows a database's schemas, tables and columns in a two-column tree and turns the current tree
 * selection into SQL text or drag-and-drop text. A chain of three loaders (root, tables, schemas)
 * is bound to a connection by setConnection, which must run before any query method, select or
 * setFilter, since they use the root node and the JDBC-specific helper it sets. Each
 * ConnectionObject node carries its loader; the content provider and label provider read nodes,
 * and DBSchemaFilter hides nodes after setFilter has loaded the tree down to the searched depth.
 * The query builders share one rule: table and column names pass through quoteName, optionally get
 * a schema prefix, and have each "$" doubled.
 */
package com.tordarel.gui.wizard.metadata.db;

import com.tordarel.commons.collections.Collections;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.PlatformUI;
import org.aldetec.data.Defaults;
import org.aldetec.database.sql.DBConnection;
import org.aldetec.database.sql.JdbcSpecific;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

public class DBSchemaViewer {
	
	/**
	 * Search scope for setFilter; the level is how deep the tree is loaded before filtering.
	 */
	public enum FilterType {
		ALL, SCHEMA, TABLE, FIELD;
		private static final int MAX_LEVEL = 4;
		/**
		 * SCHEMA, TABLE and FIELD map to tree depths 1 to 3, and ALL maps to 4 so the whole tree
		 * is loaded.
		 */
		int getLevel() {
			switch (this) {
				case SCHEMA: return 1;
				case TABLE: return 2;
				case FIELD: return 3;
				default: return MAX_LEVEL;
			}
		}
	}
	
    /**
     * Localized column headers, each with an English default used when the resource key has no
     * text.
     */
    private static final TextResource FIELD_TYPE_TITLE = GraphEditor.getResources().createText("DBSchemaViewer.FieldType", "Type");
    private static final TextResource FIELD_NAME_TITLE = GraphEditor.getResources().createText("DBSchemaViewer.FieldName", "Name");

    /**
     * Written after the field indicator wherever a database column has no matching metadata field
     * with a convertible type, so the generated mapping still has a slot for every column.
     */
    public static final String UNKNOWN_CLOVER_FIELD = "?";
	
	/**
	 * Serves ConnectionObject nodes to the tree; a node with no operation (loader) is treated as a
	 * leaf with no children.
	 */
	private class TreeContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getChildren(Object parentElement) {
			ConnectionObject node = (ConnectionObject) parentElement;
			if (!node.hasOperation()) {
				return Collections.EMPTY_ARRAY;
			} else {
				// A copy into a new array is returned, so the viewer never holds the node's own
				// list.
				return node.getChildren().toArray(new ConnectionObject[0]);
			}
		}

		@Override
		public Object getParent(Object element) {
			return ((ConnectionObject)element).getParent();
		}

		@Override
		public boolean hasChildren(Object element) {
			// Reports children whenever the node has a loader, without asking whether the loader
			// has found any, so the expand arrow can appear before loading.
			return ((ConnectionObject)element).hasOperation();
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// The input is the root node, so its children (the schemas) become the top-level rows.
			return getChildren(inputElement);
		}

		@Override
		public void dispose() {
			// nothing
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// nothing
		}
		
	}
	
	/**
	 * Label provider for table.
	 */
	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * One buffer is reused for every call and cleared first, so labels are built without a new
		 * builder per cell.
		 */
		StringBuilder textBuilder = new StringBuilder();
		ConnectionObject element;
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		@Override 
		public String getColumnText(Object element, int columnIndex) {
			this.element = (ConnectionObject) element;
			if (columnIndex == 0) {
				return this.element.getLabel();
			} else {/* create column with filed type and size (size is used mainly for CHAR number type)*/
				textBuilder.setLength(0);//clear buffer
				if(this.element.getType() != null) {
					textBuilder.append(this.element.getType());
				}
				if(this.element.getProperties() != null) {
					textBuilder.append('(');
					// Each value is followed by a comma so the last one can be cut off after the
					// loop.
					for (Iterator iterator = this.element.getProperties().values().iterator(); iterator.hasNext();) {
						Object value = iterator.next();
						textBuilder.append(value);
						textBuilder.append(',');
					}
					textBuilder.setLength(textBuilder.length()-1);//remove last comma
					textBuilder.append(')');
				}
				return textBuilder.toString();
			}
		}	

	}
	
	
	/**
	 * Loader for Extracting schema names operation.
	 */
	private final DbSchemaLoader schemaLoader = new DbSchemaLoader(this);
	/**
	 * Loader for Extracting table names operation.
	 */
	private final ExtractTablesOperation tableLoader = new ExtractTablesOperation(this, schemaLoader);
	/**
	 * Loader for Extracting root operation.
	 */
	private final SchemaExtractOperation rootLoader = new SchemaExtractOperation(this, tableLoader);

	private TreeViewer treeViewer;
	private ConnectionObject rootNode;
	private DBConnection connection;
	private JdbcSpecific jdbcSpecific;	
	
	private DBSchemaFilter filter = new DBSchemaFilter();

	private boolean prefixTablesNames;
	private boolean quoteIdentifiers;
	
	/**
	 * Builds the tree with multi-selection, a Name and a Type column 200 pixels wide each, the
	 * schema filter, and text drag support.
	 */
	public DBSchemaViewer(Composite parent) {
		
		treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		treeViewer.setContentProvider(new TreeContentProvider());
		treeViewer.setLabelProvider(new TableLabelProvider());
		treeViewer.getTree().setHeaderVisible(true);
		treeViewer.setFilters(new ViewerFilter[] { filter });
		
		TreeColumn pnameColumn = new TreeColumn(treeViewer.getTree(), SWT.LEFT );
		pnameColumn.setText(FIELD_NAME_TITLE.toString());
		pnameColumn.setWidth(200);

		TreeColumn pnameColumn1 = new TreeColumn(treeViewer.getTree(), SWT.LEFT );
		pnameColumn1.setText(FIELD_TYPE_TITLE.toString());
		pnameColumn1.setWidth(200);
		
		// Dragged nodes travel as plain text, built in DragListener.dragSetData.
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
		treeViewer.addDragSupport(operations, transfers, new DragListener());

	}

	public void setPrefixTablesNames(boolean flag) {
		prefixTablesNames = flag;
	}

	
	public void setQuoteIdentifiers(boolean flag) {
		quoteIdentifiers = flag;
	}

	public boolean getQuoteIdentifiers() {
		return quoteIdentifiers;
	}
	
	/**
	 * Pack all columns in this view (in table).
	 */
	public void pack() {
		TreeColumn[] tc = treeViewer.getTree().getColumns();
		for (int i = 0; i < tc.length ; i++) {
			tc[i].pack();
		}
	}
	
	/**
	 * Selects the schema/table path when both labels match; if the table is null or not found,
	 * selects the schema alone and expands it one level; if no schema matches, the selection is
	 * left unchanged.
	 */
	public void select(String schemaName, String tableName) {
		List<ConnectionObject> schemas = rootNode.getChildren();
		
		if (schemas != null) {
			for (ConnectionObject schema : schemas) {
				if (schema.getLabel().equals(schemaName)) {
					List<ConnectionObject> tables = schema.getChildren();
					
					if (tables != null && tableName != null) {
						for (ConnectionObject table : tables) {
							if (table.getLabel().equals(tableName)) {
								treeViewer.setSelection(new TreeSelection(new TreePath(new Object[] { schema, table })));
								return;
							}
						}
					}
					
					TreePath treePath = new TreePath(new Object[] { schema });
					treeViewer.setSelection(new TreeSelection(treePath));
					treeViewer.expandToLevel(treePath, 1);
					return;
				}
			}
		}
	}

	/**
	 * Same as the one-argument constructor, then registers each listener; a null array adds none.
	 */
	public DBSchemaViewer(Composite parent, ISelectionChangedListener[] listeners) {
		this(parent);
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				treeViewer.addSelectionChangedListener(listeners[i]);
			}
		}
	}

	/**
	 * Sets database connection.
	 * @param dbConnection connection
	 */
	public boolean setConnection(DBConnection dbConnection) {
		connection = dbConnection;
		jdbcSpecific = dbConnection.getJdbcSpecific();
		rootLoader.setConnection(dbConnection);
		tableLoader.setConnection(dbConnection);
		schemaLoader.setConnection(dbConnection);
		buildRootNode();
		if (rootLoader.getError()==null && tableLoader.getException()==null && schemaLoader.getError()==null) {
			treeViewer.refresh(true);
			return true;
		} else {
			return false;
		}
	}

    public void setEnabled(boolean enabled) {
    	treeViewer.getControl().setEnabled(enabled);
    }
    
    public boolean getEnabled() {
        return treeViewer.getControl().getEnabled();
    }
	
	public Control getControl() {
		return treeViewer.getControl();
	}
	
	/**
	 * Builds root node.
	 */
	private void buildRootNode() {
		// A fresh root replaces the old one on every connection change, so any previously loaded
		// children are dropped.
		rootNode = new ConnectionObject("Database", null, null, rootLoader);
		
		treeViewer.setInput(rootNode);
	}

	/**
	 * Supplies the selection as comma-separated, optionally prefixed and quoted names when text is
	 * dropped elsewhere.
	 */
	class DragListener implements DragSourceListener {
		@Override
		public void dragStart(DragSourceEvent event) {
			event.doit = true;
		}

		@Override
		public void dragSetData(DragSourceEvent event) {
			if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
				Iterator it;
				ConnectionObject schemaNode, table;
				StringBuilder ret;
				
				ret = new StringBuilder();
				it = ((IStructuredSelection)treeViewer.getSelection()).iterator();
				while(it.hasNext()) {
					schemaNode = (ConnectionObject)it.next();
					// Table is the node itself for a table node, the parent table for a column,
					// and null for a schema node, which is therefore written as its bare name.
					table = null;
					if (schemaNode.isTableNode()) {
						table = schemaNode;
					} else if (schemaNode.isLeaf()) {
						table = schemaNode.getParent();
					}
					// With prefixing on, a column in table T of schema S becomes prefix(S) + "." +
					// T + "." + column, while a selected table becomes prefix(S) + "." + T.
					if (table != null && prefixTablesNames) {
						ret.append(jdbcSpecific.getTablePrefix(table.getParent().getLabel(), table.getOwner(), getQuoteIdentifiers())).append(".");
					}
					if (table != null && schemaNode != table && prefixTablesNames) {
						ret.append(quoteName(table.getLabel())).append(".");
					}
					ret.append(quoteName(schemaNode.getLabel()));
					ret.append(',');
				}
				// Drops the trailing comma added after the last selected node.
				event.data = ret.substring(0, ret.length()-1).replace("$", "$$"); // do not allow parameters in clover fields;
			}
		}

		@Override
		public void dragFinished(DragSourceEvent event) {
		}
	}

	public void populateNewElement(ConnectionObject newSchemaNode) {
		
	}
	
	/**
	 * Returns "select * from" the table when exactly one table node is selected; otherwise every
	 * selected node must be a column or the result is null. With output metadata, each column is
	 * preceded by the field indicator, the matched output field name (case-insensitive) or "?",
	 * and the assign sign; input fields that match a column with a convertible type become where
	 * conditions "column=" + indicator + field.
	 */
	public String getQuerySelect(DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) {
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		
		if (selection.isEmpty()) {
			return null;
		}
		
		if (selection.size() == 1 && ((ConnectionObject)selection.getFirstElement()).isTableNode()) {
			// how about to put there some select with values from metadata, but without where statement..? todo
			StringBuffer tableName = new StringBuffer();
			if (prefixTablesNames) {
				if (((ConnectionObject)selection.getFirstElement()).getParent()!=null) {
					tableName.append(jdbcSpecific.getTablePrefix(((ConnectionObject)selection.getFirstElement()).getParent().getLabel(), ((ConnectionObject)selection.getFirstElement()).getOwner(), getQuoteIdentifiers())).append(".");
				}
			}
			tableName.append(quoteName(((ConnectionObject)selection.getFirstElement()).getLabel().replace("$", "$$")));
			return "select * from " + tableName.toString();
		}
		
		String[] outFields = null;
		String[] inFields = null;
		if (outMetadata != null) {
			outFields = outMetadata.getFieldNamesArray();
		}
		if (inMetadata != null) {
			inFields = inMetadata.getFieldNamesArray();
		}
        StringBuffer query = new StringBuffer();
        StringBuffer names = new StringBuffer();
        HashSet<String> tableNames = new HashSet<String>();
        Iterator it;
        ConnectionObject selected;
        Map.Entry<String, String> mapping;
        String field;
        HashMap<String, String> output = new HashMap<String, String>();
        
        
        Iterator iter;
        
		it = selection.iterator();
		while (it.hasNext()) {
			selected = (ConnectionObject)it.next();
			int outIndex = -1;
			// A schema or table node mixed into a multi-selection makes the whole query
			// impossible.
			if (!selected.isLeaf()) {
				return null;
			}
			field = selected.getLabel();
			if (outMetadata != null || inMetadata != null) {
				
				Properties props = selected.getProperties();
				
				if (outMetadata != null) {
					outIndex = StringUtils.findStringIgnoreCase(field, outFields);
					names.append(Defaults.CLOVER_FIELD_INDICATOR);
					if (outIndex == -1 || 
							(props.containsKey("TYPE") && !jdbcSpecific.isAldetecTypeConvertible2sql(Integer.valueOf(props.getProperty("TYPE")), outMetadata.getField(outFields[outIndex])))) {
                        names.append(UNKNOWN_CLOVER_FIELD);
                    } else {
                        names.append(outFields[outIndex]);
                    }
				}
				// The assign sign is written whenever either metadata is given, even when no
				// output mapping was written before it.
				names.append(Defaults.ASSIGN_SIGN);
				int inIndex = (inMetadata == null) ? -1 : StringUtils.findStringIgnoreCase(field, inFields);
				if (inIndex!=-1 && (!props.containsKey("TYPE") || jdbcSpecific.isAldetecTypeConvertible2sql(Integer.valueOf(props.getProperty("TYPE")), inMetadata.getField(inFields[inIndex])))) {
					output.put(field, inFields[inIndex]);
				}

			}
			StringBuffer tableName = new StringBuffer();
			if (prefixTablesNames) {
				if (selected.getParent().getParent()!=null) {
				tableName.append(jdbcSpecific.getTablePrefix(selected.getParent().getParent().getLabel().replace("$", "$$"), selected.getParent().getOwner(), getQuoteIdentifiers()))
						.append(".");
				}
			}
			
			tableName.append(quoteName(selected.getParent().getLabel().replace("$", "$$")));
			names.append(tableName).append(".").append(quoteName(field.replace("$", "$$"))).append(",");
			// The set drops repeated tables, so columns from the same table list it once in the
			// from clause; the from order follows HashSet iteration, not selection order.
			if(!tableNames.contains(tableName.toString())) tableNames.add(tableName.toString());
			
		}
		// Removes the comma after the last column.
		names.deleteCharAt(names.length() - 1);
        query.append("select ").append(names.toString()).append("\nfrom "); // SELECT a,b FROM table1,table2 WHERE x=y AND t=u
        names.delete(0, names.length());
        iter = tableNames.iterator();
        while(iter.hasNext()) {
        	query.append(iter.next()).append(",");
        }
        query.deleteCharAt(query.length() - 1);
        if (output.size()>0) {
        	query.append(" where ");
        	for(it = output.entrySet().iterator(); it.hasNext();) {
        		mapping = (Map.Entry<String, String>)it.next();
        		query.append(mapping.getKey().replace("$", "$$"));
        		query.append('=');
				query.append(Defaults.CLOVER_FIELD_INDICATOR);
				query.append(mapping.getValue());
				query.append(" and ");
        	}
        	// Cuts the last four characters, the "and " of the final " and ", leaving the space
        	// before it.
        	query.setLength(query.length() - 4);
        }
		return query.toString();
	}
	
	/**
	 * Quotes through the JDBC-specific helper only when quoting is switched on; otherwise the
	 * identifier is returned unchanged.
	 */
	String quoteName(String identifier) {
		return quoteIdentifiers ? jdbcSpecific.quoteIdentifier(identifier) : identifier;
	}

	/**
	 * Builds an INSERT for exactly one table: a selected table node adds all its columns, selected
	 * columns must belong to the same schema and table labels, and a second table or a column from
	 * another table returns null. Schema nodes in the selection are skipped.
	 */
	public String getQueryInsert(DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) {
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		
		if (selection.isEmpty()) {
			return null;
		}
		
        Iterator it;
        ConnectionObject schemaNode = null, table = null;
		List<ConnectionObject> columns = new ArrayList<ConnectionObject>();
		StringBuffer ret;
		String tableName;

		it = selection.iterator();
		while (it.hasNext()) {
			schemaNode = (ConnectionObject)it.next();
			if (schemaNode.isTableNode()) {
				if (table != null) {
					return null;// too much tables
				}
				table = schemaNode;
				List c = schemaNode.getChildren();
				for (int i=0; i<c.size(); i++) {
					columns.add((ConnectionObject) c.get(i));
				}
			} else if (schemaNode.isLeaf()) {
				if (table == null) {
					table = schemaNode.getParent();
				} else {
					// maybe too much tables
					if (!table.getParent().getLabel().equals(schemaNode.getParent().getParent().getLabel()) ||
							!table.getLabel().equals(schemaNode.getParent().getLabel())) {
						return null;
					}
				}
				columns.add(schemaNode);
			}
		}

		if (table == null) {
			return null;// too much tables or error
		}

		ret = new StringBuffer("INSERT INTO ");
		tableName = "";
		if (prefixTablesNames) {
			 // The prefix uses the schema label and table owner, joined to the table name with a
			 // dot.
			 tableName = tableName + jdbcSpecific.getTablePrefix(table.getParent().getLabel(), table.getOwner(), getQuoteIdentifiers()) + ".";
		}
		tableName = tableName + quoteName(table.getLabel().replace("$", "$$"));
		ret.append(tableName).append(' ');
		int columnsCount;
		// An explicit column list is written only when columns were collected; otherwise the count
		// comes from the table's children.
		if (columns.size() > 0) { 
			ret.append('(');
			for (Iterator<ConnectionObject> iterator = columns.iterator(); iterator.hasNext();) {
				ConnectionObject column = iterator.next();
				ret.append(quoteName(column.getLabel().replace("$", "$$"))).append(',').append(' ');
			}
			ret.setLength(ret.length()-2); // remove last comma
			ret.append(')');
			columnsCount = columns.size();
		} else {
			columnsCount = table.getChildren().size();
		}
		
		// A table with no columns yields no statement.
		if (columnsCount == 0) {
			return null;// no columns or error
		}
		
		ret.append("\nVALUES (");
		
		String[] inFields = null;
		for (int i = 0; i<columnsCount; i++) {
			// Without input metadata every value is a plain "?" placeholder; with it, each value
			// is the field indicator plus the matching input field, or "?" when no convertible
			// field matches.
			if (inMetadata == null) {
				ret.append('?');
			} else {
				inFields = inMetadata.getFieldNamesArray();
				ret.append(Defaults.CLOVER_FIELD_INDICATOR);
				int index = StringUtils.findStringIgnoreCase(columns.get(i).getLabel(), inFields);
				Properties props = columns.get(i).getProperties();
				if (index == -1 || 
						(props.containsKey("TYPE") && !jdbcSpecific.isAldetecTypeConvertible2sql(Integer.parseInt(props.getProperty("TYPE")), inMetadata.getField(inFields[index])))) {
					ret.append(UNKNOWN_CLOVER_FIELD);
				} else {
					ret.append(inFields[index]);
				} 
			}
			ret.append(',').append(' ');
		}
		ret.setLength(ret.length() -2);
		ret.append(')');
		
		if (outMetadata != null) {
			String[] outFields = outMetadata.getFieldNamesArray();
			// This local helper is taken from the connection again and hides the field of the same
			// name within this block.
			JdbcSpecific jdbcSpecific = connection.getJdbcSpecific();
			// MULTI adds a RETURNING clause mapping every column that matches a convertible output
			// field; the clause is written only once the first match is found.
			if (jdbcSpecific.getAutoKeyType() == JdbcSpecific.AutoGeneratedKeysType.MULTI) {
				int index;
				boolean found = false;
				for (int i = 0; i<columnsCount; i++) {
					index = StringUtils.findStringIgnoreCase(columns.get(i).getLabel(), outFields);
					Properties props = columns.get(i).getProperties();
					if (index != -1 && (!props.containsKey("TYPE") || jdbcSpecific.isAldetecTypeConvertible2sql(
							Integer.valueOf(props.getProperty("TYPE")), outMetadata.getField(outFields[index])))) {
						if (!found) {
							ret.append("\nRETURNING ");
							found = true;
						}
						ret.append(Defaults.CLOVER_FIELD_INDICATOR);
						ret.append(outFields[index]);
						ret.append(Defaults.ASSIGN_SIGN);
						ret.append(columns.get(i).getLabel().replace("$", "$$"));
						ret.append(',').append(' ');
					}
				}
				if (found) {
					ret.setLength(ret.length() -2);
				}
			}
			// SINGLE maps each output field to the input field of the same name and type; the
			// first output field without such a match gets AUTO_GENERATED and later unmatched ones
			// are left out. For output fields id and name, with only name in the input, the clause
			// maps id to AUTO_GENERATED and name to name.
			if (jdbcSpecific.getAutoKeyType() == JdbcSpecific.AutoGeneratedKeysType.SINGLE) {
				boolean autoAdded = false;
				ret.append("\nRETURNING ");
				for (int i = 0; i < outFields.length; i++) {
					int index = StringUtils.findStringIgnoreCase(outFields[i], inFields);
					if (index != -1 && outMetadata.getFieldType(outFields[i]) == inMetadata.getFieldType(index)) {
						ret.append(Defaults.CLOVER_FIELD_INDICATOR);
						ret.append(outFields[i]);
						ret.append(Defaults.ASSIGN_SIGN);
						ret.append(inFields[index]);
						ret.append(',').append(' ');
					} else { 
						if (!autoAdded) {
							autoAdded = true;
							ret.append(Defaults.CLOVER_FIELD_INDICATOR);
							ret.append(outFields[i]);
							ret.append(Defaults.ASSIGN_SIGN);
							ret.append("AUTO_GENERATED");
							ret.append(',').append(' ');
						}
					}
				}
				// When there is at least one output field, the first one always writes an entry,
				// so a trailing comma and space are there to drop.
				if (outFields.length > 0) {
					ret.setLength(ret.length() - 2);
				}
			}
		}
		return ret.toString();
	}


	/**
	 * Builds a DELETE for one table under the same selection rules as getQueryInsert, except that
	 * a table node adds its columns only when input metadata is given.
	 */
	public String getQueryDelete(DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) {
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		
		if (selection.isEmpty()) {
			return null;
		}
		
        Iterator it;
        ConnectionObject schemaNode = null, table = null;
		List<ConnectionObject> columns = new ArrayList<ConnectionObject>();
		StringBuilder query;
		String tableName;

		query = new StringBuilder("delete from ");
		
		it = selection.iterator();
		
		while (it.hasNext()) {
			schemaNode = (ConnectionObject)it.next();
			if (schemaNode.isTableNode()) {
				if (table != null) {
					return null;// too much tables
				}
				table = schemaNode;
				//zisti stlpce ako je tam where a podla toho krit rebindovat
				if (inMetadata != null) {
					List c = schemaNode.getChildren();
					for (int i=0; i<c.size(); i++) {
						columns.add((ConnectionObject) c.get(i));
					}
				}
			} else if (schemaNode.isLeaf()) {
				if (table == null) {
					table = schemaNode.getParent();
				} else {
					// maybe too much tables
					if (!table.getParent().getLabel().equals(schemaNode.getParent().getParent().getLabel()) ||
							!table.getLabel().equals(schemaNode.getParent().getLabel())) {
						return null;
					}
				}
				columns.add(schemaNode);
			}
		}

		if (table == null) {
			return null;// too much tables or error
		}

		tableName = "";
		if (prefixTablesNames) {
			 tableName = tableName + jdbcSpecific.getTablePrefix(table.getParent().getLabel(), table.getOwner(), getQuoteIdentifiers()) + ".";
		}
		tableName = tableName + quoteName(table.getLabel().replace("$", "$$")); 
		query.append(tableName);
		
		// Without input metadata the statement has no where clause and deletes from the whole
		// table.
		if (inMetadata == null) {
			return query.toString();
		}
		
		query.append(" where ");
		
		String[] inFields = inMetadata.getFieldNamesArray();
		int index;
		Properties props;

		// Each column becomes "column=" plus the field indicator and the matching convertible
		// input field, or "?" when none matches, joined by " and ".
		for (int i = 0; i < columns.size(); i++) {
			query.append(quoteName(columns.get(i).getLabel().replace("$", "$$"))).append('=');
			index = StringUtils.findStringIgnoreCase(columns.get(i).getLabel(), inFields);
			props = columns.get(i).getProperties();
			if (index != -1 && (!props.containsKey("TYPE") || jdbcSpecific.isAldetecTypeConvertible2sql(
					Integer.valueOf(props.getProperty("TYPE")), inMetadata.getField(inFields[index])))) {
				query.append(Defaults.CLOVER_FIELD_INDICATOR).append(inFields[index]);
			} else {
				query.append('?');
			}
			query.append(" and ");
		}
		// The trim happens only when an "and" appears somewhere in the text; it cuts the last four
		// characters, the "and " of the final " and ".
		if (query.indexOf("and") != -1) {
			query.setLength(query.length() - 4);// last 'and '
		}
		return query.toString();
	}
	
	/**
	 * Builds an UPDATE set list for one table under the same selection rules as getQueryInsert;
	 * each column gets a bound input field or "?".
	 */
	public String getQueryUpdate(DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) {
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
		
		if (selection.isEmpty()) {
			return null;
		}
		
        Iterator it;
        ConnectionObject schemaNode = null, table = null;
		List<ConnectionObject> columns = new ArrayList<ConnectionObject>();
		StringBuilder query;
		String tableName;

		query = new StringBuilder("update ");
		
		it = selection.iterator();
		
		while (it.hasNext()) {
			schemaNode = (ConnectionObject)it.next();
			if (schemaNode.isTableNode()) {
				if (table != null) {
					return null;// too much tables
				}
				table = schemaNode;
				//zisti stlpce ako je tam where a podla toho krit rebindovat
				List c = schemaNode.getChildren();
				for (int i=0; i<c.size(); i++) {
					columns.add((ConnectionObject) c.get(i));
				}
			} else if (schemaNode.isLeaf()) {
				if (table == null) {
					table = schemaNode.getParent();
				} else {
					// maybe too much tables
					if (!table.getParent().getLabel().equals(schemaNode.getParent().getParent().getLabel()) ||
							!table.getLabel().equals(schemaNode.getParent().getLabel())) {
						return null;
					}
				}
				columns.add(schemaNode);
			}
		}

		if (table == null) {
			return null;// too much tables or error
		}

		tableName = "";
		if (prefixTablesNames) {
			 tableName = tableName + jdbcSpecific.getTablePrefix(table.getParent().getLabel(), table.getOwner(), getQuoteIdentifiers()) + ".";
		}
		tableName = tableName + quoteName(table.getLabel().replace("$", "$$")); 
		query.append(tableName).append(" set ");
		
		String[] inFields = null;
		// A single empty name stands in for missing metadata so the lookup below has an array to
		// search; the inMetadata check then forces "?" for every column.
		if (inMetadata == null) {
			inFields = new String[1];
			inFields[0] = "";
		} else {
			inFields = inMetadata.getFieldNamesArray();
		}
		int index;
		Properties props;

		for (int i = 0; i < columns.size(); i++) {
			index = StringUtils.findStringIgnoreCase(columns.get(i).getLabel(), inFields);
			props = columns.get(i).getProperties();
			query.append(quoteName(columns.get(i).getLabel().replace("$", "$$"))).append('=');
			if (index != -1 && inMetadata != null && (!props.containsKey("TYPE") || jdbcSpecific.isAldetecTypeConvertible2sql(
					Integer.valueOf(props.getProperty("TYPE")), inMetadata.getField(inFields[index])))) {
				query.append(Defaults.CLOVER_FIELD_INDICATOR).append(inFields[index]);
			} else {
				query.append('?');
			}
			query.append(", ");
		}
		// Removes the comma and space after the last assignment.
		query.setLength(query.length() - 2);
		query.append(" where ");
		
		return query.toString();
	}
	
	/**
	 * Returns the label of the first table node in selection order, or null when only schemas or
	 * columns are selected.
	 */
	public String getSelectedTable() {
		IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();

		Iterator it;
		ConnectionObject sn;
		
		it = selection.iterator();
		while(it.hasNext()) {
			sn = (ConnectionObject)it.next();
			if (sn.isTableNode()) {
				return sn.getLabel();
			}
		}
		return null;
	}
	
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
        treeViewer.addSelectionChangedListener(listener);
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        treeViewer.removeSelectionChangedListener(listener);
    }

    public void addSelectionListener(SelectionListener listener) {
    	treeViewer.getTree().addSelectionListener(listener);
    }
	
	public void setErrorMessage(String errorMessage) {
	}

	/**
	 * Sets new schemas and tables viewer filters
	 * @param searchFor
	 * @param searchType
	 * @param caseSensitive
	 * @param regex
	 */
	public void setFilter(String searchFor, FilterType searchType, boolean caseSensitive, boolean regex) throws InterruptedException {
		filter.reset();
		filter.setFilterText(searchFor);
		filter.setFilterType(searchType);
		filter.setCaseSensitive(caseSensitive);
		filter.setRegex(regex);
		int level = searchType.getLevel() < FilterType.FIELD.getLevel() ? searchType.getLevel() : -1;
		try {
			// The load runs on a background thread (fork is true), and the dialog blocks the
			// caller until it ends or is cancelled.
			new ProgressMonitorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InterruptedException {
					((ConnectionObject) treeViewer.getInput()).extract(monitor, searchType.getLevel());
				}
			});
			// Only the first collected error is shown, and the tree is still expanded and
			// refreshed afterwards.
			if (((ConnectionObject) treeViewer.getInput()).getErrors().size() > 0) {
				MessageDialog.openError(null, "ERROR", ((ConnectionObject) treeViewer.getInput()).getErrors().get(0).getMessage());
			}
			treeViewer.expandToLevel(level);
			treeViewer.refresh();
		} catch (InvocationTargetException e) {
		}
		
	}
	
	/**
	 * Reset viewer filter
	 */
	public void resetFilter() {
		// Clears all filter criteria, and the refresh shows every loaded node again.
		filter.reset();
		treeViewer.refresh();
	}
	
}
