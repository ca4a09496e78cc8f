package com.tordarel.gui.editors.query;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table-view used to visualize SQL query results in grid view data dialog.
 */
public class GridViewer {

	private static final TextResource ERROR_TITLE = GraphEditor.getResources().createText("GridViewer.ErrorDialogTitle", "SQL Error");
	private static final TextResource ERROR_MESSAGE = GraphEditor.getResources().createText("GridViewer.ErrorDialogMessage", "Database access error occurs: ");
	private static final TextResource NO_DATA_MESSAGE = GraphEditor.getResources().createText("GridViewer.NoDataMessage", "Query returned no data");

	/** Maximal number of returned rows to be displayed */
	private static final int MAX_ROWS = 100;

	private Table table;
	private TableViewer viewer;
	/** Array of column names. */
	private String[] columnNames;
    /** All records that has to be displayed in grid data view dialog. */
	private List rows;

    public GridViewer(ResultSet resultSet) {
        try {

        	ResultSetMetaData metadata = resultSet.getMetaData();

			// add row number column
	        this.columnNames = new String[metadata.getColumnCount() + 1];
	        this.columnNames[0] = "#";
	    	
			// JDBC column indexes are 1-based, while slot 0 of columnNames is reserved for the row
			// number column, so label i lands at index i.
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				this.columnNames[i] = metadata.getColumnLabel(i);
			}
			
			this.rows = new ArrayList(MAX_ROWS);
			// The loop stops after MAX_ROWS records, so at most 100 rows are read and shown; later
			// rows are never fetched into the list.
			while (resultSet.next() && rows.size() < MAX_ROWS) {
	        	// A row holds only the query columns; the row number is not stored and is computed
	        	// by the label provider, so row[i] matches columnNames[i + 1].
	        	String[] row = new String[metadata.getColumnCount()];
	        	for (int i = 0; i < metadata.getColumnCount(); i++) {
	        		int type = resultSet.getMetaData().getColumnType(i + 1);
	        		if (type == Types.BINARY || type == Types.BLOB || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
	        			// binary content is not displayed, only marked when present
	        			resultSet.getString(i + 1);
	        			if (!resultSet.wasNull()) {
	        				row[i] = "xxxxx";
	        			}
	        		} else if (type == Types.ARRAY) {
	        			Array array = resultSet.getArray(i + 1);
	        			if (array != null) {
	        				Object obj = array.getArray();
	        				// The cast assumes the driver returns an array of objects; a primitive
	        				// array would throw here and end up in the catch below. A two-element
	        				// array renders as "{a, b}".
	        				Object[] objectArray = (Object[])obj;
	        				StringBuffer sb = new StringBuffer("{");
	        				if (objectArray.length > 0) {
	        					sb.append(String.valueOf(objectArray[0]));
	        				}
	        				for (int j = 1; j < objectArray.length; j++) {
	        					sb.append(", ").append(String.valueOf(objectArray[j]));
	        				}
	        				sb.append("}");
	        				row[i] = sb.toString();
	        			}
	        		} else {
	        			row[i] = resultSet.getString(i + 1);
	        		}
	        	}
	        	
	       		rows.add(row);
			}

        } catch (Exception e) {
        	// Any failure shows an error dialog and keeps the rows read so far; if it happens
        	// before the fields are created, they are set to an empty result.
        	if (this.columnNames == null) {
        		this.columnNames = new String[] { "#" };
        	}
        	if (this.rows == null) {
        		this.rows = new ArrayList(0);
        	}
        	MessageDialog.openError(null, ERROR_TITLE.toString(), ERROR_MESSAGE.toString() + e.getMessage());
        	e.printStackTrace();
        }
    }

    /**
     * Build table viewer and display all query results.
     * @param parent
     * @return control of the table viewer containing all records.
     */
    public Control createControl(Composite parent) {
        int style = SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
        table = new Table(parent, style);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        // create resizable columns
        TableLayout tl = new TableLayout();
        table.setLayout(tl);
        // Columns must exist before the TableViewer is built over the table so that the viewer
        // uses them.
        addColumns(tl);  // one column per attribute

        // create TableViewer
        viewer = new TableViewer(table);
        viewer.setColumnProperties(columnNames);

        viewer.setContentProvider(new IStructuredContentProvider() { // create anonymous inner class
            // no dispose for this implementation

            public void dispose() {
            }

            // no changes in input table - no information to the viewer
            public void inputChanged(Viewer v, Object oldInput, Object newInput) {
            }

            // return array of rows in table
            public Object[] getElements(Object parent) {
                // Each element is a String[] row, which is what ResultLabelProvider expects.
                return ((List)parent).toArray(new String[((List)parent).size()][]); // create array build from object list content
            }
        });

        viewer.setLabelProvider(new ResultLabelProvider());
        viewer.setInput(rows);
        // Packing after setInput sizes the columns to the loaded content; packColumns then
        // overrides the weight-based widths.
        viewer.getTable().pack();
        packColumns();
        
        viewer.refresh();
        
        // With no rows, a centred label is placed over the table just below the header, starting
        // after column 0, to show the no-data message.
        if (rows.size() == 0) {
        	table.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
        	final Label label = new Label(table, SWT.CENTER); 

            label.setBackground(table.getBackground());
            label.setBounds(table.getColumn(0).getWidth(), table.getHeaderHeight(), table.getColumn(0).getWidth() + 150, table.getItemHeight());
            label.setText(NO_DATA_MESSAGE.toString());
        }

        return viewer.getControl(); // return control of displayed data
    }

    /**
     * Comfort method - packs all columns.
     */
    public void packColumns() {
        for (int i = 0; i < viewer.getTable().getColumns().length; i++) {
            viewer.getTable().getColumn(i).pack();
        }
    }


    /**
     * Add all table columns.
     * @param tl Layout for new table column.
     */
    private void addColumns(TableLayout tl) {
        // Integer division: with 3 query columns plus "#" each column gets weight 25; with more
        // than 100 columns the weight becomes 0 and the 60 pixel minimum applies.
        int columnWeight = 100 / columnNames.length; // set columns weight based on numbers of columns
        for (int i = 0; i < columnNames.length; i++) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(columnNames[i]);

            tl.addColumnData(new ColumnWeightData(columnWeight, 60, true));
        }
    }

    //implementace label provider - provides labels for objects displayed in viewer
    class ResultLabelProvider extends LabelProvider implements ITableLabelProvider {


        public Image getColumnImage(Object element, int columnIndex) {
            return null; // return no image
        }

        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof String[]) { // instance of "String[]" class (all string instances are derived from "Object" class)

            	if (columnIndex == 0) {
            		// indexOf compares by equals, which for arrays is identity, so this is the
            		// row's 0-based position; it scans the list, so it is linear per cell.
            		return String.valueOf(rows.indexOf(element));
            	}
            	// Column 0 is the row number, so query column n is stored at array index n - 1.
            	return ((String[])element)[columnIndex - 1]; // all other columns - return array content
            } 
            
            return "!unknown!";
        }
    }
}
