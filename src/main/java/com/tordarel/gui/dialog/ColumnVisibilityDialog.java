/*
 * Shows the keys of a caller-supplied name-to-Boolean map as rows of a checkbox table, ticked from
 * the map's values, and lets the user toggle them one at a time, all at once, across a multi-row
 * selection, or through a context menu. A filter field narrows the rows to keys that contain its
 * text. Before each refilter the visible tick states are written back into the map, and afterwards
 * the map is reapplied, so ticks survive rows being hidden. OK writes the visible rows into that
 * same map object and Cancel clears the reference, so callers read the result through getColumns,
 * which is null after Cancel.
 */
package com.tordarel.gui.dialog;

import com.tordarel.gui.utils.IconRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

class ColumnVisibilityDialog extends TrayDialog {

	/**
	 * Shared with the content provider, which reads its keys to build the rows; the dialog writes
	 * tick states into this same map, so the caller's map is changed in place.
	 */
	Map<String,Boolean> columns = null;
	
	public Map<String,Boolean> getColumns() {
		return columns;
	}

	public void setColumns(Map<String,Boolean> columnMap) {
		columns = columnMap;
	}

	CheckboxTableViewer tableViewer = null;
	/**
	 * Holds the current filter text; it ignores the table's input object, so rows always come from
	 * columns.
	 */
	FilteredContentProvider contentProvider = new FilteredContentProvider();
	/**
	 * Assigned when the dialog area is built; the filter listener enables it only when there is
	 * text to clear.
	 */
	Label clearLabel = null;

	public ColumnVisibilityDialog(Shell parentShell, Map<String,Boolean> columnMap) {
		super(parentShell);
		setColumns(columnMap);
	}

	@Override
	protected int getShellStyle() {
		// Adds resizing to the default dialog style so the table can be enlarged.
		return super.getShellStyle() | SWT.RESIZE;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(450, 650);
	}

	@Override
	protected void okPressed() {
		// Only rows currently shown are written here; rows hidden by the filter keep the state
		// saved at the last filter change, or their original value.
		if (getColumns() != null) {
		    for (int i = 0; i < tableViewer.getTable().getItemCount(); i++) {
		    	Object el = tableViewer.getElementAt(i);
		    	if (el instanceof String)
		    		getColumns().put((String) el, tableViewer.getChecked(el));
		    }
		}
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
		// Runs after the dialog has closed, so a caller checking getColumns afterwards gets null
		// and can tell Cancel from OK.
		setColumns(null);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setHelpAvailable(false);

		getShell().setText(DialogMessages.DataRecordsTabelViewer_column_visibility);

		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, true));
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite toolsComposite = new Composite(mainComposite, SWT.NONE);
		toolsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		toolsComposite.setLayout(layout);
		
		Composite buttonsComposite = new Composite(toolsComposite, SWT.NONE);
		layout = new GridLayout(2, true);
		layout.verticalSpacing = 0;
		layout.marginLeft = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		buttonsComposite.setLayout(layout);
		
		Button checkAllButton = new Button(buttonsComposite, SWT.PUSH);
		checkAllButton.setText(DialogMessages.DataRecordsTabelViewer_check_all);
		checkAllButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		checkAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    // setAllChecked touches only rows present in the table, so with a filter active
			    // only the matching columns change.
			    tableViewer.setAllChecked(true);
		    }
		});

		Button uncheckAllButton = new Button(buttonsComposite, SWT.PUSH);
		uncheckAllButton.setText(DialogMessages.DataRecordsTabelViewer_uncheck_all);
		uncheckAllButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		uncheckAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    tableViewer.setAllChecked(false);
		    }
		});
				
		// create input field
		Label searchLabel = new Label(toolsComposite, SWT.NONE);
		searchLabel.setText(DialogMessages.DataRecordsTabelViewer_filter);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.horizontalIndent = 20;
		searchLabel.setLayoutData(gd);

        Composite filterComposite = new Composite(toolsComposite, SWT.BORDER);
        filterComposite.setBackground(ColorConstants.white);
        layout = new GridLayout(3, false);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        filterComposite.setLayout(layout);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.grabExcessHorizontalSpace = true;
		filterComposite.setLayoutData(gd);
		
        final Text searchText = new Text(filterComposite, SWT.SINGLE);
        searchText.setSize(100, searchText.getSize().y);
		gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.grabExcessHorizontalSpace = true;
		searchText.setLayoutData(gd);

		searchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent event) {
				Text text = (Text) event.widget;
				String filterValue = text.getText();
				
				// The filter must be set before setInput below, because getElements reads it when
				// the viewer refreshes.
				contentProvider.setFilter(text.getText());
				
		        // Save the ticks of the rows about to be replaced; without this, changes made to
		        // rows that the new filter hides would be lost.
		        if (getColumns() != null) {
				    for (int i = 0; i < tableViewer.getTable().getItemCount(); i++) {
				    	Object el = tableViewer.getElementAt(i);
				    	if (el instanceof String)
				    		getColumns().put((String) el, tableViewer.getChecked(el));
				    }
		        }

		        // A new input makes the viewer fetch its elements again; the provider ignores the
		        // value, so passing the provider only forces a refresh.
		        tableViewer.setInput(contentProvider);
		        
				// Clearing the field through the label sets the text to empty, which fires this
				// listener again and disables the label.
				clearLabel.setEnabled((filterValue != null) && (!filterValue.equals("")));
		        // Restore ticks from the map; names outside the filtered rows have no item, so
		        // only shown rows take a state.
		        if (getColumns() != null) {
			        for (String name : getColumns().keySet()) {
					    tableViewer.setChecked(name, getColumns().get(name));
			        }
				}
			}
		});

        clearLabel = new Label(filterComposite, SWT.NONE);
		clearLabel.setBackground(ColorConstants.white);
		clearLabel.setEnabled(false);
        clearLabel.setImage(IconRegistry.getImage("icons/delete_edit.gif"));
		clearLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Triggers the modify listener; an empty filter matches every key because indexOf
				// of an empty string is 0.
				searchText.setText("");
			}
		});

        Table table = new Table(mainComposite, SWT.CHECK | SWT.MULTI);
        tableViewer = new CheckboxTableViewer(table);
        
        gd = new GridData(GridData.FILL_BOTH);
        gd.grabExcessVerticalSpace = true;
        gd.heightHint = 490;
        tableViewer.getTable().setLayoutData(gd);
        tableViewer.getTable().setHeaderVisible(true);

        TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.NONE);
        column.getColumn().setText(DialogMessages.DataRecordsTabelViewer_column_name);
        column.getColumn().setResizable(true);
        column.getColumn().setWidth(400);

        tableViewer.setContentProvider(contentProvider);
        tableViewer.setLabelProvider(new LabelProvider());
        // The input value is unused by FilteredContentProvider; with the filter still null, every
        // non-null key is listed.
        tableViewer.setInput("");
        
        // Ticks are applied after setInput because setChecked only affects elements already in the
        // table.
        if (getColumns() != null) {
	        for (String name : getColumns().keySet()) {
			    tableViewer.setChecked(name, getColumns().get(name));
	        }
		}

	    // When one box is toggled, its new state is copied to every selected row, so ticking one
	    // row of a multi-row selection ticks them all; the listener detaches itself while it
	    // changes items and reattaches afterwards.
	    tableViewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				tableViewer.removeCheckStateListener(this);
				
				TableItem[] items = table.getSelection();
				for (TableItem tableItem : items) {
					tableItem.setChecked(event.getChecked());
				}
				
				tableViewer.addCheckStateListener(this);
			}
		});

		Menu contextMenu = new Menu(table);
		
		MenuItem checkMenuItem = new MenuItem(contextMenu, SWT.PUSH);
		checkMenuItem.setText(DialogMessages.DataRecordsTabelViewer_check_selected);
		checkMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets the widget items directly; the viewer's getChecked reads the items, so
				// okPressed and the filter listener see these changes.
				TableItem[] items = table.getSelection();
				for (TableItem tableItem : items) {
					tableItem.setChecked(true);
				}
			}
		});

		MenuItem uncheckMenuItem = new MenuItem(contextMenu, SWT.PUSH);
		uncheckMenuItem.setText(DialogMessages.DataRecordsTabelViewer_uncheck_selected);
		uncheckMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = table.getSelection();
				for (TableItem tableItem : items) {
					tableItem.setChecked(false);
				}				
			}
		});

		table.setMenu(contextMenu);
		
		return mainComposite;
	}
	
	/**
	 * Builds the table rows from the keys of columns rather than from the viewer input, in the
	 * map's key iteration order, keeping those that contain the filter text.
	 */
	class FilteredContentProvider extends ArrayContentProvider {
		String filter = null;
		public String getFilter() {
			return filter;
		}
		public void setFilter(String filterValue) {
			this.filter = filterValue;
		}
		@Override
		public Object[] getElements(Object inputElement) {
            List<String> result = new ArrayList<String>();
            for (String key : columns.keySet()) {
            	// The match is a case-sensitive substring test: with keys "Name", "name" and "ID"
            	// and filter "Na", only "Name" is kept; null keys are always skipped, and a null
            	// filter keeps every other key.
            	if ((key != null) && ((getFilter() == null) || (key.indexOf(getFilter()) >= 0)))
            		result.add(key);
            }
            return result.toArray();
		}
	}

}
