/*
 * Shows a resizable dialog that edits an UnknownConnection in place. A two-column table lists
 * every property name plus the ID pseudo-property, and a password field with an encrypt checkbox
 * below it handles the password and passwordEncrypted properties, which the table hides. The
 * content provider supplies names as plain strings, and the label provider and cell modifier look
 * each name up on the shared connection. Each edit, whether from a value cell, the password text
 * or the checkbox, is written to the connection as soon as it happens. Building the dialog area
 * decrypts the stored password for display, and getEditedConnection calls encryptPassword before
 * returning the same connection object.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.UnknownConnection;
import com.tordarel.gui.model.descriptors.PropertiesDescriptor;
import com.tordarel.gui.model.primitive.ExString;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 *   Dialog used to edit properties of <code>UnknownConnection</code>s.
 * </p>
 */
public class EditUnknownConnectionDialog extends Dialog {
	
	/**
	 * The title of this dialog.
	 */
	private static final TextResource titleResource = GraphEditor.getResources()
			.createText("EditUnknownConnectionDialog.Title", "Edit Unknown Connection");
	
	/**
	 * The label for the section with connection properties.
	 */
	private static final TextResource connectionPropertiesResource = GraphEditor.getResources()
			.createText("EditUnknownConnectionDialog.ConnectionProperties", "Connection properties");
	
	/**
	 * The title of the table column with property names.
	 */
	private static final TextResource nameColumnResource = GraphEditor.getResources()
			.createText("EditUnknownConnectionDialog.NameColumn", "Name");
	
	/**
	 * The title of the table column with property values.
	 */
	private static final TextResource valueColumnResource = GraphEditor.getResources()
			.createText("EditUnknownConnectionDialog.ValueColumn", "Value");

	/**
	 * The label for the password input field.
	 */
	private static final TextResource passwordResource = GraphEditor.getResources()
			.createText("EditUnknownConnectionDialog.Password", "Password");
	
	/**
	 * The label for the encrypt password checkbox.
	 */
	private static final TextResource encryptResource = GraphEditor.getResources()
			.createText("EditUnknownConnectionDialog.Encrypt", "Encrypt password");
	
	/**
	 * The property name of the connection ID pseudo-property.
	 */
	private static final String idProperty = PropertiesDescriptor.ID_PROPERTY.getName();
	
	/**
	 * The names of the two property table columns.
	 */
	private static final String[] columnNames = {"Name", "Value"};
	
	/**
	 * Width and height in pixels returned by getInitialSize, so the dialog opens at 500 by 400.
	 */
	private static final int initialWidth = 500;
	private static final int initialHeight = 400;
	
	/**
	 * The connection being edited, not a copy; the table cells, password text and checkbox all
	 * write their changes straight into it.
	 */
	private UnknownConnection connection;
	
	// SWT components
	private TableViewer propertiesViewer;
	/**
	 * Reflects and sets the passwordEncrypted property; it is only valid after createDialogArea
	 * has run.
	 */
	private Button encryptButton;
	/**
	 * Holds the password after decryptPassword has run; an empty text removes the password
	 * property instead of storing an empty value.
	 */
	private Text passwordText;
	
	public EditUnknownConnectionDialog(Shell parentShell, UnknownConnection connection) {
		super(parentShell);
		this.connection = connection;
		// Gives the dialog close, maximize, minimize and resize controls plus a title bar.
		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.RESIZE | SWT.TITLE);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		// The title is set here rather than in configureShell, so it is applied when the dialog
		// area is built.
		getShell().setText(titleResource.toString());
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 20;
		composite.setLayout(layout);
		
		Group propsGroup = new Group(composite, SWT.NONE);
		propsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		propsGroup.setText(connectionPropertiesResource.toString());
		layout = new GridLayout();
		layout.numColumns = 1;
		propsGroup.setLayout(layout);
		
		// Single row selection with whole-row highlighting and scroll bars, so one property is
		// picked and edited at a time.
		int tableStyle = 
				SWT.SINGLE
				| SWT.FULL_SELECTION
				| SWT.V_SCROLL
				| SWT.H_SCROLL
				| SWT.BORDER;
		
		propertiesViewer = new TableViewer(propsGroup, tableStyle);
		Table table = propertiesViewer.getTable();
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setText(nameColumnResource.toString());
		nameColumn.setWidth(200);
		
		TableColumn valueColumn = new TableColumn(table, SWT.LEFT);
		valueColumn.setText(valueColumnResource.toString());
		valueColumn.setWidth(200);
		
		// These names are passed to the cell modifier as its property argument; the modifier
		// ignores them and works from the element, which is the property name.
		propertiesViewer.setColumnProperties(columnNames);
		propertiesViewer.setLabelProvider(new PropertyLabelProvider());
		propertiesViewer.setContentProvider(new PropertyContentProvider());
		// A null editor for column 0 keeps property names read-only even though canModify returns
		// true; only the value column gets a text editor.
		propertiesViewer.setCellEditors(new CellEditor[] {null, new TextCellEditor(table)});
		propertiesViewer.setCellModifier(new PropertyCellModifier());
		
		// Elements are property-name strings, sorted with String.compareTo, which is
		// case-sensitive, so "Zeta" sorts before "alpha".
		propertiesViewer.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				return ((String) e1).compareTo((String) e2);
			}
		});
		
		// Setting the input makes the viewer call PropertyContentProvider.getElements with this
		// connection, which fills the table.
		propertiesViewer.setInput(connection);
		
		Composite passwordComposite = new Composite(propsGroup, SWT.NONE);
	    passwordComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	    
	    layout = new GridLayout();
	    layout.numColumns = 3;
	    passwordComposite.setLayout(layout);
	    
	    Label passwordLabel = new Label(passwordComposite, SWT.NONE);
	    passwordLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
	    passwordLabel.setText(passwordResource.toString() + ":");
	    
	    passwordText = new Text(passwordComposite, SWT.PASSWORD | SWT.BORDER);
	    passwordText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	    
	    encryptButton = new Button(passwordComposite, SWT.CHECK);
	    encryptButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
	    encryptButton.setText(encryptResource.toString());
	    // Runs before the listeners below are attached, so filling in the stored password and
	    // checkbox state does not write those values back to the connection.
	    loadPasswordState();
	    
	    encryptButton.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checked stores the string "true"; unchecked removes the property by setting it
				// to null rather than storing "false".
				if (encryptButton.getSelection()) {
					connection.setPropertyValue("passwordEncrypted", new ExString("true"));
				} else {
					connection.setPropertyValue("passwordEncrypted", null);
				}
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) { }
		});
	    
	    passwordText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				String text = passwordText.getText();
				// An empty field removes the password property, so clearing the text leaves no
				// password key at all.
				if (text.equals("")) {
					connection.setPropertyValue("password", null);
				} else {
					connection.setPropertyValue("password", new ExString(text));
				}
			}
		});
		
		return composite;
	}
	
	/**
	 * Calls decryptPassword on the connection first, so the field shows the password as it stands
	 * after decryption, then fills the text and checkbox from the connection's properties.
	 */
	private void loadPasswordState() {
	   
		connection.decryptPassword();
		
	    Properties props = connection.getPropertiesAsProperties();
	    String password = props.getProperty("password");
	    if (password != null) {
	        passwordText.setText(password);
	    }
	    
	    boolean passwordEncrypted = false;
	    String passwordEncryptedProp = props.getProperty("passwordEncrypted");
	    if (passwordEncryptedProp != null) {
	    	// Boolean.valueOf is true only for "true" in any letter case; any other stored text
	    	// leaves the checkbox cleared.
	    	passwordEncrypted = Boolean.valueOf(passwordEncryptedProp);
	    }
	    if (passwordEncrypted) {
	        encryptButton.setSelection(true);
	    }
	}
	
	/**
	 * Returns the same connection instance the dialog has been editing, after calling
	 * encryptPassword on it to pair with the decryptPassword call made while the dialog was built.
	 */
	public Connection getEditedConnection() {
		
		connection.encryptPassword();
		return connection;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed initial size; the shell stays resizable because of the style set in the
		// constructor.
		return new Point(initialWidth, initialHeight);
	}
	
	
	/**
	 * A <code>ITableLabelProvider</code>, which displays property names in the first column
	 * and property values in the second. If the name equals the special pseudo-property
	 * {@link PropertiesDescriptor#ID_PROPERTY}, the value displayed is the connection's ID.
	 */
	private class PropertyLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * No column shows an icon.
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * The element is a property name; column 0 shows it unchanged, and any other column shows
		 * its current value, which is read fresh from the connection on every call.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			
			String propertyName = (String) element;
			
			if (columnIndex == 0) {
				return propertyName;
			} else {
				// The ID is not stored among the properties, so this name is answered from getId
				// instead.
				if (propertyName.equals(idProperty)) {
					return connection.getId();
				} else {
					return connection.getPropertiesAsProperties().getProperty(propertyName);
				}
			}
		}
	}
	
	/**
	 * Content provider for the connection property table. The input is always an instance of <code>UnknownConnection</code>,
	 * and its elements are the strings in the union of all property keys and the special {@link PropertiesDescriptor#ID_PROPERTY}
	 * property, without the password properties.
	 */
	private final static class PropertyContentProvider implements IStructuredContentProvider {
		
		/**
		 * Builds the rows from the connection's current property keys, adds the ID
		 * pseudo-property, and drops password and passwordEncrypted because the fields below the
		 * table edit those; HashSet order does not matter since the viewer's comparator sorts the
		 * rows.
		 */
		@Override
		public Object[] getElements(Object inputElement) {
			
			// The cast means the viewer input must be an UnknownConnection; createDialogArea
			// always passes the dialog's connection.
			UnknownConnection conn = (UnknownConnection) inputElement;
			Properties props = conn.getPropertiesAsProperties();
			Set<Object> propertyNames = new HashSet<Object>(props.keySet());
			propertyNames.add(idProperty);
			if (propertyNames.contains("password")) {
			    propertyNames.remove("password");
			}
			if (propertyNames.contains("passwordEncrypted")) {
                propertyNames.remove("passwordEncrypted");
            }
			
			return propertyNames.toArray(new Object[propertyNames.size()]);
		}
		
		@Override
		public void dispose() { }
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
	}
	
	/**
	 * Applies value-cell edits to the connection; which columns can be edited is decided by the
	 * cell editor array, not by canModify.
	 */
	private class PropertyCellModifier implements ICellModifier {

		@Override
		public boolean canModify(Object element, String property) {
			return true;
		}

		/**
		 * Supplies the text shown when editing starts; a missing property becomes "" so the text
		 * editor never receives null.
		 */
		@Override
		public Object getValue(Object element, String property) {
			
			String propName = (String) element;
			String value = null;

			if (propName.equals(idProperty)) {
				value = connection.getId();
			} else {
				value = connection.getPropertiesAsProperties().getProperty(propName);
			}

			return value != null ? value : "";
		}

		/**
		 * JFace passes the TableItem here rather than the model element, so the property name is
		 * taken from the item's data; a plain String is accepted too.
		 */
		@Override
		public void modify(Object element, String property, Object value) {

			String propertyName;
			if (element instanceof TableItem) {
				propertyName = (String) ((TableItem) element).getData();
			} else {
				propertyName = (String) element;
			}

			if (propertyName.equals(idProperty)) {
				connection.setId((String) value);
			} else {
				// Any committed text, including an empty string, is stored as an ExString; unlike
				// the password field, emptying a cell does not remove the property.
				connection.setPropertyValue(propertyName, new ExString((String) value));
			}

			// Refresh makes the label provider re-read every value, so the edited cell shows what
			// was stored.
			propertiesViewer.refresh();
		}
	}

}
