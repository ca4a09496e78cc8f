/*
 * Cell editor that opens a tree reader mapping dialog for the cell's mapping text, after it
 * optionally loads a schema into the shared reader configuration. Subclasses supply parseSchema to
 * turn the schema source into what the configuration accepts. They may override prepare to adjust
 * the configuration just before the dialog is built.
 */
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.editors.tree.reader.AbstractReaderConfig;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.jface.dialogs.TreeReaderMappingDialog;
import com.tordarel.gui.model.primitive.ExString;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.aldetec.util.string.StringUtils;

public abstract class AbstractSchemaCellEditor extends MultiLineCellEditor {
	
	protected AbstractReaderConfig<?> readerConfig;
	private String schemaSource;
	

	public AbstractSchemaCellEditor(Composite parent, String schemaSource, AbstractReaderConfig<?> reader) {
		super(parent);
		this.readerConfig = reader;
		this.schemaSource = schemaSource;
	}
	
	@Override
	protected Object openDialogBox(Control cellEditorWindow) {
		if (!StringUtils.isEmpty(schemaSource)) {
			// Skipped for a null or empty source, so the configuration keeps whatever schema it
			// already had.
			readerConfig.setSchemaSource(parseSchema(schemaSource));
		}
		
		prepare();

		TreeReaderMappingDialog dialog = new TreeReaderMappingDialog(getControl().getShell(), readerConfig);
		
		dialog.setTreeMapping(getValue() == null ? "" : ((ExString)getValue()).toString());
		
		dialog.create();
		Shell shell = dialog.getShell();
		ShellUtils.center(shell, 0.7, 0.7);
		Point size = shell.getSize();
		// Enforces a 750 pixel minimum width: on a display wider than that, the shell is
		// recentered at 750 wide with its current height, otherwise it is maximized.
		if (size.x < 750) {
			if (shell.getDisplay().getClientArea().width > 750) {
				ShellUtils.center(shell, 750, size.y);
			} else {
				shell.setMaximized(true);
			}
		}
		int dialogResult = dialog.open();
	
		if (dialogResult != Dialog.OK) {
			return getValue();
		} else {
			return new ExString(dialog.getStoredMapping());
		}
	}
	
	protected void prepare() {}
	
	protected abstract Object parseSchema(String text);

}
