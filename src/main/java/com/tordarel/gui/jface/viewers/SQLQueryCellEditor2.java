/*
 * Edits an SQL query cell through an SQLQueryDialog bound to a database connection. Optional input
 * and output metadata are passed to the dialog when set. When a key expression is set, it is
 * parsed into key definitions and, together with an incremental file, configures incremental
 * reading for the query. The setters must be called before the dialog opens to have any effect.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.commons.res.TextResource;
import com.tordarel.gui.editors.GraphEditor;
import com.tordarel.gui.jface.ValidatorBridge;
import com.tordarel.gui.jface.dialogs.SQLQueryDialog;
import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.primitive.ExString;

import java.io.FileNotFoundException;
import java.util.Properties;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.aldetec.connection.jdbc.SQLIncremental;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.joinKey.JoinKeyUtils;
import org.aldetec.util.string.StringUtils;

public class SQLQueryCellEditor2 extends EditableDialogCellEditor {
	private static final TextResource editorTitle = GraphEditor.getResources().createText("SQLQueryCellEditor.EditorTitle", "SQL query editor");

	private DBConnection connection;
	/**
	 * Style flags passed unchanged to SQLQueryDialog.
	 */
	private int dialogStyle;

	private DataRecordMetadata inMetadata;
	private DataRecordMetadata outMetadata;
	
	private ExString keyExpression; 
	private String incrementalFile;
	
	public SQLQueryCellEditor2(Composite composite, ILabelProvider lp, DBConnection connection, int dialogStyle) {
		super(composite, ExString.class);
		this.connection = connection;
		this.dialogStyle = dialogStyle;
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		IInputValidator validator = getValidator() == null ? null : new ValidatorBridge(getValidator());
		ExString value = getValue() == null ? new ExString() : (ExString)getValue();
		if (value.getElementBase() == null) {
			// A value with no element base is reparented to the connection before the dialog gets
			// it.
			value = value.reparent(connection);
		}
		SQLQueryDialog dialog = new SQLQueryDialog(getControl().getShell(), editorTitle.toString(), 
				value, validator, connection, dialogStyle);
		if (inMetadata != null) {
			dialog.setMetadata(inMetadata);
		}
		if (outMetadata != null) {
			dialog.setOutMetadata(outMetadata);
		}
		Properties keyDef = new Properties();
		if (keyExpression != null && !keyExpression.isNull()) {
			// Each split item is a mapping string; the two sides of "=" are trimmed and stored as
			// property name and value, so an item written as "key = value" gives the property key
			// -> value.
			String[] key = StringUtils.split(keyExpression.getValue());
			for (int i=0; i<key.length; i++) {
				String[] def = JoinKeyUtils.getMappingItemsFromMappingString(key[i], "=");
				keyDef.setProperty(def[0].trim(), def[1].trim());
			}
			// Any failure here, including a missing incremental file, is shown as a warning, and
			// the dialog then opens without incremental settings. Parse errors in the loop above
			// fall outside this try.
			try {
				if (incrementalFile == null) {
					throw new FileNotFoundException("Incremental file url is null");
				}
				dialog.setIncremental(new SQLIncremental(keyDef, value.getValue(), incrementalFile, connection.getJdbcSpecific()));
			} catch (Exception e) {
				MessageBox message = new MessageBox(getControl().getShell(), SWT.ICON_WARNING);
				message.setMessage(e.getMessage());
				message.open();
			}
		}
		dialog.create();
		// On cancel the value returned is the one reparented above, not necessarily the object
		// held in the cell.
		if (dialog.open() != Window.OK) return value;
		return dialog.getValue();
	}

	public DataRecordMetadata getInMetadata() {
		return inMetadata;
	}
	
	public void setInMetadata(DataRecordMetadata inMetadata) {
		this.inMetadata = inMetadata;
	}

	public DataRecordMetadata getOutMetadata() {
		return outMetadata;
	}
	
	public void setOutMetadata(DataRecordMetadata outMetadata) {
		this.outMetadata = outMetadata;
	}
	
	public void setIncrementalFile(String incrementalFile) {
		this.incrementalFile = incrementalFile;
	}
	
	public void setKeyExpression(ExString keyExpression) {
		this.keyExpression = keyExpression;
	}
}
