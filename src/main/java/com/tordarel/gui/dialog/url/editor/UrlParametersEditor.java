/*
 * Edits the query parameters of a URL as an ordered list of name and value pairs shown in a table.
 * setData parses the query of the resolved URL into the list. The panel lets the user add, remove,
 * reorder and edit rows, and getData encodes the list back into a query string. The list and the
 * pending name and value texts are static, so every instance shares them and they outlive the
 * panel: a dispose listener copies the rows and texts back, and createControl refills the widgets
 * from them. setData updates the widgets only while a live panel exists.
 */
package com.tordarel.gui.dialog.url.editor;

import com.tordarel.gui.dialog.url.URLDialogDataElement;
import com.tordarel.gui.utils.IconRegistry;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class UrlParametersEditor implements UrlDataEditor {

	private ParametersPanel panel;
	private static final String PARAMETER_SEPARATOR = "&";
	private static final String PAIR_SEPARATOR = "=";
	/**
	 * Shared by all instances; each constructor call replaces it with a new empty list, and the
	 * panel's buttons and cell editor change it in place.
	 */
	private static ArrayList<UrlParameter> parameters;
	/**
	 * Texts of the name and value fields, which let a rebuilt panel restore what was typed; they
	 * start null, and clear sets them to empty strings.
	 */
	private static String savedName, savedValue;
	
	public UrlParametersEditor() {
		parameters = new ArrayList<UrlParameter>();
	}
	
	/**
	 * Builds the panel and fills it from the shared state. On disposal it copies the rows back in
	 * table order, which after any moves is also the list order, along with the field texts.
	 */
	public Composite createControl(Composite parent, int style) {
		panel = new ParametersPanel(parent, style);
		refreshControls();
		panel.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				parameters.clear();
				for (TableItem item: panel.parametersViewer.getTable().getItems()) {
					parameters.add((UrlParameter)item.getData());
				}
				savedName = panel.nameText.getText();
				savedValue = panel.valueText.getText();
			}
		});
	
		return panel;
	}

	private void refreshControls() {
		// Passes a copy of the list as an array, so later list changes show only after the next
		// setInput.
		panel.parametersViewer.setInput(parameters.toArray());
		panel.nameText.setText(savedName);
		panel.valueText.setText(savedValue);
	}
	
	@Override
	public URLDialogDataElement getData() {
		StringBuilder sb = new StringBuilder();
		for (UrlParameter statement: parameters) {
			sb.append(URLEncoder.encode(statement.getKey())).append("=").append(URLEncoder.encode(statement.getValue())).append(PARAMETER_SEPARATOR);
		}
		int len;
		// Drops the "&" appended after the last pair; skipped when nothing was appended.
		if ((len = sb.length()) > 0) {
			sb.deleteCharAt(len - 1);
		}
		return new URLDialogDataElement(sb.toString());
	}

	@Override
	public void clear() {
		parameters.clear();
		savedName = "";
		savedValue = "";
	}

	@Override
	public void setData(URLDialogDataElement sInputData) {
		if (sInputData == null) {
			clear();
			refreshIfVisible();
			return;
		}
		URL inputData;
		try {
			inputData = new URL(null, sInputData.getURLDataResolved(), new UrlEditDialog.NullUrlStreamHandler());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		}
		String sProperties = inputData.getQuery();
		if (sProperties == null) {
			clear();
			refreshIfVisible();
			return;
		}
		// Query text is split raw and each key and value is URL-decoded after splitting, so
		// "b=x%20y" yields the value "x y", which getData encodes again.
		String[] statements = sProperties.split(PARAMETER_SEPARATOR);
		for (String statement: statements) {
			String[] elements = statement.split(PAIR_SEPARATOR, 2);
			// Only the first "=" separates, so "a=b=c" becomes key "a" with value "b=c"; "a="
			// becomes key "a" with an empty value; empty segments from "&&" are skipped.
			if (elements.length == 2) {
				parameters.add(new UrlParameter(decode(elements[0]), decode(elements[1])));
			} 
			else if (elements.length == 1 && !elements[0].equals("")) {
				parameters.add(new UrlParameter(decode(elements[0]), "")); 
			}
		}
		refreshIfVisible();
	}

	/**
	 * The single-argument URLDecoder.decode turns "+" into a space, so "q=a+b" gives the value "a
	 * b", and getData writes it back as "+".
	 */
	private static String decode(String text) {
		// Text with a stray "%" is not an escape and is kept as typed.
		try {
			return URLDecoder.decode(text);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/**
	 * Skips widget updates when no panel exists or it has been disposed; the shared fields then
	 * feed the next createControl.
	 */
	private void refreshIfVisible() {
		if (panel == null || panel.isDisposed()) {
			return;
		}
		refreshControls();
	}
	
	@Override
	public void validate() throws MalformedURLException {
		// there is nothing to check
	}

	/**
	 * Composite holding the name and value fields with an add button, the parameter table, and
	 * remove, remove-all, move-up and move-down buttons. Each action edits the shared list and
	 * then resets the table input.
	 */
	private static class ParametersPanel extends Composite {
		
		/**
		 * Icons are fetched once, when the class initializes, and are shared by all panels.
		 */
		private static final Image REMOVE_ALL_ICON = IconRegistry.getImage("icons/removeAll.gif"); //$NON-NLS-1$
		private static final Image REMOVE_ICON = IconRegistry.getImage("icons/remove-16.png"); //$NON-NLS-1$
		private static final Image ADD_ICON = IconRegistry.getImage("icons/addField.gif"); //$NON-NLS-1$
		private static final Image DOWN_ICON = IconRegistry.getImage("icons/navDown.png"); //$NON-NLS-1$
		private static final Image UP_ICON = IconRegistry.getImage("icons/navUp.png"); //$NON-NLS-1$
		
		/**
		 * The column headers double as the viewer's column property names, which
		 * ParameterCellModifier compares to decide which field to edit.
		 */
		private static final String NAME_HEADER = UrlEditorMessages.RemoteHttpProperty_name;
		private static final String VALUE_HEADER = UrlEditorMessages.RemoteHttpProperty_value;
		
		private TableViewer parametersViewer;
		private Button removeButton;
		private Button removeAllButton;
		private Button addButton;
		private Button moveUpButton;
		private Button moveDownButton;
		private Text nameText;
		private Text valueText;
		
		public ParametersPanel(Composite parent, int style) {
			super(parent, style);
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout gridLayout = new GridLayout(1, false);
			gridLayout.marginHeight = 0;
			gridLayout.marginWidth = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginTop = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			setLayout(gridLayout);
			createContents(this);
		}

		private void createContents(Composite parent) {
			Group proxyGroup = new Group(parent, SWT.NONE);
			proxyGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			GridLayout g2 = new GridLayout();
			g2.numColumns = 1;
			g2.marginHeight = 10;
			g2.marginWidth = 10;
			proxyGroup.setLayout(g2);
			proxyGroup.setText(UrlEditorMessages.RemoteHttpProperty_urlParameters);
	
			// Empty two-column row placed above the field row inside the group.
			Composite container = new Composite(proxyGroup, SWT.NONE);
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginHeight = 1;
			gridLayout.marginWidth = 0;
			gridLayout.marginRight = 0;
			gridLayout.marginBottom = 0;
			gridLayout.marginLeft = 0;
			gridLayout.marginTop = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			container.setLayout(gridLayout);
	
			Composite top = new Composite(proxyGroup, SWT.NONE);
			top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			GridLayout gl = new GridLayout(5, false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			gl.marginBottom = 0;
			gl.marginLeft = 0;
			gl.marginTop = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 5;
			gl.marginRight = 0;
			top.setLayout(gl);
	
			Composite center = new Composite(proxyGroup, SWT.NONE);
			center.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			gl = new GridLayout(2, false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			gl.marginBottom = 0;
			gl.marginLeft = 0;
			gl.marginTop = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			gl.marginRight = 0;
			center.setLayout(gl);
	
			Composite left = new Composite(center, SWT.NONE);
			left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			left.setLayout(new GridLayout(1, false));
			Composite right = new Composite(center, SWT.NONE);
			right.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			gl = new GridLayout(1, false);
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			gl.marginBottom = 0;
			gl.marginLeft = 0;
			gl.marginTop = 10;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			gl.marginRight = 0;
			right.setLayout(gl);
	
			// top
	
			new Label(top, SWT.NONE).setText(UrlEditorMessages.RemoteHttpProperty_propertyName);
			nameText = new Text(top, SWT.BORDER);
			nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			nameText.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					// Add stays disabled while the name is empty; the value may be empty.
					addButton.setEnabled(!nameText.getText().equals(""));
				}
			});
			nameText.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					// Kept in step with each keystroke so that the typed name survives the panel
					// being disposed and rebuilt.
					savedName = nameText.getText();
				}
			});
			

			new Label(top, SWT.NONE).setText(UrlEditorMessages.RemoteHttpProperty_spacedValue);
			valueText = new Text(top, SWT.BORDER);
			valueText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			valueText.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					savedValue = valueText.getText();
				}
			});

			addButton = new Button(top, SWT.PUSH);
			addButton.setImage(ADD_ICON);
			addButton.setToolTipText(UrlEditorMessages.RemoteHttpProperty_addProperty);
			addButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
			addButton.setEnabled(false);
			addButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Appends the pair as typed, without encoding. Duplicate names are allowed,
					// and the fields are not cleared.
					parameters.add(new UrlParameter(nameText.getText(), valueText.getText()));
					parametersViewer.setInput(parameters.toArray());
					updateButtons();
				}
			});
	
			// left
	
			parametersViewer = new TableViewer(left, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
			// Rows are the UrlParameter objects themselves, and hash lookup lets the viewer map
			// each one to its row quickly.
			parametersViewer.setUseHashlookup(true);
			parametersViewer.setColumnProperties(new String[] {NAME_HEADER, VALUE_HEADER});
			parametersViewer.setContentProvider(new ArrayContentProvider());
			parametersViewer.setLabelProvider(new ParameterLabelProvider());
			// One text editor per column, in the same order as the column properties.
			parametersViewer.setCellEditors(new CellEditor[] {new TextCellEditor(parametersViewer.getTable()), new TextCellEditor(parametersViewer.getTable())});
			parametersViewer.setCellModifier(new ParameterCellModifier());
			Table table = parametersViewer.getTable();
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			table.setLayoutData(new GridData(GridData.FILL_BOTH));
			table.setLayout(new GridLayout());
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(NAME_HEADER);
			column.setWidth(200);
			TableColumn column2 = new TableColumn(table, SWT.LEFT);
			column2.setText(VALUE_HEADER);
			column2.setWidth(160);
			parametersViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					updateButtons();
				}
			});
	
			// right
	
			removeButton = new Button(right, SWT.PUSH);
			removeButton.setToolTipText(UrlEditorMessages.RemoteHttpProperty_removeSelectedProperty);
			removeButton.setImage(REMOVE_ICON);
			removeButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Table properiesTable = parametersViewer.getTable();
					int[] indices = properiesTable.getSelectionIndices();
					// Removes from the last selected index back. With ascending indices 1 and 3,
					// row 3 goes first, so index 1 still names the right row.
					for (int i = indices.length - 1; i >= 0; i--) {
						parameters.remove(indices[i]);
					}
					parametersViewer.setInput(parameters.toArray());
					updateButtons();
				}
			});
	
			removeAllButton = new Button(right, SWT.PUSH);
			removeAllButton.setToolTipText(UrlEditorMessages.RemoteHttpProperty_removeAllProperties);
			removeAllButton.setImage(REMOVE_ALL_ICON);
			removeAllButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					parameters.clear();
					parametersViewer.setInput(parameters.toArray());
					updateButtons();
				}
			});
	
			moveUpButton = new Button(right, SWT.PUSH);
			moveUpButton.setToolTipText(UrlEditorMessages.RemoteHttpProperty_movePropertyUp);
			moveUpButton.setImage(UP_ICON);
			moveUpButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int[] indices = parametersViewer.getTable().getSelectionIndices();
					// Nothing to do when no row is selected or the first selected row is already
					// at the top.
					if (indices.length == 0 || indices[0] == 0) {
						return;
					}
					// Each selected row moves up one place in order, and its index is decremented
					// in place so the moved rows stay selected; rows 2 and 3 become 1 and 2.
					for (int i = 0; i < indices.length; i++) {
						UrlParameter data = parameters.remove(indices[i]);
						parameters.add(--indices[i], data);
					}
					parametersViewer.getTable().removeAll();
					// ArrayContentProvider takes the list itself here; removeAll first empties the
					// old rows.
					parametersViewer.setInput(parameters);
					parametersViewer.getTable().select(indices);
					updateButtons();
				}
			});
	
			moveDownButton = new Button(right, SWT.PUSH);
			moveDownButton.setToolTipText(UrlEditorMessages.RemoteHttpProperty_movePropertyDown);
			moveDownButton.setImage(DOWN_ICON);
			moveDownButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int[] indices = parametersViewer.getTable().getSelectionIndices();
					// Nothing to do when no row is selected or the last selected row is already at
					// the bottom.
					if (indices.length == 0 || indices[indices.length - 1] >= parameters.size() - 1) {
						return;
					}
					// Works from the last selected row back, so a moving row never lands on one
					// still to move. With four rows and rows 1 and 2 selected, row 2 moves to 3,
					// then row 1 moves to 2.
					for (int i = indices.length - 1; i >= 0; i--) {
						UrlParameter data = parameters.remove(indices[i]);
						parameters.add(++indices[i], data);
					}
					parametersViewer.getTable().removeAll();
					parametersViewer.setInput(parameters);
					parametersViewer.getTable().select(indices);
					updateButtons();
				}
			});
			updateButtons();
		}

		/**
		 * Remove needs a selection and remove-all a non-empty list. The move buttons compare the
		 * index getSelectionIndex reports against the list size.
		 */
		private void updateButtons() {
			if (parametersViewer.getTable().getSelection().length > 0) {
				removeButton.setEnabled(true);
				moveUpButton.setEnabled(parametersViewer.getTable().getSelectionIndex() > 0);
				moveDownButton.setEnabled(parametersViewer.getTable().getSelectionIndex() < parameters.size() - 1);
			} else {
				removeButton.setEnabled(false);
				// With nothing selected, getSelectionIndex returns -1, so both move buttons end up
				// disabled.
				int index = parametersViewer.getTable().getSelectionIndex();
				moveUpButton.setEnabled(index == 0);
				moveDownButton.setEnabled(index != -1 && index < parameters.size() - 1);
			}
			removeAllButton.setEnabled(parameters != null && parameters.size() > 0);
		}

		/**
		 * Keeps the row and column found in getValue, which the viewer calls when an edit starts.
		 * modify then writes to that row of the shared list rather than to the element it is
		 * passed.
		 */
		private class ParameterCellModifier implements ICellModifier {

			private int propertyIndex;
			private int rowIndex;

			public void modify(Object element, String property, Object value) {

				UrlParameter property2 = parameters.get(rowIndex);

				if (propertyIndex == 0) {
					property2.setKey((String) value);
				} else {
					property2.setValue((String) value);
				}
				// Redraws the rows from the edited objects.
				parametersViewer.refresh();
			}

			public Object getValue(Object element, String property) {

				Table properiesTable = parametersViewer.getTable();
				int[] indices = properiesTable.getSelectionIndices();

				// The row comes from the first selected index, not from the element.
				rowIndex = indices[0];
				// Any property other than the name header is treated as the value column.
				propertyIndex = property.equals(NAME_HEADER) ? 0 : 1;
				return propertyIndex == 0 ? ((UrlParameter) element).getKey() : ((UrlParameter) element).getValue();
				
			}

			public boolean canModify(Object element, String property) {
				return true;
			}

		}

		private class ParameterLabelProvider extends LabelProvider implements ITableLabelProvider {
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			public String getColumnText(Object element, int columnIndex) {
				// Column 0 shows the key, column 1 the value, and any other column shows nothing.
				switch (columnIndex) {
				case 0:
					return ((UrlParameter) element).getKey();
				case 1:
					return ((UrlParameter) element).getValue();
				default:
					return "";
				}
			}
		}

	}
	
	/**
	 * Mutable pair. The cell modifier changes keys and values in place, so the table rows and the
	 * shared list hold the same objects.
	 */
	private static class UrlParameter {
		
		private String key;
		private String value;
		
		public UrlParameter(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public void setKey(String key) {
			this.key = key;
		}
		
		public String getKey() {
			return this.key;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
	}

}
