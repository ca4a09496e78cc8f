/*
 * Builds the mapping string for a dialog that allows only one source. Each key field becomes the
 * field indicator plus its name, and is optionally followed by its shortcut in parentheses. The
 * fields are joined by the key-fields delimiter. Each mapping editor's value is then appended
 * after a '#'.
 */
package com.tordarel.gui.jface.dialogs;

import com.tordarel.gui.editors.mapping.modular.MappingEditor;
import com.tordarel.gui.model.Port;

import org.eclipse.swt.widgets.Shell;
import org.aldetec.data.Defaults;

/**
 * Master Key Mapping dialog
 *
 */
public class KeyMappingDialog extends AbstractMappingDialog {

	private static final String OPEN_PAREN = "("; //$NON-NLS-1$
	private static final String CLOSE_PAREN = ")"; //$NON-NLS-1$

	public KeyMappingDialog(Shell parentShell, String value, Port masterPort,
			Port[] slavePorts) {
		super(parentShell, value, masterPort, slavePorts);
		// Set after the superclass constructor has run, so this dialog always ends up in
		// single-source mode.
		singleSourceMapping = true;
	}
	
	@Override
	protected String buildKeyMapping() {
		// Reset first so that an empty key list yields an empty string, even when mapping editors
		// exist.
		value = ""; //$NON-NLS-1$
		if (!keyFields.isEmpty()) {
			StringBuilder mapping = new StringBuilder();

			for(FieldKey field : keyFields) {
				mapping.append(Defaults.CLOVER_FIELD_INDICATOR);
				mapping.append(field.getName());
				// With ordering on, a field is written as indicator + name + "(" + shortcut + ")".
				// For example, field f with shortcut s becomes indicator f(s).
				if (orderEnabled) {
					mapping.append(OPEN_PAREN);
					mapping.append(field.getShortCut());
					mapping.append(CLOSE_PAREN);
				}
				mapping.append(Defaults.Component.KEY_FIELDS_DELIMITER);
			}
			// drop the trailing delimiter
			mapping.setLength(mapping.length() - 1);

			// Editor values come after the key list, each prefixed by '#', in the iteration order
			// of mappingEditors.
			for(MappingEditor editor: mappingEditors.values()) {
				mapping.append("#"); //$NON-NLS-1$
				mapping.append(editor.getMappingValue());
			}
			value = mapping.toString();

		}
		return value;
	}
	
}
