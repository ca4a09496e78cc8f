/*
 * Shows data records in a virtual SWT table through a JFace TableViewer, with column 0 holding
 * each record's number and one column per metadata field. The constructor derives the column names
 * from the metadata. createControl builds the table, the paging link below it, the menu bar, the
 * header popup and all listeners, and it must run before refresh, resizeColumns or the copy
 * actions, since they use its widgets. Callers fill the shared records list with addRecord or
 * clearRecords and then call refresh to show the changes, because that list is also the viewer's
 * input. Sorting reorders that same list in place. In editable mode a trailing blank record
 * exists, typed cell editors write into the fields, and counts skip that row.
 */
package com.tordarel.gui.dialog;

import com.tordarel.commons.res.TextResource;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.LineNumberValidator;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.viewers.CommonCellEditor;
import com.tordarel.gui.jface.viewers.DateCellEditor;
import com.tordarel.gui.jface.viewers.MultiLineCellEditor;
import com.tordarel.gui.jface.viewers.ObjectComboCellEditor;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExDouble;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExType;
import com.tordarel.gui.utils.ColorRegistry;
import com.tordarel.gui.utils.EditorPreferences;
import com.tordarel.gui.utils.DialogFonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.RecordComparator;
import org.aldetec.data.formatter.DataFormatter;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.exec.PlatformUtils;

public class DataRecordsTableViewer {

	/**
	 * Metadata that fixes the column set and order, and that the copy dialog, the formatter and
	 * new blank records use.
	 */
	private DataRecordMetadata metadata;
	/**
	 * When true, cells open typed editors, setValue writes to fields, and the record dialog works
	 * on copies. It also makes the paging count and the text export skip the trailing blank row.
	 */
	private boolean editable = false;
	private Table table;
	private TableViewer tableViewer;
	private String[] columnNames;
	/**
	 * Same list object for the whole life of the viewer, since it is the viewer input. Sorting,
	 * the record dialog and addRecord all change it in place, and table row i always shows
	 * records.get(i).
	 */
	private List<NumberedRecord> records;
	private DataRecord templateRecord;
	/**
	 * Bounds passed to the goto-record validator. They stay null until the first addRecord after a
	 * clear. The minimum holds the number of the first record added, not necessarily the smallest
	 * one.
	 */
	private Integer minRecordNumber = null;
	private Integer maxRecordNumber = null;
	private Link pagingLink;
	private MenuItem showUnprintableItem;
	private Menu menuBar;
	/**
	 * Static, so the last checked state of the unprintable-characters item carries over to the
	 * next viewer built in the same session.
	 */
	private static boolean showUnprintableChars = false;
	/**
	 * Each text resource pairs a lookup key with a DialogMessages constant and is turned into a
	 * string with toString() where it is shown.
	 */
	private static final TextResource viewRecordTitle = GraphEditor.getResources().createText("GridViewRecordDialog.Title", DialogMessages.DataRecordsTabelViewer_view_record);
	private static final TextResource viewRecordTooltip = GraphEditor.getResources().createText("GridViewRecordDialog.Tooltip", DialogMessages.DataRecordsTabelViewer_doubleclick_to_one_record_viewer);
	private static final TextResource gotoTitle = GraphEditor.getResources().createText("DataRecordsTabelViewer.GotoTitle", DialogMessages.DataRecordsTabelViewer_go_to_record);
	private static final TextResource gotoMessage = GraphEditor.getResources().createText("DataRecordsTabelViewer.GotoMessage", DialogMessages.DataRecordsTabelViewer_record_number);
	private static final TextResource gotoLineTitle = GraphEditor.getResources().createText("DataRecordsTabelViewer.GotoLineTitle", DialogMessages.DataRecordsTabelViewer_goto_line);
	private static final TextResource gotoLineMessage = GraphEditor.getResources().createText("DataRecordsTabelViewer.GotoLineMessage", DialogMessages.DataRecordsTabelViewer_line_number);
	private static final TextResource noSelectionMessage = GraphEditor.getResources().createText("DataRecordsTabelViewer.NoSelectionMessage", DialogMessages.DataRecordsTabelViewer_select_record_first);
	static final TextResource recordsNumberLabel = GraphEditor.getResources().createText("DataRecordsTabelViewer.RecordsNumberLabel", DialogMessages.DataRecordsTabelViewer_number_of_loaded_records);
	private static final TextResource noDataMessage = GraphEditor.getResources().createText("DataRecordsTabelViewer.NoDataMessage", DialogMessages.DataRecordsTabelViewer_no_data_to_display);
	private static final TextResource dataLimitExceededMessage = GraphEditor.getResources().createText("DataRecordsTabelViewer.DataLimitExceededMessage", DialogMessages.DataRecordsTabelViewer_data_too_big);
	private static final TextResource loadingText = GraphEditor.getResources().createText("DataRecordsTabelViewer.Loading", DialogMessages.DataRecordsTabelViewer_loading);
	static final TextResource noMoreDataText = GraphEditor.getResources().createText("DataRecordsTabelViewer.NoMoreData", DialogMessages.DataRecordsTabelViewer_no_more_data);
	static final TextResource loadMoreText = GraphEditor.getResources().createText("DataRecordsTabelViewer.LoadMore", DialogMessages.DataRecordsTabelViewer_load_more_link);
	private static final int pageSize = 3;

	/**
	 * Store set from outside. When null, clicks on the paging link do nothing and refresh appends
	 * no paging text.
	 */
	private SettingsStore chunkDataFetcher;
	/**
	 * Key name shown in menu labels, such as the name plus "+F". The mask is added to the
	 * lowercase letter to form each accelerator.
	 */
	private String modifierKeyName;
	private int acceleratorModifier;
	/**
	 * Only ever set to true in this class. Once set, refresh shows the limit message in place of
	 * the load-more text.
	 */
	private boolean dataLimitReached = false;
	/**
	 * Label that covers an empty read-only table. refresh disposes it and creates a new one as
	 * needed.
	 */
	private Label noDataLabel;
	
	public DataRecordsTableViewer(DataRecordMetadata metadata) {
		// Null metadata is rejected at once, because every column and record is built from it.
		if (metadata == null) throw new NullPointerException(DialogMessages.DataRecordsTabelViewer_param_metadata_cannot_be_null);
		this.metadata = metadata;
		DataFieldMetadata[] fields = metadata.getFields();
		// One field name per column after the number column. For example, metadata with fields a,
		// b and c gives the names [number label, a, b, c].
		columnNames = new String[fields.length + 1]; // first column holds record number
		columnNames[0] = DialogMessages.DataRecordsTabelViewer_record_num_column;
		for (int i = 0; i < fields.length; i++) {
			columnNames[i+1] = fields[i].getName();
		}
		records = new ArrayList<NumberedRecord>();
		// Record built from the same metadata and initialized once.
		templateRecord = DataRecordFactory.newRecord(metadata);
		templateRecord.init();
	}

	/**
	 * Builds the widgets in a required order. The shortcut preferences are read first because the
	 * menu labels use them. The columns exist before the menus, because the check items are sized
	 * by the column count. The TableViewer wraps the columns after they exist, and setInput comes
	 * last, once every label provider is in place. Returns the table control.
	 */
	public Control createControl(Composite parent) {
		final Shell shell = parent.getShell();
		modifierKeyName = EditorPreferences.getShortcutKeyName();
		acceleratorModifier = EditorPreferences.getShortcutModifierMask();
		// The table sits alone in its own composite because TableColumnLayout sizes the columns of
		// the only table in its composite, while the paging link goes to the parent below it.
		Composite tableHolder = new Composite(parent, SWT.NONE);
		tableHolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		TableColumnLayout tl = new TableColumnLayout();
		tableHolder.setLayout(tl);
		// VIRTUAL creates table items lazily as rows scroll into view, which keeps large record
		// lists cheap to show.
		table = new Table(tableHolder, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setToolTipText(viewRecordTooltip.toString());

		pagingLink = new Link(parent, SWT.NONE);
		pagingLink.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Loading text stays until the first refresh replaces it with the record count.
		pagingLink.setText(loadingText.toString());
		
		pagingLink.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A click shows the loading text and calls save() on the store. A
				// SettingsException is dropped, so the text stays as loading until the next
				// refresh.
				if (chunkDataFetcher != null) {
					try {
						pagingLink.setText(loadingText.toString());
						chunkDataFetcher.save();
					} catch (SettingsStore.SettingsException notUsed) {
					}
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		// Must run before the column check items below are built, since their array takes its
		// length from table.getColumnCount().
		createColumns(tl);

		menuBar = new Menu(shell, SWT.BAR);
		MenuItem editMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		editMenuHeader.setText(DialogMessages.DataRecordsTabelViewer_menu_item_edit);
		Menu editMenu = new Menu(shell, SWT.DROP_DOWN);
		editMenuHeader.setMenu(editMenu);

		// find string
		MenuItem findItem = new MenuItem(editMenu, SWT.PUSH);
		findItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_find + modifierKeyName + "+F"); //$NON-NLS-1$
		findItem.setAccelerator(acceleratorModifier + 'f');
		findItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				SearchDialog dialog = new SearchDialog(shell, DialogMessages.DataRecordsTabelViewer_find, table);
				dialog.open();
			}
		});

		// goto record
		MenuItem gotoItem = new MenuItem(editMenu, SWT.PUSH);
		gotoItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_goto_record + modifierKeyName + "+G"); //$NON-NLS-1$
		gotoItem.setAccelerator(acceleratorModifier + 'g');
		gotoItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				InputDialog dialog;

				// The validator keeps the entry between the first and the highest record numbers
				// added since the last clear.
				dialog = new InputDialog(shell, gotoTitle.toString(), gotoMessage.toString(), "", new LineNumberValidator(minRecordNumber, maxRecordNumber)); //$NON-NLS-1$
				if (dialog.open() == Dialog.OK) {
					int recNo = Integer.parseInt(dialog.getValue());
					int index = 0;
					int tmp = ((NumberedRecord) tableViewer.getElementAt(0)).number;
					// If row 0 already holds recNo, index 0 is used. Otherwise the loop takes the
					// row with that number, or failing that the row with the largest number below
					// recNo, starting from row 0's number when it is below recNo. For example,
					// with rows numbered 5, 2, 8 and recNo 7, row 0 sets value to 5, 2 is not
					// above 5 and 8 is not below 7, so row 0 is selected.
					if (tmp != recNo){
						int value = (tmp < recNo) ? tmp : 0;
						for (int i = 1; i < table.getItemCount(); i++) {
							tmp = records.get(i).number;
							if (tmp == recNo) {
								index = i;
								break;
							}else if (tmp < recNo && tmp > value){
								index = i;
								value = tmp;
							}
						}
					}
					// setSelection replaces the selection and scrolls the row into view.
					table.select(index);
					table.setSelection(index);
				}
			}
		});

		// goto line
		MenuItem gotoLineItem = new MenuItem(editMenu, SWT.PUSH);
		gotoLineItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_goto_line + modifierKeyName + "+L"); //$NON-NLS-1$
		gotoLineItem.setAccelerator(acceleratorModifier + 'l');
		gotoLineItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The validator limits the entry to 1 through the current row count, and the row
				// index below is that value minus one.
				InputDialog dialog = new InputDialog(shell, gotoLineTitle.toString(), gotoLineMessage.toString(), "", new LineNumberValidator(1, table.getItemCount())); //$NON-NLS-1$
				if (dialog.open() == Dialog.OK) {
					int row = Integer.parseInt(dialog.getValue()) - 1;
					table.select(row);
					table.setSelection(row);
				}
			}
		});

		// 'Copy' menu item
		MenuItem copyItem = new MenuItem(editMenu, SWT.PUSH);
		copyItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_copy + modifierKeyName + "+C"); //$NON-NLS-1$
		copyItem.setAccelerator(acceleratorModifier + 'c');
		copyItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copySelectedRecord(shell);
			}
		});

		MenuItem viewMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		viewMenuHeader.setText(DialogMessages.DataRecordsTabelViewer_menu_item_view);
		Menu viewMenu = new Menu(shell, SWT.DROP_DOWN);
		viewMenuHeader.setMenu(viewMenu);

		// show unprintable characters
		showUnprintableItem = new MenuItem(viewMenu, SWT.CHECK);
		showUnprintableItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_show_unprintable_chars + modifierKeyName + "+U"); //$NON-NLS-1$
		showUnprintableItem.setAccelerator(acceleratorModifier + 'u');
		showUnprintableItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				((MenuItem)e.getSource()).getDisplay().getActiveShell().setCursor(Cursors.WAIT);
				refresh(false);
				((MenuItem)e.getSource()).getDisplay().getActiveShell().setCursor(Cursors.ARROW);
				showUnprintableChars = showUnprintableItem.getSelection();
			}
		});
		// Restores the check mark from the previous viewer in this session.
		showUnprintableItem.setSelection(showUnprintableChars);
		
		// view one record
		MenuItem oneRecordViewItem = new MenuItem(viewMenu, SWT.PUSH);
		oneRecordViewItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_open_one_record + modifierKeyName + "+R"); //$NON-NLS-1$
		oneRecordViewItem.setAccelerator(acceleratorModifier + 'r');
		oneRecordViewItem.addSelectionListener(
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						openRecordsDialog(shell);
					}
				});

		// hide/show table columns

		MenuItem hideShowMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		hideShowMenuHeader.setText(DialogMessages.DataRecordsTabelViewer_menu_item_hide_show_columns);
		Menu hideShowMenu = new Menu(shell, SWT.DROP_DOWN);
		hideShowMenuHeader.setMenu(hideShowMenu);
		// show all
		MenuItem showAllItem = new MenuItem(hideShowMenu, SWT.PUSH);
		showAllItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_showall + modifierKeyName + "+A"); //$NON-NLS-1$
		showAllItem.setAccelerator(acceleratorModifier + 'a');

		// hide all
		MenuItem hideAllItem = new MenuItem(hideShowMenu, SWT.PUSH);
		hideAllItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_hide_all);
		
		MenuItem bulkSelectItem = new MenuItem(hideShowMenu, SWT.DEFAULT);
		bulkSelectItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_select_columns);
		
		MenuItem columnsMenuItem = new MenuItem(hideShowMenu, SWT.CASCADE);
		columnsMenuItem.setText(DialogMessages.DataRecordsTabelViewer_menu_item_columns);
		
		Menu columnsMenu = new Menu(hideShowMenu);
		columnsMenuItem.setMenu(columnsMenu);
		
		// One check item per table column, aligned by index. A column counts as hidden when its
		// width is 0. Every hide and show action below updates both the width and the matching
		// check mark.
		final MenuItem[] showItem = new MenuItem[table.getColumnCount()]; 
		for (int i = 0; i < showItem.length; i++) {
			final int index = i;
			showItem[i] = new MenuItem(columnsMenu, SWT.CHECK);
			showItem[i].setText(table.getColumn(i).getText());
			showItem[i].setSelection(true);
			showItem[i].addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Showing a column packs it to its content rather than restoring its earlier
					// width.
					if (showItem[index].getSelection()) {
						table.getColumn(index).pack();
					} else {
						table.getColumn(index).setWidth(0);
					}
				}
			});
			
		}
		
		showAllItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				((MenuItem)e.getSource()).getDisplay().getActiveShell().setCursor(Cursors.WAIT);
				// Redraw is held off so the table repaints once after all columns change, not once
				// per column.
				table.setRedraw(false);
				for (int i = 0; i < table.getColumnCount(); i++) {
					table.getColumn(i).pack();
					showItem[i].setSelection(true);

				}
				table.setRedraw(true);
				((MenuItem)e.getSource()).getDisplay().getActiveShell().setCursor(Cursors.ARROW);
			}
		});
		hideAllItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				((MenuItem)e.getSource()).getDisplay().getActiveShell().setCursor(Cursors.WAIT);
				table.setRedraw(false);
				for (int i = 0; i < table.getColumnCount(); i++) {
					table.getColumn(i).setWidth(0);
					showItem[i].setSelection(false);
				}
				table.setRedraw(true);				
				((MenuItem)e.getSource()).getDisplay().getActiveShell().setCursor(Cursors.ARROW);
			}
		});
		
		bulkSelectItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// LinkedHashMap keeps the table's column order for the dialog. Each entry starts
				// as true when the column width is above 0.
				Map<String, Boolean> columnMap = new LinkedHashMap<String, Boolean>();
				// prepopulate map with current selection
				for(int i=0; i<table.getColumnCount(); i++) {
					columnMap.put(table.getColumn(i).getText(), table.getColumn(i).getWidth()>0);
				}
				ColumnVisibilityDialog dialog = new ColumnVisibilityDialog(table.getShell(), columnMap);
				dialog.open();
				// take values from dialog and update table
				columnMap = dialog.getColumns();
				// A null result from the dialog leaves every column as it is.
				if (columnMap != null) {
					tableViewer.getTable().setRedraw(false);
					for(int i=0; i<table.getColumnCount(); i++) {
						// update only altered column visibility
						if (columnMap.get(table.getColumn(i).getText()) != (table.getColumn(i).getWidth()>0)) {
							String columnName = table.getColumn(i).getText();
							showItem[i].setSelection(columnMap.get(columnName));
							if (columnMap.get(columnName)) {
								table.getColumn(i).pack();
							} else {
								table.getColumn(i).setWidth(0);
							}
						}
					}
					tableViewer.getTable().setRedraw(true);
				}
			}
		});
		
		shell.setMenuBar(menuBar);

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Button 3 is the right mouse button, which opens the copy options for the
				// selected row.
				if (e.button == 3) { // right button
					copySelectedRecord(shell);
				}
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				openRecordsDialog(shell);
			}
		});

		// better cells size in case long strings
		table.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem)event.item;   
				String text = item.getText(event.index);
				Point size = event.gc.textExtent(text);
				event.width = size.x;
			}}
		);

		tableViewer = new TableViewer(table);
		tableViewer.setColumnProperties(columnNames);
		tableViewer.setContentProvider(new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				@SuppressWarnings("unchecked")
				List<NumberedRecord> typedInput = (List<NumberedRecord>) inputElement;
				return typedInput.toArray(new NumberedRecord[typedInput.size()]);
			}

			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// Refreshing on input change makes setInput(records) show the list at once. The
				// list object stays the same afterwards, so later changes need refresh(boolean) or a
				// viewer refresh.
				viewer.refresh();
			}
		});

		// Column 0 shows the record number and cannot be edited. Table column i shows field i-1:
		// FieldLabelProvider gets the field index, while CellEditingSupport gets the column index
		// and subtracts one itself. For example, column 3 shows field 2.
		for (int i = 0; i < table.getColumns().length; i++) {
			TableColumn col = table.getColumns()[i];
			TableViewerColumn tvc = new TableViewerColumn(tableViewer, col);
			if (i == 0) {
				tvc.setLabelProvider(new RecordLabelProvider());
			} else {
				tvc.setLabelProvider(new FieldLabelProvider(i - 1));
				tvc.setEditingSupport(new CellEditingSupport(tableViewer, i));
			}
		}
		// Lets the field label providers' getToolTipText show the full, untruncated value on
		// hover.
		ColumnViewerToolTipSupport.enableFor(tableViewer);

		tableViewer.setInput(records);

		//new header menu
		Menu headerMenu = new Menu(parent.getShell(), SWT.POP_UP);
		final MenuItem itemHideColumn = new MenuItem(headerMenu, SWT.PUSH);
		itemHideColumn.setText(DialogMessages.DataRecordsTabelViewer_popupmenu_item_hide_column);
		itemHideColumn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);

				if (e.widget instanceof MenuItem) {
					MenuItem mi = (MenuItem) e.widget;
					if (mi.getData() instanceof TableColumn) {
						TableColumn column = (TableColumn)mi.getData();
						column.setWidth(0);
						for (int i = 0; i < table.getColumnCount(); i++) {
							if (table.getColumn(i) == column) {
								showItem[i].setSelection(false);
							}
						}
					}
				}		
			}
		});
		
		final MenuItem itemHideAllExcept = new MenuItem(headerMenu, SWT.PUSH);
		itemHideAllExcept.setText(DialogMessages.DataRecordsTabelViewer_54);
		itemHideAllExcept.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);

				if (e.widget instanceof MenuItem) {
					table.setRedraw(false);
					for (int i = 0; i < table.getColumnCount(); i++) {
						if (table.getColumn(i) != ((MenuItem)e.widget).getData()) {
							table.getColumn(i).setWidth(0);	
							showItem[i].setSelection(false);
						}
					}
					table.setRedraw(true);
				}		
			}
		});
		
		// Add the header menu to the region of the table header
		table.addListener(SWT.MenuDetect, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The MenuDetect coordinates are in display space and are mapped to table
				// coordinates before the header check.
				Point pt = Display.getDefault().map(null, table, new Point(event.x, event.y));
				Rectangle clientArea = table.getClientArea();
				boolean header = clientArea.y <= pt.y && pt.y < (clientArea.y + table.getHeaderHeight());
				table.setMenu(header ? headerMenu : null);
				
				//update the enablement state of 'hide column' menu item
				TableColumn clickedColumn = null;
				
				//compute the clicked column
				int columnPosition = 0;
				// Adds up the column widths in creation order until the sum passes the click x.
				// For example, with widths 40, 0 and 100 and x = 90, the sum reaches 40, stays 40,
				// then 140 > 90, so the third column is chosen. A column of width 0 is never
				// chosen, since it adds nothing to the sum.
				for (int i = 0; i < table.getColumnCount() && clickedColumn == null; i++) {
					columnPosition += table.getColumn(i).getWidth();
					if (columnPosition > pt.x) {
						clickedColumn = table.getColumn(i);
					}
				}
				
				if (clickedColumn != null) {
					itemHideColumn.setEnabled(true);
					itemHideColumn.setText(DialogMessages.DataRecordsTabelViewer_popupmenu_item_hide_column2 + clickedColumn.getText() + "'");
					itemHideAllExcept.setText(DialogMessages.DataRecordsTabelViewer_popupmenu_item_hide_others);
				} else {
					itemHideColumn.setEnabled(false);
					itemHideAllExcept.setText(DialogMessages.DataRecordsTabelViewer_popupmenu_item_hide_others);
				}
				// The clicked column rides on both items as their data, which their selection
				// listeners read back. It is null when the click was right of the last column, and
				// then hiding a single column is disabled.
				itemHideAllExcept.setData(clickedColumn);
				itemHideColumn.setData(clickedColumn);
			}
		});
		// The popup menu is disposed together with the table.
		table.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				headerMenu.dispose();
			}
		});
		
		
		return tableViewer.getControl();
	}

	/**
	 * Editing for one field column. columnIndex is the table column index, so field access
	 * subtracts one. Double-clicking inside a text editor opens the record dialog on the active
	 * shell.
	 */
	private class CellEditingSupport extends EditingSupport {

		private int columnIndex;
		private CellEditorFactory placeholderText = new CellEditorFactory();
		public CellEditingSupport(ColumnViewer viewer, int columnIndex) {
			super(viewer);
			this.columnIndex = columnIndex;
			
			placeholderText.setDoubleClickAction(new Runnable() {
				public void run() {
					openRecordsDialog(Display.getDefault().getActiveShell());
				}
			});
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			DataField field = getField(element);
			if (!editable && field.isNull()) {
				return null;
			}
			return placeholderText.createCellEditor(editable, field.getMetadata(), (Composite) getViewer().getControl());
		}

		@Override
		protected boolean canEdit(Object element) {
			// Always true. Whether a cell really opens is decided by getCellEditor returning null,
			// and whether a value is written is decided by setValue.
			return true;
		}

		@Override
		protected Object getValue(Object element) {
			if (element instanceof NumberedRecord) {
				return getField(element).toString();
			} else {
				return null;
			}
		}

		@Override
		protected void setValue(Object element, Object value) {
			// Read-only viewers ignore values coming back from the editors.
			if (!editable) return;
			CellEditorFactory.setFieldValue(getField(element)	,value);
			int recordNumber = ((NumberedRecord) element).number;
			// In editable mode the blank last row carries the number records.size(). Giving it a
			// non-null value appends a fresh reset record numbered one higher, so a new blank row
			// follows. For example, with 5 rows, editing row number 5 adds record 6.
			if (value != null && recordNumber == records.size()) { // is the last empty record
				// we need to create a new one (as only if it is not empty then there should be the next one)
				DataRecord newRecord = DataRecordFactory.newRecord(metadata);
				newRecord.init();
				newRecord.reset();
				addRecord(newRecord, records.size()+1);
				// Full refresh so the appended row appears. update then redraws the edited row
				// itself.
				getViewer().refresh();
			}
			getViewer().update(element, null);
		}

		protected DataField getField(Object element) {
			return ((NumberedRecord) element).record.getField(columnIndex - 1);
		}
	}

	/**
	 * Multi-line editor whose text control is read-only when editable is false. A double-click
	 * runs the action set by setDoubleClickAction.
	 */
	public static class ClickableCellEditor extends MultiLineCellEditor {
		private Runnable doubleClickAction;

		public ClickableCellEditor(Composite parent, boolean editable) {
			super(parent, editable ? SWT.NONE : SWT.READ_ONLY, editable);
		}
		@Override
		protected Control createControl(Composite parent) {
			// Creation time is kept so that a click arriving within the double-click interval
			// after the editor opens counts as a double-click. For example, with a 500 ms
			// interval, a click 300 ms after creation runs the action and a click 600 ms after
			// does not.
			long creationTime = System.currentTimeMillis();
			Control control = super.createControl(parent);
			getContents().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					if (doubleClickAction != null) {
						doubleClickAction.run();
					}
				}
				// a click within the double-click time after creation is handled as a double click
				@Override
				public void mouseDown(MouseEvent e) {
					if (creationTime + e.display.getDoubleClickTime() >= System.currentTimeMillis()) {
						mouseDoubleClick(e);
					}
				}
			});
			return control;
		}
		public void setDoubleClickAction(Runnable doubleClickAction) {
			this.doubleClickAction = doubleClickAction;
		}
	}

	/**
	 * In editable mode the dialog edits duplicates, so cancelling leaves the table unchanged. OK
	 * replaces the list contents in place, keeping the same list as viewer input, and refreshes.
	 * In read-only mode the live list is passed. With no row selected, getSelectionIndex gives -1
	 * and the dialog starts at 0.
	 */
	private void openRecordsDialog(Shell shell) {
		List<NumberedRecord> newList;
		if (editable) {
			newList = copyRecords();
		} else {
			newList = records;
		}
		RecordViewDialog dialog = new RecordViewDialog(shell, viewRecordTitle.toString(), newList, Math.max(table.getSelectionIndex(), 0));
		dialog.setHiddenUnprintable(showUnprintableItem.getSelection());
		dialog.setEditable(editable);
		dialog.create();
		ShellUtils.center(dialog.getShell(), 0.25, 0.67);
		if (dialog.open() == Dialog.OK && editable) {
			records.clear();
			records.addAll(dialog.getRecords());
			refresh(false);
		}
	}
	
	/**
	 * Duplicates each record but keeps its number, so the copies map back to the same rows.
	 */
	private List<NumberedRecord> copyRecords() {
		List<NumberedRecord> result = new ArrayList<NumberedRecord>(records.size());
		for (NumberedRecord record : records) {
			result.add(new NumberedRecord(record.record.duplicate(), record.number));
		}
		
		return result;
	}

	/**
	 * Picks a cell editor from the field type. Editable cells get a type-specific editor.
	 * Read-only cells get a text viewer only for string subtypes, and null for every other type,
	 * which means no editor opens.
	 */
	public static class CellEditorFactory {

		private Runnable doubleClickAction;

		public void setDoubleClickAction(Runnable doubleClickAction) {
			this.doubleClickAction = doubleClickAction;
		}

		public CellEditor createCellEditor(boolean editable, DataFieldMetadata fieldMetadata, Composite parent) {
			return editable ? createCellEditorForType(fieldMetadata, parent)
					: createTextEditor(fieldMetadata, parent);
		}
		
		private CellEditor createCellEditorForType(DataFieldMetadata metadata, Composite composite) {
			switch (metadata.getDataType()) {
			// The three choices let the user set true, false or a null boolean.
			case BOOLEAN:
				return new ObjectComboCellEditor(composite, new LabelProvider(), 
						new ExBoolean[]{new ExBoolean(Boolean.TRUE), new ExBoolean(Boolean.FALSE), new ExBoolean((Boolean)null)}, 
						ExBoolean.class);
			case INTEGER:
			case LONG:
        // INTEGER and LONG share the integer editor, NUMBER and DECIMAL share the double editor,
        // and DATE and DATETIME share the date editor. Any other type falls through to an editable
        // multi-line text editor.
        return new CommonCellEditor(composite, ExInteger.class); 
			case NUMBER:	
			case DECIMAL:
        return new CommonCellEditor(composite, ExDouble.class); 
			case DATE:
			case DATETIME:
				return new DateCellEditor(composite);
			default:
				return createFieldEditor(composite, metadata, true);
			}
		}
		
		private CellEditor createTextEditor(DataFieldMetadata fieldMetadata, Composite parent) {
			if (DataFieldType.STRING.isSubtype(fieldMetadata.getDataType())) {
				return createFieldEditor(parent, fieldMetadata, false);
			}
			return null;
		}

		private CellEditor createFieldEditor(Composite parent, DataFieldMetadata fieldMetadata, boolean editable) {
			ClickableCellEditor cellEditor = new ClickableCellEditor(parent, editable);
			// Title is the editing or viewing prefix, then the value-of-field text, the field name
			// and a closing quote.
			cellEditor.setTitle((editable ? DialogMessages.DataRecordsTabelViewer_editing : DialogMessages.DataRecordsTabelViewer_viewing) + DialogMessages.DataRecordsTabelViewer_value_of_field + fieldMetadata.getName() + "\"");
			if (doubleClickAction != null) {
				cellEditor.setDoubleClickAction(doubleClickAction);
			}
			return cellEditor;
		}
		
		/**
		 * A null value marks the field null. ExType wrappers are unwrapped, and a wrapper holding
		 * null sets the field null and stops. Strings are parsed through fromString, while other
		 * objects are stored directly with setValue.
		 */
		public static void setFieldValue(DataField field, Object value) {
			if (value == null) {
				field.setNull(true);
			}
			if (value instanceof ExType) {
				ExType exValue = (ExType) value;
				if (exValue.isNull()) {
					field.setNull(true);
					return;
				}
				value = exValue.getValue();
			}				
			if (value instanceof String) {
				field.fromString((String) value);
			} else {
				field.setValue(value);
			}
		}
	}

	private void copySelectedRecord(final Shell shell) {
		// check if some row is selected
		if (table.getSelection().length == 0) {
			MessageDialog.openInformation(shell, DialogMessages.DataRecordsTabelViewer_info, noSelectionMessage.toString());
			return;
		}
		CopyOptionsDialog dialog = new CopyOptionsDialog(shell, DialogMessages.DataRecordsTabelViewer_copy, metadata);
		if (dialog.open() == Dialog.OK){
			copyToClipboard(dialog.getFieldNo(), dialog.getDelimiter());
		}
	}

	private void copyToClipboard(int fieldNo, String delimiter){
		// Uses the selection index directly as the list index, since rows follow the list order.
		DataRecord record = records.get(table.getSelectionIndex()).record;
		String toClipBoard;
		// -1 copies the record's own string form. -2 copies every field, each followed by the
		// delimiter, so fields a and b with ";" give "a;b;". Any other value copies that single
		// field's string.
		if (fieldNo == -1){
			toClipBoard = record.toString();
		}else if (fieldNo == -2){
			StringBuilder tmp = new StringBuilder();
			for (DataField dataField : record){
				tmp.append(dataField.toString());
				tmp.append(delimiter);
			}
			toClipBoard = tmp.toString();
		}else{
			toClipBoard = record.getField(fieldNo).toString();
		}
		// The clipboard is created just for this copy and disposed once the text is set.
		final Clipboard cb = new Clipboard(PlatformUI.getWorkbench()
				.getDisplay());
		cb.setContents(new Object[] { toClipBoard },
				new Transfer[] { TextTransfer.getInstance() });
		cb.dispose();

	}

	public void resizeColumns() {
		// Processes pending paint events before packing. Columns with width 0 are skipped, so
		// hidden columns stay hidden.
		table.update();
		table.setRedraw(false);
		for (int i = 0; i < table.getColumns().length; i++) {
			TableColumn column = table.getColumn(i); 
			if (column.getWidth() != 0) {
				column.pack();
			}
		}
		table.setRedraw(true);
	}

	/**
	 * Appends without refreshing, so the caller calls refresh afterwards. The minimum is set only
	 * by the first record after a clear, while the maximum tracks the highest number seen.
	 */
	public void addRecord(DataRecord record, int recNo) {
		records.add(new NumberedRecord(record, recNo));
		if (minRecordNumber == null) {
			minRecordNumber = recNo;
		}
		if (maxRecordNumber == null || maxRecordNumber < recNo) {
			maxRecordNumber = recNo;
		}
	}

	/**
	 * Also resets the goto-record bounds, so the next addRecord starts them again.
	 */
	public void clearRecords() {
		records.clear();
		maxRecordNumber = null;
		minRecordNumber = null;
	}

	/**
	 * Rebuilds the empty-table label, the paging text and the rows. When updateColumnWidths is
	 * true, resizeColumns then packs every visible column to its content.
	 */
	public synchronized void refresh(boolean updateColumnWidths) {
		// An empty read-only table is covered with a label the size of the table, placed below the
		// header. Each call removes the label of the previous call first.
		if (noDataLabel != null && !noDataLabel.isDisposed()) {
			noDataLabel.dispose();
		}
		noDataLabel = null;
		if (!editable && records.size() == 0) {
			table.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
			Label label = new Label(table, SWT.CENTER);
			noDataLabel = label;
			label.setBackground(table.getBackground());
			// The label takes the table's bounds shifted down by the header height, so the header
			// stays visible above it.
			Rectangle labelBounds = table.getBounds();
			labelBounds.y += table.getHeaderHeight();
			label.setBounds(labelBounds);
			label.setText(noDataMessage.toString());
		}
		// The link and the table may already be disposed when the dialog is closing, so each is
		// checked before use.
		if (!pagingLink.isDisposed()) {
			String pagingInfo;
			if (dataLimitReached) {
				pagingInfo = dataLimitExceededMessage.toString();
			} else if (chunkDataFetcher != null) {
				// isChanged() on the store selects between the no-more-data text and the load-more
				// link text.
				if (chunkDataFetcher.isChanged()) {
					pagingInfo = noMoreDataText.toString();
				} else {
					pagingInfo = loadMoreText.toString();
				}
			} else {
				pagingInfo = "";
			}
			// Editable mode does not count the trailing blank row. For example, 4 rows in editable
			// mode show a count of 3.
			pagingLink.setText(recordsNumberLabel.toString() + (editable ? records.size() - 1 : records.size()) + pagingInfo);
		}
		if (!tableViewer.getControl().isDisposed()) {
			// Redraw is held off during the viewer refresh so the table repaints once.
			tableViewer.getControl().setRedraw(false);
			tableViewer.refresh();
			tableViewer.getControl().setRedraw(true);
			if (updateColumnWidths) {
				resizeColumns();
			}
		}
	}

	private void createColumns(TableColumnLayout tl) {
		// Integer division spreads the layout weight evenly, with a minimum width of 60 pixels.
		// For example, 4 columns get 25 each and 7 columns get 14 each.
		int weight = 100/columnNames.length;
		for (int i = 0; i < columnNames.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(columnNames[i]);
			// Field columns sort by the field position looked up by column name. Column 0 passes
			// null, which means sorting by record number.
			column.addSelectionListener(new ColumnSortListener(i != 0 ? Integer.valueOf(metadata.getFieldPosition(columnNames[i])) : null));
			tl.setColumnData(column, new ColumnWeightData(weight, 60, true));
		}
		// The table starts marked as sorted ascending on the number column, so the first click on
		// column 0 reverses the order rather than sorting.
		table.setSortColumn(table.getColumn(0));
		table.setSortDirection(SWT.UP);
	}

	/**
	 * Compares by a single field through RecordComparator when built with a field number. The
	 * no-argument form compares record numbers by subtraction, so number 3 against 7 gives -4.
	 */
	static class RecordFieldComparator implements Comparator<NumberedRecord> {
		RecordComparator recordComparator;

		RecordFieldComparator(int fieldNumber){
			recordComparator = new RecordComparator(new int[] { fieldNumber });
		}

		public RecordFieldComparator() {
		}

		@Override
		public int compare(NumberedRecord o1, NumberedRecord o2) {
			if (recordComparator == null) {
				return o1.number - o2.number;
			} else {
				return recordComparator.compare(o1.record, o2.record);
			}
		}
	}

	class ColumnSortListener extends SelectionAdapter {

		RecordFieldComparator comparator;
		TableColumn sortColumn;

		ColumnSortListener(Integer fieldNumber) {
			// Column index is the field position plus one, which holds because the columns were
			// created in metadata field order.
			sortColumn = table.getColumn(fieldNumber != null ? fieldNumber + 1 : 0);
			comparator = fieldNumber != null ? new RecordFieldComparator(fieldNumber) : new RecordFieldComparator();
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			((TableColumn)e.getSource()).getDisplay().getActiveShell().setCursor(Cursors.WAIT);
			// Clicking a new column sorts the list ascending with a stable sort. Clicking the
			// current sort column again only reverses the list and flips the arrow.
			if (table.getSortColumn() != sortColumn) {
				Collections.sort(records, comparator);
				table.setSortColumn(sortColumn);
				table.setSortDirection(SWT.UP);
			} else {
				Collections.reverse(records);
				table.setSortDirection(table.getSortDirection() == SWT.DOWN ? SWT.UP : SWT.DOWN);
			}
			refresh(false);
			((TableColumn)e.getSource()).getDisplay().getActiveShell().setCursor(Cursors.ARROW);
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * There is no way to clear the flag again through this class.
	 */
	public void setDataLimitReached() {
		this.dataLimitReached = true;
	}

	/**
	 * Writes the records through a DataFormatter set up from the metadata into memory and returns
	 * the bytes decoded with the platform default charset. An IOException from writing or closing
	 * becomes a RuntimeException, and the formatter is closed in every case.
	 */
	public String getRecordsAsText() {
		DataFormatter formatter = new DataFormatter();
		formatter.init(metadata);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			formatter.setDataTarget(out);
			// In editable mode skips the trailing blank row, numbered as the list size, wherever sorting placed it.
			for (int i = 0; i < records.size(); i++) {
				if (editable && records.get(i).number == records.size()) { // excluding temp record
					continue;
				}
				formatter.write(records.get(i).record);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				formatter.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return out.toString();
	}

	public Menu getMenuBar() {
		return menuBar;
	}

	public Link getPagingLink() {
		return pagingLink;
	}

	/**
	 * Package-private shortcut for a refresh that leaves column widths unchanged.
	 */
	void refreshView() {
		refresh(false);
	}

	private static class RecordLabelProvider extends ColumnLabelProvider {
		@Override
		public String getText(Object element) {
			if (element instanceof NumberedRecord) {
				return String.valueOf(((NumberedRecord) element).number);
			} else {
				// Elements other than NumberedRecord show "?" in the number column.
				return "?";
			}
		}

		@Override
		public Color getBackground(Object element) {
			return ColorRegistry.getColorRegistry().get(ColorRegistry.RECORD_NUMBER_BACKGROUND);
		}

		@Override
		public Color getForeground(Object element) {
			return ColorRegistry.getColorRegistry().get(ColorRegistry.RECORD_NUMBER_FOREGROUND);
		}
	}	

	private class FieldLabelProvider extends AbstractFieldLabelProvider {
		private int fieldIndex;
		public FieldLabelProvider(int fieldIndex) {
			this.fieldIndex = fieldIndex;
		}

		@Override
		public boolean isShowUnprintable() {
			// Reads the menu check item directly, falling back to false once the menu has been
			// disposed.
			return !showUnprintableItem.isDisposed() && showUnprintableItem.getSelection();
		}
		
		@Override
		public DataField getField(Object element) {
			return ((NumberedRecord)element).record.getField(fieldIndex);
		}
	}
	
	/**
	 * Label logic shared by field columns. Subclasses supply the field for a row element and the
	 * unprintable-characters setting. Null fields are shown as the word null in a gray italic
	 * font, and the platform checks are made once per provider instance.
	 */
	public static abstract class AbstractFieldLabelProvider extends ColumnLabelProvider {
		private final boolean isMacPlatform = PlatformUtils.isMACPlatform();
		private final boolean isWindowsPlatform = PlatformUtils.isWindowsPlatform();
		private final Color textColor = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
		@Override
		public Image getImage(Object element) {
			return null;
		}
		
		@Override
		public String getText(Object element) {
			DataField field = getField(element);
			// The text is truncated before any escaping, so escaping works on the shortened value.
			String text = field.isNull() ? "null" : field.toString();
			text = truncateText(text);
			// Escaped text is returned as is, skipping the platform-specific character
			// replacements below.
			if (isShowUnprintable()) {
				return StringUtils.showUnprintableChars(text, true);
			}
			if (isWindowsPlatform) {
				return text.replace('\t', ' ');
			}
			if (isMacPlatform){
				// CRLF is replaced first so it becomes one space. For example, "a\r\nb" gives "a
				// b", not "a  b".
				String result = text.replace("\r\n", " ");
				result = result.replace('\r', ' ');
				result = result.replace('\n', ' ');
				return result;
			} 
			return text;
		}
		
		private String truncateText(String value) {
			// Values longer than the dialog's display limit keep their first 253 characters
			// followed by the truncation marker.
			if (value.length() > GridViewDataDialog.MAX_STRING_DISPLAYED_SIZE) {
				return value.substring(0, 253) + ReadFileURLDialog.TRUNCATED_INFO;
			}
			return value;
		}
		
		@Override
		public String getToolTipText(Object element) {
			// The tooltip shows the full, untruncated value. Null fields have no tooltip.
			DataField field = getField(element);
			if (field.isNull()) return null;
			String text = field.toString();
			if (isShowUnprintable()) {
				return StringUtils.showUnprintableChars(text, true);
			}
			return text;
		}
		
		@Override
		public Font getFont(Object element) {
			return getField(element).isNull() ? DialogFonts.ITALIC_FONT : null;
		}
		
		@Override
		public Color getForeground(Object element) {
			return getField(element).isNull() ? textColor : null;
		}
		
		@Override
		public int getToolTipTimeDisplayed(Object object) {
			// The tooltip stays visible for 5000 milliseconds.
			return 5000;
		}

		public abstract DataField getField(Object element);
		public abstract boolean isShowUnprintable();
	}
	
	/**
	 * Affects both the paging text chosen by refresh and what a click on the paging link does.
	 */
	public void setChunkDataFetcher(SettingsStore chunkDataFetcher) {
		this.chunkDataFetcher = chunkDataFetcher;
	}

}
