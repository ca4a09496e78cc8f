/*
 * An editable list of URL entries in a one-column table, with buttons to move rows up or down, add
 * rows, remove the selected rows and remove all rows. The list urls is the model; each change to
 * it is followed by resetting the viewer input or removing table rows, then updateButtons.
 * showElements and appendElements only queue elements, which the add button later appends with
 * duplicate prompts. setElements replaces the list, and setElementsAndFlag fills empty rows before
 * appending. Cell edits go through CellValueModifier, whose getValue records the row that modify
 * then writes.
 */
package com.tordarel.gui;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.dialog.url.editor.UrlEditDialog;
import com.tordarel.gui.utils.IconRegistry;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * User is able to put more lines to set of definitions of "remote source" dialog panel. 
 */
class UrlListEditor extends URLDialogPanel {

	private static final Image removeAllIcon = IconRegistry.getImage("icons/removeAll.gif");
	private static final Image removeIcon = IconRegistry.getImage("icons/remove-16.png");
	private static final Image addIcon = IconRegistry.getImage("icons/addField.gif");
	private static final Image navDownIcon = IconRegistry.getImage("icons/navDown.png");
	private static final Image navUpIcon = IconRegistry.getImage("icons/navUp.png");
	
	private TableViewer tableViewer;
	private TableColumn column;
	private Button addButton;
	private Button removeSelectedButton;
	private Button removeAllButton;

	/**
	 * Table order is list order; the viewer gets this same list as its input, so each change must
	 * be followed by setInput, refresh or row removal.
	 */
	private List<UrlEntry> urls = new LinkedList<UrlEntry>();
	/**
	 * Queued by showElements; each press of the add button appends fresh entries copied from it,
	 * or one empty entry when nothing is queued. The array is not cleared, so the next press
	 * offers the same elements again.
	 */
	private UrlEntry[] initialElements;
	
	public UrlListEditor(Composite parent, final int style) {
		super(parent, style);
        setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
        
		// Four columns: the label takes one, the table spans two and the button panel takes one.
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);
		
		createDescriptionPanel(this);
		createUrlTable(this);
		createButtonPanel(this);
	}
	
    private void createDescriptionPanel(Composite parent) {
        Composite descComposite = new Composite(parent, SWT.NONE);
        descComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginBottom = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginTop = 5;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;

        descComposite.setLayout(gridLayout);

        Label label = new Label(descComposite, SWT.NONE);
        label.setText("Multiple files:  ");
    }     
	
	private void createUrlTable(Composite composite) {
		Composite tableComposite = new Composite(composite, SWT.DOUBLE_BUFFERED);
		tableComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginTop = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		tableComposite.setLayout(layout);
		
		// SWT.MULTI lets several rows be selected, and the move and remove handlers work on all of
		// them together.
		tableViewer = new TableViewer(tableComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		
		tableViewer.setUseHashlookup(true);
        // A single column property, so one cell editor serves column 0; the modifier ignores the
        // property name.
        tableViewer.setColumnProperties(new String[] {"" });

        tableViewer.setContentProvider(new ArrayContentProvider());
        tableViewer.setLabelProvider(new ColumnLabelProvider2());
        
        TableElementCellEditor cellEditor = new TableElementCellEditor(tableViewer.getTable(), URLDialogDataElement.class);
        cellEditor.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
    		    // The edit dialog opens only when exactly one row is selected; with none or
    		    // several it does nothing.
    		    if(tableViewer.getTable().getSelectionCount() != 1) {
    		    	return;
    		    }
    		    
    			UrlEntry resultElement = ((UrlEntry)tableViewer.getTable().getSelection()[0].getData());
                UrlEditDialog remoteDialog = new UrlEditDialog(getShell());
                remoteDialog.setInputData((resultElement.getData()));
            	// Only OK writes the dialog's data back into the entry; on cancel the entry is
            	// unchanged.
            	if (remoteDialog.open() == IDialogConstants.OK_ID) {
            		resultElement.setData(remoteDialog.getData());
            		tableViewer.refresh();
            	}
        	}
        });
        
        tableViewer.setCellEditors(new CellEditor[] { cellEditor });
        tableViewer.setCellModifier(new CellValueModifier());
		
		Table table = tableViewer.getTable();				
		table.setHeaderVisible(false);
		table.setLinesVisible(true);		
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setLayout(new GridLayout());
		
		column = new TableColumn(table, SWT.LEFT);
		column.setWidth(512);

		tableViewer.getTable().addKeyListener(new KeyAdapter() {
		    public void keyPressed(KeyEvent e) {
            	if(e.character == '\n' || e.character == '\r'){ // press "Enter"
                    int[] indices = UrlListEditor.this.tableViewer.getTable().getSelectionIndices();
            	    // Enter with no row selected makes indices empty, so nothing is fired.
            	    if(indices.length == 0) return;
            	    // Only the first selected row is reported, with the flag set to true.
            	    UrlListEditor.this.fireFileSelectionChanged(UrlListEditor.this.urls.get(indices[0]).getData(), true);
            	}
		    }
		});
		
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // A selection change updates only the remove-selected button; removeAll depends on
                // the list size, not on the selection.
                updateRemoveState();
            }
        });
	}
	
	/**
	 * Creates panel with move, add, removeSelected and removeAll buttons.
	 * @param parent
	 */
	private void createButtonPanel(Composite parent) {
		Composite mappingButtonComposite = new Composite(parent, SWT.NONE);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = false;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = SWT.FILL;
		mappingButtonComposite.setLayoutData(data);
		
		GridLayout gridLayout = new GridLayout();
        // Three columns, so in creation order up, add and remove-all fill the first row, and down
        // and remove-selected fill the second.
        gridLayout.numColumns = 3;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 2;
		gridLayout.marginTop = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		mappingButtonComposite.setLayout(gridLayout);
		
		Button upButton = new Button(mappingButtonComposite, SWT.PUSH);
		upButton.setToolTipText("Move up");
		upButton.setImage(navUpIcon);
		upButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    int[] indices = tableViewer.getTable().getSelectionIndices();
			    // Only indices[0] is checked against the top row.
			    if(indices.length == 0 || indices[0] == 0) return;			    
			    
			    // Each selected entry is taken out and put back one position higher. Its index is
			    // decremented in place so the same entries can be reselected. Example: selection
			    // {2,3} moves row 2 to 1 and then row 3 to 2, giving the selection {1,2}.
			    for(int i = 0; i < indices.length; i++) {
			        UrlEntry data = urls.remove(indices[i]);
		            urls.add(--indices[i], data);
			    }
			    // The rows are cleared and the input is set again so the table shows the new order
			    // before the selection is restored.
			    tableViewer.getTable().removeAll();
			    tableViewer.setInput(urls);
			    tableViewer.getTable().select(indices);
                updateButtons();
			}
		});
		
		addButton = new Button(mappingButtonComposite, SWT.PUSH);
		addButton.setToolTipText("Add URL");
        addButton.setImage(addIcon);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    if(initialElements != null && initialElements.length > 0) {
			        // result holds the last dialog answer, with -1 before any prompt. 1 (yes to
			        // all) stops further checks, 3 (no to all) skips later duplicates without
			        // asking, 2 skips only this one, 4 stops adding, and 0 adds it. Example:
			        // queued A and B are both already listed; the user answers 3 for A, so A is
			        // skipped and B is skipped with no prompt.
			        int result = -1;
			        for(UrlEntry data : initialElements) {
			            if(result != 1 &&
                                containsUrl(data.getData())) {
    			            if(result == 3) continue;
    			            result = showDuplicateDialog(data.getData().getURLDataOriginal());
    			            if (result == 2 || result == 3) {
    			                continue;
    			            } else if (result == 4) break;      
                        }                        
			            urls.add(new UrlEntry(data.getData())); 
			        }
			    } else {
			        // Shown as "Empty line" by the label provider until edited.
			        urls.add(new UrlEntry(new URLDialogDataElement("")));
			    }
			    tableViewer.setInput(urls);			    
			    // The last row is the one appended last.
			    TableItem item = tableViewer.getTable().getItem(urls.size() - 1);
			    item.setForeground(!item.getData().equals("") ? ColorConstants.black : ColorConstants.gray);
			    updateButtons();
			}
		});
		
		removeAllButton = new Button(mappingButtonComposite, SWT.PUSH);
		removeAllButton.setToolTipText("Remove all URLs");
        removeAllButton.setImage(removeAllIcon);
		removeAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    // The model and the table rows are both cleared, keeping them in step without
			    // resetting the input.
			    urls.clear();
			    tableViewer.getTable().removeAll();
                updateButtons();
			}
		});
		
		Button downButton = new Button(mappingButtonComposite, SWT.PUSH);
		downButton.setToolTipText("Move down");
		downButton.setImage(navDownIcon);
		downButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    int[] indices = tableViewer.getTable().getSelectionIndices();
			    // Only the last index is checked against the bottom row.
			    if(indices.length == 0 || indices[indices.length - 1] >= urls.size() - 1) return;
			    
			    // Works from the last selected index back to the first, so moving a lower row does
			    // not shift the ones still to move. Example: selection {1,2} in four rows moves
			    // row 2 to 3 and then row 1 to 2, giving the selection {2,3}.
			    for(int i = indices.length - 1; i >= 0; i--) {
			        UrlEntry data = urls.remove(indices[i]);
		            urls.add(++indices[i], data);
			    }
			    tableViewer.getTable().removeAll();
			    tableViewer.setInput(urls);
                tableViewer.getTable().select(indices);
                updateButtons();
			}
		});
		
		removeSelectedButton = new Button(mappingButtonComposite, SWT.PUSH);
		removeSelectedButton.setToolTipText("Remove selected URLs");
		removeSelectedButton.setImage(removeIcon);
		removeSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
                int[] indices = tableViewer.getTable().getSelectionIndices();
                // Removes in reverse order of the index array, so for ascending indices each
                // removal leaves the indices still to remove unchanged.
                for(int i = indices.length - 1; i >= 0; i--) {
			        urls.remove(indices[i]);
			    }
			    // Table rows are removed by the same indices instead of resetting the input.
			    tableViewer.getTable().remove(indices);
                updateButtons();
			}
		});
		
		// Sets the start state: both remove buttons are disabled while the list is empty and
		// nothing is selected.
		updateButtons();
	}
	
	/**
	 * Returns the index of the pressed button:
	 * 0 yes, 1 yes to all, 2 no, 3 no to all, 4 cancel.
	 */
	private int showDuplicateDialog(String sURL){
        // open returns the index of the pressed button in the label order given here; button 0
        // (yes) is the default.
        MessageDialog dialog = new MessageDialog(
    	    	getShell().getShell(),"Question", null, 
                "Duplicate file '" + sURL + "' has been found. Should be added?",
            MessageDialog.QUESTION, 
            new String[] {
                    IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
                    IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL,
                     IDialogConstants.CANCEL_LABEL }, 0);
        return dialog.open();
	}
	
	/**
	 * Enables/disables the remove selected button, depending if any table rows are selected.
	 */
	private void updateRemoveState() {
	    removeSelectedButton.setEnabled (tableViewer.getTable().getSelectionCount() > 0);
	}

    private void updateButtons() {
        // Called after every list change so that remove-all follows the list size and
        // remove-selected follows the selection.
        removeSelectedButton.setEnabled (tableViewer.getTable().getSelectionCount() > 0);
        removeAllButton.setEnabled (urls.size() > 0);
    }	
	
	//=============================
	//Inner Classes and Interfaces
	//=============================
	
	/**
	 * Provides table columns text and image of table.
	 */
	private class ColumnLabelProvider2 extends LabelProvider implements ITableLabelProvider {
	    
	    /**
	     * Shown for entries whose string form is empty.
	     */
	    private String emptyLineText = "Empty line";
	    
		//Images
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		
		public String getColumnText(Object element, int columnIndex) {
			URLDialogDataElement resultElement = ((UrlEntry) element).getData();

			switch (columnIndex) {
				// Entries with an empty string form show the placeholder; the rest show their
				// original URL text.
				case 0: return resultElement.toString().equals("") ? emptyLineText : resultElement.getURLDataOriginal();
			    	default: return "";
			}
		}
	}
	
    /**
     * Handles modifying url in the table.
     * Provide check, if modified url does't already exists; if does, show dialog.
     */
    private class CellValueModifier implements ICellModifier{
        /**
         * Both are set by getValue, which the viewer calls when editing starts, before modify;
         * modify writes to rowIndex and compares against lastValue.
         */
        private int rowIndex;
        private URLDialogDataElement lastValue;

        public void modify(Object element, String property, Object value) {
            UrlEntry resultElement = urls.get(rowIndex);
            if(value == null) {
                value = new URLDialogDataElement("");
            }
            // An empty value is stored with no duplicate check; a non-empty one is checked only
            // when its inferred URL differs from the value before editing.
            if(((URLDialogDataElement) value).getURLDataOriginal().length() > 0) {
                if(!lastValue.getURLDataInfered().equals(((URLDialogDataElement) value).getURLDataInfered())) {
        		    //url has been changed -> check duplicity
        		    int i = 0;
        		    for(UrlEntry entry : urls) {
        		        // The edited row itself is skipped. The first other equal entry prompts
        		        // once, and answering no discards the edit.
        		        if(entry.getData().equals(value) && rowIndex != i) {
                            if(!MessageDialog.openQuestion(getShell(), "Question", "Duplicate file '" + value + "' has been found. Should be added?")) {
                                return;
                            }
        		            break;
        		        }
        		        i++;
        		    }
        	    }
    	    }
    	   
            // The value is stored, then the table is refreshed and the row is colored gray when
            // the value is empty or black otherwise.
            resultElement.setData((URLDialogDataElement) value);
            TableItem item = tableViewer.getTable().getItem(rowIndex);
            tableViewer.refresh();
            item.setForeground(((URLDialogDataElement) value).getURLDataOriginal().length() == 0 ? ColorConstants.gray : ColorConstants.black);
        }

        public Object getValue(Object element, String property) {
            int[] indices = tableViewer.getTable().getSelectionIndices();
            
            UrlEntry resultElement;
            // The first selected row is taken as the row being edited.
            rowIndex = indices[0];
            resultElement = urls.get(rowIndex);
            
            // Remembers the value as it was before editing so modify can tell whether the URL
            // changed.
            return lastValue = resultElement.getData();
        }

        public boolean canModify(Object element, String property) {            
            return true;
        }
    }

    @Override
	public void setFileNames(String[] history) {
    }
    
    @Override
    protected URLDialogDataElement[] getElements() {
        // Returns the current data in table order, one element per row, empty rows included.
        URLDialogDataElement[] aData = new URLDialogDataElement[urls.size()];
        for(int i = 0; i < aData.length; i++) {
            aData[i] = urls.get(i).getData();
        }
        return aData;
    }
    
    /**
     * Fills empty lines with the given data first, then appends the rest.
     * @param data - elements to set
     * @param validateDuplicity - check for duplicity
     */
    @Override
    protected void setElementsAndFlag(URLDialogDataElement[] data, boolean validateDuplicity) {
        // i counts data elements; emptyInd is the next empty row, found by findEmptyIndex scanning
        // urls from position i. all becomes true once every element is used or cancel (4) is
        // pressed, which skips the append loop.
        int i = 0, emptyInd;
        boolean all = false;
        int result = -1; 

        // Example with no duplicates: urls [empty, a, empty] and data [x, y, z]. x goes to row 0,
        // y goes to row 2, the scan from 2 finds nothing, and z is appended, giving [x, a, y, z].
        while ((emptyInd = findEmptyIndex(i)) != -1) {
            UrlEntry resultElement = urls.get(emptyInd);
            if(validateDuplicity 
                    && result != 1 
                    && containsUrl(data[i])) {
                // Skipping an element leaves its empty row free for the next data element.
                if(result == 3) {
                    i++;
                    if(data.length == i) {
                        all = true;
                        break;
                    }
                    continue;
                }
                result = showDuplicateDialog(data[i].getURLDataOriginal());
                if (result == 2 || result == 3) {
                    i++;
                    if(data.length == i) {
                        all = true;
                        break;
                    }
                    continue;
                } else if (result == 4) {
                    all = true;
                    break;
                }
            }
            resultElement.setData(data[i]);
            i++;
            if(data.length == i) {
                all = true;
                break;
            }
        }

        if(!all) {
            // Elements not placed in empty rows are appended, using the same answer codes and
            // saved result as the fill loop, so yes to all or no to all carries over.
            for(int j = i; j < data.length; j++) {
                if(validateDuplicity 
                        && result != 1
                        && containsUrl(data[j])) {
                    if(result == 3) continue;
                    result = showDuplicateDialog(data[j].getURLDataOriginal());
                    if (result == 2 || result == 3) {
                        continue;
                    } else if (result == 4) break;      
                }                        
                urls.add(new UrlEntry(data[j]));
            }
        }
        // The input is reset and the rows recolored, which also updates the buttons.
        refreshTable(urls.size() - 1);
    }
	 
    private boolean containsUrl(URLDialogDataElement sURL) {
        for(UrlEntry entry : urls) {
            // Compares inferred URL forms, so entries whose original text differs but whose
            // inferred forms are equal count as duplicates.
            if((entry.getData().getURLDataInfered().equals(sURL.getURLDataInfered()))) {
                return true;
            }
        }
        return false;
    }
    
    private int findEmptyIndex(int i) {
        for(int j = i; j < urls.size(); j++) {
            // A row counts as empty when its original URL text has length zero.
            if(urls.get(j).getData().getURLDataOriginal().length() == 0) {
                return j;
            }
        }
        return -1;
    }
    
    @Override
    protected void setElements(URLDialogDataElement[] data) {
        // After clearing there are no empty rows, so every element is appended without duplicate
        // prompts.
        urls.clear();        
        setElementsAndFlag(data, false);
    }
    
    @Override
    protected void showElements(URLDialogDataElement[] data) {
        // Only queues the elements for the add button; the table and urls are not changed.
        initialElements = new UrlEntry[data.length];
        for(int i = 0; i < data.length; i++) {
            initialElements[i] = new UrlEntry(data[i]);
        }
    }
    
    @Override
    protected void appendElements(URLDialogDataElement[] data) {
        // Replaces the queue instead of adding to it.
        showElements(data);
    }
    
    private void refreshTable(int selectedItem) {
        // The viewer reads the same list again, so rows match the model after bulk changes.
        tableViewer.setInput(urls);            
        refreshItemColors();
    }
    
	private void refreshItemColors() {
		for (TableItem item : tableViewer.getTable().getItems()) 
		{
			item.setForeground(!item.getData().equals("") ? ColorConstants.black : ColorConstants.gray); //set color gray, if the item is empty
		}
	    updateButtons();
	}
	
	/**
	 * Mutable holder used as the viewer element. It does not override equals, so the viewer
	 * matches rows by identity, and setData changes a row's content while it stays the same
	 * element.
	 */
	private static class UrlEntry {

		private URLDialogDataElement data;
		
		public UrlEntry(URLDialogDataElement sURL) {
			this.data = sURL;
		}
		
		public void setData(URLDialogDataElement sURL) {
			this.data = sURL;
		}
		
		public URLDialogDataElement getData() {
			return data;
		}
	}
	
	@Override
	protected void refresh() {
	    // Keeps the single column 10 pixels narrower than the table's current width.
	    column.setWidth(tableViewer.getTable().getSize().x - 10);
	}
}
