package com.tordarel.gui.jface;

import com.tordarel.commons.Assert;
import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.dialogs.RangeDialog;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.DateCellEditor;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExDouble;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExLong;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.model.primitive.ExType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.data.DataField;
import org.aldetec.data.DataFieldFactory;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Special jface table that implement rows containing {@link ExType}s - wide-ranges <>.
 */
public class FieldRowEditor extends Composite {

	/**
	 * Property names identify the columns for the cell modifier and must stay in the same order as
	 * the column indices in createControls.
	 */
	public final static String PROP_START_INCLUDE = "startInclude"; //$NON-NLS-1$
	public final static String PROP_END_INCLUDE = "endInclude"; //$NON-NLS-1$
	public final static String PROP_COMMA = "comma"; //$NON-NLS-1$
	public final static String PROP_START_VALUE = "startValue"; //$NON-NLS-1$
	public final static String PROP_END_VALUE = "endValue"; //$NON-NLS-1$

	/**
	 * Must equal the number of column index constants below, 0 to 4.
	 */
	private final static int COLUMN_COUNT = 5;
	/**
	 * Relative weights: each value column takes 90 parts and each bracket or comma column 10, all
	 * with a minimum width of 40 pixels.
	 */
	private final static int VALUE_WEIGHT = 90;
	private final static int CHECKBOX_WEIGHT = 10;

	private final static TextResource START_HEADER = GraphEditor.getResources().createText("RangeEditor.StartColumnHeader",
			"start");
	private final static TextResource END_HEADER = GraphEditor.getResources().createText("RangeEditor.EndColumnHeader", "end");
	private final static TextResource BOOLEAN_TOOLTIP = GraphEditor.getResources().createText("RangeEditor.BooleanToolTip",
			"Click on bracket to change boolean value");

	private DataFieldMetadata metadata;
	private CellEditor cellEditors[];
	private TableViewer viewer;

	private final static int START_INCLUDE_COLUMN = 0;
	private final static int START_VALUE_COLUMN = 1;
	private final static int COMMA_COLUMN = 2;
	private final static int END_VALUE_COLUMN = 3;
	private final static int END_INCLUDE_COLUMN = 4;

	private final static int EMPTY_INDEX = 0;
	private final static int FIRST_INDEX = 1;	

	private String errorMessage = null;
	/**
	 * Each element is a two-item array {start, end}. The bracket flags below apply to every row at
	 * once.
	 */
	private ArrayList<ExType[]> rows;

	private boolean endInclude;
	private boolean startInclude;

	private RangeDialog selectionListener;

	/**
	 * @param parent
	 */
	public FieldRowEditor(Composite parent, DataFieldMetadata metadata, ExType startValue[], ExType endValue[],
			boolean startInclude, boolean endInclude) {
		super(parent, SWT.NONE);

		this.metadata = metadata;

		// The two arrays are paired by index, so they must be equal in length, and each pair must
		// share a class.
		Assert.equals(startValue.length, endValue.length);
		rows = new ArrayList<ExType[]>(startValue.length);
		for(int i = 0; i < endValue.length; i++) {
			Assert.equals(startValue[i].getClass(), endValue[i].getClass());
			rows.add(new ExType[]{startValue[i], endValue[i]});
		}

		this.startInclude = startInclude;
		this.endInclude = endInclude;
	}

	/**
	 * Enable revalidation.
	 *
	 * @param listener
	 */
	public void setSelectionListener(RangeDialog listener) {
		// The viewer exists only after createControls, so this must not run before it.
		if (this.selectionListener != null)
			viewer.removeSelectionChangedListener(this.selectionListener);
		
		selectionListener = listener;

		if (this.selectionListener != null)
			viewer.addSelectionChangedListener(this.selectionListener);
	}

	/**
	 * 
	 * Create table columns and handlers.
	 *
	 */
	public void createControls() {
		// Builds the viewer, so this must run before addRow, setSelectionListener or any move or
		// remove method.
		setLayout(new GridLayout());

		Label typeLabel = new Label(this, SWT.NONE);
		typeLabel.setText(metadata.getName() + " (" + metadata.getDataType().getName() + "):");
		typeLabel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		Table table = new Table(this, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		table.setLinesVisible(false);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		TableLayout layout = new TableLayout();
		table.setLayout(layout);

		final TableColumn columns[] = new TableColumn[COLUMN_COUNT];

		for (int i = 0; i < columns.length; i++) {
			columns[i] = new TableColumn(table, SWT.CENTER);

			switch(i){
				case START_INCLUDE_COLUMN: 
				case END_INCLUDE_COLUMN:
					columns[i].setToolTipText(BOOLEAN_TOOLTIP.toString());
					break;
				case START_VALUE_COLUMN:
					columns[i].setText(START_HEADER.toString());
					break;
				case END_VALUE_COLUMN:
					columns[i].setText(END_HEADER.toString());
			}

			if(i == START_VALUE_COLUMN || i == END_VALUE_COLUMN)
				layout.addColumnData(new ColumnWeightData(40, VALUE_WEIGHT));
			else
				layout.addColumnData(new ColumnWeightData(40, CHECKBOX_WEIGHT));

		}

		// Indexed by column constant. The comma column has no editor and cannot be edited.
		cellEditors = new CellEditor[COLUMN_COUNT];
		// start brace cell editor
		cellEditors[START_INCLUDE_COLUMN] = new CheckboxCellEditor(table);
		// start value cell editor
		switch (metadata.getDataType()) {
		// Start and end use the same editor class, so an edited pair keeps the matching classes
		// the constructor asserts.
		case  NUMBER: case DECIMAL:
			cellEditors[START_VALUE_COLUMN] = new CommonCellEditor(table, ExDouble.class);
			cellEditors[END_VALUE_COLUMN] = new CommonCellEditor(table, ExDouble.class);
			break;
		case INTEGER:
			cellEditors[START_VALUE_COLUMN] = new CommonCellEditor(table, ExInteger.class);
			cellEditors[END_VALUE_COLUMN] = new CommonCellEditor(table, ExInteger.class);
			break;
		case LONG:
			cellEditors[START_VALUE_COLUMN] = new CommonCellEditor(table, ExLong.class);
			cellEditors[END_VALUE_COLUMN] = new CommonCellEditor(table, ExLong.class);
			break;
		case DATETIME: case DATE: 
			String format = metadata.getFormat();
			// Without a metadata format, the editor's own default date format is used.
			cellEditors[START_VALUE_COLUMN] = format == null 
				? new DateCellEditor(table) 
				: new DateCellEditor(table, format);
			cellEditors[END_VALUE_COLUMN] = format == null 
				? new DateCellEditor(table) 
				: new DateCellEditor(table, format);
			break;
		case BOOLEAN:
			cellEditors[START_VALUE_COLUMN] = new ObjectComboCellEditor(table, new LabelProvider(), new Object[] {
					new ExBoolean(true), new ExBoolean(false) }, ExBoolean.class);
			cellEditors[END_VALUE_COLUMN] = new ObjectComboCellEditor(table, new LabelProvider(), new Object[] {
					new ExBoolean(true), new ExBoolean(false) }, ExBoolean.class);
			break;
		default:
			cellEditors[START_VALUE_COLUMN] = new CommonCellEditor(table, ExString.class);
			cellEditors[END_VALUE_COLUMN] = new CommonCellEditor(table, ExString.class);
		}
		// delimiter cell editor
		cellEditors[COMMA_COLUMN] = null;
		// end brace cell editor
		cellEditors[END_INCLUDE_COLUMN] = new CheckboxCellEditor(table);

		// The order must match the column indices. Index 2 maps to PROP_COMMA, which canModify
		// rejects.
		String[] columnProperties = { PROP_START_INCLUDE, PROP_START_VALUE, PROP_COMMA, PROP_END_VALUE, PROP_END_INCLUDE };
		viewer = new TableViewer(table);
		viewer.setColumnProperties(columnProperties);
		viewer.setContentProvider(new RangeContentProvider());
		viewer.setLabelProvider(new RangeLabelProvider());
		viewer.setInput(rows);

		viewer.setCellEditors(cellEditors);
		viewer.setCellModifier(new RangeCellModifier(metadata));
		viewer.refresh();
	}

	/**
	 * Validation interface method.
	 * 
	 * @return
	 */
	public String getErrorMessage(){
		return errorMessage;
	}

	/**
	 * Change error message.
	 *
	 * @param error
	 */
	private void setErrorMessage(String error){
		errorMessage = error;
	}

	/**
	 * Get range string used in validate field range.
	 *
	 * @param i          which value pair should be used
	 * @return            range string
	 */
	public ExString getRangeText(int i) {
		// For example, startInclude true, endInclude false and values 1 and 5 give "<1,5)".
		return new ExString((startInclude ? '<' : '(') + rows.get(i)[0].toString() + ',' + rows.get(i)[1].toString()
				+ (endInclude ? '>' : ')'));
	}

	/**
	 * Validate current values, parent is revalidated via the selection listener.
	 * 
	 */
	private void validate() {
		// Cleared first so that a fully valid table reports no error. The loop stops at the first
		// invalid value, checking start before end.
		setErrorMessage(null);

		for(ExType[] value : rows) {
			if(value[0].isValid() == "Invalid value") {
				setErrorMessage("Value " + StringUtils.quote(value[0].toString()) + " is invalid");
				break;
			}
			if(value[1].isValid() == "Invalid value") {
				setErrorMessage("Value " + StringUtils.quote(value[1].toString()) + " is invalid");
				break;
			}
		}

		// The parent is told to revalidate even when no error was found.
		if(selectionListener != null)
			selectionListener.updateErrors();
	}

	/**
	 * Add row - pair of category values.
	 *
	 * @param row
	 */
	public void addRow(ExType row[]) {
		rows.add(row);
		viewer.refresh();
		// Selects the row just appended at the last index.
		viewer.getTable().setSelection(rows.size() - 1);
	}

	/**
	 * Remove value.
	 *
   * @param selection
	 */
	public void removeRows(int selection[]) {
		// Removes from the highest index down so that earlier removals do not shift the indices
		// still to come. This expects an ascending selection, as getSelectedIndices returns.
		for (int i = selection.length - 1; i >= 0; i--) {
			rows.remove(selection[i]);
		}

		viewer.refresh();
	}

  /**
   * Selected rows indices.
   *
   * @return   selected rows sorted
   */
  public int[] getSelectedIndices() {
      int index[] = viewer.getTable().getSelectionIndices();
      // Sorted ascending because the remove and move methods rely on this order.
      Arrays.sort(index);
      return index;
  }
	
  /**
   * @param selectionIndices
   */
  public void setSelectedIndices(int[] selectionIndices) {
		// A null array leaves the current selection unchanged.
		if (selectionIndices != null)	
  		viewer.getTable().setSelection(selectionIndices);
  }

	/**
   * Move n rows to start.
   *
   * @param selection
   */
  public void moveRowsToStart(int[] selection) {
      // get selected elements
      List<ExType[]> selectedElements = new ArrayList<ExType[]>(selection.length);
      // Removing from the end gathers rows in descending order. Inserting each at 0 reverses them
      // back. For example, A B C D with [1,3] gives B D A C.
      for (int i = selection.length - 1; i >= 0; i--) {
          final int index = selection[i];
          selectedElements.add(rows.remove(index));
      }
      
      // insert selected elements
      for (Iterator<ExType[]> iterator = selectedElements.iterator(); iterator.hasNext();) {
          final ExType[] element = iterator.next();
          rows.add(0, element);
      }
      viewer.refresh();
  }

	 
 /**
   * Move n row up. Parameter has to be sorted in ascending
   * order and keys are switched down to up.
   *
   */
	public void moveRowsUp(int selection[]) {
		if (selection.length <= 0) {
			return;
		}
		
		// Copied because the loop rewrites entries, and the caller's array must stay untouched.
		selection = Arrays.copyOf(selection, selection.length);
		
		// move elements up, ensure that selections are not combined with
		// one another
		for (int i = 0; i < selection.length; i++) {
			final int index = selection[i];
			if (index == 0)
				continue;

			// get position to move
			final int newIndex = index - 1;

			// If the row above is selected and stayed in place, this one stays too, so a selected
			// block at the top keeps together. For example, [0,1] moves nothing, while [2,3] moves
			// to rows 1 and 2.
			if (i > 0 && newIndex == selection[i - 1]) {
				// move position is selected, do not move
				continue;
			}
			
			// swap elements
			Collections.swap(rows, index, newIndex);
			
			// fix move position
			selection[i] = newIndex;
		}
		viewer.refresh();
	}

	/**
   * Move n row down. Parameter has to be sorted in ascending
   * order and keys are switched up to down.
   *
   */
	public void moveRowsDown(int selection[]) {
	   if (selection.length <= 0) {
       return;
		}
	   
		selection = Arrays.copyOf(selection, selection.length);
		
    // move elements down, ensure that selections are not combined with
    // one another
		for (int i = selection.length - 1; i >= 0; i--) {
			final int index = selection[i];
			if (index == rows.size() - 1)
				continue;

			// get position to move
			final int newIndex = index + 1;

			// ensure that element is not selected for move
			if (i + 1 < selection.length && newIndex == selection[i + 1]) {
				continue;
			}
			
			// swap elements
			Collections.swap(rows, index, newIndex);
			
			// fix move position
			selection[i] = newIndex;
		}
		
	  viewer.refresh();
	}

	 /**
   * Move n row to end.
   *
   * @param selection  
   */
  public void moveRowsToEnd(int selection[]) {
      // get selected elements
      List<ExType[]> selectedElements = new ArrayList<ExType[]>(selection.length);
      for (int i = selection.length - 1; i >= 0; i--) {
          final int index = selection[i];
          selectedElements.add(rows.remove(index));
      }
      
      // insert selected elements at the end
      final ListIterator<ExType[]> listIterator = selectedElements.listIterator(selectedElements.size());
      while(listIterator.hasPrevious()) {
          final ExType[] element = listIterator.previous();
          rows.add(element);
      }
      
      viewer.refresh();  
  }

  // Inner classes and Handlers

	/**
	 * Cell modifier.
	 */
	class RangeCellModifier implements ICellModifier {

		/**
		 * Template used to build a default value when an editor returns null.
		 */
		DataField dataField;

		/**
		 * Creates a cell modifier with a default data field for the editor's metadata.
		 * 
		 * @param metadata
		 */
		public RangeCellModifier(DataFieldMetadata metadata) {

			// default value
			dataField = DataFieldFactory.createDataField(FieldRowEditor.this.metadata, false);
			// A nullable field starts as null.
			dataField.setNull(FieldRowEditor.this.metadata.isNullable());

		}

		/**
		 * Save value.
		 * 
		 * @param element
		 * @param property
		 * @param value
		 */
		public void modify(Object element, String property, Object value) {
			final TableItem item = (TableItem) element;

			// A cleared cell gets a default value, so rows never hold null.
			if (value == null) {
				value = ExType.createExType(dataField);
			}

			// The bracket flags are shared, so toggling a bracket in one row changes it for every
			// row.
			if (property.equals(PROP_START_INCLUDE))
				startInclude = (Boolean) value;
			if (property.equals(PROP_START_VALUE))
				((ExType[]) item.getData())[0] = (ExType) value;
			if (property.equals(PROP_END_VALUE))
				((ExType[]) item.getData())[1] = (ExType) value;
			if (property.equals(PROP_END_INCLUDE))
				endInclude = (Boolean) value;

			// Validation runs first so that the listener sees the new error state.
			validate();
			viewer.refresh();
		}

		/**
		 * All columns except the comma can be modified.
		 * 
		 *  @param element
		 *  @param property
		 *  
		 *  @return
		 */
		public boolean canModify(Object element, String property) {
			return !property.startsWith(PROP_COMMA);
		}

		/**
		 * Get undeferlying value.
		 * 
		 * @param element
		 * @param property
		 * 
		 * @return
		 */
		public Object getValue(Object element, String property) {
			if (property.equals(PROP_START_INCLUDE))
				return startInclude;
			if (property.equals(PROP_START_VALUE))
				return ((ExType[]) element)[0];
			if (property.equals(PROP_END_VALUE))
				return ((ExType[]) element)[1];
			// Any other property falls through to endInclude. Only the end bracket reaches here,
			// because canModify excludes the comma.
			return endInclude;
		}

	}

	/**
	 * Label provider for custom.
	 */
	class RangeLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * No images.
		 * 
		 * @param element
		 * @param columnIndex
		 * 
		 * @return
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Get text.
		 * 
		 * @param element
		 * @param columnIndex
		 * 
		 * @return
		 */
		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
			case START_INCLUDE_COLUMN:
				return startInclude ? String.valueOf('<') : String.valueOf('(');
			case START_VALUE_COLUMN:
				return ((ExType[]) element)[0].toString();
			case COMMA_COLUMN:
				return String.valueOf(',');
			case END_VALUE_COLUMN:
				return ((ExType[]) element)[1].toString();
			case END_INCLUDE_COLUMN:
				return endInclude ? String.valueOf('>') : String.valueOf(')');
			default:
				// An unknown column fails the assertion. The null below is returned only if the
				// assertion does not throw.
				Assert.fail();
			}
			return null;
		}

	}

	/**
	 * Range rows content provider.
	 */
	class RangeContentProvider implements IStructuredContentProvider {

		/**
		 * No lazzy loading.
		 * 
		 * @param viewer
		 * @param oldInput
		 * @param newInput
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * No listeners.
		 * 
		 */
		public void dispose() {
		}

		/**
		 * Raw ({@link ArrayList} field) content provider.
		 * 
		 * @param parent
		 * 
		 * @return
		 */
		public Object[] getElements(Object parent) {
			// Returns a fresh array, so changes to rows show only after a refresh.
			return rows.toArray();
		}

	}
}
