// Cell editor whose dialog shows the whole property source of the element in a property sheet; its
// edits are collected apart and reach the element only on OK, and the cell keeps its value.
package com.tordarel.gui.jface.viewers;

import com.tordarel.gui.ComponentPropertyEditor;
import com.tordarel.gui.commands.SetPropertiesCommand;
import com.tordarel.gui.jface.PropertySheetBase;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.primitive.ExString;
import com.tordarel.gui.propertytoolkit.UndoableElementBasePropertySource;

import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertySource;

public class PropertySourceCellEditor extends CommonDialogCellEditor {

	private final IPropertySource propertySource;

	public PropertySourceCellEditor(Composite parent, ILabelProvider labelProvider, IPropertySource propertySource) {
		super(parent, ExString.class, labelProvider);
		this.propertySource = propertySource;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected Object openDialogBox(Control cellEditorWindow) {
		// The edited object must be an ETLComponent. The dialog edits a fresh property source of
		// it, so nothing reaches the component before OK.
		ETLComponent component = (ETLComponent) propertySource.getEditableValue();
		UndoableElementBasePropertySource edits = new ComponentPropertyEditor(component).getPropertySource();
		if (propertySource instanceof UndoableElementBasePropertySource) {
			// edit dialog: the sheet starts from its pending edits
			((Map<Object, Object>) edits.getNewValues()).putAll(((UndoableElementBasePropertySource) propertySource).getNewValues());
		}
		if (new Dialog(cellEditorWindow.getShell()) {
			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				PropertySheetBase sheet = new PropertySheetBase();
				sheet.createControl(area);
				// The sheet's input is the edits source itself, which the provider hands back as
				// it is.
				sheet.setPropertySourceProvider(object -> object instanceof IPropertySource ? (IPropertySource) object : null);
				sheet.setInput(new Object[] { edits });
				sheet.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				return area;
			}

			@Override
			protected boolean isResizable() {
				return true;
			}
		}.open() != Dialog.OK) {
			// Cancel drops every edit.
			return null;
		}
		if (!(propertySource instanceof UndoableElementBasePropertySource)) {
			// Properties view: one command on the graph editor's stack, where the view's own edits go too; run once the
			// cell's button listener has returned, as its refresh of the view disposes this editor
			cellEditorWindow.getDisplay().asyncExec(() -> component.getGraph().getGraphEditor().getCommandStack()
					.execute(new SetPropertiesCommand(component, edits.getNewValues(), edits.getOldValues())));
			return null;
		}
		// edit dialog: the edits join its pending ones, of which its OK makes one command
		edits.getNewValues().forEach(propertySource::setPropertyValue);
		// The cell keeps its value; the edits went to the dialog's source above.
		return getValue();
	}
}
